/*
 * Shows a dialog offering two ways to pick the phone number for an SMS location request, and hands
 * each choice to the hosting SmsLocationActivity. The title is formatted with the "extraName"
 * argument. When that name appears in the result, it is drawn green and bold and made tappable,
 * and a tap pops the activity's back stack.
 */
package app.talvevio.location.bysms;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import app.talvevio.R;

public class SmsLocationPhoneFromFragment extends AppCompatDialogFragment {

    String userName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            userName = getArguments().getString("extraName");
        }

        // Inflating with a null root means any layout params on the layout's root element are not
        // resolved against a parent.
        View view = inflater.inflate(R.layout.fragment_select_phone, null);

        view.findViewById(R.id.fromContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons cast the host activity to SmsLocationActivity, so this dialog only
                // works when shown by that activity; any other host causes a ClassCastException on
                // tap.
                SmsLocationActivity smsLoc = (SmsLocationActivity) getActivity();
                smsLoc.pickContact();
            }
        });

        view.findViewById(R.id.addManually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsLocationActivity smsLoc = (SmsLocationActivity) getActivity();
                smsLoc.showSendSmsFragment();
            }
        });

        final TextView textView = (TextView)view.findViewById(R.id.fragment_title);
        final String textBeforeFormat = getString(R.string.sms_location_number_about);
        final String textToShow = String.format(textBeforeFormat, userName);
        int userNameStart = -1;
        // getString returns null when the bundle has no "extraName". In that case the lookup is
        // skipped, userNameStart stays -1, and the short-circuit below never calls isEmpty on
        // null.
        if (userName != null) {
            userNameStart = textToShow.indexOf(userName);
        }
        // An empty name is sent to the plain branch because indexOf("") returns 0 and would give a
        // zero-length span.
        if (userNameStart == -1 || userName.isEmpty()) {
            textView.setText(textToShow);
        } else {
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append(textToShow);
            // The span covers the first occurrence of the name. For example, the name "Ann" found
            // at index 10 styles characters 10 to 13.
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }
            }, userNameStart, userNameStart + userName.length(), 0);
            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(span, TextView.BufferType.SPANNABLE);
        }

        return view;
    }

}
