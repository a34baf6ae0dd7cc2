/*
 * Last step of adding a watch. After the user ticks a confirmation box, the fragment follows one
 * of two paths. If a raw watch ID is known, it registers the watch with the server and prepares a
 * configuration SMS; if not, it prepares an SMS asking the watch for its ID. Watch data arrives in
 * the arguments, and the password can be changed in a dialog first. Registration posts an encoded
 * JSON body built from stored account values. On status 1, it opens the SMS composer, switches
 * AddDeviceActivity to its waiting screen and records a timer start.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.security.XORencryption;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNumberFragment extends AppCompatDialogFragment {

    private ImportTrayPreferences mAppPrefs;
    private AppCompatCheckBox mConfirmCheckBox;
    private TextView mAboutSmsBigText;
    private TextView mAboutSmsText;

    /**
     * Filled from arguments in onCreateView; whether WATCH_RAW_ID is empty decides between the
     * ID-request SMS and server registration.
     */
    private String WATCH_ID = "";
    private String WATCH_RAW_ID = "";
    private String WATCH_NAME = "";
    private String WATCH_PHONE = "";
    /**
     * Inserted into every SMS command; it is replaced only by a non-blank value from the
     * change-password dialog.
     */
    private String WATCH_PASSWORD = "123456";
    /**
     * Written after the ip keyword of the registration SMS command.
     */
    private String WATCH_SERVER_IP = "203.0.113.10";
    private String WATCH_SERVER_PORT = "2033";
    /**
     * Set in startWatchRegSmsIntent to whether the default password is in use.
     */
    private boolean NEED_SOME_SMS = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getArguments() != null) {
            WATCH_ID = getArguments().getString("watchId", "");
            WATCH_RAW_ID = getArguments().getString("watchRawId", "");
            WATCH_NAME = getArguments().getString("watchName", "");
            WATCH_PHONE = getArguments().getString("watchPhone", "");
        }

        View v = inflater.inflate(R.layout.fragment_check_watch_phone, null);

        mAppPrefs = new ImportTrayPreferences(getContext());
        mConfirmCheckBox = v.findViewById(R.id.checkBoxConfirm);
        mAboutSmsText = v.findViewById(R.id.fragment_title);
        mAboutSmsBigText = v.findViewById(R.id.about_sms_full_text);
        // The longer SMS explanation appears only on the ID-request path, that is, when no raw ID
        // was passed.
        mAboutSmsBigText.setVisibility(WATCH_RAW_ID.isEmpty() ? View.VISIBLE : View.GONE);

        String aboutSmsFull = String.format(getString(R.string.add_watch_about_sms), WATCH_PHONE);
        // The first plus sign is taken as the start of the inserted phone number, and the span
        // covers WATCH_PHONE.length() characters from there. Example: with phone "+123456" and the
        // plus at index 20, indices 20 to 27 become the link.
        int smsTextStart = aboutSmsFull.indexOf("+");
        if (smsTextStart != -1) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(aboutSmsFull);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    // Tapping the number returns to the previous fragment on the back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Green, bold and not underlined, which marks the number as tappable.
                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            };

            int smsTextEnd = smsTextStart + WATCH_PHONE.length();
            builder.setSpan(clickableSpan, smsTextStart, smsTextEnd, 0);

            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
            mAboutSmsText.setMovementMethod(LinkMovementMethod.getInstance());
            mAboutSmsText.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            // Without a plus in the formatted text, plain text is shown and nothing is tappable.
            mAboutSmsText.setText(aboutSmsFull);
        }

        TextView mChangePass = v.findViewById(R.id.change_watch_pass);
        mChangePass.setOnClickListener(view -> {
            AlertDialog.Builder d = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogSttngs);
            final View dView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
            d.setTitle(getString(R.string.change_watch_pass));
            EditText edtText = dView.findViewById(R.id.dialogEditText);
            edtText.setHint(getString(R.string.watch_password));
            edtText.setText(WATCH_PASSWORD);
            edtText.setSelection(edtText.getText().length());
            d.setView(dView);
            d.setPositiveButton(R.string.saveButton, (dialogInterface, i) -> {
                String txt = edtText.getText().toString();
                // A blank or whitespace-only entry is ignored and the previous password kept; a
                // non-blank entry is stored untrimmed.
                if (!txt.trim().equals("")) {
                    WATCH_PASSWORD = txt;
                }
            });
            d.show();
        });
        return v;
    }

    public void checkConfirmAndShowNextFragment() {
        // Used only when the box is unchecked: a 400 ms scale pulse from 1.0 to 0.9 and back draws
        // attention to it. The values are symmetric, so the direction of play does not change how
        // it looks.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                mConfirmCheckBox,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f, 1.0f));

        anim.setDuration(400);
        if (mConfirmCheckBox.isChecked()) {
            // A known raw ID lets the watch be registered directly; otherwise its ID must first be
            // requested by SMS.
            if (!WATCH_RAW_ID.isEmpty()) {
                startNewWatchReg();
            } else {
                startGetWatchIdSmsIntent();
            }
        } else {
            anim.reverse();
            anim.start();
        }
    }

    private void startNewWatchReg() {
        JSONObject request = new JSONObject();
        StringEntity entity = null;
        try {
            // The "ZZZZ" pattern formats the current zone offset in GMT form, such as "GMT+02:00".
            String tzName = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(System.currentTimeMillis());

            request.put("email", mAppPrefs.getString("email", ""));
            request.put("phone", WATCH_PHONE);
            request.put("name", WATCH_NAME);
            // Missing sid and oid values are sent as -1.
            request.put("sid", mAppPrefs.getInt("sid", -1));
            request.put("oid", mAppPrefs.getInt("oid", -1));
            request.put("tz", tzName);
            request.put("lang", Locale.getDefault().getISO3Language());
            request.put("wid", WATCH_RAW_ID);

            // The JSON text is passed through XORencryption.encryptPurReqParam before becoming the
            // request body.
            entity = new StringEntity(XORencryption.encryptPurReqParam(request.toString()));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If building the body threw, the exception is only printed and no request is sent.
        if (entity != null) {
            KCHttpClient.postAddWatchWithImeiData(getContext(), "http://api.example/user/add-watch-with-imei", entity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
                    // Guards callbacks that arrive after the fragment has been detached from its
                    // activity.
                    if (getActivity() == null) return;
                    // A missing status field leaves -1, which matches neither branch, so nothing
                    // happens.
                    int status = -1;
                    try {
                        status = results.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (status == 0) {
                        ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.registration_error_message), R.color.accent_red);
                    } else if (status == 1) {
                        // Status 1 means the server accepted the watch, so the configuration SMS
                        // is prepared, the waiting screen shown and the waiting timer start
                        // stored.
                        startWatchRegSmsIntent();
                        ((AddDeviceActivity) getActivity()).showWaitingFragment();
                        SharedPrefsHelper.setupWatchWaitingTimerStart(getContext());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errRes) {
                    if (getActivity() == null) return;
                    ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " " + t.getMessage(), R.color.accent_red);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
                    if (getActivity() == null) return;
                    ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.add_watch_failed) + " " + t.getMessage(), R.color.accent_red);
                }
            });
        }
    }

    private void startGetWatchIdSmsIntent() {
        Uri uri = Uri.parse("smsto:" + WATCH_PHONE);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // Commands are joined back to back in one SMS body, each ending with "#".
        String msgTxt = "pw," + WATCH_PASSWORD + ",tt#";

        // With the default password, also send the command with the other known default passwords
        if (WATCH_PASSWORD.equals("123456")) {
            msgTxt += "pw,523681,tt#";
            msgTxt += "pw,489789,tt#";
        }
        smsIntent.putExtra("sms_body", msgTxt);

        // The back stack is popped before the intent is handed to AddDeviceActivity.
        getActivity().getSupportFragmentManager().popBackStack();
        ((AddDeviceActivity) getActivity()).startGetWatchIdSmsIntent(smsIntent);
    }

    private void startWatchRegSmsIntent() {
        Uri uri = Uri.parse("smsto:" + WATCH_PHONE);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        StringBuilder msgTxt = new StringBuilder();
        // Example with the default password: the body starts "pw,123456,ip,<ip>,<port>#", followed
        // by the same command for each of the two alternative passwords.
        msgTxt.append(String.format("pw,%1$s,ip,%2$s,%3$s#", WATCH_PASSWORD, WATCH_SERVER_IP, WATCH_SERVER_PORT));

        NEED_SOME_SMS = WATCH_PASSWORD.equals("123456");
        if (NEED_SOME_SMS) {
            msgTxt.append(String.format("pw,523681,ip,%1$s,%2$s#", WATCH_SERVER_IP, WATCH_SERVER_PORT));
            msgTxt.append(String.format("pw,489789,ip,%1$s,%2$s#", WATCH_SERVER_IP, WATCH_SERVER_PORT));
        }
        smsIntent.putExtra("sms_body", msgTxt.toString());

        ((AddDeviceActivity) getActivity()).startSmsIntentActivity(smsIntent);
    }
}
