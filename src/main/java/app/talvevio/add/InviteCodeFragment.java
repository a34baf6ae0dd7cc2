/*
 * Requests an invite code from the server as soon as the dialog's view is built, then lets the
 * user share it through the system share sheet. onCreateView reads the isParent flag, adjusts the
 * title and calls generateInviteCode. That method sends the app id, the stored email and the flag
 * to "/invite" while a modal progress dialog is shown. A successful reply stores the code in
 * CURR_INVITE_CODE, shows it split as "123-456" and starts the share button pulsing. The share
 * click handler acts only once that field is non-empty, and every failure is reported through the
 * host AddDeviceActivity's snackbar.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.ParamsJuggler;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeFragment extends AppCompatDialogFragment {

    private TextView mInviteCodeText, mSendCodeButton;
    private ProgressDialog mProgressDialog;
    /**
     * Stays true when no arguments are supplied. It is sent to the server as the text "true" or
     * "false" and chooses the title wording.
     */
    private boolean isParent = true;
    /**
     * Empty until the server returns a code; the share button ignores clicks while it is empty,
     * and the JSON error path resets it to empty.
     */
    private String CURR_INVITE_CODE = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Bundle.getBoolean returns false when the key is absent, so arguments that lack
            // "isParent" turn the flag off rather than keeping the default.
            isParent = getArguments().getBoolean("isParent");
        }

        View view = inflater.inflate(R.layout.fragment_invite_code, null);
        mInviteCodeText = view.findViewById(R.id.code_textview);
        TextView fragment_title = view.findViewById(R.id.fragment_title);
        if (!isParent) {
            fragment_title.setText(R.string.enter_code_on_child_phone);
        }
        mSendCodeButton = view.findViewById(R.id.sendCodeText);

        // Starts the request immediately, so the progress dialog appears as soon as the view is
        // created and stays until a callback hides it.
        generateInviteCode();

        mSendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!CURR_INVITE_CODE.isEmpty()) {
                    // Splits the code after its third character, e.g. "123456" becomes "123-456",
                    // the same form shown in the code text view.
                    String invCode = CURR_INVITE_CODE.substring(0, 3) + "-" + CURR_INVITE_CODE.substring(3);
                    String sendText = getString(R.string.invite_mssg1) + "\n";
                    sendText += "https://app-download.example/get";
                    // The shared text is the first message, the download link on its own line, a
                    // blank line, then the second message followed by the dashed code.
                    sendText = sendText + "\n\n" + getString(R.string.invite_mssg2) + " " + invCode;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                    sendIntent.setType("text/plain");

                    String title = getResources().getString(R.string.send_code) + " " + invCode;
                    // The chooser title repeats the dashed code so the user sees which code is
                    // being sent.
                    Intent chooser = Intent.createChooser(sendIntent, title);
                    startActivity(chooser);
                }
            }
        });
        return view;
    }

    /**
     * Creates a new dialog on each call and keeps only the latest reference for
     * hideProgressDialog. Back presses and outside taps cannot close it, so the user waits for a
     * request callback.
     */
    private void showProgressDialog(String mssg) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(mssg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void generateInviteCode() {

        ImportTrayPreferences mAppPreferencesHelper = new ImportTrayPreferences(getActivity());

        String emailChild = mAppPreferencesHelper.getString("email", "");
        String appId = AppID.getAppID(getActivity());

        // ParamsJuggler builds the request from the app id, the stored "email" value (empty string
        // when unset) and the flag as text.
        RequestParams params = ParamsJuggler.juggleSendInvite(appId, emailChild, isParent + "");

        // show dialog
        showProgressDialog(getString(R.string.gen_code_mssg));

        KCHttpClient.get(getActivity(), "/invite", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The reply can arrive after the fragment is detached. Without an activity, the
                // string lookups and the AddDeviceActivity cast would fail, so the callback stops
                // here.
                if (getActivity() == null) return;
                hideProgressDialog();
                // Stays 0 when "status" is missing or not an int, which routes to the error branch
                // and reports "status = 0". Only 1 counts as success.
                int resultStatus = 0;
                try {
                    resultStatus = response.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultStatus == 1) {
                    try {
                        CURR_INVITE_CODE = response.getString("code");

                        String invCodeString = CURR_INVITE_CODE.substring(0, 3) + "-" + CURR_INVITE_CODE.substring(3);
                        mInviteCodeText.setText(invCodeString);
                        // Pulses the share button down to 97% and back without end, 400 ms each
                        // way after a 500 ms delay, to draw attention to the now-usable button.
                        ObjectAnimator growShrinkAnim = ObjectAnimator.ofPropertyValuesHolder(mSendCodeButton,
                                PropertyValuesHolder.ofFloat("scaleX", 0.97f),
                                PropertyValuesHolder.ofFloat("scaleY", 0.97f));
                        growShrinkAnim.setStartDelay(500);
                        growShrinkAnim.setDuration(400);
                        growShrinkAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        growShrinkAnim.setRepeatMode(ObjectAnimator.REVERSE);
                        growShrinkAnim.start();

                    } catch (JSONException e) {
                        // Clearing the code keeps the share button inert when the reply has no
                        // readable "code".
                        CURR_INVITE_CODE = "";
                        mInviteCodeText.setText(R.string.error);
                        String errorMessage = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + e.getMessage();
                        ((AddDeviceActivity) getActivity()).showSnackbar(errorMessage, R.color.accent_red);
                    }
                } else {
                    String errorMessage = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + "status = " + resultStatus;
                    ((AddDeviceActivity) getActivity()).showSnackbar(errorMessage, R.color.accent_red);
                }
            }

            // Both failure overloads hide the dialog before the snackbar so it never stays stuck on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() == null) return;
                hideProgressDialog();

                String error_str = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + throwable.getMessage();
                ((AddDeviceActivity) getActivity()).showSnackbar(error_str, R.color.accent_red);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (getActivity() == null) return;
                hideProgressDialog();

                String error_str = "\u00af\\_(\u30c4)_/\u00af Invite sending error\n" + throwable.getMessage();
                ((AddDeviceActivity) getActivity()).showSnackbar(error_str, R.color.accent_red);
            }
        });

    }

}
