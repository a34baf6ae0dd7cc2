package app.talvevio.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * The app's own check box (the change-mode dialog's "show map" tick). The inherited
 * setChecked(boolean) and setOnCheckedChangeListener((checkBox, isChecked) -> ...) are all its
 * callers use.
 */
public class SmoothCheckBox2 extends AppCompatCheckBox {

    public SmoothCheckBox2(Context context) {
        super(context);
    }

    /**
     * This constructor is the one used when the view is inflated from an XML layout.
     */
    public SmoothCheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This constructor lets a style attribute supply the defaults.
     */
    public SmoothCheckBox2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
