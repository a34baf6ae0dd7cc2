package app.talvevio.location.bysms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.talvevio.LockActivity;
import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.NotifyTools;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Asks a child's phone for its location by SMS: the number comes from the contacts or is typed,
 * the phone gets the #getl command, the server is told to wait for that child's answer, and the
 * waiting screen shows until the answer (push 14) or a failed report arrives.
 */
@RuntimePermissions
public class SmsLocationActivity extends LockActivity {

    public static final String TAG = "SMS_LOCATION_ACT";

    private static final int REQ_CODE_PICK_CONTACT = 116;

    // actions of the sent and delivery reports of the #getl SMS
    private static final String ACTION_GETL_SENT = "app.talvevio.GETL_SMS_SENT";
    private static final String ACTION_GETL_DELIVERED = "app.talvevio.GETL_SMS_DELIVERED";

    private final String FRAGMENT_PHONE_FROM = "PHONE_FROM_TAG";
    private final String FRAGMENT_SEND_SMS = "SEND_SMS_TAG";
    private final String FRAGMENT_WAITING = "SMS_WAITING_TAG";

    private ImportTrayPreferences mAppPrefs;
    private View mRootView;
    private BroadcastReceiver mSmsReportReceiver;

    /**
     * The child's name, sid and oid as the web app's bridge puts them.
     */
    private String EXTRA_NAME = "";
    private int EXTRA_SID = -1;
    private int EXTRA_OID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);

        mAppPrefs = new ImportTrayPreferences(this);

        EXTRA_NAME = getIntent().getStringExtra(Constants.EXTRA_NAME);
        EXTRA_SID = getIntent().getIntExtra(Constants.EXTRA_SID, -1);
        EXTRA_OID = getIntent().getIntExtra(Constants.EXTRA_OID, -1);

        mRootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.sms_location_title);
        }

        // set color of status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.LTGRAY);
        }

        // The send fragment has a button of its own, so the FAB is not used here.
        ((FloatingActionButton) findViewById(R.id.actionFab)).hide();

        // This is the screen the new-feature notice announces, so the notice has done its job.
        mAppPrefs.put(Constants.PREF_SMSL_SCREEN_SHOWED, true);
        NotifyTools.removeNewFeatureNotification(this);

        // A failed sent or delivery report turns the waiting screen to its failure text.
        mSmsReportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean notDelivered = getResultCode() != RESULT_OK;
                // A delivery report comes with RESULT_OK; whether it failed is the TP-Status of its PDU.
                byte[] pdu = intent.getByteArrayExtra("pdu");
                if (!notDelivered && pdu != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && SmsMessage.FORMAT_3GPP.equals(intent.getStringExtra("format"))) {
                    SmsMessage report = SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP);
                    notDelivered = report != null && report.getStatus() >= Telephony.Sms.STATUS_FAILED;
                }
                if (notDelivered) {
                    Intent failed = new Intent(Constants.BROADCAST_SMS_LOCATION);
                    failed.putExtra(Constants.EXTRA_SMS_DELIVERED, false);
                    sendBroadcast(failed);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_GETL_SENT);
        filter.addAction(ACTION_GETL_DELIVERED);
        ContextCompat.registerReceiver(this, mSmsReportReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // SmsLocationPhoneFromFragment is the base fragment, added without a back stack entry.
        Bundle args = new Bundle();
        args.putString(Constants.EXTRA_NAME, EXTRA_NAME);
        Fragment f = new SmsLocationPhoneFromFragment();
        f.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContentLay, f, FRAGMENT_PHONE_FROM);
        transaction.commit();
    }

    /**
     * Opens the system contact picker for a phone number; the picked number is used to send.
     */
    public void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQ_CODE_PICK_CONTACT);
        }
    }

    /**
     * Shows the fragment where the number is typed.
     */
    public void showSendSmsFragment() {
        Fragment f = new SmsLocationSendFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContentLay, f, FRAGMENT_SEND_SMS).addToBackStack(null);
        transaction.commit();
    }

    /**
     * Locating by SMS is a premium feature: a community account is offered premium instead.
     */
    void sendLocationRequest(String phone) {
        if (SharedPrefsHelper.getAccInfoPref(this).accStatus == Constants.ACC_TYPE_DEFAULT) {
            Intent intent = new Intent(this, PremiumActivity.class);
            intent.putExtra(Constants.EXTRA_NAME_IAMFROM, Constants.EXTRA_FROM_SMS_LOCATION);
            startActivity(intent);
            return;
        }

        SmsLocationActivityPermissionsDispatcher.sendGetlSmsWithPermissionCheck(this, phone);
    }

    @NeedsPermission(Manifest.permission.SEND_SMS)
    void sendGetlSms(String phone) {
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_GETL_SENT), 0);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_GETL_DELIVERED), 0);
        SmsManager.getDefault().sendTextMessage(phone, null, Constants.SMS_COMMAND_GETL, sentIntent, deliveredIntent);

        mAppPrefs.put(Constants.PREF_LAST_GETL_TIME, System.currentTimeMillis());
        SmsLocationUtils.postWaitSmsLocation(this, EXTRA_SID, EXTRA_OID, phone);

        showWaitingFragment();
    }

    /**
     * The waiting screen replaces the steps with an emptied back stack, so back leaves the screen.
     */
    private void showWaitingFragment() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Bundle args = new Bundle();
        args.putString(Constants.EXTRA_NAME, EXTRA_NAME);
        Fragment f = new SmsLocationWaitingFragment();
        f.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContentLay, f, FRAGMENT_WAITING);
        transaction.commitAllowingStateLoss();
    }

    @OnShowRationale(Manifest.permission.SEND_SMS)
    void showRationaleForSms(final PermissionRequest request) {
        MySnackbar.getInfoActionSnack(this, mRootView, BaseTransientBottomBar.LENGTH_INDEFINITE, getString(R.string.sms_location_rationale), getString(R.string.button_allow), view -> request.proceed()).show();
    }

    @OnPermissionDenied(Manifest.permission.SEND_SMS)
    void showDeniedForSms() {
        View.OnClickListener onClickListener = view -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            MDToast.makeText(SmsLocationActivity.this, getString(R.string.neverask_sms), MDToast.LENGTH_LONG, MDToast.TYPE_ERROR);
        };
        MySnackbar.getRedActionSnack(this, mRootView, getString(R.string.sms_location_rationale), getString(R.string.button_allow), onClickListener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SmsLocationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sendLocationRequest(cursor.getString(0));
                }
                cursor.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSmsReportReceiver);
    }
}
