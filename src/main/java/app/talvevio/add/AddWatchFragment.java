/*
 * Collects a name and a phone number for a new watch. Error icons show live while the user types,
 * and both fields are validated when checkAndShowNextFragment is called. The phone field is
 * registered with a country code picker, so the submitted number includes the dialling code with a
 * leading plus. Valid input goes to AddDeviceActivity.showWatchIdFragment, while an invalid phone
 * shows a red snackbar through the same activity.
 */
package app.talvevio.add;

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

import com.hbb20.CountryCodePicker;

public class AddWatchFragment extends AppCompatDialogFragment {

    private CountryCodePicker mCountryCodePicker;
    private EditText mEditTextName;
    private EditText mEditTextPhone;
    private ImageView mErrorPhoneImg;
    private ImageView mErrorNameImg;

    /**
     * MIN_PHONE_SIZE is checked only against the full picker number on submit; MAX_PHONE_SIZE is
     * checked against the raw field while typing and against the full number on submit.
     */
    private int MIN_PHONE_SIZE = 6;
    private int MAX_PHONE_SIZE = 20;
    private int MAX_NAME_SIZE = 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_watch, null);

        mEditTextName = v.findViewById(R.id.txtWatchName);
        mEditTextPhone = v.findViewById(R.id.txtWatchPhone);
        mCountryCodePicker = v.findViewById(R.id.ccp);
        // Registering the field lets the picker join its selected country code with the typed
        // digits in getFullNumberWithPlus.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextPhone);
        mErrorPhoneImg = v.findViewById(R.id.errorPhone);
        mErrorNameImg = v.findViewById(R.id.errorName);

        // Done or Enter on the name field moves focus to the phone field; returning false leaves
        // the default IME handling in place.
        mEditTextName.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                mEditTextPhone.requestFocus();
            }
            return false;
        });

        mEditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The icon is shown only for names over 30 characters and hidden otherwise, so
                // typing also clears an empty-name icon set by checkAndShowNextFragment.
                boolean isLong = s.length() > MAX_NAME_SIZE;
                mErrorNameImg.setVisibility(isLong ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mEditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Measures only the raw field, without the country code. For example, 18 typed
                // digits pass here, but after "+44" is added the submitted number has 21
                // characters and fails.
                boolean isLong = s.length() > MAX_PHONE_SIZE;
                mErrorPhoneImg.setVisibility(isLong ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        return v;
    }

    public void checkAndShowNextFragment() {
        // Both checks run before any outcome so both icons can show together. A phone error wins
        // and shows the snackbar even if the name is also empty; an empty name alone shows only
        // its icon.
        boolean phoneError = false;
        boolean nameError = false;
        String phoneTxt = mCountryCodePicker.getFullNumberWithPlus();

        // Example: "+12345" has length 6 and passes the minimum, while "+1234" has length 5 and
        // fails.
        if (phoneTxt.length() < MIN_PHONE_SIZE || phoneTxt.length() > MAX_PHONE_SIZE) {
            phoneError = true;
            mErrorPhoneImg.setVisibility(View.VISIBLE);
        }

        // The trimmed name is what gets validated and forwarded, so a name of only spaces counts
        // as empty.
        String nameTxt = mEditTextName.getText().toString().trim();
        if (nameTxt.isEmpty()) {
            nameError = true;
            mErrorNameImg.setVisibility(View.VISIBLE);
        }
        if (phoneError) {
            ((AddDeviceActivity) getActivity()).showSnackbar(getString(R.string.incorrect_phone_format), R.color.accent_red);
        } else {
            if (!nameError){
                ((AddDeviceActivity) getActivity()).showWatchIdFragment(nameTxt, phoneTxt);
            }
        }
    }
}
