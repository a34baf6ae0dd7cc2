/*
 * Asks for the parent's main phone number and sends it as a "main_number" watch command; this is
 * the first step FirstSetupActivity shows. The activity's FAB calls setupMainAndGo2NextStep, which
 * validates through checkFields and posts via KCHttpClient. On success it waits one second, then
 * opens MainActivity with the watch's sid and oid and closes the setup activity. On failure it
 * shows a snackbar through the host activity and leaves the user on this step to retry.
 */
package app.talvevio.watchsetup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.net.KCHttpClient;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPhoneFragment extends AppCompatDialogFragment  {

    /**
     * checkFields applies both limits to getFullNumberWithPlus. The live watcher checks only the
     * typed text against MAX_PHONE_SIZE.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;

    private ProgressDialog mProgressDialog;

    private TextView mFragmentTitleText;
    private View mAddRemoveNumberView;
    private EditText mEditText0;
    private TextView mSkipText;

    private ImageView mErrorPhone0;
    private CountryCodePicker mCcp0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_watch, null);

        mFragmentTitleText = (TextView)rootView.findViewById(R.id.fragment_title);
        mFragmentTitleText.setText(getString(R.string.about_parent_phone));
        // The layout's add/remove control is hidden and made non-clickable, so this step takes a
        // single number.
        mAddRemoveNumberView = rootView.findViewById(R.id.addRemoveNumber);
        mAddRemoveNumberView.setClickable(false);
        mAddRemoveNumberView.setVisibility(View.INVISIBLE);

        mSkipText = (TextView)rootView.findViewById(R.id.skipText);

        mEditText0 = (EditText)rootView.findViewById(R.id.editTextPhone0);
        mErrorPhone0 = (ImageView)rootView.findViewById(R.id.errorPhone0);

        mCcp0 = (CountryCodePicker) rootView.findViewById(R.id.ccp0);
        // Lets the picker's getFullNumberWithPlus combine the chosen country code with the typed
        // number.
        mCcp0.registerCarrierNumberEditText(mEditText0);

        mEditText0.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                boolean showError;
                // Only too-long input is flagged while typing; short input is reported by
                // checkFields. Any edit that brings the length back within range hides the icon
                // again.
                if (s.length() > MAX_PHONE_SIZE) {

                    showError = true;
                } else {

                    showError = false;
                }
                mErrorPhone0.setVisibility((showError) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listener would open the SOS step, but the link is made invisible just below.
        mSkipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity)getActivity()).showSosPhoneFragment();
            }
        });
        mSkipText.setVisibility(View.INVISIBLE);

        return rootView;
    }


    /**
     * Non-cancelable, so it stays up until hideProgressDialog runs, including through the
     * one-second delay after success.
     */
    private void showProgressDialog(String message) {

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog(){

        if (mProgressDialog != null){

            mProgressDialog.dismiss();
        }
    }

    /**
     * Only one check is made. Example: picker code +1 with typed "555" gives "+1555", length 5,
     * which fails MIN_PHONE_SIZE and shows the icon.
     */
    public boolean checkFields() {

        String number = mCcp0.getFullNumberWithPlus();
        if (number.length() < MIN_PHONE_SIZE || number.length() > MAX_PHONE_SIZE) {

            mErrorPhone0.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Called from the host activity's FAB click. If validation fails it returns without sending
     * anything.
     */
    public void setupMainAndGo2NextStep() {

        if (!checkFields()) {

            return;
        }

        JSONObject jsonObject = new JSONObject();

        String key = ((FirstSetupActivity)getActivity()).getWatchKey();
        StringEntity entity;
        try {
            jsonObject.put("key", key);
            jsonObject.put("type", "main_number");
            jsonObject.put("timeout", 900);
            jsonObject.put("params", (new JSONObject()
                    .put("phone", mCcp0.getFullNumberWithPlus())));
            entity = new StringEntity(jsonObject.toString());

        } catch (JSONException | UnsupportedEncodingException e) {

            e.printStackTrace();
            // If the body cannot be built, nothing is sent and no dialog opens.
            return;
        }
        showProgressDialog(getString(R.string.watch_setup));

        KCHttpClient.postWatchCmd(getActivity(), entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The Handler is bound to the looper of the thread running onSuccess, and the
                // action runs there after 1000 ms.
                Handler h = new Handler();
                Runnable action = new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may leave its activity during the delay. In that case the
                        // action stops, and the dialog is left as it is.
                        if (getActivity() == null) return;
                        hideProgressDialog();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // These extras are read by MainActivity; sid and oid come from the setup
                        // activity's launch intent.
                        intent.putExtra("back",true);
                        intent.putExtra("openWatchSets", true);
                        intent.putExtra("sid", ((FirstSetupActivity)getActivity()).getWatchSid());
                        intent.putExtra("oid", ((FirstSetupActivity)getActivity()).getWatchOid());
                        startActivity(intent);
                        // Finishing after startActivity removes the setup wizard, so back from
                        // MainActivity does not return to it.
                        getActivity().finish();
                    }
                };
                h.postDelayed(action, 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Skips all UI work if the fragment has already left its activity.
                if (getActivity() == null) return;
                hideProgressDialog();
                // Built in the same two-line form as the contact step's error message.
                String errorMsg = getString(R.string.error)+ " \u00af\\_(\u30C4)_/\u00af\n"+statusCode+", "+error.getMessage();
                ((FirstSetupActivity)getActivity()).showSnackbar(errorMsg, R.color.accent_red);
            }
        });
    }
}
