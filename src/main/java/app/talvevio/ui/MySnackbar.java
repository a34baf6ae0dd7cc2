package app.talvevio.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import app.talvevio.R;
import app.talvevio.tools.ColorUtils;

import com.google.android.material.snackbar.Snackbar;

/**
 * Every factory returns its Snackbar unshown, and the caller decides when to call show().
 */
public class MySnackbar {

    /**
     * Builds a snackbar with a red background and white text
     * @param context Context to be used for resources
     * @param parent View that we ar showing your Snackbar from
     * @param message The message to be shown
     * @param actionText Text for the action button
     * @param onClick Action listener for the button click
     *
     * @return Returned Snackbar object covers a lot of stuff, so we are letting the user decide
     * whether they want it to be shown or not etc...
     */
    public static Snackbar getRedActionSnack(Context context, final View parent,
                                             final String message, final String actionText,
                                             final View.OnClickListener onClick) {

        // Indefinite, so it stays until the action is tapped or it is dismissed in code.
        final Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
        // custom background color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.accent_red));
        // custom message color
        TextView mText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        mText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Long messages are cut to two lines.
        mText.setMaxLines(2);
        // Action text
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackbar.setAction(actionText, onClick);

        return snackbar;
    }

    /**
     * Builds a snackbar with a purple background and white text
     * Action shows OK button if you set <code>null</code> as the param <code>onClick</code>
     * @param parent View that we ar showing your Snackbar from
     * @param length Snackbar length to be shown
     * @param message The message to be shown
     *
     * @return Returned Snackbar object covers a lot of stuff, so we are letting the user decide
     * whether they want it to be shown or not etc...
     */
    public static Snackbar getInfoActionSnack(Context context, final View parent, final int length, final String message,
                                              final String actionText, final View.OnClickListener onClick) {
        // length goes straight to Snackbar.make, so it takes a Snackbar LENGTH_* constant or a
        // duration in milliseconds.
        final Snackbar snackbar = Snackbar.make(parent, message, length);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.prpl));

        TextView mText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        mText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Up to five lines here, against two in the red snackbar.
        mText.setMaxLines(5);
        // Action text
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        // With a null onClick, actionText is ignored and an OK button that only dismisses is
        // shown.
        if(onClick != null) snackbar.setAction(actionText, onClick);
        else snackbar.setAction(R.string.okButton, v -> snackbar.dismiss());

        return snackbar;
    }

    /**
     * Builds a transparent snack bar with a text
     * Action shows OK button if you set <code>null</code> as the param <code>onClick</code>
     *
     * @param context Context
     * @param parent Parent view
     * @param message Actual message (text)
     * @param actionText Action text, used only when <code>onClick</code> is set
     * @param textColorRes Text color resource
     * @param onClick On click listener for the action button, <code>null</code> to show just
     *                an OK button
     *
     * @return The generated Snackbar
     */
    public static Snackbar getTransparentActionSnack(Context context, final View parent,
                                             final String message, final String actionText, @ColorRes int textColorRes,
                                             final View.OnClickListener onClick) {

        // The background is transparent, so textColorRes alone must keep the text readable over
        // whatever lies behind it.
        final Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
        // custom background color
        snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
        // custom message color
        TextView mText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        mText.setTextColor(ContextCompat.getColor(context, textColorRes));
        mText.setMaxLines(5);
        // Action text, sam color as text
        snackbar.setActionTextColor(ContextCompat.getColor(context, textColorRes));
        // Action click
        if(onClick != null) snackbar.setAction(actionText, onClick);
        else snackbar.setAction(R.string.okButton, v -> snackbar.dismiss());

        return snackbar;
    }

    /**
     * Builds a snackbar with the theme accent background and white text
     * @param indefinite Shows the Snackbar with LENGTH_INDEFINITE and an OK button if true,
     *                   otherwise with LENGTH_SHORT
     */
    public static Snackbar getAccentSnackbar(Context context, final View parent, final String message,
                                             boolean indefinite) {
        // Short snackbars get no action. Indefinite ones get OK as the user's only way to close
        // them.
        final Snackbar snackbar = Snackbar.make(parent, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_SHORT);

        snackbar.getView().setBackgroundColor(ColorUtils.getThemeAccentColor(context));

        TextView mText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        mText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // Action text
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        if(indefinite) snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        return snackbar;
    }

    /**
     * The snack for selected colored background and white text of length LENGTH_SHORT
     * @param message Text message to show
     * @param bgColorRes Background color's resource id, not the color itself
     *
     * @return Returned SNack object covers a lot of stuff, so we are letting the user decide
     * whether they want it to be shown or not etc...
     */
    public static Snackbar getShortColorSnack(Context context, final View parent,
                                              final String message, @ColorRes int bgColorRes) {
        // No action is set, so this one simply times out.
        final Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_SHORT);
        // custom background color
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, bgColorRes));

        TextView mText = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        mText.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        return snackbar;
    }

    public static Snackbar getIndefiniteSnack(Context context, final View parent,
                                              final String message, @ColorRes int bgColorRes) {
        // Indefinite and without an action, so the user cannot close it. The caller must call
        // dismiss().
        final Snackbar snack = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
        snack.getView().setBackgroundColor(ContextCompat.getColor(context, bgColorRes));
        TextView snackTxt = snack.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        snackTxt.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        // From API 23 text alignment centres the message. Older releases fall back to gravity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        else {
            snackTxt.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        return snack;
    }

    /**
     * Provides color resource for Snackbar background
     * @param snackType Snackbar type
     * @return Color resource
     */
    public static int getSnackBackColor(int snackType){
        // 1 maps to red, 2 to amber and 3 to green. Any other value, including 0, gives
        // dark_bluegr.
        return snackType == 1 ? R.color.accent_red : snackType == 2 ? R.color.accent_amber : snackType == 3 ? R.color.accent_green : R.color.dark_bluegr;
    }
}
