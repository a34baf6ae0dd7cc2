package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.location.bysms.SmsLocationActivity;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;

/** The web app's bridge, as the main screen hands it to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class KCWebAppInterfaceTest {

    private ImportTrayPreferences prefs;
    private MainActivity main;
    private KCWebAppInterface js;

    @Before
    public void setUp() {
        // Stored before the activity is built: a parent with a token is the start that loads the
        // web app and registers its bridge.
        TestSupport.freshServer();
        prefs = new ImportTrayPreferences(RuntimeEnvironment.getApplication());
        prefs.put("isParent", true);
        prefs.put("token", "tok1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during setup has to run before the bridge is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The web app reaches this object under the name "Android".
        js = (KCWebAppInterface) shadowOf((WebView) main.findViewById(R.id.main_webview)).getJavascriptInterface("Android");
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void calls_startTheirScreens_premiumOnlyForCommunity() {
        ShadowActivity sa = shadowOf(main);
        // Drops what setup started, so next() returns only what each bridge call starts.
        sa.clearNextStartedActivities();
        js.startBuyPremium();
        assertEquals(PremiumActivity.class.getName(), next().getComponent().getClassName());
        js.startBuyPremiumWithFlag("black_friday");
        assertEquals("black_friday", next().getStringExtra("discountFlag"));
        js.startBuyPremium(3);
        assertEquals(3, next().getIntExtra("iAmFrom", 0));
        js.startAddDeviceActivity();
        assertEquals(AddDeviceActivity.class.getName(), next().getComponent().getClassName());
        js.openSmsLocationAcivity("Kid", 4, 1002);
        Intent sms = next();
        assertEquals(SmsLocationActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("Kid", sms.getStringExtra("extraName"));
        assertEquals(1002, sms.getIntExtra("oid", 0));
        js.makeCall("+3725551234");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The '+' is percent-encoded in the tel URI: "+3725551234" becomes "tel:%2B3725551234".
        assertEquals("tel:%2B3725551234", dial.getData().toString());
        js.navigationToLatLon(59.437f, 24.7536f);
        // Coordinates are written with six decimals, and 24.7536f as a float prints as 24.753599.
        assertEquals("geo:0,0?q=59.437000,24.753599", next().getData().toString());
        js.openLink("https://example.org/help");
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/help", link.getData().toString());

        // Any status other than community makes the three premium calls start nothing.
        js.changeAccountType("1:pl:Lifetime");
        js.startBuyPremium();
        js.startBuyPremiumWithFlag("x");
        js.startBuyPremium(1);
        // Started activities queue up, so one null shows that none of the three calls started a
        // screen.
        assertNull(next());
    }

    @Test
    public void answers_fromStoredState() {
        assertTrue(js.isParent());
        assertFalse(js.isPremium());
        // With no sid stored the answer is -1.
        assertEquals(-1, js.getSid());
        // Each answer reads the stored value when asked, so changes after setup show up.
        prefs.put("isParent", false);
        prefs.put("sid", 4);
        prefs.put("oid", 1003);
        prefs.put("email", "ann@mail.example");
        prefs.put("accStatInfo", "2:pl:Annual");
        assertFalse(js.isParent());
        assertTrue(js.isPremium());
        assertEquals(4, js.getSid());
        assertEquals(1003, js.getOid());
        assertEquals(BuildConfig.VERSION_CODE, js.getVersionCode());
        assertEquals(BuildConfig.VERSION_NAME, js.getVersionName());
        assertTrue(js.getPhoneInfo().contains("Acc (ann@mail.example)"));
        assertTrue(js.getPhoneInfo().contains("App (" + main.getPackageName() + ")"));
    }

    @Test
    public void stores_zonesCountAndAccountType() {
        js.onDataZones("0");
        // The default -5 tells an unwritten count apart from the -1 that non-numeric input stores.
        assertEquals(0, prefs.getInt("kcGfncsAmnt", -5));
        // A count of zero stores the number but marks neither notice as shown.
        assertFalse(prefs.getBoolean("kcGfNtfShwd1", false));
        js.onDataZones("3");
        assertEquals(3, prefs.getInt("kcGfncsAmnt", -5));
        assertTrue(prefs.getBoolean("kcGfNtfShwd1", false));
        assertTrue(prefs.getBoolean("kcGfNtfShwd2", false));
        js.onDataZones("none");
        assertEquals(-1, prefs.getInt("kcGfncsAmnt", -5));

        js.changeAccountType("3:pl:Monthly");
        assertEquals(3, SharedPrefsHelper.getAccInfoPref(main).accStatus);
    }
}
