package app.talvevio.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.talvevio.BuildConfig;
import app.talvevio.LockActivity;
import app.talvevio.R;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.FbaseAnalyticsTools;
import app.talvevio.tools.security.CryptUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Premium screen: lists the monthly, annual and lifetime options with the store's prices
 * (PremiumTypeFragment) above the premium description (PremiumAboutFragment), and shows
 * CongratFragment once the store reports a purchase, returning RESULT_OK to its caller.
 */
public class PremiumActivity extends LockActivity implements BillingProcessor.IBillingHandler {

    // read by PremiumTypeFragment when its view is created
    public boolean ANNUAL_DISCOUNT = false;
    public boolean LIFETIME_DISCOUNT = false;
    public String mMonthlySubPrice = "";
    public String mAnnualSubPrice = "";
    public String mAnnualSubPriceDiscount = "";
    public String mLifetimePrice = "";
    public String mLifetimePriceDiscount = "";

    // SKUs the annual and lifetime options ask the store for (sale SKUs with a discount)
    String mAnnualSku = BuildConfig.SKU_PRODUCT_ANNUAL_SUB;
    String mLifetimeSku = BuildConfig.SKU_PRODUCT_LIFETIME;

    private BillingProcessor mBillingProcessor;
    private ImportTrayPreferences mAppPrefs;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        mAppPrefs = new ImportTrayPreferences(this);
        mProgress = findViewById(R.id.premiumProgress);

        Intent intent = getIntent();

        // A flag that matches no sale leaves the regular lifetime SKU and no discount.
        String saleSku = getLifetimeSaleSku(intent.getStringExtra(Constants.EXTRA_DISCOUNT_FLAG));
        if (saleSku != null) {
            LIFETIME_DISCOUNT = true;
            mLifetimeSku = saleSku;
        }

        // A discount link clicked earlier is kept in the prefs, so the annual discount still
        // applies on later visits without the extra.
        if (intent.getBooleanExtra(Constants.EXTRA_DISCOUNT_BY_LINK, false)
                || !mAppPrefs.getString(Constants.PREF_CLICKED_DISCOUNT_LINK, "").isEmpty()) {
            ANNUAL_DISCOUNT = true;
            mAnnualSku = BuildConfig.SKU_PRODUCT_ANNUAL_SUB_DISCOUNT;
        }

        // The event is logged only when the caller says where it came from. The 0 fallback is
        // never used.
        if (intent.hasExtra(Constants.EXTRA_NAME_IAMFROM)) {
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.LEVEL_UP,
                    FbaseAnalyticsTools.getLevelUpBundle(intent.getIntExtra(Constants.EXTRA_NAME_IAMFROM, 0)));
        }

        // the constructor binds to the store; it answers in onBillingInitialized
        mBillingProcessor = new BillingProcessor(this, BuildConfig.RSA, this);
    }

    // The sale SKU of BuildConfig that a discount flag stands for, null for none
    private String getLifetimeSaleSku(String discountFlag) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        if (discountFlag == null) return null;
        switch (discountFlag) {
            // Case labels must be compile-time constants, and two BuildConfig flags with the same
            // value would not compile.
            case BuildConfig.BACK_2_SCHOOL:
                return BuildConfig.SKU_PRODUCT_LIFETIME_BACK_2_SCHOOL;
            case BuildConfig.BLACK_FRIDAY:
                return BuildConfig.SKU_PRODUCT_LIFETIME_BLACKFRIDAY;
            case BuildConfig.CHRISTMAS:
                return BuildConfig.SKU_PRODUCT_LIFETIME_CHRISTMAS;
            case BuildConfig.SPRING_SALE:
                return BuildConfig.SKU_PRODUCT_LIFETIME_SPRING_SALE;
            case BuildConfig.INVITE:
                return BuildConfig.SKU_PRODUCT_LIFETIME_DISCOUNT;
            case BuildConfig.PARTNER_0:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_0;
            case BuildConfig.PARTNER_1:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_1;
            case BuildConfig.PARTNER_2:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_2;
            case BuildConfig.PARTNER_3:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_3;
            case BuildConfig.PARTNER_4:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_4;
            case BuildConfig.PARTNER_5:
                return BuildConfig.SKU_PRODUCT_LIFETIME_PARTNER_5;
            default:
                return null;
        }
    }

    // - *
    // Options, called by PremiumTypeFragment
    // - *

    public void makeMonthlySubscription() {
        // subscribe and purchase return false when the store is not ready, and the user is then
        // told so.
        if (!mBillingProcessor.subscribe(this, BuildConfig.SKU_PRODUCT_MONTHLY_SUB)) storeNotReady();
    }

    public void makeAnnualSubscription() {
        if (!mBillingProcessor.subscribe(this, mAnnualSku)) storeNotReady();
    }

    public void makeLifeTimePurchase() {
        if (!mBillingProcessor.purchase(this, mLifetimeSku)) storeNotReady();
    }

    private void storeNotReady() {
        Toast.makeText(this, R.string.premium_store_not_ready, Toast.LENGTH_SHORT).show();
    }

    // - *
    // Billing
    // - *

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to super only when the billing processor did not take it.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The processor is null if onCreate stopped before building it.
        if (mBillingProcessor != null)
            mBillingProcessor.release();
        super.onDestroy();
    }

    @Override
    public void onBillingInitialized() {
        // the store may answer after the screen was left
        if (isDestroyed()) return;

        // All prices are read before the fragments are created, because PremiumTypeFragment reads
        // these fields when its view is made. The full prices are always fetched, so a discount is
        // shown next to them.
        mMonthlySubPrice = priceOf(mBillingProcessor.getSubscriptionListingDetails(BuildConfig.SKU_PRODUCT_MONTHLY_SUB));
        mAnnualSubPrice = priceOf(mBillingProcessor.getSubscriptionListingDetails(BuildConfig.SKU_PRODUCT_ANNUAL_SUB));
        if (ANNUAL_DISCOUNT)
            mAnnualSubPriceDiscount = priceOf(mBillingProcessor.getSubscriptionListingDetails(mAnnualSku));
        mLifetimePrice = priceOf(mBillingProcessor.getPurchaseListingDetails(BuildConfig.SKU_PRODUCT_LIFETIME));
        if (LIFETIME_DISCOUNT)
            mLifetimePriceDiscount = priceOf(mBillingProcessor.getPurchaseListingDetails(mLifetimeSku));

        mProgress.setVisibility(View.GONE);
        // The store can answer after onSaveInstanceState, when a plain commit() would throw
        // IllegalStateException.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.premiumTypeContainer, new PremiumTypeFragment())
                .replace(R.id.premiumAboutContainer, new PremiumAboutFragment())
                .commitAllowingStateLoss();
    }

    // The store's price text, "" when it gives none
    private String priceOf(SkuDetails details) {
        // The price fields are never null: a missing listing gives "".
        return details != null && details.priceText != null ? details.priceText : "";
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The account info is stored locally before the caller gets RESULT_OK.
        confirmPremiumPurchase(details);

        setResult(RESULT_OK);

        findViewById(R.id.premiumAboutContainer).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.premiumTypeContainer, new CongratFragment())
                .commitAllowingStateLoss();
    }

    // Stores the account type the product gives and sends the purchase to the server, as
    // SettingsActivity.confirmPremiumPurchase does
    private void confirmPremiumPurchase(TransactionDetails purchase) {
        final String productId = purchase.purchaseInfo.purchaseData.productId;

        int accType;
        // Every product id other than the annual and monthly ones, including all lifetime sale
        // SKUs, counts as the unlimited account.
        switch (productId) {
            case BuildConfig.SKU_PRODUCT_ANNUAL_SUB:
            case BuildConfig.SKU_PRODUCT_ANNUAL_SUB_DISCOUNT:
                accType = Constants.ACC_TYPE_ANNUAL;
                break;
            case BuildConfig.SKU_PRODUCT_MONTHLY_SUB:
                accType = Constants.ACC_TYPE_MONTHLY;
                break;
            default:
                accType = Constants.ACC_TYPE_UNLIMIT;
                break;
        }
        // Only the one-time lifetime products are consumed below. Subscriptions are not.
        final boolean isProduct = accType == Constants.ACC_TYPE_UNLIMIT;

        final String devPayload = CryptUtils.genDevPayload(this);
        // Locale.US makes the stored time text independent of the device language.
        final String purchaseTime = new SimpleDateFormat(Constants.AccInfoDateFormat, Locale.US).format(purchase.purchaseTime);

        // This is written before the server answers, in the format getAccInfoPref parses.
        // devPayload must contain no ':' or the fields shift.
        SharedPrefsHelper.putAccInfoPref(PremiumActivity.this, accType + ":" + devPayload + ":" + purchaseTime);

        KCHttpClient.confirmPurchase(PremiumActivity.this, purchase, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing or non-integer status stays -1 and counts as not confirmed.
                int serverStatus = -1;
                try {
                    serverStatus = response.getInt("status");
                } catch (JSONException ignored) {

                }
                if (serverStatus == 1) {    // means that server confirmed purchase

                    // consume one-time purchases
                    if (isProduct) {
                        // Consumption happens only after the server confirms, so a failed
                        // confirmation leaves the purchase unconsumed.
                        mBillingProcessor.consumePurchase(productId);
                    }

                    // The flag is set only on status 1. Failures and other statuses leave it
                    // false.
                    SharedPrefsHelper.setPurchaseIsConfirmed(PremiumActivity.this, productId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }
}
