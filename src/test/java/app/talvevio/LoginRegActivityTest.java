package app.talvevio;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.net.KCSendService;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.AppID;
import stubs.server.StubServer;

/** The launcher: first start, registration, joining by invite, sign-in and later starts, against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegActivityTest {

    private Application app;
    private ImportTrayPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        prefs = new ImportTrayPreferences(app);
    }

    @Test
    public void firstStart_consentPhonePermissionServerPushLocationThenChooser() throws Exception {
        // Location is granted beforehand, so the phone permission is the only one asked for.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LoginRegActivity a = launch(new Intent(Intent.ACTION_MAIN));

        // The consent sheet is up after a second of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.button_ok).performClick();
        assertTrue(SharedPrefsHelper.getPolicyConsentPref(app));

        // Once consent is given, the welcome page shows, and its button asks for the phone
        // permission.
        assertEquals(a.getString(R.string.welcome), stateText(a, "progress_error_title"));
        clickTag(a, "progress_error_button");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_PHONE_STATE}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // The shadow only records the request, so the grant is handed to the activity by hand.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The server lookup answers off the main thread; the stored server address marks its end.
        TestSupport.waitUntil(() -> prefs.getString("srvr", null) != null);
        assertEquals(StubServer.DATA_SERVER, prefs.getString("srvr", null));
        assertEquals(AppID.getAppID(app), StubServer.last("/getserver").fields.get("id"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reg_type_selector).getVisibility());

        // push registration: enqueued as a job, then run as the job scheduler would
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(shadowOf(jobs).getPendingJob(FcmRegistrationService.FCM_REG_JOB_ID));
        // onHandleWork is protected; calling it by reflection runs the enqueued registration at
        // once, as the job would.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(FcmRegistrationService.class), new Intent());
        // The server gets the push token with the "kcfcm:" prefix.
        assertEquals("kcfcm:" + FirebaseInstanceId.getInstance().getToken(),
                StubServer.findInstall(AppID.getAppID(app)).pushToken);
        assertTrue(prefs.getBoolean("sentTokenToServer", false));

        Intent service;
        // Other started services, and intents with no component, are skipped until the location
        // send; an empty queue fails the test.
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull("no quick location", service);
        } while (service.getComponent() == null
                || !KCSendService.class.getName().equals(service.getComponent().getClassName()));
        assertTrue(service.getBooleanExtra("quick_location", false));
    }

    @Test
    public void firstStart_deniedRationaleReturnsInDeniedWording_noConnectionShowsSettingsPage() {
        LoginRegActivity a = launch(new Intent(Intent.ACTION_MAIN));
        clickTag(a, "progress_error_button");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // after one denial the system offers a rationale
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.ooops), stateText(a, "progress_error_title"));
        assertEquals(a.getString(R.string.denied_phone), stateText(a, "progress_error_description"));
        // After a denial no server lookup is made.
        assertNull(StubServer.last("/getserver"));

        // No active network makes the start offline; the page's button then opens the Wi-Fi
        // settings for a result.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginRegActivity offline = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(stateText(offline, "progress_error_description").contains(a.getString(R.string.check_internet)));
        assertEquals(a.getString(R.string.title_activity_settings), stateText(offline, "progress_error_button"));
        clickTag(offline, "progress_error_button");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(offline).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void register_goodFormCreatesAccountAndOpensMain() {
        LoginRegActivity a = openForm(R.id.bttn_create_new);
        fill(a, "Mia", "mia@mail.example", "secret1", null);
        a.findViewById(R.id.registerButton).performClick();

        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A new account opens the main screen with both a refresh and a quick location send.
        assertTrue(main.getBooleanExtra("rfrsh", false) && main.getBooleanExtra("quick_location", false));
        StubServer.Account account = StubServer.findAccount("mia@mail.example");
        assertEquals("secret1", account.password);
        StubServer.Install install = StubServer.findInstall(AppID.getAppID(app));
        assertEquals(account.token, prefs.getString("token", null));
        assertEquals("mia@mail.example", prefs.getString("email", null));
        assertEquals("Mia", prefs.getString("name", null));
        assertTrue(prefs.getBoolean("isParent", false));
        assertEquals(install.oid, prefs.getInt("oid", 0));
        assertEquals(StubServer.SID, prefs.getInt("sid", 0));
        assertEquals(StubServer.COMMUNITY, prefs.getString("accStatInfo", null));
        assertTrue(prefs.getBoolean("isLogin", false));
        // Registration ends the first-start flow.
        assertFalse(prefs.getBoolean("firstTimeLoadingFlag", true));
    }

    @Test
    public void register_simSerialRefusedAsFromAndroid10On_stillRegisters() {
        // Reading phone state now throws, as it does for the SIM serial from Android 10 on;
        // registration has to go on without it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        LoginRegActivity a = openForm(R.id.bttn_create_new);
        fill(a, "Mia", "mia@mail.example", "secret1", null);
        a.findViewById(R.id.registerButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertNotNull(StubServer.findInstall(AppID.getAppID(app)));
    }

    @Test
    public void registerForm_eachBadFieldShowsItsOwnErrorAndSendsNothing_status4ShowsErrorPage() {
        LoginRegActivity a = openForm(R.id.bttn_create_new);
        // Each row holds name, mail, password, the field that must show the error, and the error
        // text; only one value per row is bad.
        Object[][] cases = {
                {"", "mia@mail.example", "secret1", R.id.nameText, R.string.empty_field},
                {"Mia Lee", "mia@mail.example", "secret1", R.id.nameText, R.string.has_spaces},
                {"M", "mia@mail.example", "secret1", R.id.nameText, R.string.too_short},
                {"Mia", "", "secret1", R.id.mailText, R.string.empty_field},
                {"Mia", "mia @mail.example", "secret1", R.id.mailText, R.string.has_spaces},
                {"Mia", "m@a", "secret1", R.id.mailText, R.string.too_short},
                {"Mia", "mia.mail.example", "secret1", R.id.mailText, R.string.register_emailfields_notvalid},
                {"Mia", "mia@gmeil.com", "secret1", R.id.mailText, R.string.register_emailfields_typo},
                {"Mia", "mia@mail.example", "", R.id.passText, R.string.empty_field},
                {"Mia", "mia@mail.example", "abc", R.id.passText, R.string.shortPassError}};
        for (Object[] c : cases) {
            fill(a, (String) c[0], (String) c[1], (String) c[2], null);
            a.findViewById(R.id.registerButton).performClick();
            // The message names the row's inputs, so a failing row is easy to spot.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], a.getString((Integer) c[4]),
                    String.valueOf(((TextInputLayout) a.findViewById((Integer) c[3])).getError()));
        }
        // Whatever the clicks posted has run; no registration request may have been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StubServer.last("/register2"));

        // an address the app lets through but the server refuses (status 4)
        fill(a, "Mia", "mia@mail.x", "secret1", null);
        a.findViewById(R.id.registerButton).performClick();
        TestSupport.waitUntil(() -> stateText(a, "progress_error_description") != null);
        assertTrue(stateText(a, "progress_error_description").contains(a.getString(R.string.register_emailfields_typo)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void joinByInvite_childCodeWithDashJoinsFamilyAsChild() {
        StubServer.Account family = StubServer.account("dad@mail.example", "secret1", "Dad");
        String code = StubServer.invite(family, false);
        LoginRegActivity a = openForm(R.id.bttn_use_code);
        EditText codeField = ((TextInputLayout) a.findViewById(R.id.codeText)).getEditText();
        codeField.setText(code.substring(0, 3));
        // Typing three characters adds the dash by itself.
        assertEquals(code.substring(0, 3) + "-", codeField.getText().toString());
        codeField.append(code.substring(3));
        fill(a, "Kid", null, null, null);
        a.findViewById(R.id.registerButton).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // The request carries the code without the dash that the field shows.
        assertEquals(code, StubServer.last("/register2").fields.get("code"));
        // A child joining by invite takes the family's token and is not a parent.
        assertEquals(family.token, prefs.getString("token", null));
        assertFalse(prefs.getBoolean("isParent", true));
        assertTrue(family.members.contains(StubServer.findInstall(AppID.getAppID(app))));
    }

    @Test
    public void inviteForm_codeNeedsSixAndDash_unknownCodeShowsSnackbar() {
        LoginRegActivity a = openForm(R.id.bttn_use_code);
        // Five characters after the dash: the code needs six plus the dash.
        fill(a, "Kid", null, null, "ABC-DE");
        a.findViewById(R.id.registerButton).performClick();
        assertEquals(a.getString(R.string.code6_err_mssg),
                String.valueOf(((TextInputLayout) a.findViewById(R.id.codeText)).getError()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StubServer.last("/register2"));

        fill(a, "Kid", null, null, "ABC-DEF");
        a.findViewById(R.id.registerButton).performClick();
        TestSupport.waitUntil(() -> hasText(a.getWindow().getDecorView(), a.getString(R.string.wrong_code)));
        // The dash is stripped before sending.
        assertEquals("ABCDEF", StubServer.last("/register2").fields.get("code"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.codeText).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void signIn_storesAccountFetchesIdsAndOpensMain() {
        StubServer.Account account = StubServer.account("mum@mail.example", "secret1", "Mum");
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // The install is on the server before sign-in, so the ids can be fetched for it.
        StubServer.Install install = StubServer.install(AppID.getAppID(app), account, true);
        LoginRegActivity a = openForm(R.id.bttn_use_old);
        fill(a, null, "mum@mail.example", "secret1", null);
        a.findViewById(R.id.registerButton).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals(account.token, prefs.getString("token", null));
        assertEquals("mum@mail.example", prefs.getString("email", null));
        assertEquals(account.premium, prefs.getString("accStatInfo", null));
        // The ids arrive after the main screen has started, so this waits for them.
        TestSupport.waitUntil(() -> prefs.getInt("oid", 0) == install.oid);
        assertEquals(StubServer.SID, prefs.getInt("sid", 0));
    }

    @Test
    public void signInAfterRegistration_wrongPasswordShowsSnackbar_childWantingSettingsGetsSettingsWithToken() {
        LoginRegActivity reg = openForm(R.id.bttn_create_new);
        fill(reg, "Mum", "mum@mail.example", "secret1", null);
        reg.findViewById(R.id.registerButton).performClick();
        nextStarted(reg);
        StubServer.Account account = StubServer.findAccount("mum@mail.example");
        // Emptied so the check after the wrong password shows that a failed sign-in writes no
        // token.
        prefs.put("token", "");

        LoginRegActivity a = launch(new Intent(app, LoginRegActivity.class)
                .putExtra(LoginRegActivity.SHOW_SIGN_IN_EXTRA, true));
        fill(a, null, "mum@mail.example", "wrong1", null);
        a.findViewById(R.id.registerButton).performClick();
        TestSupport.waitUntil(() -> hasText(a.getWindow().getDecorView(), a.getString(R.string.wrongPasswordOrLogin)));
        assertEquals("", prefs.getString("token", null));
        assertNull(shadowOf(a).getNextStartedActivity());

        LoginRegActivity child = launch(new Intent(app, LoginRegActivity.class)
                .putExtra(LoginRegActivity.CHILD_WANT_SETTINGS_EXTRA, true));
        fill(child, null, "mum@mail.example", "secret1", null);
        child.findViewById(R.id.registerButton).performClick();
        Intent settings = nextStarted(child);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A child asking for the settings reaches them only by signing in, and the settings get
        // the account token.
        assertEquals(account.token, settings.getStringExtra("token"));
    }

    @Test
    public void laterStarts_signedInOrChildGoStraightToMain_startSosOnlyWhenSignedIn() {
        // A signed-in start goes straight to the main screen and closes the launcher.
        prefs.put("isLogin", true);
        LoginRegActivity a = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        Intent sos = nextStarted(launch(new Intent("start_sos")));
        assertEquals(SosActivity.class.getName(), sos.getComponent().getClassName());

        prefs.put("isLogin", false);
        // A child who is not signed in also goes straight to the main screen.
        prefs.put("isParent", false);
        assertEquals(MainActivity.class.getName(),
                nextStarted(launch(new Intent(Intent.ACTION_MAIN))).getComponent().getClassName());
        LoginRegActivity closed = launch(new Intent("start_sos"));
        // The SOS start only goes on when signed in; otherwise the launcher closes and starts
        // nothing.
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    private LoginRegActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginRegActivity.class, intent).setup().get();
    }

    /** A later start (server known, consent given) with the phone permission, on the chooser's button. */
    private LoginRegActivity openForm(int chooserButton) {
        // Without these steps a launch runs the first-start flow instead of showing the chooser.
        prefs.put("firstTimeLoadingFlag", false);
        SharedPrefsHelper.setPolicyConsentPref(app, true);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        LoginRegActivity a = launch(new Intent(Intent.ACTION_MAIN));
        a.findViewById(chooserButton).performClick();
        return a;
    }

    private static void fill(LoginRegActivity a, String name, String mail, String pass, String code) {
        int[] ids = {R.id.nameText, R.id.mailText, R.id.passText, R.id.codeText};
        String[] values = {name, mail, pass, code};
        // A null leaves its field as it is, so a form can be filled in steps.
        for (int i = 0; i < ids.length; i++)
            if (values[i] != null) ((TextInputLayout) a.findViewById(ids[i])).getEditText().setText(values[i]);
    }

    private static Intent nextStarted(LoginRegActivity a) {
        // The next screen starts after a server reply off the main thread; peeking waits without
        // taking the intent.
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Text of a view of the progress layout's states (error title, description, button), or null. */
    private static String stateText(LoginRegActivity a, String tag) {
        TextView view = a.findViewById(R.id.progressActivity).findViewWithTag(tag);
        // A hidden view counts as absent, so a state page that is no longer shown does not match.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    private static void clickTag(LoginRegActivity a, String tag) {
        a.findViewById(R.id.progressActivity).findViewWithTag(tag).performClick();
    }

    private static boolean hasText(View view, String text) {
        // Hidden subtrees are skipped, so only text on screen counts.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
