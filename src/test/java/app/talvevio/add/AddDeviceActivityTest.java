package app.talvevio.add;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.talvevio.R;
import app.talvevio.TestSupport;
import app.talvevio.kcgcm.MyFcmListenerService;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.AppID;
import app.talvevio.watchsetup.FirstSetupActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.journeyapps.barcodescanner.CaptureActivity;
import stubs.server.StubServer;

/** Adding a parent, a child or a watch, step by step as the user goes, against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    /**
     * WID is 15 digits. The rules test also accepts 10 digits and rejects 9 or 12 digits, letters
     * and spaces.
     */
    private static final String EMAIL = "mum@family.example", WID = "358688000000158";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImportTrayPreferences prefs = new ImportTrayPreferences(app);
    private AddDeviceActivity a;

    @Before
    public void setUp() {
        // Each test gets its own server stub. The stored email is what the stub looks accounts up
        // by.
        TestSupport.freshServer();
        prefs.put("email", EMAIL);
        // the device's SMS app, which the watch's commands go through
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        pm.addActivityIfNotPresent(sms);
        IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("smsto");
        pm.addIntentFilterForActivity(sms, f);
    }

    @Test
    public void parentInvitation_consentAbilitiesThenCodeFromServerShared() {
        StubServer.Account acc = StubServer.account(EMAIL, "pw", "Mum");
        StubServer.install(AppID.getAppID(app), acc, true);
        launch();
        a.findViewById(R.id.addParent).performClick();
        // This is the consent sheet; its OK button opens the abilities step.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.button_ok).performClick();
        idle();
        assertTrue(top() instanceof AddUserFragment);
        // A parent invitation shows the fourth ability. A child's invitation leaves the second one
        // invisible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.userAbility4).getVisibility());

        fab();
        TextView code = a.findViewById(R.id.code_textview);
        // The code arrives from the server off the main thread, so this waits for text such as
        // "AB1-9ZQ".
        TestSupport.waitUntil(() -> code.getText().toString().matches("[A-Z0-9]{3}-[A-Z0-9]{3}"));
        assertEquals("true", StubServer.last("/invite").fields.get("isparent"));
        a.findViewById(R.id.sendCodeText).performClick();
        // The share goes through a chooser; the text itself is in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + code.getText()));
    }

    @Test
    public void watch_nameNumberIdConfirmedRegistersSendsSmsAndWaits() {
        StubServer.account(EMAIL, "pw", "Mum");
        launch();
        View entry = a.findViewById(R.id.addWatch);
        // The entry is hidden, yet its click still opens the watch steps.
        assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        idle();
        assertTrue(top() instanceof PrepareWatchFragment);
        fab();
        type(R.id.txtWatchName, "Tom");
        type(R.id.txtWatchPhone, "5551234567");
        fab();
        assertTrue(top() instanceof WatchIdFragment);
        type(R.id.txtWatchImei, WID);
        fab();
        assertTrue(top() instanceof CheckNumberFragment);

        fab(); // not confirmed: nothing goes out
        assertNull(StubServer.last("/add-watch-with-imei"));
        assertNull(shadowOf(a).getNextStartedActivity());

        ((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
        fab();
        TestSupport.waitUntil(() -> top() instanceof WaitingTimerFragment);
        StubServer.Watch w = StubServer.findWatch(WID);
        assertEquals("Tom", w.name);
        // The stored number carries a prefix before the digits typed.
        assertTrue(w.phone.endsWith("5551234567"));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:" + w.phone, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("pw,123456,ip,203.0.113.10,2033#"));
        // The start of the wait is stored, so the screen can be reopened on the waiting step.
        assertTrue(prefs.getLong("lastAddWatchTms", 0) > 0);
    }

    @Test
    public void scan_cameraAllowed_resultComesBackIntoWatchIdField() {
        // With a camera present, the scan icon asks for the camera permission first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        launch();
        a.showWatchIdFragment("Tom", "+15551234567");
        idle();
        a.findViewById(R.id.scanQrImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, asked.requestedPermissions);
        idle();
        assertTrue(top() instanceof WatchIdFragment); // no scanner before the permission
        // Activities started earlier are dropped, so the next check sees only the scanner.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(app).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddDeviceActivity.REQ_CODE_SCAN_SUCCESS, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner returns the id in SCAN_RESULT, and it lands in the id field.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", WID));
        idle();
        assertTrue(top() instanceof WatchIdFragment);
        assertEquals(WID, text(R.id.txtWatchImei));
        fab();
        assertTrue(top() instanceof CheckNumberFragment);
    }

    @Test
    public void waiting_reopenedDuringWait_pushTurnsToSuccessAndSetupOpens() {
        prefs.put("isLogin", true);
        // The wait lasts five minutes; it began 120 s ago. At most 03:00 is left, e.g. 02:59 a
        // second later.
        prefs.put("lastAddWatchTms", System.currentTimeMillis() - 120_000);
        launch();
        assertTrue(top() instanceof WaitingTimerFragment);
        String left = text(R.id.countDownText);
        assertTrue(left, left.matches("0[0-2]:\\d\\d|03:00")); // the wait goes on, three minutes left at most

        // A status 11 push with the watch's keys turns the waiting step into the success step.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("status", "11")
                .putExtra("name", "Tom").putExtra("apikey", "key7").putExtra("sid", "4").putExtra("oid", "1005")
                .putExtra("time", "1700000000000");
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        idle();
        View setup = a.findViewById(R.id.textSetupWatch);
        assertEquals(View.VISIBLE, setup.getVisibility());
        assertTrue(text(R.id.fragment_main_text).contains("Tom"));
        setup.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FirstSetupActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Tom", i.getStringExtra("watchName"));
        assertEquals("key7", i.getStringExtra("watchKey"));
        assertEquals("4", i.getStringExtra("sid"));
        assertEquals("1005", i.getStringExtra("oid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneFormatAndWatchIdRules_noIdAsksWatchForIdBySms() {
        launch();
        a.showAddWatchFragment();
        idle();
        type(R.id.txtWatchName, "Tom");
        for (String phone : new String[] {"", "123456789012345678901"}) { // "+" and code: under 6, over 20
            TestSupport.idlePastSnackbar();
            type(R.id.txtWatchPhone, phone);
            fab();
            assertTrue(top() instanceof AddWatchFragment);
            assertEquals(View.VISIBLE, a.findViewById(R.id.errorPhone).getVisibility());
        }
        assertTrue(snack(a.getString(R.string.incorrect_phone_format)));
        type(R.id.txtWatchPhone, "5551234567");
        // A name of only blanks counts as no name.
        type(R.id.txtWatchName, " ");
        fab(); // no name: no next step
        assertTrue(top() instanceof AddWatchFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorName).getVisibility());
        type(R.id.txtWatchName, "Tom");
        fab();

        // Nine digits, twelve digits, a letter or a space each keep the id step open.
        for (String id : new String[] {"123456789", "123456789012", "12345678901234a", "12345 67890"}) {
            TestSupport.idlePastSnackbar();
            type(R.id.txtWatchImei, id);
            fab();
            assertTrue(id, top() instanceof WatchIdFragment);
        }
        assertTrue(snack(a.getString(R.string.incorrect_imei_format)));
        type(R.id.txtWatchImei, "1234567890");
        fab();
        assertTrue(top() instanceof CheckNumberFragment);
        // The full SMS help stays hidden until the user says the code cannot be found.
        assertEquals(View.GONE, a.findViewById(R.id.about_sms_full_text).getVisibility());

        a.onBackPressed();
        idle();
        // This path skips the id: the SMS asks the watch for its id, and no server request is
        // made.
        a.findViewById(R.id.text_cant_find_code).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.about_sms_full_text).getVisibility());
        ((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
        fab();
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The number gets a "+" and a country code before the typed digits.
        assertTrue(sms.getDataString().matches("smsto:\\+\\d+5551234567"));
        assertEquals("pw,123456,tt#pw,523681,tt#pw,489789,tt#", sms.getStringExtra("sms_body"));
        assertTrue(top() instanceof WatchIdFragment);
        assertTrue(StubServer.requests().isEmpty());
    }

    @Test
    public void errorStatuses_inviteRefusedForChild_watchIdTakenShowSnackbars() {
        // The invite is refused: the code field stays empty and a snackbar shows the status.
        launch(); // no account for this install or email: /invite answers 0
        a.findViewById(R.id.addChild).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals(a.getString(R.string.can_sosalert_send), text(R.id.userAbility1));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.userAbility2).getVisibility());
        fab();
        TestSupport.waitUntil(() -> snack("status = 0"));
        assertEquals("false", StubServer.last("/invite").fields.get("isparent"));
        assertEquals("", text(R.id.code_textview));

        // WID already belongs to another child, so registration fails. No SMS goes out and no wait
        // starts.
        StubServer.watch(StubServer.account(EMAIL, "pw", "Mum"), WID, "Ann", "+15550000000");
        TestSupport.idlePastSnackbar();
        a.showCheckNumberFragment(WID, "", "Tom", "+15551234567");
        idle();
        ((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
        fab();
        TestSupport.waitUntil(() -> snack(a.getString(R.string.registration_error_message)));
        assertTrue(top() instanceof CheckNumberFragment);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, prefs.getLong("lastAddWatchTms", 0));
    }

    @Test
    public void waiting_runOutOrStartedOverFiveMinutesAgo_notAdded_tryAgainOrWrongIdSheet() {
        // The wait started 4 minutes ago; after 2 more it has run out. The step changes and the
        // stored start is reset to 0.
        prefs.put("lastAddWatchTms", System.currentTimeMillis() - 4 * 60_000);
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(top() instanceof WatchNotAddedFragment);
        assertEquals(0, prefs.getLong("lastAddWatchTms", -1));

        // The wait started more than five minutes ago, so "not added" shows at once.
        prefs.put("lastAddWatchTms", System.currentTimeMillis() - 6 * 60_000);
        launch();
        assertTrue(top() instanceof WatchNotAddedFragment);
        assertEquals(0, prefs.getLong("lastAddWatchTms", -1));
        a.findViewById(R.id.textWrongWatchId).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Cancel only closes the sheet and starts nothing.
        sheet.findViewById(R.id.button_cancel).performClick();
        assertFalse(sheet.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.textWrongWatchId).performClick();
        // OK on the sheet and "try again" both start this screen anew and finish the current one.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertRestarted();
        a.findViewById(R.id.textTryAgain).performClick();
        assertRestarted();
    }

    @Test
    public void stepsLeftOrRotatedBeforeTheirAnswer_answersIgnored() {
        // No account exists yet, so every /invite here answers status 0.
        ActivityController<AddDeviceActivity> screen = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        a = screen.get();
        a.findViewById(R.id.addChild).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle();
        a.findViewById(R.id.actionFab).performClick();
        a.getSupportFragmentManager().executePendingTransactions(); // asks for a code
        // The first answer reaches the destroyed screen and must be dropped. The restored step
        // asks again and shows its own answer.
        a = screen.recreate().get(); // the restored step asks again
        TestSupport.waitUntil(() -> StubServer.requests().size() == 2);
        TestSupport.waitForAnswers();
        assertTrue(snack("status = 0"));

        StubServer.account(EMAIL, "pw", "Mum");
        launch();
        a.showCheckNumberFragment(WID, "", "Tom", "+15551234567");
        idle();
        ((CheckBox) a.findViewById(R.id.checkBoxConfirm)).setChecked(true);
        a.findViewById(R.id.actionFab).performClick();
        // Going back before the registration answers means its answer must not start the SMS.
        a.onBackPressed();
        TestSupport.waitUntil(() -> StubServer.last("/add-watch-with-imei") != null);
        TestSupport.waitForAnswers();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void leftBeforeScanHelpOrWaitEnd_neitherRunsLater() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        launch();
        a.showWatchIdFragment("Tom", "+15551234567");
        idle();
        // The scan help is posted 700 ms after the id step shows. Leaving earlier must cancel it.
        a.onBackPressed(); // before the scan help's 700 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("qrHelpShowed", false));

        // The old screen's timer would end a minute later. It must not end the newer wait stored
        // below.
        prefs.put("lastAddWatchTms", System.currentTimeMillis() - 4 * 60_000);
        ActivityController<AddDeviceActivity> screen = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        screen.get().onBackPressed(); // back to the map a minute before the wait runs out
        screen.pause().stop().destroy();
        prefs.put("lastAddWatchTms", System.currentTimeMillis()); // a next watch's wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        launch();
        assertTrue(top() instanceof WaitingTimerFragment);
    }

    /**
     * A restart is this screen started anew while the current one finishes.
     */
    private void assertRestarted() {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void launch() {
        a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        return a.getVisibleFragment();
    }

    /**
     * The button moves to the next step; idling lets the fragment change happen.
     */
    private void fab() {
        a.findViewById(R.id.actionFab).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** True when a snackbar on the screen says text. */
    private boolean snack(String text) {
        return snack(a.findViewById(R.id.rootView), text);
    }

    /**
     * This searches the whole view tree depth-first for a snackbar text containing the given text.
     */
    private static boolean snack(View v, String text) {
        if (v.getId() == R.id.snackbar_text && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (snack(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
