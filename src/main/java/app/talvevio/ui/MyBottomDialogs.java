/*
 * Builds bottom-sheet dialogs for privacy consent, new-user consent and a watch ID error, and
 * returns them without showing them, so the caller must call show(). Each method inflates its own
 * layout, wraps it in a BottomSheetDialog with the BottomSheetDialog style, finds its buttons and
 * wires them. The privacy dialog turns a '#' marker in a string resource into a clickable link and
 * records consent in shared preferences when OK is pressed. The consent dialog chooses its texts
 * from a flag, and the watch ID dialog leaves both button actions to the caller.
 */
package app.talvevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.talvevio.R;
import app.talvevio.prefs.SharedPrefsHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet dialogs
 */
public class MyBottomDialogs {

    /**
     * Only the OK button is wired here: it stores consent as true and then closes the sheet.
     */
    public static BottomSheetDialog getPrivacyPolicyDialog(Activity activity){
        View sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_privacy, null);

        final BottomSheetDialog mDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);

        mDialog.setContentView(sheetView);

        Button btnOK = sheetView.findViewById(R.id.button_ok);
        TextView title = sheetView.findViewById(R.id.policy_title_textview);

        String origTitle = activity.getString(R.string.read_and_agree);
        // '#' marks where the clickable part of the text starts
        int startIdx  = origTitle.indexOf("#");
        // Example: for "Read #policy", indexOf gives 5. The replace turns '#' into a space, so the
        // length stays the same and index 5 now holds that space. The span then covers index 6 to
        // the end, which is "policy". Every '#' is replaced, but only the first one sets the start
        // of the link.
        if(startIdx != -1){
            origTitle = origTitle.replace('#',' ');
            // The replacement swaps one character for one, so the full length is still the right
            // end of the span.
            int endIdx = origTitle.length();

            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(origTitle);

            // A tap on the span opens the privacy policy page through ACTION_VIEW, started from
            // the activity.
            ClickableSpan clickableSpan = new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
                    openLinkIntent.setData(Uri.parse("https://policy.example/privacy-policy"));
                    activity.startActivity(openLinkIntent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(true);
                    ds.setColor(ContextCompat.getColor(activity, R.color.kc_green));
                }
            };

            // Clickable part runs from after the marker to the end of the text
            spannable.setSpan(clickableSpan, startIdx+1, endIdx, 0);

            // Without LinkMovementMethod the span is drawn but taps never reach
            // ClickableSpan.onClick.
            title.setMovementMethod(LinkMovementMethod.getInstance());
            title.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        else {
            // With no marker, the title is plain text and has no link.
            title.setText(origTitle);
        }

        btnOK.setOnClickListener(v -> {
            SharedPrefsHelper.setPolicyConsentPref(activity, true);
            mDialog.dismiss();
        });

        return mDialog;
    }

    public static BottomSheetDialog getNewUserConsentDialog(Activity activity, boolean isAdult,
                                                            View.OnClickListener onClickListener){

        View sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_child_consent, null);

        final BottomSheetDialog mDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);

        mDialog.setContentView(sheetView);

        TextView title = sheetView.findViewById(R.id.policy_title_textview);
        TextView message = sheetView.findViewById(R.id.text_message);

        title.setText(isAdult ? R.string.parent_invitation : R.string.child_invitation);
        message.setText(isAdult ? R.string.consent_for_a_parent : R.string.consent_for_a_child);

        Button btnOK = sheetView.findViewById(R.id.button_ok);
        btnOK.setText(isAdult ? android.R.string.ok : R.string.i_agree);

        // The sheet is dismissed first and then the caller's listener runs, receiving the OK
        // button as its view.
        btnOK.setOnClickListener(v -> {
            mDialog.dismiss();
            onClickListener.onClick(v);
        });

        View btnCancel = sheetView.findViewById(R.id.button_cancel);
        // Cancel only closes the sheet, and the caller's listener is not called.
        btnCancel.setOnClickListener(v -> mDialog.dismiss());

        return mDialog;
    }

    /**
     * Both listeners are set directly on the buttons, so neither button closes the sheet by
     * itself; the caller's listeners must dismiss it if needed.
     */
    public static BottomSheetDialog getWatchIdErrorDialog(Activity activity, View.OnClickListener okListener, View.OnClickListener cancelListener){
        View sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_incorrect_watch_id, null);

        final BottomSheetDialog mDialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        mDialog.setContentView(sheetView);

        // Find views
        View btnOK = sheetView.findViewById(R.id.button_ok);
        btnOK.setOnClickListener(okListener);

        View btnCancel = sheetView.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(cancelListener);
        return mDialog;
    }
}
