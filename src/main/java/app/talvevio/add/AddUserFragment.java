/*
 * Dialog fragment that lists what a parent or a child user can do, choosing the icon, title and
 * ability rows from an isParent argument.
 */
package app.talvevio.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

public class AddUserFragment extends AppCompatDialogFragment {

    /**
     * Stays true when no arguments bundle is given; a bundle without the key yields false, which
     * selects the child view.
     */
    private boolean isParent = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getArguments() != null) {
            isParent = getArguments().getBoolean("isParent");
        }

        View v = inflater.inflate(R.layout.fragment_add_user, null);

        ImageView fragment_icon = v.findViewById(R.id.fragment_icon);
        fragment_icon.setImageResource(isParent ? R.drawable.ic_parent : R.drawable.ic_child);

        TextView fragment_title = v.findViewById(R.id.fragment_title);
        fragment_title.setText(isParent ? R.string.parent_can : R.string.child_can);

        // The child variant keeps only the first ability row, re-texted with can_sosalert_send.
        // The other three are made INVISIBLE rather than GONE, so they still take up their space.
        if (!isParent){
            TextView userA1 = v.findViewById(R.id.userAbility1);
            TextView userA2 = v.findViewById(R.id.userAbility2);
            TextView userA3 = v.findViewById(R.id.userAbility3);
            TextView userA4 = v.findViewById(R.id.userAbility4);

            userA1.setText(R.string.can_sosalert_send);
            userA2.setVisibility(View.INVISIBLE);
            userA3.setVisibility(View.INVISIBLE);
            userA4.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Returns the variant resolved in onCreateView; before that method runs, it returns the
     * default true.
     */
    public boolean getIsParent(){
        return isParent;
    }
}
