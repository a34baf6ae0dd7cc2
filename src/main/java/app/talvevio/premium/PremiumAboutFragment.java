/*
 * Dialog fragment that only inflates the premium description layout with no parent, so no view in
 * it is bound or changed from code.
 */
package app.talvevio.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

public class PremiumAboutFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_premium_about, null);
    }
}
