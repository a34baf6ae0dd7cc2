/*
 * Lets the user view and change the app's stored settings, with different rows shown for parent
 * mode and child mode, and handles in-app billing for premium and ad removal. onCreate loads every
 * setting from ImportTrayPreferences into fields, builds the views from them and attaches
 * listeners that write each change back at once. Screens opened for a result (credential check,
 * ringtone picker, premium screen, invite) return through onActivityResult, which routes on the
 * four request codes. The billing callbacks set readyToPurchase, and verifyPurchases then sends
 * each purchase not yet confirmed to the server through confirmPremiumPurchase. Leaving always
 * goes through backAction, which restarts MainActivity with extras that describe what changed.
 */
package app.talvevio;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.talvevio.add.AddDeviceActivity;
import app.talvevio.blackbox.BlackBoxRecords;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.ColorUtils;
import app.talvevio.tools.DynamicLinksTools;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.ui.MySnackbar;
import app.talvevio.ui.SmoothCheckBox2;
import app.talvevio.ui.ratedialog.FiveStarsDialog;
import app.talvevio.ui.ratedialog.ReviewListener;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen that also receives the BillingProcessor callbacks (initialized, purchased,
 * history restored, error), so billing state and UI state live in the same fields.
 */
public class SettingsActivity extends LockActivity implements BillingProcessor.IBillingHandler {

    private Toolbar mToolbar;
    private Context context;
    /**
     * Store behind almost every setting here; listeners write to it as soon as a control changes,
     * so nothing needs saving on exit.
     */
    private ImportTrayPreferences mAppPrefs;
    private BillingProcessor mBillingProcessor;
    private View mCoordinatorLayout;
    private SwitchCompat mShowLctnSwitch;
    private SwitchCompat mLbsOnOffSwitch;
    private SwitchCompat mReceiveNotifSwitch;
    private SwitchCompat mBboxOnOffSwitch;

    private LinearLayout mUpgradePremiumLay;
    private LinearLayout mRemoveAdsLay;
    private LinearLayout mNotifSettingsTitleLay;
    private LinearLayout mSecuritySettingsLay;
    private LinearLayout mNotifSoundLay;
    private LinearLayout mNotifVibroLay;
    private LinearLayout mOnOffLocationLay;
    private LinearLayout mLbsOnOffLay;
    private LinearLayout mRateAppLay;
    private LinearLayout mChangeModeLay;
    private LinearLayout mUseInviteLay;
    private LinearLayout mLogOutLay;
    private LinearLayout mNotifSettingsLay;
    private LinearLayout mShowMapLay;

    private TextView mIntervalText;
    private TextView mSecurityOnOffText;
    private TextView mEmailText;
    private TextView mNotifSoundText;
    private TextView mNotifVibroText;
    private TextView mChangeModeText;
    private TextView mBboxTitleText;
    private TextView mUseLbsTitleText;

    private ScrollView mScrollView;

    private ImageView mLctnOnOffImage;
    private ImageView mNotifyOnOffImage;
    private ImageView mNotifSettingsImage;
    private ImageView mShowHideMapImage;
    private ImageView mSecurityImage;

    /**
     * Sound URI as a string; an empty string means silent, and the picker result in
     * onActivityResult writes "" when no tone is chosen.
     */
    private String NTFCTN_SOUND_URI;
    /**
     * Position in R.array.vibro_arr; setCurrVibrateTview shows positions 0 to 3 and falls back to
     * the default text for any other value.
     */
    private int CURR_NTFCTN_VIBRATE;

    private String USER_EMAIL_STR;

    /**
     * Minutes between updates; the dialog in setTimeoutClick can only set 1, 5 or 15.
     */
    private int CURR_INTERVAL;
    /**
     * Account status from SharedPrefsHelper; any value above 0 hides the premium and remove-ads
     * rows and lets the bbox switch turn on.
     */
    private int CURR_ACC_STATUS;

    /**
     * Set only by accStatusChanged; backAction reads it to ask MainActivity for a refresh.
     */
    private boolean CHANGE_OF_ACC_STATUS;
    private boolean RM_ADS_PURCHASED_FLAG;
    private boolean IS_PARENT;

    /**
     * Inverse of the show-location switch; when true, lctnSttngsUiUpdate forces the LBS and bbox
     * switches off.
     */
    private boolean DONT_SEND_LOCATION;
    private boolean PROTECT_ENTRY_FLAG;
    private boolean SHOW_MAP4CHILD;
    private boolean useLbs = false;
    private boolean BBOX_ENABLED = false;
    private boolean RECEIVE_NTFCTN_FLAG;
    /**
     * Becomes true only in onBillingInitialized; purchase and verifyPurchases do nothing useful
     * before that.
     */
    private boolean readyToPurchase = false;

    /**
     * Token handed in through the "token" extra; onChangeClick stores it again when a child device
     * switches back to parent mode.
     */
    private String TOKEN_4_SAVING = "";

    /**
     * The four request codes differ so onActivityResult can tell which screen answered.
     */
    private int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 111;
    private int REQUEST_CODE_RINGTONEPICKER = 222;
    private int REQUEST_CODE_BUY_PREMIUM = 333;
    private int REQUEST_CODE_INVITE = 444;

    // - *
    // Menu START
    // - *

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only parent mode gets the help and about items; child mode still returns true, giving an
        // empty menu.
        if(IS_PARENT) {
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_help: {
                // Settings finishes before MainActivity starts, so it is not left under the FAQ in
                // the back stack.
                Intent faqIntent = new Intent(this, MainActivity.class);
                faqIntent.putExtra("back", true);
                faqIntent.putExtra("openFAQ", true);
                finish();
                startActivity(faqIntent);
                return true;
            }
            case R.id.action_about: {
                finish();
                startActivity(new Intent(context, AboutActivity.class));
                return true;
            }
            // The toolbar up arrow behaves exactly like the back key; both end in backAction.
            case android.R.id.home: {
                backAction();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);

    }

    // - *
    // Menu END
    // - *


    // - *
    // LifeCycle START
    // - *

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttngs);

        // Preferences must be read before any view is set up, because the views below are
        // initialised from these fields.
        mAppPrefs = new ImportTrayPreferences(this);
        TOKEN_4_SAVING = getIntent().getStringExtra("token");
        context = SettingsActivity.this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_activity_settings);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Account status comes from SharedPrefsHelper, not from mAppPrefs, and is read again in
        // accStatusChanged and backAction.
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(context).accStatus;

        RM_ADS_PURCHASED_FLAG = mAppPrefs.getBoolean("kcRmAdsPref", false);
        CURR_INTERVAL = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);

        DONT_SEND_LOCATION = mAppPrefs.getBoolean("offMode", false);
        RECEIVE_NTFCTN_FLAG = mAppPrefs.getBoolean("receiveNotification", Constants.DEFAULT_RECEIVENOTIFICATION);
        PROTECT_ENTRY_FLAG = mAppPrefs.getBoolean("pflag", false);
        useLbs = mAppPrefs.getBoolean("useLbs", false);
        IS_PARENT = mAppPrefs.getBoolean("isParent", true);
        CURR_NTFCTN_VIBRATE = mAppPrefs.getInt("ntf_vibro", Constants.NTFCTN_VIBRATE_DEFAULT);
        NTFCTN_SOUND_URI = mAppPrefs.getString("ntf_sound", "android.resource://" + getPackageName() + "/" + R.raw.kid_control_sound_1);
        USER_EMAIL_STR = mAppPrefs.getString("email", "");

        BBOX_ENABLED = mAppPrefs.getBoolean("kcBboxIsOn", false);

        // - *
        // Layouts and Other Views START
        // - *
        mCoordinatorLayout = findViewById(R.id.sttngs_crdntr_lay);
        mScrollView = (ScrollView) findViewById(R.id.sttngs_scroll);

        mUpgradePremiumLay = (LinearLayout) findViewById(R.id.sttng_premium);

        mShowLctnSwitch = (SwitchCompat) findViewById(R.id.swtch_dntsend);
        // The switch shows the inverse of offMode, and it is set before its listener is attached
        // further down, so this initial value is not written back.
        mShowLctnSwitch.setChecked(!DONT_SEND_LOCATION);
        mLctnOnOffImage = (ImageView) findViewById(R.id.icon_lctn);
        mLctnOnOffImage.setImageResource(DONT_SEND_LOCATION ? R.mipmap.ic_lctn_off : R.mipmap.ic_lctn_on);

        mRemoveAdsLay = (LinearLayout) findViewById(R.id.sttng_rmads);
        // Premium accounts never see the remove-ads row; onPurchaseHistoryRestored may recompute
        // this visibility later.
        if (CURR_ACC_STATUS > 0) {
            mRemoveAdsLay.setVisibility(View.GONE);
        }

        mNotifSettingsTitleLay = (LinearLayout) findViewById(R.id.ntf_sttngs_title);
        mNotifSettingsTitleLay.setVisibility(RECEIVE_NTFCTN_FLAG ? View.VISIBLE : View.GONE);

        mReceiveNotifSwitch = (SwitchCompat) findViewById(R.id.swtch_ntfctns);
        mNotifyOnOffImage = (ImageView) findViewById(R.id.icon_ntfctn);
        mReceiveNotifSwitch.setChecked(RECEIVE_NTFCTN_FLAG);
        mNotifyOnOffImage.setImageResource(RECEIVE_NTFCTN_FLAG ? R.mipmap.ic_ntfctn_on : R.mipmap.ic_ntfctn_off);

        mSecuritySettingsLay = (LinearLayout) findViewById(R.id.sttng_scrty);
        mNotifSoundLay = (LinearLayout) findViewById(R.id.sttng_sound);
        mNotifVibroLay = (LinearLayout) findViewById(R.id.sttng_vibro);

        mLbsOnOffSwitch = (SwitchCompat) findViewById(R.id.swtch_uselbs);
        mOnOffLocationLay = (LinearLayout) findViewById(R.id.sttng_lctn_on_off);
        mLbsOnOffLay = (LinearLayout) findViewById(R.id.sttng_lbs);
        mUseLbsTitleText = (TextView) findViewById(R.id.title_uselbs);

        mRateAppLay = (LinearLayout) findViewById(R.id.rate_lay);

        mChangeModeLay = (LinearLayout) findViewById(R.id.sttng_change);
        mUseInviteLay = (LinearLayout) findViewById(R.id.gocode_lay);
        mLogOutLay = (LinearLayout) findViewById(R.id.logout_lay);
        mNotifSettingsLay = (LinearLayout) findViewById(R.id.ntfctn_sttng);
        mNotifSettingsImage = (ImageView) findViewById(R.id.ntf_sttngs_icon);

        mBboxOnOffSwitch = (SwitchCompat) findViewById(R.id.swtch_bbox);
        mBboxTitleText = (TextView) findViewById(R.id.title_bbox);

        mSecurityImage = (ImageView) findViewById(R.id.icon_scrty);
        mSecurityOnOffText = (TextView) findViewById(R.id.scrty_dscrptn);

        mChangeModeText = (TextView) findViewById(R.id.change_dscrptn);
        mChangeModeText.setText(IS_PARENT ? R.string.sttng5_dscrptn1 : R.string.sttng5_dscrptn2);

        mNotifSoundText = (TextView) findViewById(R.id.ntfctn_sound_dscrptn);
        // An empty stored URI means silent, so the row reads "none" instead of asking
        // RingtoneManager for a title.
        if (!NTFCTN_SOUND_URI.equals("")) {
            mNotifSoundText.setText(getCurrRingtoneName(Uri.parse(NTFCTN_SOUND_URI)));
        } else {
            mNotifSoundText.setText(R.string.none);
        }

        mNotifVibroText = (TextView) findViewById(R.id.vibro_dscrptn);
        setCurrVibrateTview();

        mIntervalText = (TextView) findViewById(R.id.intrvl_value_tview);
        setCurrIntrvlTview();

        mEmailText = (TextView) findViewById(R.id.logout_dscrptn);
        mEmailText.setText(USER_EMAIL_STR);

        mSecurityOnOffText.setText(PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.sttng_4_dscrptn);

        // - *
        // Layouts and Other Views END
        // - *

        mBillingProcessor = new BillingProcessor(this, decodeK(), this);

        findViewById(R.id.sttng_share).setOnClickListener(v -> {
            Intent intent = DynamicLinksTools.getInviteIntent(this);
            // The invite result comes back with REQUEST_CODE_INVITE and only its ids are logged in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_INVITE);
        });

        // Child mode hides every parent-only row and shows the show-map row in their place.
        if (!IS_PARENT) {
            mSecuritySettingsLay.setVisibility(View.GONE);
            mUseInviteLay.setVisibility(View.GONE);
            mLogOutLay.setVisibility(View.GONE);
            mNotifSettingsLay.setVisibility(View.GONE);
            mOnOffLocationLay.setVisibility(View.GONE);
            mLbsOnOffLay.setVisibility(View.GONE);
            mRateAppLay.setVisibility(View.GONE);
            mRemoveAdsLay.setVisibility(View.GONE);

            LinearLayout mSttngSos = (LinearLayout) findViewById(R.id.sttng_sos);
            mSttngSos.setVisibility(View.GONE);

            // map4child is loaded only in child mode; in parent mode the field stays false until
            // onChangeClick sets it.
            SHOW_MAP4CHILD = mAppPrefs.getBoolean("map4child", false);
            mShowMapLay = (LinearLayout) findViewById(R.id.sttng_show_map);
            mShowHideMapImage = (ImageView) findViewById(R.id.icon_show_map);
            mShowHideMapImage.setImageResource(SHOW_MAP4CHILD ? R.mipmap.ic_show_map : R.mipmap.ic_dntshow_map);

            mShowMapLay.setVisibility(View.VISIBLE);
            SwitchCompat mShowMapSwitch = (SwitchCompat) findViewById(R.id.swtch_showmap);
            mShowMapSwitch.setChecked(SHOW_MAP4CHILD);

            // The map switch saves its value and swaps the icon on every change.
            mShowMapSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SHOW_MAP4CHILD = isChecked;
                mAppPrefs.put("map4child", isChecked);
                mShowHideMapImage.setImageResource(SHOW_MAP4CHILD ? R.mipmap.ic_show_map : R.mipmap.ic_dntshow_map);
            });

        } else {
            // On API 21 and lower the security row is hidden; onResume is then the only place
            // where a stale protection flag gets cleared.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                mSecuritySettingsLay.setVisibility(View.GONE);
            } else {
                mSecurityImage.setImageResource(PROTECT_ENTRY_FLAG ? R.mipmap.ic_lock : R.mipmap.ic_unlock);
                mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.textlght1));
            }
        }

        // Stores the inverted value, updates the icon, then lets lctnSttngsUiUpdate lock or unlock
        // the LBS and bbox switches.
        mShowLctnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DONT_SEND_LOCATION = !isChecked;
            mAppPrefs.put("offMode", DONT_SEND_LOCATION);
            mLctnOnOffImage.setImageResource(DONT_SEND_LOCATION ? R.mipmap.ic_lctn_off : R.mipmap.ic_lctn_on);
            lctnSttngsUiUpdate();
        });

        // First pass: when location is off, this forces both dependent switches and their stored
        // values off; when on, it attaches their listeners.
        lctnSttngsUiUpdate();

        // When location is on, the listeners attached just above are already in place, so if
        // either switch changes state here its listener runs: the stored value is written again,
        // and a checked bbox switch on a non-premium account is flipped back and opens the bbox
        // dialog.
        mLbsOnOffSwitch.setChecked(useLbs);
        mBboxOnOffSwitch.setChecked(BBOX_ENABLED);

        // The sound and vibration rows always start hidden; only onNtfSttngsClick below Android O
        // shows them.
        mNotifSoundLay.setVisibility(View.GONE);
        mNotifVibroLay.setVisibility(View.GONE);

        // Turning notifications off hides the title, sound and vibration rows together; turning
        // them on shows only the title row.
        mReceiveNotifSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mAppPrefs.put("receiveNotification", isChecked);
            RECEIVE_NTFCTN_FLAG = isChecked;
            mNotifSettingsTitleLay.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            mNotifyOnOffImage.setImageResource(RECEIVE_NTFCTN_FLAG ? R.mipmap.ic_ntfctn_on : R.mipmap.ic_ntfctn_off);
            if (!RECEIVE_NTFCTN_FLAG) {
                mNotifSoundLay.setVisibility(View.GONE);
                mNotifVibroLay.setVisibility(View.GONE);
                mNotifSettingsTitleLay.setVisibility(View.GONE);
            }
        });


        // One-time hint for parents: it is shown until "useBboxShowed" is stored, which either
        // callback below does.
        if (IS_PARENT && !mAppPrefs.getBoolean("useBboxShowed", false)) {
            // show view bbox hint on activity enter
            mBboxOnOffSwitch.getParent().requestChildFocus(mBboxOnOffSwitch, mBboxOnOffSwitch);

            TapTargetView.showFor(this, TapTarget.forView(mBboxOnOffSwitch, getString(R.string.bbox_title), getString(R.string.bbox_subtitle))
                            .outerCircleColor(ColorUtils.getOuterCircleColor())
                            .targetCircleColor(ColorUtils.getTargetCircleColor())
                            .titleTextSize(20)
                            .titleTextColor(android.R.color.white)
                            .descriptionTextSize(16)
                            .descriptionTextColor(android.R.color.white)
                            .textTypeface(Typeface.SANS_SERIF)
                            .drawShadow(true)
                            .cancelable(true)
                            .tintTarget(false)
                            .transparentTarget(false)
                            .targetRadius(30),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            // A premium account toggles the switch, which runs the bbox listener
                            // from lctnSttngsUiUpdate; others are sent to PremiumActivity and come
                            // back through REQUEST_CODE_BUY_PREMIUM.
                            if (CURR_ACC_STATUS > 0) {
                                mBboxOnOffSwitch.toggle();
                            } else {
                                Intent buyIntent = new Intent(SettingsActivity.this, PremiumActivity.class);
                                buyIntent.putExtra("iAmFrom", Constants.EXTRA_FROM_BBOX);
                                startActivityForResult(buyIntent, REQUEST_CODE_BUY_PREMIUM);

                            }
                            mAppPrefs.put("useBboxShowed", true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            mAppPrefs.put("useBboxShowed", true);
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The extra stays on the intent, so accStatusChanged runs again on every resume of this
        // instance, not only the first.
        if (getIntent().getBooleanExtra("chngAcStatus", false)) {
            accStatusChanged();
        }

        // On API 21 and lower, if protection is on but the device no longer has a secure lock
        // screen, the flag is cleared and the row reset to off.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && !isPatternEnabled() && PROTECT_ENTRY_FLAG) {
            MySnackbar.getShortColorSnack(SettingsActivity.this, mCoordinatorLayout,
                    getString(R.string.system_pattern_null), R.color.accent_red).show();
            mAppPrefs.put("pflag", false);
            PROTECT_ENTRY_FLAG = false;
            mSecurityImage.setImageResource(R.mipmap.ic_unlock);
            mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, R.color.textlght1));
            mSecurityOnOffText.setText(R.string.scrty_entry_off);
        }

        //upgradePremiumLay visibility. for parent
        if (IS_PARENT) {
            // A premium parent never sees the upgrade row; otherwise the row opens PremiumActivity
            // with the premium request code.
            if (CURR_ACC_STATUS > 0) {
                mUpgradePremiumLay.setVisibility(View.GONE);
            } else {
                mUpgradePremiumLay.setOnClickListener(v -> startActivityForResult(
                        new Intent(context, PremiumActivity.class), REQUEST_CODE_BUY_PREMIUM));
            }

            // Tooltip icons are repainted on each resume so seen tooltips show grey.
            initToolTipsViews();
        } else {
            // Child mode hides the bbox and upgrade rows; this runs on every resume because
            // onCreate does not hide the bbox row.
            LinearLayout sttngBbox = (LinearLayout) findViewById(R.id.sttng_bbox);
            sttngBbox.setVisibility(View.GONE);
            mUpgradePremiumLay.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The billing library gets the first look at every result; when it consumes one, nothing
        // else here runs.
        if (mBillingProcessor.handleActivityResult(requestCode, resultCode, intent)) return;
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // The flag flips only when the user confirms; after a cancel the icon, text and
            // snackbar are still refreshed, showing the unchanged state.
            if (resultCode == Activity.RESULT_OK) PROTECT_ENTRY_FLAG = !PROTECT_ENTRY_FLAG;
            mAppPrefs.put("pflag", PROTECT_ENTRY_FLAG);
            mSecurityImage.setImageResource(PROTECT_ENTRY_FLAG ? R.mipmap.ic_lock : R.mipmap.ic_unlock);
            MySnackbar.getShortColorSnack(SettingsActivity.this,
                    mCoordinatorLayout, getString(PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.scrty_entry_off),
                    (PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.accent_red)).show();
            mSecurityOnOffText.setText(PROTECT_ENTRY_FLAG ? R.string.scrty_entry_on : R.string.scrty_entry_off);
            mSecurityOnOffText.setTextColor(ContextCompat.getColor(context, (PROTECT_ENTRY_FLAG ? R.color.accent_green : R.color.textlght1)));
        }

        if (requestCode == REQUEST_CODE_RINGTONEPICKER && resultCode == Activity.RESULT_OK) {
            // A null picked URI means the user chose silent, which is stored as an empty string.
            Uri ringtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String newTextString = getString(R.string.none);
            if (ringtoneUri != null) {
                NTFCTN_SOUND_URI = "" + ringtoneUri;
                newTextString = getCurrRingtoneName(ringtoneUri);
                // A title equal to the raw resource id written in decimal means the built-in
                // sound, so the app label is shown instead.
                if (newTextString.equalsIgnoreCase(R.raw.kid_control_sound_1 + "")) {
                    newTextString = getApplicationInfo().loadLabel(getPackageManager()).toString();
                }
            } else {
                NTFCTN_SOUND_URI = "";
            }
            mNotifSoundText.setText(newTextString);
            mAppPrefs.put("ntf_sound", NTFCTN_SOUND_URI);
        }

        // A successful premium purchase re-reads the status and checks purchases with the server.
        if (requestCode == REQUEST_CODE_BUY_PREMIUM && resultCode == Activity.RESULT_OK) {
            accStatusChanged();
        }

        if (requestCode == REQUEST_CODE_INVITE && resultCode == Activity.RESULT_OK) {
            // Only the ids of the invitations sent are logged.
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, intent);
            for (String id : ids) {
                Log.e("TAG", "onActivityResult: sent invitation " + id);
            }
        }
    }


    // - *
    // LifeCycle END
    // - *

    // - *
    // Set timeOut START
    // - *
    public void setTimeoutClick(View v) {
        int checkedItem;
        // Maps the stored minutes to a list position; any value other than 1, 5 or 15 gives -1, so
        // no entry is preselected.
        switch (CURR_INTERVAL) {
            case 1:
                checkedItem = 0;
                break;
            case 5:
                checkedItem = 1;
                break;
            case 15:
                checkedItem = 2;
                break;
            default:
                checkedItem = -1;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this,
                R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.sttng_2_dlgtitle);
        builder.setPositiveButton(R.string.back, (dialog, which) -> dialog.dismiss());
        // Picking an entry closes the dialog at once and applies it; the positive button only
        // closes.
        builder.setSingleChoiceItems(R.array.tmout_arr, checkedItem, (dialog, which) -> {
            dialog.dismiss();
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = alertDialog.getListView();
            // Example: with CURR_INTERVAL 5 the dialog opens on position 1; tapping position 2
            // sets 15, shows "15" plus the minutes text and stores 15. A position outside 0 to 2
            // would keep the old value and show an empty snackbar.
            int clickedItem = lv.getCheckedItemPosition();
            String intrvl_str = "";
            switch (clickedItem) {
                case 0:
                    CURR_INTERVAL = 1;
                    intrvl_str = getString(R.string.one_minute);
                    break;
                case 1:
                    CURR_INTERVAL = 5;
                    intrvl_str = getString(R.string.five_minutes);
                    break;
                case 2:
                    CURR_INTERVAL = 15;
                    intrvl_str = getString(R.string.fifteen_minutes);
                    break;
            }
            setCurrIntrvlTview();
            mAppPrefs.put("intervalInMinutes", CURR_INTERVAL);
            MySnackbar.getAccentSnackbar(SettingsActivity.this,
                    mCoordinatorLayout, intrvl_str, false).show();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // - *
    // Set timeOut END
    // - *


    // Remove Ads START
    public void onRemoveAdsClick(View v) {
        // Before onBillingInitialized the purchase flow is not started and a red snackbar is shown
        // instead.
        if (!readyToPurchase) {
            MySnackbar.getShortColorSnack(SettingsActivity.this, mCoordinatorLayout,
                    "¯\\_(ツ)_/¯Purchasing Service is not ready ...", R.color.accent_red).show();
            return;
        }
        // The outcome arrives in onProductPurchased, after onActivityResult passes it to the
        // billing library.
        mBillingProcessor.purchase(this, "talvevio.remove.ads");
    }

    // - *
    // onChenge Mode START
    // - *
    public void onChangeClick(View v) {
        // Parent to child: the dialog carries a show-map checkbox whose choice is saved only on
        // "yes".
        if (IS_PARENT) {
            AlertDialog.Builder changeModeBuilder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
            changeModeBuilder.setTitle(R.string.change_to_child_question);

            LinearLayout mCheckBoxLay = (LinearLayout) getLayoutInflater().inflate(R.layout.showhide_map_lay, null);
            changeModeBuilder.setView(mCheckBoxLay);

            SmoothCheckBox2 mTickCheckBox = (SmoothCheckBox2) mCheckBoxLay.findViewById(R.id.tick_show_map);
            // The checkbox starts ticked, so the field is reset to true each time the dialog
            // opens, even if it is then dismissed.
            SHOW_MAP4CHILD = true;
            mTickCheckBox.setChecked(true);

            ImageView mImageView = (ImageView) mCheckBoxLay.findViewById(R.id.showhide_icon);
            mImageView.setImageResource(R.drawable.show_map);

            mTickCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> {
                mImageView.setImageResource(isChecked ? R.drawable.show_map : R.drawable.hide_map);
                SHOW_MAP4CHILD = isChecked;
            });

            changeModeBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                dialog.dismiss();
                // Switching to child mode drops login, token and entry protection, then restarts
                // MainActivity with "rfrsh" so it rebuilds for the new mode.
                mAppPrefs.put("map4child", SHOW_MAP4CHILD);
                mAppPrefs.put("isParent", false);
                mAppPrefs.put("isLogin", false); // need relogin
                mAppPrefs.put("token", "");
                mAppPrefs.put("pflag", false); //remove user security flag
                finish();
                Intent mIntent = new Intent(context, MainActivity.class);            //Intent for refresh Activity
                mIntent.putExtra("rfrsh", true);
                startActivity(mIntent);
            });
            changeModeBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
            changeModeBuilder.show();
        } else {
            // Child to parent: login is set back on and the token from the "token" extra is
            // restored before MainActivity restarts.
            AlertDialog.Builder changeModeBuilder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
            changeModeBuilder.setTitle(R.string.sttng5);
            changeModeBuilder.setMessage(R.string.change_to_parent_question);
            changeModeBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                dialog.dismiss();
                mAppPrefs.put("isParent", true);
                mAppPrefs.put("isLogin", true);
                String newToken = "";
                if (!TOKEN_4_SAVING.equals("")) {
                    newToken = TOKEN_4_SAVING;
                }
                mAppPrefs.put("token", newToken);
                finish();
                Intent mIntent = new Intent(context, MainActivity.class);
                mIntent.putExtra("rfrsh", true);
                startActivity(mIntent);
            });
            changeModeBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
            changeModeBuilder.show();
        }
    }
    // - *
    // onChenge Mode END
    // - *

    // - *
    // Vibro & Notification START
    // - *
    public void onVibroSttngClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.sttng_vibro);
        builder.setPositiveButton(R.string.back, (dialog, which) -> dialog.dismiss());
        // The current value preselects its entry, and the chosen list position is stored as is, so
        // positions and the vibration codes must stay in the same order.
        builder.setSingleChoiceItems(R.array.vibro_arr, CURR_NTFCTN_VIBRATE, (dialog, which) -> {
            dialog.dismiss();
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = alertDialog.getListView();
            CURR_NTFCTN_VIBRATE = lv.getCheckedItemPosition();
            mAppPrefs.put("ntf_vibro", CURR_NTFCTN_VIBRATE);
            setCurrVibrateTview();
        });
        builder.show();
    }

    public void onNtfSttngsClick(View v) {
        // Taps do nothing while notifications are off.
        if (RECEIVE_NTFCTN_FLAG) {
            // From Android O the app's system notification settings open; below it the sound and
            // vibration rows are shown or hidden together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                startActivity(intent);
            } else {
                if (mNotifSoundLay.getVisibility() == View.VISIBLE
                        && mNotifVibroLay.getVisibility() == View.VISIBLE) {
                    mNotifSoundLay.setVisibility(View.GONE);
                    mNotifVibroLay.setVisibility(View.GONE);
                } else {
                    mNotifSoundLay.setVisibility(View.VISIBLE);
                    mNotifVibroLay.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the rows are laid out; it goes to
                    // twice the sound row's top, e.g. a top of 400 scrolls to 800.
                    mScrollView.post(() -> mScrollView.smoothScrollTo(0, mNotifSoundLay.getTop() * 2));
                }
            }
        }
    }

    public void onSoundSttngClick(View v) {
        // Same default URI string as in onCreate, so the equality check below matches an unchanged
        // default.
        Uri mDefaultUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kid_control_sound_1);
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, mDefaultUri);
        // The app default is passed as the system default URI so the picker marks its default
        // entry; empty passes null, which marks silent; anything else passes the stored URI.
        if (NTFCTN_SOUND_URI.equals(mDefaultUri.toString())) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
        } else if (NTFCTN_SOUND_URI.equals("")) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(NTFCTN_SOUND_URI));
        }
        startActivityForResult(intent, REQUEST_CODE_RINGTONEPICKER);
    }

    public void onUseCodeClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.use_invite);
        builder.setMessage(R.string.have_invite_question);
        // Using an invite code logs the user out first, then opens LoginRegActivity with
        // "use_invite" set.
        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            logoutSavePrefs();
            finish();
            Intent intent = new Intent();
            intent.putExtra("use_invite", true);
            intent.setClass(SettingsActivity.this, LoginRegActivity.class);
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    // - *
    // Vibro & Notification END
    // - *

    public void onDiagnosisClick(View v) {
        Intent intent = new Intent(context, DiagnosisActivity.class);
        startActivity(intent);
    }

    public void onRateClick(View v) {
        // Rate dialog; a review marks "dnt_show_star" so the request is not shown again, then
        // opens the store page.
        new FiveStarsDialog(SettingsActivity.this, "support@mail.example")
                .setRateText(getString(R.string.rate5stars_text))
                .setTitle(getString(R.string.rate_kidcontrol))
                .setForceMode(true)
                .setUpperBound(4)
                .setNegativeReviewListener(null)
                .setReviewListener(new ReviewListener() {
                    @Override
                    public void onReview(int starsNumber) {
                        mAppPrefs.put("dnt_show_star", true);
                        try {
                            // The market scheme is tried first; when no activity handles it, the
                            // web store page opens instead.
                            Intent intent = rateIntentForUrl("market://details");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = rateIntentForUrl("http://play.google.com/store/apps/details");
                            startActivity(intent);
                        }
                    }
                })
                .showAfter(-1);
    }

    public void onOffSecureEntry(View v) {
        // Turning protection on or off needs a secure lock screen; without one only a red snackbar
        // appears.
        if (isPatternEnabled()) {
            showAuthenticationScreen();
        } else {
            MySnackbar.getShortColorSnack(SettingsActivity.this, mCoordinatorLayout,
                    getString(R.string.system_pattern_null), R.color.accent_red).show();
        }
    }

    public void onSendSosClick(View v) {
        finish();
        Intent mIntent = new Intent();
        mIntent.setClass(SettingsActivity.this, SosActivity.class);
        // SosActivity receives the current mode and Settings finishes first.
        mIntent.putExtra("isParentXtra", IS_PARENT);
        startActivity(mIntent);
    }

    // - *
    // LogOut START
    // - *
    public void onLogOutClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
        builder.setTitle(R.string.logout_dscrptn);
        builder.setMessage(USER_EMAIL_STR);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // Log-out clears the stored session and bbox records before LoginRegActivity opens.
            logoutSavePrefs();
            finish();
            startActivity(new Intent(context, LoginRegActivity.class));
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    // - *
    // LogOut END
    // - *

    // - *
    // Watch to Child Mode START
    // - *

    public void onAddWatchClick(View v) {
        finish();
        Intent mIntent = new Intent(SettingsActivity.this, AddDeviceActivity.class);
        startActivity(mIntent);
    }


    // - *
    // Watch to Child Mode END
    // - *

    // - *
    // ToolTips START
    // - *

    public void showTooltip(String message) {
        // Plain message dialog shared by every tooltip handler except the bbox one.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.okButton, null);
        builder.show();
    }

    /**
     * A tooltip that has not been opened yet shows a red icon, a seen one grey; the bbox line
     * tests the negated flag with the icons swapped, which gives the same mapping.
     */
    public void initToolTipsViews() {
        ((ImageView) findViewById(R.id.ttip_img_tmout)).setImageResource(mAppPrefs.getBoolean("ttipTmOut", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_lctn)).setImageResource(mAppPrefs.getBoolean("ttipLctn", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_lbs)).setImageResource(mAppPrefs.getBoolean("ttipLbs", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_mode)).setImageResource(mAppPrefs.getBoolean("ttipMode", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_ntfctns)).setImageResource(mAppPrefs.getBoolean("ttipNtfctns", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_security)).setImageResource(mAppPrefs.getBoolean("ttipSecurity", false)
                ? R.drawable.ic_gray_question : R.drawable.ic_red_question);

        ((ImageView) findViewById(R.id.ttip_img_bbox)).setImageResource(!mAppPrefs.getBoolean("ttipBbox", false)
                ? R.drawable.ic_red_question : R.drawable.ic_gray_question);
    }

    /**
     * Each tooltip handler marks its flag and greys its icon on the first tap only, then shows the
     * text on every tap.
     */
    public void onToolTipTmout(View v) {
        if (!mAppPrefs.getBoolean("ttipTmOut", false)) {
            mAppPrefs.put("ttipTmOut", true);
            ((ImageView) findViewById(R.id.ttip_img_tmout)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_tmout));
    }

    public void onToolTipLctn(View v) {
        if (!mAppPrefs.getBoolean("ttipLctn", false)) {
            mAppPrefs.put("ttipLctn", true);
            ((ImageView) findViewById(R.id.ttip_img_lctn)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_show_lctn));
    }

    public void onToolTipChangeMode(View v) {
        if (!mAppPrefs.getBoolean("ttipMode", false)) {
            mAppPrefs.put("ttipMode", true);
            ((ImageView) findViewById(R.id.ttip_img_mode)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_change_mode));
    }

    public void onToolTipUseLbs(View v) {
        if (!mAppPrefs.getBoolean("ttipLbs", false)) {
            mAppPrefs.put("ttipLbs", true);
            ((ImageView) findViewById(R.id.ttip_img_lbs)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_use_lbs));
    }

    /**
     * The bbox tooltip builds its own dialog: premium accounts get only OK, others get a button to
     * PremiumActivity and a "not now" button.
     */
    public void onToolTipBbox(View v) {
        if (!mAppPrefs.getBoolean("ttipBbox", false)) {
            mAppPrefs.put("ttipBbox", true);
            ((ImageView) findViewById(R.id.ttip_img_bbox)).setImageResource(R.drawable.ic_gray_question);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.MyAlertDialogSttngs);
        builder.setTitle(getString(R.string.bbox_title));

        if (CURR_ACC_STATUS > 0) {
            builder.setPositiveButton(R.string.okButton, null);
        } else {
            builder.setPositiveButton(R.string.premium_title, (dialog, which) -> {
                Intent buyIntent = new Intent(SettingsActivity.this, PremiumActivity.class);
                buyIntent.putExtra("iAmFrom", Constants.EXTRA_FROM_BBOX);
                startActivityForResult(buyIntent, REQUEST_CODE_BUY_PREMIUM);
            });
            builder.setNegativeButton(R.string.not_now, null);
        }
        // The body of this dialog is the dialog_blackbox layout rather than a text message.
        builder.setView(R.layout.dialog_blackbox);
        builder.show();
    }

    public void onToolTipNtfctns(View v) {
        if (!mAppPrefs.getBoolean("ttipNtfctns", false)) {
            mAppPrefs.put("ttipNtfctns", true);
            ((ImageView) findViewById(R.id.ttip_img_ntfctns)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_ntfctns));
    }

    public void onToolTipSecurity(View v) {
        if (!mAppPrefs.getBoolean("ttipSecurity", false)) {
            mAppPrefs.put("ttipSecurity", true);
            ((ImageView) findViewById(R.id.ttip_img_security)).setImageResource(R.drawable.ic_gray_question);
        }
        showTooltip(getString(R.string.ttip_security));
    }

    // - *
    // ToolTips END
    // - *

    // - *
    // Helpers START
    // - *


    // Swaps the case of ASCII letters to restore the billing key
    private String decodeK() {
        byte[] dc = "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqea3OS4OJ1YHd8NbUyuQRFiAJq6M54R7sIsL37OAe5Vt09vVpgAHDY3RxDmLvN2oq0Lfs4iJPHrxFXp7IBM9oLK413bKmGeRxUcypo7RlklRts84jx7MfhLb9O+MB8/S8ccuJdlL1wFv6B1UQ4Iks3nW5+C9LIgdyFwR5HNpjAGXlxJvYGPhCksb9U7XWTke3zlBHraiMiONnDYdU/f+p7p/3ylCCnt+qqC+7pMIvr9HIaeLeLfdq75QZNT1/xnKJ/XcvdeXBTGnKC21iLwN8E/luk/NozAtP2vpFAKt2759s/SJKxPB3LO5oEEXObjfwB+cJ+jjvKwNjnciA2ubZ6kEqidaqab"
                .getBytes();
        // Bytes 65 to 90 move up by 32 and bytes 97 to 122 down by 32; digits, '+' and '/' pass
        // through unchanged. For example 'Q' (81) becomes 'q' (113).
        for (int i = 0; i < dc.length; i++) {
            if (dc[i] >= 65 && dc[i] <= 90) {
                dc[i] = (byte) (dc[i] - 65 + 97);
            } else if (dc[i] >= 97 && dc[i] <= 122) {
                dc[i] = (byte) (dc[i] - 97 + 65);
            }
        }
        return new String(dc);
    }

    /**
     * Returns the "none" text when the URI is null or RingtoneManager finds no ringtone, and the
     * app label when the title is the raw resource id.
     */
    private String getCurrRingtoneName(Uri ringtoneUri) {
        //Used to set description text
        String newTextString = getString(R.string.none);

        if (ringtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(
                    getApplicationContext(), ringtoneUri);

            if (ringtone != null) {
                newTextString = ringtone.getTitle(SettingsActivity.this);
            }

            if (newTextString.equalsIgnoreCase(R.raw.kid_control_sound_1 + "")) {
                newTextString = getApplicationInfo().loadLabel(getPackageManager()).toString();
            }
        }

        return newTextString;
    }

    /**
     * True when the device has a PIN, pattern or password lock; both the security toggle and the
     * onResume check depend on it.
     */
    private boolean isPatternEnabled() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        return km.isKeyguardSecure();
    }

    /**
     * Example: CURR_INTERVAL 15 shows "15 " followed by the localised minutes word, in the theme
     * accent colour.
     */
    private void setCurrIntrvlTview() {
        mIntervalText.setText(CURR_INTERVAL + " " + getString(R.string.minutes));
        mIntervalText.setTextColor(ColorUtils.getThemeAccentColor(SettingsActivity.this));
    }

    /**
     * Value 1 and any value outside 0 to 3 both show the default vibration text.
     */
    private void setCurrVibrateTview() {
        switch (CURR_NTFCTN_VIBRATE) {
            case 0:
                mNotifVibroText.setText(R.string.vbr_off);
                break;
            case 1:
                mNotifVibroText.setText(R.string.vbr_default);
                break;
            case 2:
                mNotifVibroText.setText(R.string.vbr_short);
                break;
            case 3:
                mNotifVibroText.setText(R.string.vbr_long);
                break;
            default:
                mNotifVibroText.setText(R.string.vbr_default);
                break;
        }
    }

    // Show Authentication
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen; a null title uses the system default
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The description tells the user which way the flag will go: confirming while protection
        // is on turns it off, and the reverse. The null check skips the launch when the system
        // returns no intent.
        if (mKeyguardManager.isKeyguardSecure()) {
            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null,
                    getString(PROTECT_ENTRY_FLAG ? R.string.scrty_confirm_off : R.string.scrty_confirm_on));
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            }
        }
    }

    /**
     * Resets the session values to logged-out defaults; "0:null:null" follows the
     * type:payload:date form written in confirmPremiumPurchase, with status 0.
     */
    private void logoutSavePrefs() {
        mAppPrefs.put("isLogin", false);
        mAppPrefs.put("token", "");
        mAppPrefs.put("pflag", false);
        mAppPrefs.put("accStatInfo", "0:null:null"); //default account status
        mAppPrefs.put("kcBboxIsOn", false);
        mAppPrefs.put("isSidOidAdded", false);
        mAppPrefs.put("discountLink", "");
        clearBboxIfNeeded();
    }

    /**
     * Records are deleted only when open() returns more than 0; close() runs in either case.
     */
    private void clearBboxIfNeeded() {
        BlackBoxRecords records = new BlackBoxRecords(SettingsActivity.this);
        if (records.open() > 0) {
            records.deleteAllRecords();
        }
        records.close();
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                String.format("%s?id=%s", url, getPackageName())));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }


    /**
     * Greys the LBS and bbox titles when location sending is off and darkens them when it is on.
     */
    private void lctnSttngsUiUpdate() {
        mUseLbsTitleText.setTextColor(ContextCompat.getColor(SettingsActivity.this,
                !DONT_SEND_LOCATION ? R.color.textdark1 : R.color.textlght1));
        mBboxTitleText.setTextColor(ContextCompat.getColor(SettingsActivity.this,
                !DONT_SEND_LOCATION ? R.color.textdark1 : R.color.textlght1));

        if (DONT_SEND_LOCATION) {
            // Listeners are removed before unchecking, so setChecked(false) does not run them; the
            // stored values are written directly just below.
            mLbsOnOffSwitch.setOnCheckedChangeListener(null);
            mLbsOnOffSwitch.setClickable(false);
            mLbsOnOffSwitch.setChecked(false);

            mBboxOnOffSwitch.setOnCheckedChangeListener(null);
            mBboxOnOffSwitch.setClickable(false);
            mBboxOnOffSwitch.setChecked(false);

            useLbs = false;
            mAppPrefs.put("useLbs", false);

            BBOX_ENABLED = false;
            mAppPrefs.put("kcBboxIsOn", false);
        } else {
            mLbsOnOffSwitch.setClickable(true);
            mBboxOnOffSwitch.setClickable(true);

            // premium interaction
            mBboxOnOffSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                // Premium: the new state is stored, and switching off also deletes the stored bbox
                // records.
                if (CURR_ACC_STATUS > 0) {
                    BBOX_ENABLED = b;
                    mAppPrefs.put("kcBboxIsOn", b);
                    if (!b) clearBboxIfNeeded();
                } else {
                    // Non-premium trace: checking gives b true, toggle() flips the switch back and
                    // re-enters this listener with b false, which does nothing, and then the bbox
                    // dialog opens; its handler ignores the view, so null is passed.
                    if (b) {
                        mBboxOnOffSwitch.toggle();
                        BBOX_ENABLED = false;
                        onToolTipBbox(null);
                    }
                }
            });

            // The LBS switch has no premium check and stores every change.
            mLbsOnOffSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                useLbs = b;
                mAppPrefs.put("useLbs", b);
            });
        }
    }

    /**
     * Marks the status change for backAction, re-reads the stored status, hides the upgrade row
     * and checks purchases with the server.
     */
    private void accStatusChanged() {
        CHANGE_OF_ACC_STATUS = true;
        CURR_ACC_STATUS = SharedPrefsHelper.getAccInfoPref(this).accStatus;
        mUpgradePremiumLay.setVisibility(View.GONE);
        verifyPurchases();
    }

    // - *
    // Helpers END
    // - *

    // - *
    // Billing START
    // - *
    @Override
    public void onDestroy() {
        // The billing processor is released before the activity is torn down.
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    /**
     * From here purchases are allowed; an owned remove-ads product hides its row and is stored,
     * then unconfirmed purchases are checked.
     */
    @Override
    public void onBillingInitialized() {
        readyToPurchase = true;
        if (mBillingProcessor.isPurchased("talvevio.remove.ads")) {
            RM_ADS_PURCHASED_FLAG = true;
            mRemoveAdsLay.setVisibility(View.GONE);
            mAppPrefs.put("kcRmAdsPref", true);
        }

        verifyPurchases();
    }

    /**
     * For each known product id, a purchase the billing library reports as owned but
     * SharedPrefsHelper has not marked confirmed is sent to confirmPremiumPurchase.
     */
    private void verifyPurchases() {
        // Called from accStatusChanged too, which can run before billing is ready; then this
        // returns and onBillingInitialized repeats the check later.
        if (!readyToPurchase) return;

        //verify premium purchases
        if (mBillingProcessor.isPurchased("talvevio.android.lifetime2") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.android.lifetime2")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.android.lifetime2"), true);
        }

        if (mBillingProcessor.isPurchased("talvevio.android.lifetime1") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.android.lifetime1")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.android.lifetime1"), true);
        }

        if (mBillingProcessor.isPurchased("talvevio.lifetime.blackfriday") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.lifetime.blackfriday")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.lifetime.blackfriday"), true);
        }

        if (mBillingProcessor.isPurchased("talvevio.lifetime.christmas.sale") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.lifetime.christmas.sale")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.lifetime.christmas.sale"), true);
        }

        if (mBillingProcessor.isPurchased("talvevio.lifetime.spring.sale") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.lifetime.spring.sale")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.lifetime.spring.sale"), true);
        }

        if (mBillingProcessor.isPurchased("talvevio.lifetime.school.sale") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.lifetime.school.sale")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("talvevio.lifetime.school.sale"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        if (mBillingProcessor.isPurchased("null") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "null")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getPurchaseTransactionDetails("null"), true);
        }

        // verify subscriptions
        if (mBillingProcessor.isSubscribed("talvevio.android.annual") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.android.annual")) {
            // Subscriptions pass false, so confirmPremiumPurchase never consumes them.
            confirmPremiumPurchase(mBillingProcessor
                    .getSubscriptionTransactionDetails("talvevio.android.annual"), false);
        }

        if (mBillingProcessor.isSubscribed("talvevio.android.annual.20discount") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.android.annual.20discount")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getSubscriptionTransactionDetails("talvevio.android.annual.20discount"), false);
        }

        if (mBillingProcessor.isSubscribed("talvevio.android.monthly") &&
                !SharedPrefsHelper.getPurchaseIsConfirmed(context, "talvevio.android.monthly")) {
            confirmPremiumPurchase(mBillingProcessor
                    .getSubscriptionTransactionDetails("talvevio.android.monthly"), false);
        }
    }

    /**
     * Works out the account type, stores it locally, then asks the server to confirm; only a
     * confirmed reply marks the product, so any failure leaves it for the next verifyPurchases.
     */
    private void confirmPremiumPurchase(TransactionDetails purchase, boolean isProduct) {
        final String productId = purchase.purchaseInfo.purchaseData.productId;


        int accType;
        // annual and annual.20discount give 2, monthly gives 3, and every other id, including the
        // lifetime products, gives 1.
        switch (productId) {
            case "talvevio.android.annual": {
                accType = 2;
                break;
            }
            case "talvevio.android.annual.20discount": {
                accType = 2;
                break;
            }
            case "talvevio.android.monthly": {
                accType = 3;
                break;
            }
            default: {
                accType = 1;
                break;
            }
        }

        final String devPayload = CryptUtils.genDevPayload(this);
        // Locale.US keeps the digits ASCII on any device locale.
        final String purchaseTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(purchase.purchaseTime);

        // Stored before the server answers, e.g. a monthly subscription writes "3:" plus the
        // payload plus ":" plus the yyyy-MM-dd date.
        SharedPrefsHelper.putAccInfoPref(SettingsActivity.this, accType + ":" + devPayload + ":" + purchaseTime);

        JsonHttpResponseHandler confirmHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing or non-integer "status" leaves -1, which counts as not confirmed.
                int serverStatus = -1;
                try {
                    serverStatus = response.getInt("status");
                } catch (JSONException ignored) {

                }
                if (serverStatus == 1) {    // means that server confirmed purchase

                    // consume one-time purchases, except remove ads
                    if (isProduct && !productId.equals("talvevio.remove.ads")) {
                        // Only one-time products are consumed after confirmation, and the
                        // remove-ads product is always kept.
                        mBillingProcessor.consumePurchase(productId);
                    }

                    // Marking confirmed stops verifyPurchases from sending this product again.
                    SharedPrefsHelper.setPurchaseIsConfirmed(SettingsActivity.this, productId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        };

        // Sends the transaction details to the server; the handler above receives the reply.
        KCHttpClient.confirmPurchase(SettingsActivity.this, purchase, confirmHandler);
    }

    /**
     * Only the remove-ads product is acted on here; other product ids are ignored in this
     * callback.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (productId.equals("talvevio.remove.ads")) {
            RM_ADS_PURCHASED_FLAG = true;
            mAppPrefs.put("kcRmAdsPref", true);
            mRemoveAdsLay.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads ownership of remove-ads; its row is shown only to a parent who has neither that
     * product nor a positive account status.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        RM_ADS_PURCHASED_FLAG = mBillingProcessor.isPurchased("talvevio.remove.ads");
        mAppPrefs.put("kcRmAdsPref", RM_ADS_PURCHASED_FLAG);
        mRemoveAdsLay.setVisibility(RM_ADS_PURCHASED_FLAG || CURR_ACC_STATUS > 0 || !IS_PARENT ? View.GONE : View.VISIBLE);
    }

    // - *
    // Billing END
    // - *

    // - *
    // Go back START
    // - *

    public void backAction() {
        // Restarts MainActivity with "back"; "rfrsh" is added when the account status changed
        // during this visit.
        finish();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("back", true);
        if (CHANGE_OF_ACC_STATUS) intent.putExtra("rfrsh", true);
        // The ad flag uses the stored status, not the field, so a status written by
        // confirmPremiumPurchase here is already seen.
        if ((!mAppPrefs.getBoolean("kcRmAdsPref", false))
                && SharedPrefsHelper.getAccInfoPref(SettingsActivity.this).accStatus == 0) {
            intent.putExtra("show_ad", true);
        }
        startActivity(intent);
    }

    /**
     * The back key goes through backAction, so MainActivity is restarted instead of this activity
     * simply closing.
     */
    @Override
    public void onBackPressed() {
        backAction();
    }

    // - *
    // Go back END
    // - *
}
