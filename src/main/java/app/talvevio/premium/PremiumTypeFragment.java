/*
 * Builds the plan-choice dialog from prices and discount flags held by the hosting
 * PremiumActivity. The fragment needs that activity as its host, because every price read and
 * every click casts getActivity() to it. Each of the three price rows is either hidden, filled
 * from a plain format string, or, when a discount applies, filled through getTextWithStrikeThrough
 * with both prices. The three clickable rows each call the matching purchase method on the
 * activity.
 */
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

public class PremiumTypeFragment extends AppCompatDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View mView = inflater.inflate(R.layout.fragment_premium_type, null);

        // Both flags are read once when the view is created, so a later change in the activity
        // does not restyle prices already on screen.
        boolean annualDiscount = ((PremiumActivity) getActivity()).ANNUAL_DISCOUNT;
        boolean lifetimeDiscount = ((PremiumActivity) getActivity()).LIFETIME_DISCOUNT;

        // Retrieve price for monthly subscription
        TextView tvMonthlyPrice = mView.findViewById(R.id.monthlySubPrice);
        String monthlySubPrice = ((PremiumActivity) getActivity()).mMonthlySubPrice;
        // A null or empty price hides the row with GONE, so it takes no space and the other rows
        // close up.
        if (monthlySubPrice != null && !monthlySubPrice.isEmpty()) {
            tvMonthlyPrice.setText(String.format(getString(R.string.per_month), monthlySubPrice));
        } else {
            tvMonthlyPrice.setText("");
            tvMonthlyPrice.setVisibility(View.GONE);
        }
        // Retrieve price for annual subscription
        TextView tvAnnualPrice = mView.findViewById(R.id.annualSubPrice);
        String annualSubPrice = ((PremiumActivity) getActivity()).mAnnualSubPrice;
        String annualSubPriceDiscount = ((PremiumActivity) getActivity()).mAnnualSubPriceDiscount;
        // The annual and lifetime rows call isEmpty directly, so their price and discount strings
        // must be non-null when this view is built.
        if (!annualSubPrice.isEmpty()) {
            // The struck-through form is used only when the discount string is non-empty and the
            // activity flag is set. For example, a true flag with an empty discount still shows
            // the plain per_year text.
            if (annualSubPriceDiscount.isEmpty() || !annualDiscount) {
                tvAnnualPrice.setText(String.format(getString(R.string.per_year), annualSubPrice));
            } else {
                // The regular annual price fills the first slot and is struck through; the
                // discount price fills the second.
                tvAnnualPrice.setText(getTextWithStrikeThrough(
                        getString(R.string.per_year_with_old_price),
                        annualSubPrice, annualSubPriceDiscount));
            }
        } else {
            tvAnnualPrice.setText("");
            tvAnnualPrice.setVisibility(View.GONE);
        }
        // Retrieve price for lifetime purchase
        TextView tvLifetimePrice = mView.findViewById(R.id.lifetimePrice);
        String lifetimePrice = ((PremiumActivity) getActivity()).mLifetimePrice;
        String lifetimePriceDiscount = ((PremiumActivity) getActivity()).mLifetimePriceDiscount;
        if (!lifetimePrice.isEmpty()) {
            // Same rule as the annual row: a plain one_time text unless both the lifetime discount
            // string and the lifetime flag are present.
            if (lifetimePriceDiscount.isEmpty() || !lifetimeDiscount) {
                tvLifetimePrice.setText(String.format(getString(R.string.one_time), lifetimePrice));
            } else {
                tvLifetimePrice.setText(getTextWithStrikeThrough(
                        getString(R.string.one_time_with_old_price),
                        lifetimePrice, lifetimePriceDiscount));
            }
        } else {
            tvLifetimePrice.setText("");
            tvLifetimePrice.setVisibility(View.GONE);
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
     * @param format format string taking two prices
     * @param oldPrice first price, shown struck through
     * @param newPrice second price
     * @return SpannableStringBuilder where the first price has StrikethroughSpan
     */
    private SpannableStringBuilder getTextWithStrikeThrough(String format, String
            oldPrice, String newPrice) {
        // The format receives oldPrice as its first argument and newPrice as its second, and the
        // resulting text is what the span is measured against.
        String outputText = String.format(format, oldPrice, newPrice);
        // indexOf returns the first place oldPrice appears anywhere in the formatted text, so the
        // struck range starts there; oldPrice must appear in that text for the span bounds to be
        // valid.
        int startOfString = outputText.indexOf(oldPrice);
        // For example, oldPrice "99" found at index 4 gives the span [4, 6).
        int endOfString = startOfString + oldPrice.length();

        SpannableStringBuilder sBuilder = new SpannableStringBuilder(outputText);
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the old price from being
        // struck through as well.
        sBuilder.setSpan(strikethroughSpan, startOfString, endOfString, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sBuilder;
    }
}
