package app.talvevio.premium;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

/**
 * Lists the three premium options with prices read from the host, which must be a PremiumActivity
 * or every cast here fails.
 */
public class PremiumTypeFragment extends AppCompatDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View mView = inflater.inflate(R.layout.fragment_premium_type, null);

        // The discount flags are read once, when the view is created, so a later change needs the
        // view to be recreated.
        boolean annualDiscount = ((PremiumActivity) getActivity()).ANNUAL_DISCOUNT;
        boolean lifetimeDiscount = ((PremiumActivity) getActivity()).LIFETIME_DISCOUNT;

        // Retrieve price for monthly subscription
        TextView mHereTvMonthlyPrice = mView.findViewById(R.id.monthlySubPrice);
        String monthlySubPrice = ((PremiumActivity) getActivity()).mMonthlySubPrice;
        // Only the monthly price is checked for null; the annual and lifetime prices and their
        // discount strings must be non-null or isEmpty() throws.
        if (monthlySubPrice != null && !monthlySubPrice.isEmpty()) {
            String str = String.format(getString(R.string.per_month), monthlySubPrice);
            mHereTvMonthlyPrice.setText(str);
        } else {
            mHereTvMonthlyPrice.setText("");
            // A missing price hides its label, but the option's click handler below is still
            // attached.
            mHereTvMonthlyPrice.setVisibility(View.GONE);
        }
        // Retrieve price for annual subscription
        TextView mHereTvAnnualPrice = mView.findViewById(R.id.annualSubPrice);
        String annualSubPrice = ((PremiumActivity) getActivity()).mAnnualSubPrice;
        String annualSubPriceDiscount = ((PremiumActivity) getActivity()).mAnnualSubPriceDiscount;
        if (!annualSubPrice.isEmpty()) {
            // The struck-through old price is shown only when there is a discount string and the
            // flag is on; otherwise only the plain yearly price is shown.
            if (annualSubPriceDiscount.isEmpty() || !annualDiscount) {
                mHereTvAnnualPrice.setText(String.format(getString(R.string.per_year), annualSubPrice));
            } else {
                SpannableStringBuilder string = getTextWithStrikeThrough(
                        getString(R.string.per_year_with_old_price),
                        annualSubPrice, annualSubPriceDiscount);
                mHereTvAnnualPrice.setText(string);
            }
        } else {
            mHereTvAnnualPrice.setText("");
            mHereTvAnnualPrice.setVisibility(View.GONE);
        }
        // Retrieve price for lifetime purchase
        TextView mHereLifetimePrice = mView.findViewById(R.id.lifetimePrice);
        String lifetimePrice = ((PremiumActivity) getActivity()).mLifetimePrice;
        String lifetimePriceDiscount = ((PremiumActivity) getActivity()).mLifetimePriceDiscount;
        if (!lifetimePrice.isEmpty()) {
            if (lifetimePriceDiscount.isEmpty() || !lifetimeDiscount) {
                mHereLifetimePrice.setText(String.format(getString(R.string.one_time), lifetimePrice));
            } else {
                SpannableStringBuilder string = getTextWithStrikeThrough(
                        getString(R.string.one_time_with_old_price),
                        lifetimePrice, lifetimePriceDiscount);
                mHereLifetimePrice.setText(string);
            }
        } else {
            mHereLifetimePrice.setText("");
            mHereLifetimePrice.setVisibility(View.GONE);
        }

        // MONTHLY SUBSCRIPTION
        mView.findViewById(R.id.monthlySubscription).setOnClickListener(v -> {
            ((PremiumActivity) getActivity()).makeMonthlySubscription();
        });

        // ANNUAL SUBSCRIPTION
        mView.findViewById(R.id.annualSubscription).setOnClickListener(v -> {
            ((PremiumActivity) getActivity()).makeAnnualSubscription();
        });

        // LIFETIME PURCHASE
        mView.findViewById(R.id.lifetimePurchase).setOnClickListener(v -> {
            ((PremiumActivity) getActivity()).makeLifeTimePurchase();
        });

        return mView;
    }

    /**
     * Creates a string from the format with both prices, where the first price is displayed with the strikethrough
     * @param string format string taking two prices
     * @param new_price first price, shown struck through
     * @param old_price second price
     * @return SpannableStringBuilder where the first price has StrikethroughSpan
     */
    private SpannableStringBuilder getTextWithStrikeThrough(String string, String
            new_price, String old_price) {
        String outputText = String.format(string, new_price, old_price);
        int startOfString = outputText.indexOf(new_price);
        // For example, new_price "99" found at index 4 gives the span [4, 6).
        int endOfString = startOfString + String.valueOf(new_price).length();

        SpannableStringBuilder sBuilder = new SpannableStringBuilder(outputText);
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from being
        // struck through.
        sBuilder.setSpan(strikethroughSpan, startOfString, endOfString, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sBuilder;
    }
}
