/*
 * Shows the add-device choices and forwards each tap to the host AddDeviceActivity. The parent and
 * child tiles both open the add-user screen, told apart by a boolean, and the watch tile opens the
 * watch preparation screen. When the arguments carry "animate" set to true, the tiles pulse one
 * after another, and the flag is then removed so a rebuilt view does not replay it.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

public class SelectDeviceFragment extends AppCompatDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device, null);

        View addParent = view.findViewById(R.id.addParent);
        // Passing true selects the parent flow and the child tile below passes false. Each cast
        // requires the host to be AddDeviceActivity.
        addParent.setOnClickListener(v -> ((AddDeviceActivity) getActivity()).showAddUserFragment(true));
        View addChild = view.findViewById(R.id.addChild);
        addChild.setOnClickListener(v -> ((AddDeviceActivity) getActivity()).showAddUserFragment(false));
        View addWatch = view.findViewById(R.id.addWatch);
        addWatch.setOnClickListener(v -> ((AddDeviceActivity) getActivity()).showPrepareWatchFragment());
        Context ctx = getContext();
        if (ctx != null) {
            // Devices without telephony support hide the watch tile here.
            boolean noPhone = !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (noPhone) {
                addWatch.setVisibility(View.GONE);
            }
        }
        addWatch.setVisibility(View.GONE);

        if (getArguments() != null) {
            boolean should_animate = getArguments().getBoolean("animate");
            if (should_animate) {
                // Removing the key makes the hint one-shot: a later onCreateView on the same
                // arguments finds no flag and skips the animation.
                getArguments().remove("animate");
                // Each tile shrinks to 95% over 150 ms and returns once through one reversed
                // repeat, so a pulse lasts 300 ms.
                ObjectAnimator animChild = ObjectAnimator.ofPropertyValuesHolder(addChild,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                final int GO_DURATION = 150;
                animChild.setDuration(GO_DURATION);
                // Start delays of 600, 1000 and 1400 ms play the pulses 400 ms apart, child then
                // parent then watch. Each 300 ms pulse ends before the next one begins, e.g. the
                // child's ends at 900 ms.
                animChild.setStartDelay(600);
                animChild.setRepeatCount(1);
                animChild.setRepeatMode(ObjectAnimator.REVERSE);
                animChild.start();

                ObjectAnimator animParent = ObjectAnimator.ofPropertyValuesHolder(addParent,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                animParent.setDuration(GO_DURATION);
                animParent.setStartDelay(1000);
                animParent.setRepeatCount(1);
                animParent.setRepeatMode(ObjectAnimator.REVERSE);
                animParent.start();

                ObjectAnimator animWatch = ObjectAnimator.ofPropertyValuesHolder(addWatch,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                animWatch.setDuration(GO_DURATION);
                animWatch.setStartDelay(1400);
                animWatch.setRepeatCount(1);
                animWatch.setRepeatMode(ObjectAnimator.REVERSE);
                animWatch.start();
            }
        }
        return view;
    }
}
