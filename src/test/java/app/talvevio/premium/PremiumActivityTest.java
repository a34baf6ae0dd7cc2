package app.talvevio.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.talvevio.BuildConfig;
import app.talvevio.R;
import app.talvevio.SettingsActivity;
import app.talvevio.TestSupport;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        prefs.put("appID", "premium-install");
        prefs.put("email", "parent@mail.example");
    }

    /** A purchase as the store reports it (the test plays the store). */
    public static TransactionDetails purchase(String sku) {
        // The token embeds the SKU, so every product gives a distinct purchase.
        return new TransactionDetails(new PurchaseInfo("{\"orderId\":\"GPA.1\",\"packageName\":\"talvevio.app\","
                + "\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + sku + "\"}", "signature"));
    }

    private static PremiumActivity open(Intent intent) {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // The purchase views can be missing right after setup; wait until the layout is in place.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.monthlySubscription) != null);
        return activity;
    }

    @Test
    public void storeAbsentShowsNoPricesAndBuysNothing() {
        PremiumActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));

        // The concatenation is "" only if all three prices are empty strings.
        assertEquals("", activity.mMonthlySubPrice + activity.mAnnualSubPrice + activity.mLifetimePrice);
        assertEquals(View.GONE, activity.findViewById(R.id.lifetimePrice).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.premiumAboutContainer));

        for (int id : new int[] {R.id.monthlySubscription, R.id.annualSubscription, R.id.lifetimePurchase}) {
            // The toast is reset before each click, so the latest toast belongs to that click.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals(activity.getString(R.string.premium_store_not_ready), ShadowToast.getTextOfLatestToast());
        }
        // The account status stays at 0, and nothing is reported to the server or returned as
        // RESULT_OK.
        assertEquals(0, SharedPrefsHelper.getAccInfoPref(activity).accStatus);
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertNull(activity.findViewById(R.id.textBack2Map));
        assertNull(StubServer.last("/purchase/add"));
    }

    @Test
    public void discountsPickTheSaleSkus() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class);
        String[][] flags = {
                {BuildConfig.BLACK_FRIDAY, BuildConfig.SKU_PRODUCT_LIFETIME_BLACKFRIDAY},
                {BuildConfig.INVITE, BuildConfig.SKU_PRODUCT_LIFETIME_DISCOUNT},
                {"no_such_sale", BuildConfig.SKU_PRODUCT_LIFETIME}};
        for (String[] flag : flags) {
            // An unknown flag falls back to the regular lifetime SKU.
            PremiumActivity activity = open(new Intent(intent).putExtra("discountFlag", flag[0]));
            assertEquals(flag[1], activity.mLifetimeSku);
            // LIFETIME_DISCOUNT is true exactly when a sale SKU was picked.
            assertEquals(!flag[1].equals(BuildConfig.SKU_PRODUCT_LIFETIME), activity.LIFETIME_DISCOUNT);
            // The annual SKU does not depend on discountFlag.
            assertEquals(BuildConfig.SKU_PRODUCT_ANNUAL_SUB, activity.mAnnualSku);
        }

        assertEquals(BuildConfig.SKU_PRODUCT_ANNUAL_SUB_DISCOUNT,
                open(new Intent(intent).putExtra("discountByLink", true)).mAnnualSku);
        // A stored discount link alone, without the extra, also selects the discounted annual SKU.
        prefs.put("discountLink", "https://app-links.example/discount");
        PremiumActivity byStoredLink = open(intent);
        assertTrue(byStoredLink.ANNUAL_DISCOUNT);
        assertEquals(BuildConfig.SKU_PRODUCT_ANNUAL_SUB_DISCOUNT, byStoredLink.mAnnualSku);
    }

    @Test
    public void reportedPurchaseMakesPremiumAndSettingsHidesUpgrade() {
        prefs.put("useBboxShowed", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.sttng_premium).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), started.intent.getComponent().getClassName());

        PremiumActivity premium = open(started.intent);
        // The test plays the store and reports the purchase directly.
        premium.onProductPurchased(BuildConfig.SKU_PRODUCT_ANNUAL_SUB, purchase(BuildConfig.SKU_PRODUCT_ANNUAL_SUB));
        TestSupport.waitUntil(() -> StubServer.last("/purchase/add") != null);

        // Annual subscriptions give account status 2.
        assertEquals(2, SharedPrefsHelper.getAccInfoPref(premium).accStatus);
        assertEquals(BuildConfig.SKU_PRODUCT_ANNUAL_SUB, StubServer.last("/purchase/add").fields.get("productid"));
        assertNotNull(premium.findViewById(R.id.textBack2Map));
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());

        // Settings receives the premium screen's result as if it had just closed.
        shadowOf(settings).receiveResult(started.intent, shadowOf(premium).getResultCode(), null);
        assertEquals(View.GONE, settings.findViewById(R.id.sttng_premium).getVisibility());
    }

    @Test
    public void accountTypeFollowsTheProduct() {
        PremiumActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));
        // Monthly gives 3, any annual gives 2, any lifetime gives 1. This matches the leading
        // digit of ACC_STATUS_INFO values such as "1:pl:Lifetime" and "3:pl:Monthly".
        String[][] products = {
                {BuildConfig.SKU_PRODUCT_MONTHLY_SUB, "3"},
                {BuildConfig.SKU_PRODUCT_ANNUAL_SUB_DISCOUNT, "2"},
                {BuildConfig.SKU_PRODUCT_LIFETIME_CHRISTMAS, "1"}};
        for (String[] product : products) {
            // The same screen takes several purchases in turn; the status follows the latest one.
            activity.onProductPurchased(product[0], purchase(product[0]));
            assertEquals(Integer.parseInt(product[1]), SharedPrefsHelper.getAccInfoPref(activity).accStatus);
        }
    }
}
