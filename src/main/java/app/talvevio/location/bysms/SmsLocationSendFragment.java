package app.talvevio.location.bysms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

/**
 * SmsLocationActivity's step where the child's number is typed; the button sends to it.
 */
public class SmsLocationSendFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_sms, null);

        final EditText phoneText = view.findViewById(R.id.smsPhoneText);
        view.findViewById(R.id.sendSmsButton).setOnClickListener(v -> {
            String phone = phoneText.getText().toString().trim();
            if (phone.isEmpty()) {
                phoneText.setError(getString(R.string.empty_field));
            } else {
                ((SmsLocationActivity) getActivity()).sendLocationRequest(phone);
            }
        });

        return view;
    }
}
