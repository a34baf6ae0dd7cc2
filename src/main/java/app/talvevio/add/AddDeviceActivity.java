/*
 * Runs a multi-step flow for adding a watch or inviting a parent or child user. Each step swaps a
 * fragment into fragmentContentLay while one shared floating action button and the toolbar title
 * change with it. Fragments advance the flow by calling the public show methods, and the FAB,
 * through onFabClick, advances steps that need their input checked, chosen by the visible
 * fragment's tag. The first step depends on the stored "lastAddWatchTms": zero opens device
 * selection, any other value opens the waiting timer. SMS and camera prompts are declared with
 * PermissionsDispatcher annotations, and a scanned code passes between fragments through a
 * read-once string.
 */
package app.talvevio.add;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MyBottomDialogs;
import app.talvevio.ui.MySnackbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

public class AddDeviceActivity extends LockActivity {

    public static final String TAG = "ADD_DEVICE_ACT";

    // request codes for activity results
    public static int REQ_CODE_SEND_SMS = 113;
    /**
     * Request codes for startActivityForResult. The SMS codes are sent by startSmsIntentActivity
     * and startGetWatchIdSmsIntent, while onActivityResult here acts only on the scan and settings
     * codes.
     */
    public static int REQ_CODE_SEND_GET_ID_SMS = 114;
    public static int REQ_CODE_SCAN_SUCCESS = 115;

    // when user presses "never ask me again" then we should redirect him to app settings to allow permissions
    private static int REQ_CODE_NEVERASK_PRMSSNS = 112;

    /**
     * Holds the latest scanned code between setCodeScanResult and getCodeScanResult; an empty
     * string means no code is waiting.
     */
    public String CODE_SCAN_RESULT_STRING = "";
    /**
     * Fragment tags that onFabClick and onBackPressed branch on, so each show method must use the
     * matching tag. Being final and set from literals makes them constant expressions, which the
     * switch cases require.
     */
    private final String FRAGMENT_SELECT_DEVICE = "SELECT_DEVICE_TAG";
    private final String FRAGMENT_ADD_USER = "ADD_USER_TAG";
    private final String FRAGMENT_INVITE = "INVITE_TAG";
    private final String FRAGMENT_PREPARE_WATCH = "PREPARE_WATCH";
    private final String FRAGMENT_WATCH_ID = "WATCH_ID";
    private final String FRAGMENT_WATCH_ID_SCAN = "WATCH_ID_SCAN";
    private final String FRAGMENT_ADD_WATCH = "ADD_WATCH_TAG";
    private final String FRAGMENT_HAVE_OR_BUY_WATCH = "HAVE_BUY_WATCH";
    private final String FRAGMENT_CHECK_NUMBER = "CHECK_NUMBER_TAG";
    private final String FRAGMENT_WAIT_TIMER = "WAIT_TIMER_TAG";
    private final String FRAGMENT_WATCH_NOT_ADDED = "WATCH_NOT_ADDED";

    // is activity resumed
    private boolean mIsResumed;

    private ImportTrayPreferences mAppPrefs;

    private Toolbar mToolbar;
    private FloatingActionButton mFab;
    private View mRootView;

    /**
     * A transaction can be committed only once, so every show method begins a new one and stores
     * it here.
     */
    private FragmentTransaction mFragmentTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);

        mAppPrefs = new ImportTrayPreferences(this);

        mRootView = findViewById(R.id.rootView);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // set color of status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.LTGRAY);
        }

        mFab = (FloatingActionButton) findViewById(R.id.actionFab);
        mFab.hide();
        mFab.setOnClickListener(view -> onFabClick());

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A stored value of 0, also the default, means no add is pending; any other value is
        // handed to the timer fragment as "extraTime".
        long lastAddWatchTms = mAppPrefs.getLong("lastAddWatchTms", 0);

        Bundle args = new Bundle();

        // The first fragment is added without addToBackStack, so the back stack count is 0 on it
        // and back goes through return2Map.
        if (lastAddWatchTms == 0) {
            // SelectDeviceFragment is our base fragment
            args.putBoolean("animate", true);

            Fragment f = new SelectDeviceFragment();
            f.setArguments(args);
            mFragmentTransaction.add(R.id.fragmentContentLay, f, FRAGMENT_SELECT_DEVICE);
            mFragmentTransaction.commit();

        } else {

            // we have timer on waiting for watch answer
            args.putLong("extraTime", lastAddWatchTms);

            Fragment f = new WaitingTimerFragment();
            f.setArguments(args);
            mFragmentTransaction.add(R.id.fragmentContentLay, f, FRAGMENT_WAIT_TIMER);
            mFragmentTransaction.commit();

        }

    }

    public void showPrepareWatchFragment() {

        mToolbar.setTitle(R.string.watch_adding);

        Fragment f = new PrepareWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The step goes on the back stack so back returns to the previous step. The FAB is shown
        // because this step moves on through onFabClick.
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_PREPARE_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();

        mFab.show();
    }

    public void showWatchIdFragment(String watchName, String watchPhone) {

        mToolbar.setTitle(R.string.watch_adding);

        Fragment f = new WatchIdFragment();

        Bundle bundle = new Bundle();
        bundle.putString("watchName", watchName);
        bundle.putString("watchPhone", watchPhone);
        // Name and phone travel as arguments so WatchIdFragment can pass them on to
        // showCheckNumberFragment.
        f.setArguments(bundle);

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_WATCH_ID).addToBackStack(null);
        mFragmentTransaction.commit();

        mFab.show();
    }

    public void showWatchIdScanFragment() {

        mToolbar.setTitle(R.string.watch_adding);

        Fragment f = new WatchIdScannerFragment();

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_WATCH_ID_SCAN).addToBackStack(null);
        mFragmentTransaction.commit();

        // The scan step hides the FAB; setCodeScanResult shows it again once a non-empty code
        // arrives.
        mFab.hide();
    }

    public void showWatchNotAddedFragment() {

        // The stack is popped only while resumed, because popping after the state is saved throws;
        // for the same reason the replace uses commitAllowingStateLoss. If the stack stays,
        // onBackPressed still sends this tag back to the map.
        if (mIsResumed) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        mToolbar.setTitle(R.string.add_watch_failed);

        Fragment f = new WatchNotAddedFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Without addToBackStack and with the stack cleared, this failure screen becomes the root,
        // so back yields count 0 and return2Map.
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_WATCH_NOT_ADDED);
        mFragmentTransaction.commitAllowingStateLoss();

        mFab.hide();
    }

    public void showAlreadyHaveOrBuyWatch() {

        mFab.hide();

        Fragment f = new AlreadyHaveOrBuyWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_HAVE_OR_BUY_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showAddWatchFragment() {

        Fragment f = new AddWatchFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_ADD_WATCH).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showAddUserFragment(boolean isParent) {

        // The invitation fragment appears only from the consent dialog's listener; dismissing the
        // dialog otherwise leaves the flow where it is.
        MyBottomDialogs.getNewUserConsentDialog(this, isParent, v -> showAddParentOrChildFragment(isParent)).show();

    }

    private void showAddParentOrChildFragment(boolean isParent) {

        // The toolbar title and the "isParent" argument both follow the same flag, and onFabClick
        // reads the flag back through getIsParent.
        mToolbar.setTitle(isParent ? R.string.parent_invitation : R.string.child_invitation);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);

        Fragment f = new AddUserFragment();
        f.setArguments(bundle);
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_ADD_USER).addToBackStack(null);
        mFragmentTransaction.commit();

        mFab.show();
    }

    public void showInviteCodeFragment(boolean isParent) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("isParent", isParent);

        Fragment f = new InviteCodeFragment();
        f.setArguments(bundle);
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_INVITE).addToBackStack("");
        mFragmentTransaction.commit();
    }

    public void showCheckNumberFragment(String watchRawId, String watchId, String watchName, String watchPhone) {

        Bundle bundle = new Bundle();
        bundle.putString("watchRawId", watchRawId);
        bundle.putString("watchId", watchId);
        bundle.putString("watchName", watchName);
        bundle.putString("watchPhone", watchPhone);

        Fragment f = new CheckNumberFragment();
        f.setArguments(bundle);
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_CHECK_NUMBER).addToBackStack("");
        mFragmentTransaction.commit();

    }

    public void showWaitingFragment() {

        Fragment f = new WaitingTimerFragment();

        // The same rule as in showWatchNotAddedFragment applies: clear the stack only while
        // resumed, so the timer becomes the root screen.
        if (mIsResumed) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, f, FRAGMENT_WAIT_TIMER);
        mFragmentTransaction.commitAllowingStateLoss();

        mFab.hide();
    }

    /**
     * process click from main FAB button
     */
    public void onFabClick() {

        Fragment f = getVisibleFragment();

        // A fragment added without a tag gives nothing to dispatch on, so the click is ignored.
        if (f.getTag() == null) {
            return;
        }

        switch (f.getTag()) {

            case FRAGMENT_SELECT_DEVICE:
                // we do not show FAB for FRAGMENT_SELECT_DEVICE
                mFab.hide();
                break;

            case FRAGMENT_PREPARE_WATCH:
                // show fragment add watch
                showAddWatchFragment();
                break;

            case FRAGMENT_ADD_WATCH:
                // if all filled well enough - we show next fragment
                ((AddWatchFragment) f).checkAndShowNextFragment();
                break;

            case FRAGMENT_ADD_USER:
                mFab.hide();
                // show fragment with invite code/link/qrcode
                showInviteCodeFragment(((AddUserFragment) f).getIsParent());
                break;

            case FRAGMENT_WATCH_ID:
                // if all filled well enough - we show next fragment
                ((WatchIdFragment) f).checkAndShowNextFragment();
                break;

            case FRAGMENT_CHECK_NUMBER:
                // check the number and show next fragment
                checkNumberWithoutPermission((CheckNumberFragment) f);
                break;

            case FRAGMENT_WAIT_TIMER:
                // we have timer object on this fragment
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the grant results to checkNumber, the rationale method or the denied
        // method.
        AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The body runs only after both SEND_SMS and RECEIVE_SMS are granted.
     */
    @NeedsPermission({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void checkNumber(CheckNumberFragment f) {
        f.checkConfirmAndShowNextFragment();
    }

    @OnShowRationale({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showRationaleForSms(final PermissionRequest request) {
        // The snackbar stays until acted on; proceed() asks for the permissions again.
        MySnackbar.getInfoActionSnack(this, mRootView, BaseTransientBottomBar.LENGTH_INDEFINITE, getString(R.string.rationale_sms), getString(R.string.button_allow), view -> request.proceed()).show();
    }

    @OnPermissionDenied({Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS})
    void showNeverAskForSms() {
        View.OnClickListener onClickListener = view -> {
            // Opens this app's settings page. Because it is started for REQ_CODE_NEVERASK_PRMSSNS,
            // onActivityResult replays onFabClick on return and retries the current step.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQ_CODE_NEVERASK_PRMSSNS);
            MDToast.makeText(AddDeviceActivity.this, getString(R.string.neverask_sms), MDToast.LENGTH_LONG, MDToast.TYPE_ERROR);
        };
        MySnackbar.getRedActionSnack(this, mRootView, getString(R.string.rationale_sms), getString(R.string.button_allow), onClickListener).show();
    }

    void checkNumberWithoutPermission(CheckNumberFragment f) {
        f.checkConfirmAndShowNextFragment();
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    void showRationaleForCamera(final PermissionRequest request) {
        MySnackbar.getInfoActionSnack(this, mRootView, BaseTransientBottomBar.LENGTH_INDEFINITE, getString(R.string.rationale_camera), getString(R.string.button_allow), view -> request.proceed()).show();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showNeverAskForCamera() {
        View.OnClickListener onClickListener = view -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            // Unlike the SMS case, this uses startActivity, so returning from settings does not
            // retry anything.
            startActivity(intent);
            MDToast.makeText(AddDeviceActivity.this, getString(R.string.neverask_camera), MDToast.LENGTH_LONG, MDToast.TYPE_ERROR);
        };
        MySnackbar.getRedActionSnack(this, mRootView, getString(R.string.rationale_camera), getString(R.string.button_allow), onClickListener).show();
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible; the
     * callers use it to learn which step is on screen.
     */
    public Fragment getVisibleFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * close this activity and return to the map
     */
    private void return2Map() {
        // MainActivity gets the "back" extra so it can tell this return apart from a normal
        // launch.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("back", true);
        startActivity(intent);
    }

    public void showSnackbar(String str, int color) {
        Snackbar snackbar = Snackbar
                .make(mRootView, str, Snackbar.LENGTH_SHORT);

        // color is a colour resource id, resolved through ContextCompat.getColor, not a colour
        // value.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), color));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // snackbar_text is the Material snackbar's own text view; the message may wrap to two
        // lines.
        textView.setMaxLines(2);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    public void startSmsIntentActivity(Intent intent) {
        // When no app can handle the intent, nothing is started and no result comes back.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQ_CODE_SEND_SMS);
        }
    }

    public void startGetWatchIdSmsIntent(Intent intent) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQ_CODE_SEND_GET_ID_SMS);
        }
    }

    /**
     * we have scan code from another fragment
     */
    public void setCodeScanResult(String code) {

        CODE_SCAN_RESULT_STRING = code;

        // An empty code leaves the FAB as it was.
        if (!code.isEmpty()) {
            mFab.show();
        }
    }

    public String getCodeScanResult() {
        // we need this object only once
        String result = CODE_SCAN_RESULT_STRING;
        CODE_SCAN_RESULT_STRING = "";
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from app settings, the FAB action of the visible step runs again, for example
        // the number check.
        if (requestCode == REQ_CODE_NEVERASK_PRMSSNS) {
            onFabClick();
        } else if (requestCode == REQ_CODE_SCAN_SUCCESS) {
            // The scan result reaches the activity, so it is forwarded to the fragment on screen.
            getVisibleFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow uses the same back logic as the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read by showWatchNotAddedFragment and showWaitingFragment before they pop
        // the back stack.
        mIsResumed = true;
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause so a pop is never attempted while pausing.
        mIsResumed = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // The FAB and title are set for the screen that back will reveal. Count 1 lands on the
        // root selection screen, which has no FAB. Example: with steps HaveOrBuy, PrepareWatch and
        // AddWatch stacked (count 3), back from AddWatch reveals PrepareWatch, so the FAB is
        // shown.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            return2Map();
        } else {
            if (count == 1) {
                mFab.hide();
                mToolbar.setTitle("");
            } else {

                Fragment f = getVisibleFragment();

                // Leaving PrepareWatch reveals a step that uses no FAB and no title.
                if (f.getTag() != null && f.getTag().equals(FRAGMENT_PREPARE_WATCH)) {
                    mToolbar.setTitle("");
                    mFab.hide();
                } else if (f.getTag() != null && (f.getTag().equals(FRAGMENT_WAIT_TIMER) || f.getTag().equals(FRAGMENT_WATCH_NOT_ADDED))) {
                    // when member presses back - we close activity
                    return2Map();
                } else {
                    mFab.show();
                }

            }

            // This pops the top entry; in the timer and failure cases it runs after return2Map has
            // already finished the activity.
            super.onBackPressed();
        }
    }
}
