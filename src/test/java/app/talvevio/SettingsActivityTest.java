package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.prefs.ImportTrayPreferences;

/** The settings screen of a parent and of a child: its switches, dialogs, tooltips and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ImportTrayPreferences prefs;

    /**
     * Every test starts as a signed-in parent. The black-box tap target is marked as shown so it
     * does not cover the screen; the first-visit test clears that mark.
     */
    @Before
    public void setUp() {
        prefs = new ImportTrayPreferences(app);
        prefs.put("isParent", true);
        prefs.put("token", "tok1");
        prefs.put("useBboxShowed", true);
        // Drops a snackbar left by an earlier test, so snack() reads one this test raised.
        TestSupport.forgetSnackbars();
    }

    /**
     * setup() runs create, start and resume. The idle then runs posted work, so dialogs, snackbars
     * and tap targets are on screen.
     */
    private SettingsActivity open(Intent intent) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private SettingsActivity open() {
        return open(new Intent(app, SettingsActivity.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog in the process, whoever opened it. Callers open the one they want just
     * before.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Throws if no snackbar is in the activity's views.
     */
    private static String snack(Activity a) {
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Consumes the next started activity, so repeated calls check successive screens. Throws if
     * none was started.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Returns the record count from before the optional add. With true it guarantees at least one
     * record; with false it only counts.
     */
    private int bboxRecords(boolean add) {
        BlackBoxRecords r = new BlackBoxRecords(app);
        int n = r.open();
        if (add) r.createRecord();
        r.close();
        return n;
    }

    @Test
    public void intervalAndSwitches_storeTheirSettings_locationOffLocksLbsAndBlackBox() {
        SettingsActivity a = open();
        a.setTimeoutClick(null);
        ListView list = dialog().getListView();
        // The first interval item is one minute, as the stored value and the label show.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(1, prefs.getInt("intervalInMinutes", 0));
        assertEquals("1 " + a.getString(R.string.minutes), ((TextView) a.findViewById(R.id.intrvl_value_tview)).getText().toString());
        assertEquals(a.getString(R.string.one_minute), snack(a));

        SwitchCompat lbs = a.findViewById(R.id.swtch_uselbs);
        lbs.performClick();
        assertTrue(prefs.getBoolean("useLbs", false));
        a.findViewById(R.id.swtch_ntfctns).performClick();
        assertFalse(prefs.getBoolean("receiveNotification", true));

        // With this account status the black-box switch stays on (contrast the next test). The
        // screen reads it only when opened, hence the reopen.
        prefs.put("accStatInfo", "1:pl:2024-01-01");
        a = open();
        a.findViewById(R.id.swtch_bbox).performClick();
        assertTrue(prefs.getBoolean("kcBboxIsOn", false));
        // Turning on offMode switches off LBS and the black box, and leaves both switches
        // unchecked and unclickable.
        a.findViewById(R.id.swtch_dntsend).performClick();
        assertTrue(prefs.getBoolean("offMode", false));
        assertFalse(prefs.getBoolean("useLbs", true));
        assertFalse(prefs.getBoolean("kcBboxIsOn", true));
        for (int id : new int[] {R.id.swtch_uselbs, R.id.swtch_bbox}) {
            SwitchCompat s = a.findViewById(id);
            assertFalse(s.isChecked() || s.isClickable());
        }
    }

    @Test
    public void blackBox_communitySpringsBackOfferingPremium_premiumStoresAndOffClearsRecords() {
        SwitchCompat bbox = open().findViewById(R.id.swtch_bbox);
        // Without that account status the switch springs back unchecked. It offers premium in a
        // dialog and marks the black-box tooltip as seen.
        bbox.performClick();
        assertFalse(bbox.isChecked());
        assertFalse(prefs.getBoolean("kcBboxIsOn", false));
        assertEquals(app.getString(R.string.premium_title), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(prefs.getBoolean("ttipBbox", false));

        prefs.put("accStatInfo", "1:pl:2024-01-01");
        // A record is seeded so that clearing on switch-off can be observed.
        bboxRecords(true);
        bbox = open().findViewById(R.id.swtch_bbox);
        bbox.performClick();
        assertTrue(prefs.getBoolean("kcBboxIsOn", false));
        bbox.performClick();
        assertFalse(prefs.getBoolean("kcBboxIsOn", true));
        assertEquals(0, bboxRecords(false));
    }

    @Test
    public void tooltips_markTheirOwnFlagAndShowTheirText() {
        SettingsActivity a = open();
        // Each pair is an icon and the text its tooltip shows; flags[i] belongs to tips[i].
        int[][] tips = {{R.id.ttip_img_tmout, R.string.ttip_tmout}, {R.id.ttip_img_lctn, R.string.ttip_show_lctn},
                {R.id.ttip_img_lbs, R.string.ttip_use_lbs}, {R.id.ttip_img_mode, R.string.ttip_change_mode},
                {R.id.ttip_img_ntfctns, R.string.ttip_ntfctns}, {R.id.ttip_img_security, R.string.ttip_security}};
        String[] flags = {"ttipTmOut", "ttipLctn", "ttipLbs", "ttipMode", "ttipNtfctns", "ttipSecurity"};
        for (int i = 0; i < tips.length; i++) {
            // Checked before each click, so a click cannot have set a later tooltip's flag.
            assertFalse(prefs.getBoolean(flags[i], false));
            a.findViewById(tips[i][0]).performClick();
            idle();
            assertTrue(flags[i], prefs.getBoolean(flags[i], false));
            assertEquals(a.getString(tips[i][1]), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void firstVisit_showsBlackBoxTapTargetOnce() {
        // Undoes setUp so the tap target appears on this first open.
        prefs.put("useBboxShowed", false);
        TapTargetView target = tapTarget(open());
        target.dismiss(false);
        // Two seconds of looper time let the work posted after the dismissal run before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("useBboxShowed", false));
        // The stored flag keeps a second open from showing the target.
        assertNull(tapTarget(open()));
    }

    /**
     * The tap target is added to the window's decor view; null when it is absent.
     */
    private static TapTargetView tapTarget(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    @Test
    public void changeMode_tickDecidesMapForChild_thenBackToParentWithTheSignInToken() {
        SettingsActivity a = open();
        a.onChangeClick(null);
        ((CheckBox) dialog().findViewById(R.id.tick_show_map)).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("map4child", true));
        assertFalse(prefs.getBoolean("isParent", true));
        assertFalse(prefs.getBoolean("isLogin", true));
        // Switching to child empties the stored token.
        assertEquals("", prefs.getString("token", null));
        assertTrue(next(a, MainActivity.class).getBooleanExtra("rfrsh", false));
        assertTrue(a.isFinishing());

        // Switching back to parent stores the token passed in this extra and signs in.
        a = open(new Intent(app, SettingsActivity.class).putExtra("token", "tok2"));
        a.onChangeClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("isParent", false));
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals("tok2", prefs.getString("token", null));
        assertTrue(next(a, MainActivity.class).getBooleanExtra("rfrsh", false));
    }

    @Test
    public void inviteCodeAndLogOut_signOut_logOutAlsoClearsAccountAndBlackBox() {
        prefs.put("accStatInfo", "1:pl:2024-01-01");
        SettingsActivity a = open();
        // Using an invite code signs out and opens sign-in with use_invite.
        a.onUseCodeClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isLogin", true));
        assertTrue(next(a, LoginRegActivity.class).getBooleanExtra("use_invite", false));

        // Restores the state the invite step may have changed, so everything log-out clears is
        // visible.
        prefs.put("token", "tok1");
        prefs.put("accStatInfo", "1:pl:2024-01-01");
        prefs.put("kcBboxIsOn", true);
        bboxRecords(true);
        a = open();
        a.onLogOutClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isLogin", true));
        assertEquals("", prefs.getString("token", null));
        // Log-out stores this as the account status.
        assertEquals("0:null:null", prefs.getString("accStatInfo", null));
        assertFalse(prefs.getBoolean("kcBboxIsOn", true));
        assertEquals(0, bboxRecords(false));
        assertFalse(next(a, LoginRegActivity.class).hasExtra("use_invite"));
    }

    @Test
    public void secureEntry_confirmedCredentialTogglesFlag_noLockScreenSaysSo() {
        // The keyguard starts with no secure lock, so the first call only reports that there is no
        // system pattern.
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        SettingsActivity a = open();
        a.onOffSecureEntry(null);
        idle();
        assertEquals(a.getString(R.string.system_pattern_null), snack(a));

        // With a secure lock, the call asks for the credential through an activity for result.
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        a.onOffSecureEntry(null);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled confirmation leaves pflag off; only RESULT_OK turns it on.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("pflag", true));
        a.onOffSecureEntry(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("pflag", false));
        assertEquals(a.getString(R.string.scrty_entry_on), ((TextView) a.findViewById(R.id.scrty_dscrptn)).getText().toString());
    }

    @Test
    public void entriesMenuAndBack_openTheirScreens() {
        SettingsActivity a = open();
        a.onSendSosClick(null);
        assertTrue(next(a, SosActivity.class).getBooleanExtra("isParentXtra", false));
        a.onAddWatchClick(null);
        next(a, AddDeviceActivity.class);
        a.findViewById(R.id.sttng_share).performClick();
        // Sharing starts the app-invite action for result, not as a plain activity.
        Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", share.getAction());
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertTrue(next(a, MainActivity.class).getBooleanExtra("openFAQ", false));
        shadowOf(a).clickMenuItem(R.id.action_about);
        next(a, AboutActivity.class);
        // Back returns to MainActivity and asks it to show an ad.
        a.onBackPressed();
        Intent back = next(a, MainActivity.class);
        assertTrue(back.getBooleanExtra("back", false) && back.getBooleanExtra("show_ad", false));
    }

    @Test
    public void rate_aboveBoundOpensStorePage_belowItTheMailForm() {
        SettingsActivity a = open();
        a.onRateClick(null);
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(4); // the bound itself is not positive
        assertNull(shadowOf(a).getNextStartedActivity());
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(5);
        // Five stars open the store page and stop the star prompt from showing again.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dnt_show_star", false));

        a.onRateClick(null);
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(2);
        // A low rating leads to a message dialog instead. Its positive button sends the mail.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.mssg_text_dialog)).setText("too slow");
        press(DialogInterface.BUTTON_POSITIVE);
        // The started activity wraps the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("too slow", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void child_hidesParentEntries_showMapSwitchStoresMapForChild() {
        prefs.put("isParent", false);
        SettingsActivity a = open();
        // Entries only a parent may use are hidden. The resource name marks which one failed.
        for (int id : new int[] {R.id.sttng_scrty, R.id.gocode_lay, R.id.logout_lay, R.id.ntfctn_sttng, R.id.sttng_lctn_on_off,
                R.id.sttng_lbs, R.id.rate_lay, R.id.sttng_sos, R.id.sttng_bbox, R.id.sttng_premium, R.id.sttng_rmads})
            assertEquals(a.getResources().getResourceEntryName(id), View.GONE, a.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sttng_show_map).getVisibility());
        a.findViewById(R.id.swtch_showmap).performClick();
        assertTrue(prefs.getBoolean("map4child", false));
    }
}
