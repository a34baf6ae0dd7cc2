/*
 * Dialog fragment that shows the congratulation layout with a "back to app" text; tapping the text
 * starts MainActivity and finishes the activity hosting this fragment.
 */
package app.talvevio.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.MainActivity;
import app.talvevio.R;

public class CongratFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View mView = inflater.inflate(R.layout.fragment_congratulation, null);

        // Переключиться в MainActivity
        TextView tvBack2Map = mView.findViewById(R.id.textBack2Map);
        tvBack2Map.setText(R.string.back_to_app);
        tvBack2Map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainActivityIntent = new Intent (getActivity(), MainActivity.class);
                startActivity(mainActivityIntent);
                // Finishing after startActivity closes the hosting activity, so pressing back in
                // MainActivity does not reopen this screen; getActivity() is read at tap time, not
                // when the view is built.
                getActivity().finish();
            }
        });

        return mView;
    }
}
