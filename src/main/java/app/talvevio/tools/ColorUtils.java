package app.talvevio.tools;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import app.talvevio.R;

/**
 * The ColorUtils class holds all the methods we use when dealing with colors and themes.
 */
public class ColorUtils {

    /**
     * This method gets the color for whatever app theme the user is currently using.
     *
     * @param context The Context whose theme is used.
     * @return Returns the current theme's accent color.
     */
    public static int getThemeAccentColor(Context context) {
        int colorAttr;
        // Before API 21 the platform has no colorAccent attribute, so the app's own attr is looked
        // up by name. getIdentifier returns 0 if the attr is not defined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            colorAttr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        // resolveRefs true follows references, so data holds the final color value rather than a
        // resource reference.
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    /**
     * This method gets the color for whatever app theme the user is currently using.
     *
     * @param context The Context whose theme is used.
     * @return Returns the current theme's primary color.
     */
    public static int getThemePrimaryColor(Context context) {
        int colorAttr;
        // Same API split as the accent lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimary;
        } else {
            colorAttr = context.getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    /**
     * This method gets the color for whatever app theme the user is currently using.
     *
     * @param context The Context whose theme is used.
     * @return Returns the current theme's primary dark color.
     */
    public static int getThemePrimaryDarkColor(Context context) {
        int colorAttr;
        // Same API split as the accent lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorPrimaryDark;
        } else {
            colorAttr = context.getResources().getIdentifier("colorPrimaryDark", "attr", context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    /**
     * This method returns the resource for the outer circle color
     *
     * @return Returns the current theme's outer circle color resource.
     */
    public static int getOuterCircleColor() {
        // Returns a color resource id, not a color value; resolve it with ContextCompat.getColor
        // before drawing.
        return R.color.talvevio_dark;
    }

    /**
     * This method returns the resource for the target circle color
     *
     * @return Returns the current theme's target circle color resource.
     */
    public static int getTargetCircleColor() {
        // Resource id as well, like getOuterCircleColor.
        return R.color.talvevio_accent;
    }
}
