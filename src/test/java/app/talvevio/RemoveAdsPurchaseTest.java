package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.premium.PremiumActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Remove-ads is granted only by the store's purchase callback. A click alone leaves the flag off
 * and the done mark hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsPurchaseTest {

    @Test
    public void removeAdsOnlyWhenTheStoreReportsIt() {
        TestSupport.freshServer();
        ImportTrayPreferences prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        prefs.put("appID", "billing-install"); // the developer payload is made from it
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        TestSupport.waitUntil(() -> prefs.getString("kcRmAdsPref", null) != null); // billing initialized

        activity.findViewById(R.id.btn_brnz).performClick();
        assertNull(ShadowToast.getLatestToast()); // ready and with a payload, so the store was asked
        // The condition holds at once, so this only idles the main looper and runs whatever the
        // click posted before the checks.
        TestSupport.waitUntil(() -> true);
        // The default is true, so a false here means false was stored.
        assertFalse(prefs.getBoolean("kcRmAdsPref", true));
        assertEquals(View.GONE, activity.findViewById(R.id.brnz_done).getVisibility());

        activity.onProductPurchased(BuildConfig.RM_ADS_PRODUCT_ID, PremiumActivityTest.purchase(BuildConfig.RM_ADS_PRODUCT_ID));
        assertTrue(prefs.getBoolean("kcRmAdsPref", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brnz_done).getVisibility());
        // The purchase reaches the server after the local flag is set, so wait for the stub to
        // receive it.
        TestSupport.waitUntil(() -> StubServer.last("/purchase/add") != null);
        assertEquals(BuildConfig.RM_ADS_PRODUCT_ID, StubServer.last("/purchase/add").fields.get("productid"));
    }
}
