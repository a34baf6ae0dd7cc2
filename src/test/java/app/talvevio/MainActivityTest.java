package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.net.KCSendService;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.tools.NotificationID;
import stubs.server.StubServer;

/** The main screen: the web app and its bridge, the extras and broadcasts it answers, its menu and its start checks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The login URL with the token stored in setUp filled in.
     */
    private static final String LOGIN_URL = String.format(BuildConfig.WEBAPP_LOGIN_URL, "tok1");

    private Application app;
    private ImportTrayPreferences prefs;
    private NotificationManager nm;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
        prefs.put("isParent", true);
        prefs.put("token", "tok1");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The page load and the other work posted while starting run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.main_webview)).getLastLoadedUrl();
    }

    private static KCWebAppInterface bridge(Activity a) {
        return (KCWebAppInterface) shadowOf((WebView) a.findViewById(R.id.main_webview)).getJavascriptInterface("Android");
    }

    private static Intent main(String... flags) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Each flag is passed as a boolean extra set to true.
        for (String f : flags) i.putExtra(f, true);
        return i;
    }

    private static long adLoads() {
        // Ad loads are counted by the log lines under the "InterstitialAd" tag that start with
        // "loadAd".
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.startsWith("loadAd")).count();
    }

    @Test
    public void signedInStart_loadsLoginUrlWithTokenAndBridge() {
        MainActivity a = start(main()).get();
        WebView web = a.findViewById(R.id.main_webview);
        assertEquals(LOGIN_URL, url(a));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(a));
        assertEquals(View.GONE, a.findViewById(R.id.main_child_text).getVisibility());
    }

    @Test
    public void childWithoutMap_getsNoWebApp_alsoAfterModeChange() {
        prefs.put("isParent", false);
        prefs.put("map4child", false);
        MainActivity a = start(main()).get();
        assertEquals(View.GONE, a.findViewById(R.id.main_webview).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_child_text).getVisibility());
        // No URL is loaded at all.
        assertNull(url(a));

        prefs.put("isParent", true);
        ActivityController<MainActivity> c = start(main());
        // The mode changes after the start; a refresh has to read it again and hide the web app.
        prefs.put("isParent", false);
        c.newIntent(main("rfrsh"));
        assertEquals(View.GONE, c.get().findViewById(R.id.main_webview).getVisibility());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.main_child_text).getVisibility());
    }

    @Test
    public void extras_openPagesReloadAndSendQuickLocation() {
        ActivityController<MainActivity> c = start(main("openFAQ"));
        assertEquals(BuildConfig.WEBAPP_URL + "#/faq", url(c.get()));
        // "back" leaves the page as it was.
        c.newIntent(main("back"));
        assertEquals(BuildConfig.WEBAPP_URL + "#/faq", url(c.get()));
        c.newIntent(main("rfrsh"));
        assertEquals(LOGIN_URL, url(c.get()));
        c.newIntent(main("openPlaces"));
        assertEquals(BuildConfig.WEBAPP_URL + "#/places", url(c.get()));
        c.newIntent(main("watchadded"));
        assertEquals(LOGIN_URL, url(c.get()));
        // Sid and oid arrive as strings and build the path "#/watch/4/1007/settings".
        c.newIntent(main("openWatchSets").putExtra("sid", "4").putExtra("oid", "1007"));
        assertEquals(BuildConfig.WEBAPP_URL + "#/watch/4/1007/settings", url(c.get()));

        // Clears what the start launched, so the next service is the one from quick_location.
        shadowOf(app).clearStartedServices();
        c.newIntent(main("quick_location"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KCSendService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("quick_location", false));
    }

    @Test
    public void ads_shownForCommunityOnly_byExtraAndByBridge() {
        ActivityController<MainActivity> c = start(main("show_ad"));
        assertEquals(1, adLoads());
        bridge(c.get()).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adLoads());

        // Removed ads stop the extra; a non-community account then stops the bridge, so the count
        // stays at 2.
        prefs.put("kcRmAdsPref", true);
        c.newIntent(main("show_ad"));
        prefs.put("kcRmAdsPref", false);
        prefs.put("accStatInfo", "1:pl:Lifetime");
        bridge(c.get()).showAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adLoads());
    }

    @Test
    public void broadcasts_snacksTrackerNotificationAndPremiumReload() {
        MainActivity a = start(main("openPlaces")).get();
        KCWebAppInterface js = bridge(a);

        js.showSnack("Saved", 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Saved", text.getText().toString());
        View bar = (View) text.getParent().getParent();
        // Type 3 gives the green background and no action.
        assertEquals(ContextCompat.getColor(a, R.color.accent_green), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(View.GONE, a.findViewById(com.google.android.material.R.id.snackbar_action).getVisibility());

        // Waits until the first snackbar is gone, so the lookups below find the second one.
        TestSupport.idlePastSnackbar();
        js.showSnackVsAction("Check the watch", 1, 7);
        shadowOf(Looper.getMainLooper()).idle();
        TextView action = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Check the watch", ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(a.getString(R.string.okButton), action.getText().toString());
        action.performClick();
        // After the OK tap and the dismiss animation, the snackbar view is removed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(a.findViewById(com.google.android.material.R.id.snackbar_text));

        // The tracker notification is posted when the screen starts.
        assertNotNull(shadowOf(nm).getNotification(NotificationID.PERMANENT_NOTIFICATION_ID));
        js.onOffTrackerNotification(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(NotificationID.PERMANENT_NOTIFICATION_ID));
        assertFalse(prefs.getBoolean("showTrackerNotify", true));
        js.onOffTrackerNotification(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(NotificationID.PERMANENT_NOTIFICATION_ID));

        // A premium refresh reloads the login URL even though the places page is open.
        app.sendBroadcast(new Intent("kidcontrol.updatebroadcast").putExtra("rfrsh_premium", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOGIN_URL, url(a));
    }

    @Test
    public void changeAvatar_picksImageUploadsItAndReloads_orShowsError() throws Exception {
        StubServer.Account acc = StubServer.account("ava@mail.example", "secret1", "Ann");
        StubServer.Install me = StubServer.install(AppID.getAppID(app), acc, true);
        prefs.put("token", acc.token);
        MainActivity a = start(main("openPlaces")).get();

        bridge(a).changeAvatar(me.oid, StubServer.SID);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File img = new File(app.getCacheDir(), "picked.png");
        // Seven bytes; the server has to store the same seven.
        try (FileOutputStream out = new FileOutputStream(img)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        // The reload with this account's token marks the end of the upload.
        TestSupport.waitUntil(() -> String.format(BuildConfig.WEBAPP_LOGIN_URL, acc.token).equals(url(a)));
        assertEquals(7, StubServer.avatar(me.oid).length);
        assertEquals(acc.token, StubServer.last("/saveandroid").fields.get("token"));

        // An oid unknown to the server gets the error snackbar, and nothing is stored.
        bridge(a).changeAvatar(999, StubServer.SID);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(img)));
        TestSupport.waitUntil(() -> a.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(a.getString(R.string.main_avatar_error),
                ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertNull(StubServer.avatar(999));
    }

    @Test
    public void menu_parentOpensSettingsAndAddUser_childSignsInFirst() {
        MainActivity a = start(main()).get();
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_user));
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_add_user);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The invite is logged to analytics.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("action_invite")));

        prefs.put("isParent", false);
        prefs.put("map4child", false);
        MainActivity child = start(main()).get();
        // A child has no add-user item, and the settings go through sign-in first.
        assertNull(((Toolbar) child.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_user));
        shadowOf(child).clickMenuItem(R.id.action_settings);
        Intent signIn = shadowOf(child).getNextStartedActivity();
        assertEquals(LoginRegActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra(LoginRegActivity.CHILD_WANT_SETTINGS_EXTRA, false));
    }

    @Test
    public void start_restartsTrackingAndShowsOnceOnlyNotices() {
        // With no zones stored, the start posts the add-places notice.
        prefs.put("kcGfncsAmnt", 0);
        start(main());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertNotNull(shadowOf(nm).getNotification(NotificationID.PERMANENT_NOTIFICATION_ID));
        assertNotNull(shadowOf(nm).getNotification(NotificationID.NEW_FEATURE));
        assertNotNull(shadowOf(nm).getNotification(NotificationID.ADD_ZONES));
        // each tap keeps its own extras: only the add-places notice opens the places
        assertFalse(shadowOf(shadowOf(nm).getNotification(NotificationID.NEW_FEATURE).contentIntent)
                .getSavedIntent().hasExtra("openPlaces"));
        assertTrue(shadowOf(shadowOf(nm).getNotification(NotificationID.ADD_ZONES).contentIntent)
                .getSavedIntent().getBooleanExtra("openPlaces", false));

        // After being cancelled, the one-time notices are not posted again on a later start.
        nm.cancelAll();
        start(main());
        assertNull(shadowOf(nm).getNotification(NotificationID.NEW_FEATURE));
        assertNull(shadowOf(nm).getNotification(NotificationID.ADD_ZONES));
    }

    @Test
    public void versionCheck_newerVersionNotifies_updateLaterStopsIt() {
        // The server reports a version one above this build.
        StubServer.latestVersion(BuildConfig.VERSION_CODE + 1);
        start(main());
        TestSupport.waitUntil(() -> shadowOf(nm).getNotification(NotificationID.UPDATE_APP_ID) != null);
        assertTrue(prefs.getLong("lstUpdtCheck", 0) > 0);

        nm.cancelAll();
        // Resetting the check time makes the check run again; with update-later set it runs but
        // posts nothing.
        prefs.put("lstUpdtCheck", 0L);
        prefs.put("updateLater", true);
        start(main());
        TestSupport.waitUntil(() -> prefs.getLong("lstUpdtCheck", 0) > 0);
        assertNull(shadowOf(nm).getNotification(NotificationID.UPDATE_APP_ID));
        // Two checks, one for each start.
        assertEquals(2, StubServer.requests().stream().filter(r -> r.path.endsWith("/getver")).count());
    }
}
