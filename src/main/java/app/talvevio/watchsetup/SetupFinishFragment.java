/*
 * Shows the final setup screen by reusing the waiting-time layout. The text and icon become a
 * finished message with a green check, the countdown is hidden, and the try-again label becomes a
 * link back to the app.
 */
package app.talvevio.watchsetup;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import app.talvevio.MainActivity;
import app.talvevio.R;

public class SetupFinishFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_waiting_time, null);

        TextView textMain = (TextView)rootView.findViewById(R.id.fragment_main_text);
        textMain.setText(getString(R.string.watch_setup_finished));

        ImageView imgIcon = (ImageView)rootView.findViewById(R.id.fragment_icon);
        // SRC_IN tints the check icon with kc_green while keeping its shape.
        imgIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_black_24dp));
        imgIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.kc_green), PorterDuff.Mode.SRC_IN );

        TextView textCountDown = (TextView)rootView.findViewById(R.id.countDownText);
        // INVISIBLE rather than GONE keeps the countdown's space in the layout.
        textCountDown.setVisibility(View.INVISIBLE);

        TextView textTryAgain = (TextView)rootView.findViewById(R.id.textTryAgain);
        textTryAgain.setVisibility(View.VISIBLE);
        textTryAgain.setText(R.string.back_to_app);
        // Opens MainActivity with "watchadded" plus the watch's sid and oid, then finishes the
        // setup activity. The cast requires the host to be a FirstSetupActivity.
        textTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("watchadded",true);
                intent.putExtra("sid", ((FirstSetupActivity)getActivity()).getWatchSid());
                intent.putExtra("oid", ((FirstSetupActivity)getActivity()).getWatchOid());
                startActivity(intent);
                getActivity().finish();
            }
        });

        return rootView;
    }
}
