/*
 * Collects one contact name and phone number at a time and sends each as a "contactlist" watch
 * command through KCHttpClient, as one step of the setup flow run by FirstSetupActivity.
 * onCreateView wires text watchers that flag over-long input while typing. checkFields does the
 * full check only when the host activity's FAB calls setupPhoneAndGo2NextStep. Each successful
 * post clears the fields and increments mCount, which is both the slot key sent to the watch and
 * the counter that decides when to jump to the finish screen. The skip link and the last allowed
 * contact both hand control back to the activity's showSetupFinishFragment.
 */
package app.talvevio.watchsetup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhoneFragment extends AppCompatDialogFragment  {

    /**
     * checkFields compares these limits against getFullNumberWithPlus, so the plus sign and
     * country code count toward them. The live watcher compares MAX_PHONE_SIZE against only the
     * typed text.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;
    private int MAX_NAME_SIZE = 30;
    /**
     * With mCountMax at 4 the step ends once mCount reaches 3. That means three contacts are sent,
     * with slot keys "0", "1" and "2".
     */
    private int mCountMax = 4;
    /**
     * Incremented only in onSuccess, so a failed post reuses the same slot key when the user tries
     * again.
     */
    private int mCount = 0;

    private ProgressDialog mProgressDialog;

    private EditText mEditTextName;
    private EditText mEditTextPhone;

    private TextView mSkipText;

    private CountryCodePicker mCountryCodePicker;

    private ImageView mErrorName, mErrorPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup_watch_contact, null);

        mSkipText = (TextView)rootView.findViewById(R.id.skipText);
        ImageView imgIcon = (ImageView)rootView.findViewById(R.id.fragment_sub_icon);
        imgIcon.setImageResource(R.drawable.ic_telephone);


        mEditTextName = (EditText)rootView.findViewById(R.id.editTextName0);
        mErrorName = (ImageView)rootView.findViewById(R.id.errorName0);

        // Returning false lets the keyboard's default handling still run after focus moves.
        // mEditTextPhone is assigned further down this method, before any editor action can fire.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {

                    mEditTextPhone.requestFocus();
                }
                return false;
            }
        });


        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                boolean showError;
                // Only text that is too long is flagged here; an empty name is caught in
                // checkFields. Once the length is back within 30 the icon is hidden again, which
                // also clears an icon set by checkFields.
                if (s.length() > MAX_NAME_SIZE) {
                    showError = true;
                } else {
                    showError = false;
                }
                mErrorName.setVisibility((showError) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditTextPhone = (EditText)rootView.findViewById(R.id.editTextPhone0);
        mErrorPhone = (ImageView)rootView.findViewById(R.id.errorPhone0);

        mCountryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp0);
        // Binds the picker to the phone field, so getFullNumberWithPlus combines the chosen
        // country code with the typed number.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextPhone);

        mEditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                boolean showError;
                if (s.length() > MAX_PHONE_SIZE) {
                    showError = true;
                } else {
                    showError = false;
                }
                mErrorPhone.setVisibility((showError) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Skipping opens the finish screen directly, and that call clears the activity's back
        // stack.
        mSkipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FirstSetupActivity)getActivity()).showSetupFinishFragment();
            }
        });

        return rootView;
    }


    /**
     * Non-cancelable, so the user cannot dismiss it while the request runs. Each call creates a
     * new dialog and overwrites the reference.
     */
    private void showProgressDialog(String message) {

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing if no dialog has been shown yet.
     */
    private void hideProgressDialog(){

        if (mProgressDialog != null){

            mProgressDialog.dismiss();
        }
    }

    /**
     * Both checks run even when the first fails, so both error icons can show together. Returns
     * true only if phone and name both pass. Example: "+4912" has length 5, under MIN_PHONE_SIZE,
     * so the phone icon and the snackbar appear.
     */
    public  boolean checkFields() {

        boolean correct = true;

        String number = mCountryCodePicker.getFullNumberWithPlus();
        boolean phoneNbrCorrect = true;
        if (number.length() < MIN_PHONE_SIZE || number.length() > MAX_PHONE_SIZE) {
            phoneNbrCorrect = false;
            mErrorPhone.setVisibility(View.VISIBLE);
            correct = false;
        }

        String name = mEditTextName.getText().toString().trim();
        // The trimmed name is rejected when empty or longer than MAX_NAME_SIZE.
        if (name.isEmpty() || name.length() > MAX_NAME_SIZE) {
            mErrorName.setVisibility(View.VISIBLE);
            correct = false;
        }

        // Only a phone problem gets a snackbar; a name problem shows just its icon.
        if (!phoneNbrCorrect) {

            ((FirstSetupActivity)getActivity()).showSnackbar(getString(R.string.incorrect_phone_format), R.color.accent_red);
        }

        return correct;
    }


    /**
     * Called from the host activity's FAB click. If validation fails it returns without sending
     * anything.
     */
    public void setupPhoneAndGo2NextStep() {


        if (!checkFields()) {

            return;
        }

        JSONObject jsonObject = new JSONObject();

        String key = ((FirstSetupActivity)getActivity()).getWatchKey();
        String name = mEditTextName.getText().toString().trim();
        // getBytes uses the platform default charset. NO_WRAP keeps the Base64 text on one line
        // inside the JSON string.
        byte[] bytes = name.getBytes();
        String encodedName = new String(Base64.encode(bytes, Base64.NO_WRAP));
        StringEntity entity;
        try {
            jsonObject.put("key", key);
            jsonObject.put("type", "contactlist");
            jsonObject.put("timeout", 900);
            // The value is the encoded name and the full number joined by '*'. Example: name
            // "Ann", number "+4912345678" and mCount 0 give params {"0":"QW5u*+4912345678"}.
            jsonObject.put("params", (new JSONObject()
                    .put(""+mCount,encodedName+"*"+mCountryCodePicker.getFullNumberWithPlus())));
            entity = new StringEntity(jsonObject.toString());

        } catch (JSONException | UnsupportedEncodingException e) {

            // If the body cannot be built, nothing is sent and no dialog is shown.
            e.printStackTrace();
            return;
        }

        // Shown only after the entity is built, so the early return above leaves no dialog open.
        showProgressDialog(getString(R.string.watch_setup));

        KCHttpClient.postWatchCmd(getActivity(), entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The callback can arrive after the fragment has left its activity. In that case
                // nothing is touched, not even the counter.
                if (getActivity() == null) return;
                mCount++;
                hideProgressDialog();
                // Setting empty text fires both watchers, which hide the error icons.
                mEditTextName.setText("");
                mEditTextPhone.setText("");

                // Trace: successive successes take mCount to 1, 2, then 3. At 3 the test 3 >= 3
                // holds and the finish screen opens.
                if (mCount >= mCountMax - 1) {

                    ((FirstSetupActivity)getActivity()).showSetupFinishFragment();
                } else {

                    ((FirstSetupActivity)getActivity()).showSnackbar(getString(R.string.phone_adding_success), R.color.accent_green);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // mCount is left unchanged on failure, so a retry sends the same slot.
                if (getActivity() == null) return;
                hideProgressDialog();
                // Builds a two-line message: the error text, then the status code and the
                // exception message. showSnackbar allows two lines for this.
                String errorMsg = getString(R.string.error)+ " \u00af\\_(\u30C4)_/\u00af\n"+statusCode+", "+error.getMessage();
                ((FirstSetupActivity)getActivity()).showSnackbar(errorMsg, R.color.accent_red);
            }
        });
    }
}
