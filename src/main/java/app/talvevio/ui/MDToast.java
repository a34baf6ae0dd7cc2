/*
 * Shows a short-lived styled toast with an icon, a colored background and a message, picked by one
 * of four type codes. The three-argument overload forwards to the four-argument one with the info
 * type. That method inflates the toast layout into a new wrapper, looks up the container, icon and
 * text views through the wrapper, and styles them in a switch on the type. It then hands the
 * wrapper to a new Toast as its view and shows it at once. Nothing is returned, so callers cannot
 * cancel or reuse the toast.
 */
package app.talvevio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.talvevio.R;

/**
 * Customized Toast class
 */
public class MDToast {

    /**
     * Type codes for the switch in makeText; any value outside 0 to 3 takes the default branch and
     * looks like TYPE_INFO.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;

    /**
     * These are passed unchanged to Toast.setDuration, so they carry the platform's short and long
     * values.
     */
    public static int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static int LENGTH_LONG = Toast.LENGTH_LONG;

    public static void makeText(Context context, String message, int duration){
        makeText(context, message, duration, TYPE_INFO);
    }

    public static void makeText(Context context, String message, int duration, int type){
        // This wrapper, not the inflated view, becomes the toast's view, and every findViewById
        // below searches through it.
        LinearLayout layout = new LinearLayout(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The root is null, so the inflated view has no parent yet and can be added to the wrapper
        // on the next line.
        View inflatedView = layoutInflater.inflate(R.layout.custom_toast_container,null);
        layout.addView(inflatedView);

        LinearLayout linearLayout = layout.findViewById(R.id.custom_toast_container);
        ImageView imageView = layout.findViewById(R.id.icon);
        TextView textViewHeader = layout.findViewById(R.id.text);

        switch (type)
        {
            case TYPE_SUCCESS:
                Drawable checkC = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white_18dp);
                imageView.setImageDrawable(checkC);

                // View.setBackground(Drawable) needs API 16 (JELLY_BEAN); older devices get a flat
                // color for the same type instead of the background drawable.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_success_background));
                }
                else {
                    linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSuccess));
                }
                break;

            case TYPE_WARNING:
                Drawable infoW = ContextCompat.getDrawable(context, R.drawable.ic_warning_white_18dp);
                imageView.setImageDrawable(infoW);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_warn_background));
                }
                else {
                    linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWarning));
                }
                break;

            case TYPE_ERROR:
                Drawable infoE = ContextCompat.getDrawable(context, R.drawable.ic_error_white_18dp);
                imageView.setImageDrawable(infoE);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_error_background));
                }
                else {
                    linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorError));
                }
                break;

            // Any unknown type is shown as info
            case TYPE_INFO: default:
                Drawable info = ContextCompat.getDrawable(context, R.drawable.ic_info_white_18dp);
                imageView.setImageDrawable(info);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                    linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_toast_info_background));
                }
                else {
                    linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorInfo));
                }
                break;
        }
        // The message is set after the switch, so every type shows the text the same way.
        textViewHeader.setText(message);

        // The toast uses new Toast plus setView rather than Toast.makeText, so the inflated layout
        // replaces the standard toast look.
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
