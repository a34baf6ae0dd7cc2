/*
 * Dialog fragment offering two choices. Continuing with a watch the user already owns moves
 * AddDeviceActivity to its preparation screen; the other choice opens a shop page to buy one.
 */
package app.talvevio.add;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cardview.widget.CardView;

import app.talvevio.R;

public class AlreadyHaveOrBuyWatchFragment extends AppCompatDialogFragment {

    /**
     * Stays true without an arguments bundle; a bundle lacking the key gives false.
     */
    private boolean isParent = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getArguments() != null) {
            isParent = getArguments().getBoolean("isParent");
        }

        View v = inflater.inflate(R.layout.fragment_ihaveorbuy_watch, null);

        final CardView iHaveWatch = v.findViewById(R.id.iHaveWatch);
        final CardView purchaseWatch = v.findViewById(R.id.purchaseWatch);

        // Casts the host to AddDeviceActivity, so this fragment must be shown inside that
        // activity.
        iHaveWatch.setOnClickListener(view -> {
            ((AddDeviceActivity) getActivity()).showPrepareWatchFragment();
        });

        purchaseWatch.setOnClickListener(view -> {
            // ACTION_VIEW hands the web link to whichever installed app handles it; startActivity
            // throws ActivityNotFoundException if none does.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://shop.example/watches/"));
            startActivity(intent);
        });

        return v;
    }

    public boolean getIsParent(){
        return isParent;
    }
}
