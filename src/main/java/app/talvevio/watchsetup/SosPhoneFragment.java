/*
 * Collects up to three SOS phone numbers for the watch during first setup, checks them, and sends
 * them to the watch as one command. onCreateView wires three rows, each an EditText tied to a
 * CountryCodePicker, with a live length flag. resetAddOrCancelButton runs one button that reveals
 * rows one and two in turn and then becomes a cancel that hides and clears them.
 * setupSosAndGo2NextStep runs checkFields, posts the non-empty numbers through KCHttpClient and,
 * on success, moves the host FirstSetupActivity to its contact phone step; skip goes there without
 * sending.
 */
package app.talvevio.watchsetup;

import android.app.ProgressDialog;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.tools.ColorUtils;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SosPhoneFragment extends AppCompatDialogFragment {
    private TextView mFragmentTitleText;

    private View mAddRemoveNumberView;
    private TextView mAddRemoveText;
    private ImageView mAddRemoveImage;

    /**
     * Rows one and two hold their state in their visibility: the add/cancel button and checkFields
     * both read it.
     */
    private View mPhoneLay0, mPhoneLay1, mPhoneLay2;
    private EditText mEditText0;
    private EditText mEditText1;
    private EditText mEditText2;
    private ImageView mErrorPhone0;
    private ImageView mErrorPhone1;
    private ImageView mErrorPhone2;
    /**
     * Each picker is registered with its EditText, so getFullNumberWithPlus joins the selected
     * country code to the typed digits.
     */
    private CountryCodePicker mCcp0, mCcp1, mCcp2;
    /**
     * Checked against the full number with its plus sign: "+39" and typed "123" give "+39123",
     * length 6, which passes.
     */
    private int MIN_PHONE_SIZE = 6; // lunghezza minima del numero completo con prefisso
    /**
     * Used twice on different strings: the live watchers measure only the typed text, while
     * checkFields measures the full number. Typing 18 digits with "+39" raises no live flag (18 ≤
     * 20), but the full number has 21 characters and fails checkFields.
     */
    private int MAX_PHONE_SIZE = 20; // max 20 numeri compreso prefisso
    private TextView mSkipText;

    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_watch, null, false);

        // The layout is a shared setup screen, so the SOS title and sub icon are set here in code.
        mFragmentTitleText = v.findViewById(R.id.fragment_title);
        mFragmentTitleText.setText(getString(R.string.about_sos_phone));

        mAddRemoveNumberView = v.findViewById(R.id.addRemoveNumber);
        mAddRemoveText = v.findViewById(R.id.addRemoveText);
        mAddRemoveImage = v.findViewById(R.id.addRemoveImage);

        mSkipText = v.findViewById(R.id.skipText);

        ImageView subIcon = v.findViewById(R.id.fragment_sub_icon);
        subIcon.setImageResource(R.drawable.ic_sos_warning);

        mPhoneLay0 = v.findViewById(R.id.phoneLay0);
        mEditText0 = v.findViewById(R.id.editTextPhone0);
        mErrorPhone0 = v.findViewById(R.id.errorPhone0);
        mCcp0 = v.findViewById(R.id.ccp0);
        mCcp0.registerCarrierNumberEditText(mEditText0);
        mEditText0.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This measures the typed digits without the country code. It also hides the flag
                // whenever the text is back within the limit, which clears a flag that checkFields
                // set for a too-short number.
                boolean showError = s.length() > MAX_PHONE_SIZE;
                mErrorPhone0.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPhoneLay1 = v.findViewById(R.id.phoneLay1);
        mEditText1 = v.findViewById(R.id.editTextPhone1);
        mErrorPhone1 = v.findViewById(R.id.errorPhone1);
        mCcp1 = v.findViewById(R.id.ccp1);
        mCcp1.registerCarrierNumberEditText(mEditText1);
        mEditText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean showError = s.length() > MAX_PHONE_SIZE;
                mErrorPhone1.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPhoneLay2 = v.findViewById(R.id.phoneLay2);
        mEditText2 = v.findViewById(R.id.editTextPhone2);
        mErrorPhone2 = v.findViewById(R.id.errorPhone2);
        mCcp2 = v.findViewById(R.id.ccp2);
        mCcp2.registerCarrierNumberEditText(mEditText2);
        mEditText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean showError = s.length() > MAX_PHONE_SIZE;
                mErrorPhone2.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starts the shared button in its add state.
        resetAddOrCancelButton();

        // Skip moves to the next step without validating or sending anything.
        mSkipText.setOnClickListener(view -> ((FirstSetupActivity) getActivity()).showContactPhoneFragment());

        return v;
    }

    /**
     * The click listener is replaced rather than toggled. The first press shows row one, and the
     * second shows row two and turns the button into a red cancel. Once both rows are visible, a
     * press with this listener does nothing. Calling this method again restores the add state.
     */
    private void resetAddOrCancelButton() {
        mAddRemoveText.setText(getString(R.string.add_phone_number));
        mAddRemoveText.setTextColor(ColorUtils.getThemeAccentColor(getContext()));
        mAddRemoveImage.setImageResource(R.drawable.ic_add_black_24dp);
        DrawableCompat.setTint(mAddRemoveImage.getDrawable(), ColorUtils.getThemeAccentColor(getContext()));
        mAddRemoveNumberView.setOnClickListener(v -> {
            if (mPhoneLay1.getVisibility() != View.VISIBLE) {
                mPhoneLay1.setVisibility(View.VISIBLE);
            } else if (mPhoneLay2.getVisibility() != View.VISIBLE) {
                mAddRemoveText.setTextColor(ContextCompat.getColor(getActivity(), R.color.accent_red));
                mAddRemoveImage.setImageResource(R.drawable.ic_delete_black_24dp);
                DrawableCompat.setTint(mAddRemoveImage.getDrawable(), ContextCompat.getColor(getActivity(), R.color.accent_red));
                mAddRemoveText.setText(getString(android.R.string.cancel));
                mPhoneLay2.setVisibility(View.VISIBLE);
                // This cancel listener stays in place until resetAddOrCancelButton installs a new
                // add listener.
                mAddRemoveNumberView.setOnClickListener(v1 -> {
                    mPhoneLay1.setVisibility(View.GONE);
                    // Clearing the text also fires the watchers, which hide the flags of rows one
                    // and two.
                    mEditText1.setText("");
                    mPhoneLay2.setVisibility(View.GONE);
                    mEditText2.setText("");

                    // Row zero keeps its text, so its flag, if checkFields set it, is only cleared
                    // here.
                    mErrorPhone0.setVisibility(View.INVISIBLE);
                    mErrorPhone1.setVisibility(View.INVISIBLE);
                    mErrorPhone2.setVisibility(View.INVISIBLE);

                    resetAddOrCancelButton();
                });
            }
        });
    }

    /**
     * Each call builds a new dialog and overwrites the field, so hideProgressDialog dismisses only
     * the latest one. The dialog cannot be cancelled by the user, so it stays until
     * hideProgressDialog runs.
     */
    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check covers a call made before any dialog was shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    // Ritorna true se tutti i campi sono validi
    public boolean checkFields() {
        // Trimmed, so a field holding only spaces counts as empty.
        String ph0 = mEditText0.getText().toString().trim();
        String ph1 = mEditText1.getText().toString().trim();
        String ph2 = mEditText2.getText().toString().trim();

        boolean isPhoneEmpty = ph0.isEmpty() && ph1.isEmpty() && ph2.isEmpty();
        boolean isPhoneValid0 = true;
        boolean isPhoneValid1 = true;
        boolean isPhoneValid2 = true;

        // When all three are empty this returns false without setting any error flag, so at least
        // one number is required.
        if (isPhoneEmpty) return false;

        // check numero telefono 0
        if (mPhoneLay0.getVisibility() == View.VISIBLE && ph0.length() > 0) {
            String p0 = mCcp0.getFullNumberWithPlus();
            if (p0.length() < MIN_PHONE_SIZE || p0.length() > MAX_PHONE_SIZE) {
                mErrorPhone0.setVisibility(View.VISIBLE);
                isPhoneValid0 = false;
            }
        }

        // check numero telefono 1
        if (mPhoneLay1.getVisibility() == View.VISIBLE && ph1.length() > 0) {
            String p1 = mCcp1.getFullNumberWithPlus();
            if (p1.length() < MIN_PHONE_SIZE || p1.length() > MAX_PHONE_SIZE) {
                mErrorPhone1.setVisibility(View.VISIBLE);
                isPhoneValid1 = false;
            }
        }

        // check numero telefono 2
        if (mPhoneLay2.getVisibility() == View.VISIBLE && ph2.length() > 0) {
            String p2 = mCcp2.getFullNumberWithPlus();
            if (p2.length() < MIN_PHONE_SIZE || p2.length() > MAX_PHONE_SIZE) {
                mErrorPhone2.setVisibility(View.VISIBLE);
                isPhoneValid2 = false;
            }
        }

        // All three checks run before this return, so every bad row is flagged at once rather than
        // only the first.
        return isPhoneValid0 && isPhoneValid1 && isPhoneValid2;
    }

    public void setupSosAndGo2NextStep() {
        // When validation fails nothing is shown or sent; the user sees only the flags that
        // checkFields set.
        if (checkFields()) {
            showProgressDialog(getString(R.string.watch_setup));

            JSONObject postobj = new JSONObject();
            JSONObject params = new JSONObject();
            // The watch key comes from the host activity and goes into the request body.
            String key = ((FirstSetupActivity) getActivity()).getWatchKey();
            StringEntity entity;
            try {
                String phone0 = mCcp0.getFullNumberWithPlus();
                String phone1 = mCcp1.getFullNumberWithPlus();
                // Full numbers are read for every row, but only rows with typed text use theirs
                // below.
                String phone2 = mCcp2.getFullNumberWithPlus();

                // Emptiness here is tested after trim, as in checkFields(). Keys "0" to "2" are the
                // slot indexes, and empty slots are left out of params rather than sent as blank.
                if (!mEditText0.getText().toString().trim().isEmpty()) {
                    params.put("0", phone0);
                }
                if (!mEditText1.getText().toString().trim().isEmpty()) {
                    params.put("1", phone1);
                }
                if (!mEditText2.getText().toString().trim().isEmpty()) {
                    params.put("2", phone2);
                }

                // The body has the shape {"key": key, "type": "sos_numbers", "timeout": 900,
                // "params": {"0": "+39123456"}}, where params holds only the filled slots.
                postobj.put("key", key);
                postobj.put("type", "sos_numbers");
                postobj.put("timeout", 900);
                postobj.put("params", params);

                // The StringEntity constructor declares UnsupportedEncodingException. On that
                // exception or a JSONException, the stack trace is printed and nothing is sent.
                entity = new StringEntity(postobj.toString());
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            KCHttpClient.postWatchCmd(getActivity(), entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The fields are cleared as soon as the request succeeds; the step change
                    // waits 1000 ms.
                    mEditText0.setText("");
                    mEditText1.setText("");
                    mEditText2.setText("");

                    // The no-argument Handler posts to the looper of the current thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached during the delay; the cast and the step
                            // change need an attached activity.
                            if (getActivity() == null) return;
                            hideProgressDialog();
                            ((FirstSetupActivity) getActivity()).showContactPhoneFragment();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // getString and the cast below both need the fragment to be attached, so a
                    // detached fragment drops the error.
                    if (getActivity() == null) return;
                    hideProgressDialog();
                    // Builds the error text from the error string, the HTTP status code and the
                    // throwable's message, and shows it in a red snackbar.
                    String errorMsg = getString(R.string.error) + " ¯\\_(ツ)_/¯\n" + statusCode + ", " + error.getMessage();
                    ((FirstSetupActivity) getActivity()).showSnackbar(errorMsg, R.color.accent_red);
                }
            });
        }
    }
}
