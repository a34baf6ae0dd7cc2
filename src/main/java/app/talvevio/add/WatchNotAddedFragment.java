package app.talvevio.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.ui.MyBottomDialogs;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Shown when the five-minute wait for the watch ran out: the watch was not added. "Try again"
 * starts the adding afresh; the wrong-id hint explains that the watch id may be wrong.
 */
public class WatchNotAddedFragment extends AppCompatDialogFragment {

    private BottomSheetDialog mWatchIdDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_not_added, null);

        view.findViewById(R.id.textTryAgain).setOnClickListener(v -> startAddingAgain());

        view.findViewById(R.id.textWrongWatchId).setOnClickListener(v -> {
            // The sheet's listeners are not wrapped, so each one closes it itself.
            mWatchIdDialog = MyBottomDialogs.getWatchIdErrorDialog(getActivity(),
                    okView -> {
                        mWatchIdDialog.dismiss();
                        startAddingAgain();
                    },
                    cancelView -> mWatchIdDialog.dismiss());
            mWatchIdDialog.show();
        });

        return view;
    }

    /**
     * Same as the timer screen's "try again": a fresh AddDeviceActivity in place of this one.
     */
    private void startAddingAgain() {
        startActivity(new Intent(getActivity(), AddDeviceActivity.class));
        getActivity().finish();
    }
}
