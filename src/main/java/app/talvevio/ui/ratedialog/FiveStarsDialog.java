package app.talvevio.ui.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;

/**
 * Displays a rater dialog to ask the user to rate the app.
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {

    /**
     * Used when setTitle or setRateText was never called.
     */
    private static final String DEFAULT_TITLE = "Rate this app";
    private static final String DEFAULT_TEXT = "How much do you love our app?";
    /**
     * SP_DISABLED is written to SharedPreferences named after the package. The access counter and
     * "dnt_show_star" go to ImportTrayPreferences instead.
     */
    private static final String SP_DISABLED = "disabled";
    private static final String SP_NUM_OF_ACCESS = "numOfAccess";

    private final Context context;

    private AlertDialog alertDialog;

    private TextView contentTextView;
    private View dialogView;
    private AppCompatRatingBar ratingBar;
    private String supportEmail;

    private ImportTrayPreferences mAppPrefs;

    private boolean isForceMode = false;
    private boolean showNever = false;
    private String title = null;
    private String rateText = null;
    /**
     * Ratings at or below upperBound count as negative and those above it as positive. With the
     * default of 4, only five stars is positive.
     */
    private int upperBound = 4;

    private ReviewListener reviewListener;
    private NegativeReviewListener negativeReviewListener;

    public FiveStarsDialog(Context context, String supportMail) {
        this.context = context;
        mAppPrefs = new ImportTrayPreferences(context);
        this.supportEmail = supportMail;
    }

    /**
     * Inflates the view and creates the dialog on every show, so setters called earlier take
     * effect.
     */
    private void build() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        dialogView = LayoutInflater.from(context).inflate(R.layout.stars, null);

        String dialogTitle = (title != null) ? title : DEFAULT_TITLE;

        String dialogText = (rateText != null) ? rateText : DEFAULT_TEXT;
        contentTextView = (TextView) dialogView.findViewById(R.id.text_content);
        contentTextView.setText(dialogText);

        ratingBar = (AppCompatRatingBar) dialogView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // In force mode a rating above upperBound reports and closes the dialog at once,
                // the same bound the OK button's positive check uses.
                if (isForceMode && rating > upperBound) {
                    if (reviewListener != null) reviewListener.onReview((int)ratingBar.getRating());
                    if (alertDialog != null) alertDialog.hide();
                }
            }
        });

        if(showNever) {
            alertDialog = builder.setTitle(dialogTitle)
                    .setView(dialogView)
                    .setNegativeButton(R.string.not_now, this)
                    .setPositiveButton(R.string.okButton, this)
                    .setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Never button has its own listener and skips onClick. It disables
                            // the dialog and stores the "dnt_show_star" flag, as onClick's neutral
                            // branch does; the access counter is left as it is.
                            disable();
                            mAppPrefs.put("dnt_show_star", true);
                        }
                    }).create();

        }
        else {
            alertDialog = builder.setTitle(dialogTitle)
                    .setView(dialogView)
                    .setNegativeButton(R.string.not_now, this)
                    .setPositiveButton(R.string.okButton, this)
                    .create();
        }

    }

    public FiveStarsDialog showNeverButton(boolean showNever) {
        this.showNever = showNever;
        return this;
    }

    /**
     * Disable FiveStars dialog.
     */
    private void disable() {
        SharedPreferences.Editor editor
                = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(SP_DISABLED, true);
        editor.apply();
    }

    /**
     * Tries the store app through a market: URI first. It falls back to the web page when no app
     * handles that.
     */
    private void openMarket() {
        String pname = context.getPackageName();

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pname)));
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: limits the chooser to mail apps, and the recipient comes
     * through EXTRA_EMAIL. The subject carries the stored account email ("" if absent), device,
     * Android version and rating.
     */
    private void sendEmail(String message, int rating) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:";
        emailIntent.setData(Uri.parse(uriText));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        String subject = "App (" + context.getPackageName() + "), App ver (g3.7.10), Acc ("
                + mAppPrefs.getString("email", "") + "), Device (" +
                AppID.getDeviceName() + "), Android ver (" + AppID.getAndroidVersion() + "), Rating (" + rating +")";
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send)));
    }

    private void show() {
        build();
        alertDialog.show();
    }

    /**
     * times == -1 shows on every call. Otherwise the counter is incremented first, so the dialog
     * appears on the first `times` calls unless a rating or Never disabled it. With times 3, counts
     * 1 to 3 show it and count 4 onward returns.
     */
    public void showAfter(int times) {
        int numberOfAccess = mAppPrefs.getInt(SP_NUM_OF_ACCESS, 0);
        mAppPrefs.put(SP_NUM_OF_ACCESS, ++numberOfAccess);
        if (times == -1) show();
        else if (numberOfAccess > times || context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(SP_DISABLED, false)) return;
        else show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The rating is truncated to whole stars. With zero stars, OK returns early, so
            // nothing is disabled or reported.
            final int curr_rate = (int)ratingBar.getRating();
            if(curr_rate == 0) return;
            // A low rating asks for feedback instead of opening the store
            if (curr_rate <= upperBound) {
                // The built-in feedback mail dialog is used only when no negative listener is set.
                if(negativeReviewListener == null) {
                    View dialogview = LayoutInflater.from(context).inflate(R.layout.dialog_send_mail, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.what_you_didnt_like);
                    builder.setView(dialogview);
                    builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText editText = (EditText) dialogview.findViewById(R.id.mssg_text_dialog);
                            String message = editText.getText().toString();
                            // send mail
                            sendEmail(message, curr_rate);
                            mAppPrefs.put("dnt_show_star", true);
                        }
                    });
                    builder.create();
                    builder.show();
                }
                else {
                    negativeReviewListener.onNegativeReview((int)ratingBar.getRating());
                }
            } else if (isForceMode) {
                // In force mode high ratings are handled by the rating bar listener
            } else {
                // If the rating is more than the @ratingThreshold(default is 4)
                // it opens Google play Store of the app for the rating.
                openMarket();
            }

            // Any confirmed nonzero rating disables the dialog, whichever branch ran.
            disable();

            if (curr_rate > upperBound && null != reviewListener) {
                reviewListener.onReview(curr_rate);
            }
        }
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            disable();
            mAppPrefs.put("dnt_show_star", true);
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Not Now resets the counter, so showAfter counts afresh from zero.
            mAppPrefs.put(SP_NUM_OF_ACCESS, 0);
        }
        alertDialog.hide();

    }

    /**
     * Change the title of the dialog box (not the title of the window).
     */
    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    /**
     * Set the rate text in the dialog box.
     */
    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean isForceMode) {
        this.isForceMode = isForceMode;
        return this;
    }

    /**
     * Sets the boundary used by both the rating bar listener and the OK button.
     */
    public FiveStarsDialog setUpperBound(int ratingThreshold) {
        this.upperBound = ratingThreshold;
        return this;
    }

    /**
     * Set a listener that is being invoked when the user confirms a rating at or below
     * the upper bound, instead of the feedback mail dialog.
     */
    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener reviewListener) {
        this.negativeReviewListener = reviewListener;
        return this;
    }


    /**
     * Set a listener that is being invoked on a rating above the upper bound.
     * In case that you need to do something on positive review.
     */
    public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }
}
