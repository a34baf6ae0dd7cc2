/*
 * Inflates the watch preparation layout for the add-device flow and hides its support-request
 * text, so that screen shows only the preparation content.
 */
package app.talvevio.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

public class PrepareWatchFragment extends AppCompatDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prepare_watch, null);
        view.findViewById(R.id.askSupportText).setVisibility(View.GONE);
        return view;
    }
}
