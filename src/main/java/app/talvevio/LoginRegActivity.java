/*
 * Decides at launch whether to show the sign-up and sign-in screen at all, then runs registration
 * or login against the app's server. onCreate either forwards at once (for a "start_sos" action,
 * or for a device already logged in or stored as a child) or builds the form, checks connectivity
 * and, on a first start, asks for the phone-state permission before fetching a server address. The
 * SELECTED_BUTTON value picks which of four views the shared form shows, and showContentPage
 * redraws that view after every loading, empty or error page shown by progressLay. Server replies
 * are written to the tray preferences, and a successful attempt sets the flags that make the next
 * onCreate go straight to MainActivity.
 */
package app.talvevio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.LocationUtils;
import app.talvevio.net.ConnUtil;
import app.talvevio.net.KCHttpClient;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.premium.PremiumActivity;
import app.talvevio.tools.AppID;
import app.talvevio.tools.FbaseAnalyticsTools;
import app.talvevio.tools.Permissions;
import app.talvevio.tools.TextInputValidator;
import app.talvevio.tools.security.ParamsJuggler;
import app.talvevio.ui.MDToast;
import app.talvevio.ui.MyBottomDialogs;
import app.talvevio.ui.MySnackbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vlonjatg.progressactivity.ProgressRelativeLayout;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LoginRegActivity extends AppCompatActivity {
  private static final String TAG = "REG_ACTIVITY";

  /**
   * One button serves registration, invite join and sign in; each show method sets its label, and
   * onClick picks doLogin or doRegister from SELECTED_BUTTON.
   */
  private Button registerButton;
  /**
   * Switches the whole screen between loading, empty, error and content states; backClick does
   * nothing while it is in the error state.
   */
  private ProgressRelativeLayout progressLay;
  private View coordinatorLayout;
  /**
   * Reassigned each time a permission prompt is built, and dismissed when the user taps the allow
   * button.
   */
  private Snackbar mRationaleNoteSnack;
  private TextView regTitleText;
  private TextView textAboutInvite;
  private TextView textForgotPass;
  private LinearLayout selectRegTypeLay;
  /**
   * Source of the flags read in onCreate and target of the token, email, ids and flags written
   * after server replies.
   */
  private ImportTrayPreferences mAppPrefs;
  private ScrollView mainRegScrollView;
  private TextInputLayout txtInpName, txtInpMail, txtInpPass, txtInpCode;
  /**
   * The MAX values are enforced while typing by the text watchers; the MIN values only on submit,
   * in textFieldsHasErrors.
   */
  private int MIN_NAME_SIZE = 2, MAX_NAME_SIZE = 30, MIN_MAIL_SIZE = 5, MAX_MAIL_SIZE = 40;
  /**
   * INV_CODE_SIZE counts code characters without the hyphen, so the code field holds seven
   * characters in all.
   */
  private int MIN_PASS_SIZE = 4, MAX_PASS_SIZE = 20, INV_CODE_SIZE = 6;
  /**
   * firstTimeSTART and isLogin come from preferences in onCreate, the three intent flags choose
   * the starting view, and phoneDenyWasClicked switches the permission wording after one denial.
   */
  private boolean firstTimeSTART = true, isLogin = false, intentExtraUseInvite = false, intentExtraLogout = false,
          intentChildWantSettings = false, isNewUserFLAG = false, phoneDenyWasClicked = false;

  /**
   * Both codes open system settings; onActivityResult reruns checkConnAndFirstStart when either
   * returns.
   */
  private int REQ_CODE_CHECK_CONNECTION = 111, REQ_CODE_NEVERASK_PRMSSNS = 112;

  /**
   * Overwritten by each request that this activity sends.
   */
  private RequestParams requestParams;
  private BillingProcessor billingP;

  /**
   * backClick relies on CHOOSE_REG_METHOD_SELECTED being the smallest value, so any greater value
   * means a form is open.
   */
  private final int CHOOSE_REG_METHOD_SELECTED = 0, REGISTRATION_SELECTED = 1;
  private final int USE_INVITE_SELECTED = 2, SIGN_IN_SELECTED = 3;
  /**
   * Stays on the chooser unless an intent extra in onCreate overrides it.
   */
  private int SELECTED_BUTTON = CHOOSE_REG_METHOD_SELECTED;

  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * The name of the intent extra to indicate that user wants to go in sign in form
   */
  public static final String SHOW_SIGN_IN_EXTRA = "show_sign_in";
  /**
   * Any of these three extras set to true keeps this screen open even when the device is already
   * logged in.
   */
  public static final String USE_INVITE_EXTRA = "use_invite";
  /**
   * Opens sign in; after a successful login it leads to SettingsActivity, and the back key leads
   * to MainActivity.
   */
  public static final String CHILD_WANT_SETTINGS_EXTRA = "child_want_sets";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mAppPrefs = new ImportTrayPreferences(getApplicationContext());
    // A missing flag counts as a first start; it is cleared only by loginRegSuccessGo2Main.
    firstTimeSTART = mAppPrefs.getBoolean("firstTimeLoadingFlag", true);
    isLogin = mAppPrefs.getBoolean("isLogin", false);

    // The SOS action never inflates the layout: it opens SosActivity only for a logged-in device
    // and returns before any view or billing setup, which is why onDestroy checks billingP for
    // null.
    if (getIntent().getAction() != null
            && getIntent().getAction().equals("start_sos")) {
      if (isLogin) {
        Intent sos = new Intent(this, SosActivity.class);
        sos.putExtra("widgetClick", true);
        startActivity(sos);
        finish();
      } else {
        finish();
      }
      return;
    }

    setContentView(R.layout.activity_login_reg);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // The three extras are read in this order and each overrides the previous one; with both
    // use_invite and show_sign_in true, the form opens as SIGN_IN_SELECTED.
    intentExtraUseInvite = getIntent().getBooleanExtra(USE_INVITE_EXTRA, false);
    if (intentExtraUseInvite) SELECTED_BUTTON = USE_INVITE_SELECTED;

    intentExtraLogout = getIntent().getBooleanExtra(SHOW_SIGN_IN_EXTRA, false);
    if (intentExtraLogout) SELECTED_BUTTON = SIGN_IN_SELECTED;

    intentChildWantSettings = getIntent().getBooleanExtra(CHILD_WANT_SETTINGS_EXTRA, false);
    if (intentChildWantSettings) SELECTED_BUTTON = SIGN_IN_SELECTED;

    // Without any extra, a logged-in device or one stored as a child goes straight to
    // MainActivity; isParent defaults to true, so a fresh install stays here.
    if (!intentExtraUseInvite && !intentExtraLogout && !intentChildWantSettings
            && (isLogin || !mAppPrefs.getBoolean("isParent", true))) {

      startActivity(new Intent(this, MainActivity.class));
      finish();
      return;
    }

    // initViews must come first, since checkConnAndFirstStart and the watchers below use the view
    // fields it assigns.
    initViews();
    checkConnAndFirstStart();

    savePurchasedProducts();

    // Starts disabled; a watcher re-enables it once its field changes to a length within that
    // field's maximum.
    registerButton.setEnabled(false);

    txtInpName.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: a 31-character name exceeds MAX_NAME_SIZE of 30, so the button is disabled and
        // too_long is shown under the name.
        boolean hasErrors = s.length() > MAX_NAME_SIZE;
        registerButton.setEnabled(!hasErrors);

        if (hasErrors)
          showTextInputError(txtInpName, getString(R.string.too_long));
        else
          hideTextInputError(txtInpName);
      }
    });

    txtInpMail.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean hasErrors = s.length() > MAX_MAIL_SIZE;
        registerButton.setEnabled(!hasErrors);

        if (hasErrors)
          showTextInputError(txtInpMail, getString(R.string.too_long));
        else
          hideTextInputError(txtInpMail);
      }
    });

    // doRegister and doLogin store the email here; setting it fires the mail watcher above, which
    // enables the button when the address is at most forty characters.
    String emailStr = mAppPrefs.getString("email", "");

    if (emailStr != null && !emailStr.equals(""))
      txtInpMail.getEditText().setText(emailStr);

    txtInpPass.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean hasErrors = s.length() > MAX_PASS_SIZE;
        registerButton.setEnabled(!hasErrors);

        if (hasErrors)
          showTextInputError(txtInpPass, getString(R.string.too_long));
        else
          hideTextInputError(txtInpPass);
      }
    });

    txtInpCode.getEditText().setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(INV_CODE_SIZE + 1) //1 symbol is "-"
    });

    // Seven characters fit: six code characters plus the hyphen the watcher inserts; AllCaps
    // upper-cases each letter as it is entered.
    txtInpCode.getEditText().setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(INV_CODE_SIZE + 1), //1 symbol is "-"
            new InputFilter.AllCaps()
    });

    txtInpCode.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean hasErrors = (s.length() > INV_CODE_SIZE + 1);
        registerButton.setEnabled(!hasErrors);

        // When typing grows the text to three characters, a hyphen is appended and the cursor
        // moved to the end; e.g. typing "abc" gives "ABC-". The setText call re-enters this
        // watcher with length four, so neither branch fires again.
        if(s.length() == 3 && count > before){
          txtInpCode.getEditText().setText(s + "-");
          txtInpCode.getEditText().setSelection(txtInpCode.getEditText().getText().length());
        }

        // When a deletion leaves fewer than three characters, any hyphen is stripped, so a hyphen
        // is kept only after the third character.
        if (s.length() < 3 && count < before) {
          txtInpCode.getEditText().setText(s.toString().replace("-", ""));
          txtInpCode.getEditText().setSelection(txtInpCode.getEditText().getText().length());
        }

        if (hasErrors)
          showTextInputError(txtInpCode, getString(R.string.too_long));
        else
          hideTextInputError(txtInpCode);
      }
    });

    // Shows the privacy policy sheet one second after creation when no consent is stored; it
    // cannot be cancelled by back or an outside tap.
    if (!SharedPrefsHelper.getPolicyConsentPref(this)) {
      new Handler().postDelayed(() -> {
        BottomSheetDialog privacyDialog = MyBottomDialogs.getPrivacyPolicyDialog(this);
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnShowListener(dialogInterface -> {
          BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

          // design_bottom_sheet is the Material container of the dialog; setting its behavior to
          // expanded opens the sheet fully instead of at its peek height.
          FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
          if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
          }
        });
        privacyDialog.show();
      }, 1000);
    }
  }

  /**
   * Looks up the views used by the rest of the activity and applies the app label, background
   * image and gradient.
   */
  private void initViews() {
    Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);

    // The label shown on the device, used both as the toolbar title and in the appLabelText view.
    String appnamePrint = getApplicationInfo().loadLabel(getPackageManager()).toString();

    if (toolBar != null) {
      toolBar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
      toolBar.setTitle(appnamePrint);
      setSupportActionBar(toolBar);
    }

    progressLay = (ProgressRelativeLayout) findViewById(R.id.progressActivity);
    coordinatorLayout = findViewById(R.id.reg_crdntr_lay);
    regTitleText = (TextView) findViewById(R.id.reg_textview);
    textAboutInvite = (TextView) findViewById(R.id.about_invite);
    String invTxt = getString(R.string.inv_code_dscrptn3) + "\n\n"
            + getString(R.string.invite_code_privacy_policy_text);
    textAboutInvite.setText(invTxt);

    textForgotPass = (TextView) findViewById(R.id.forgot_pass_button);
    selectRegTypeLay = (LinearLayout) findViewById(R.id.reg_type_selector);
    mainRegScrollView =  (ScrollView) findViewById(R.id.ScrollView01);
    txtInpName = (TextInputLayout) findViewById(R.id.nameText);
    txtInpCode = (TextInputLayout) findViewById(R.id.codeText);
    txtInpMail = (TextInputLayout) findViewById(R.id.mailText);
    txtInpPass = (TextInputLayout) findViewById(R.id.passText);
    registerButton = (Button) findViewById(R.id.registerButton);

    TextView textLabel = (TextView) findViewById(R.id.appLabelText);
    textLabel.setText(appnamePrint);

    ImageView cityImg = (ImageView) findViewById(R.id.city_back_img);
    cityImg.setImageResource(R.drawable.promo_bluegray);

    coordinatorLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.reg_grad1_talvevio));
    View gradView = findViewById(R.id.gradient_lay);
    gradView.setBackgroundResource(R.drawable.reg_gradient_talvevio);
  }

  /**
   * Offline, it shows an error page whose button opens Wi-Fi settings; online and not on a first
   * start, it shows the form for the current state; on a first start it shows an empty page and
   * runs the phone-permission and server setup.
   */
  private void checkConnAndFirstStart() {
    if (ConnUtil.checkConn(this)) {
      if (firstTimeSTART) {
        showEmptyPage();
        // The IP-based location lookup runs only on devices without telephony.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
          getFreeGeoIp();

        if (!Permissions.phoneGranted(this)) {
          // If the system says a rationale is due, the dispatcher is called at once and shows
          // showRationaleForPhone itself; otherwise this method first shows its own welcome page
          // and snackbar, and requests the permission only after the allow tap.
          if (ActivityCompat.shouldShowRequestPermissionRationale(LoginRegActivity.this,
                  Manifest.permission.READ_PHONE_STATE)) {
            LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this);
          } else {
            mRationaleNoteSnack = MySnackbar.getIndefiniteSnack(getApplicationContext(), coordinatorLayout,
                    getString(R.string.rationale_phone_note), android.R.color.transparent);
            mRationaleNoteSnack.show();
            showPermissionMessage(
                getString(R.string.welcome),
                getString(R.string.rationale_phone), getString(R.string.button_allow),
                view -> {
                  LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this);
                  mRationaleNoteSnack.dismiss();
                }
            );
          }
        } else {
          // With the permission already held, the server is fetched directly, without the
          // dispatcher.
          getMyServer();
        }
      } else {
        showContentPage();
      }
    } else {
      showCustomErrorPage(getString(R.string.check_internet), getString(R.string.title_activity_settings),
          view -> {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQ_CODE_CHECK_CONNECTION);
          }
      );
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Rerunning the whole check picks up a restored connection or a permission granted in
    // settings.
    if (requestCode == REQ_CODE_CHECK_CONNECTION || requestCode == REQ_CODE_NEVERASK_PRMSSNS) {
      checkConnAndFirstStart();
    }
  }

  /**
   * The register button validates the visible fields and then signs in or registers, depending on
   * the state; the forgot-password button opens a web page.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.registerButton:
        hideKeyBoard();
        if (!textFieldsHasErrors()) {
          if (SELECTED_BUTTON == SIGN_IN_SELECTED) {
            doLogin();
          } else {
            doRegister();
          }
        }
        break;
      case R.id.back_button:
        backClick();
        break;
      case R.id.forgot_pass_button:
        SharedPrefsHelper.useGoOrGo2(this);
        Uri webpage = Uri.parse("https://app.example/#/forgotpassword");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(webIntent);
        break;
    }
  }

  /**
   * Returns to the chooser and clears the text and errors of all four fields, so any form opened
   * next starts empty.
   */
  private void showRegMethodChooser() {
    SELECTED_BUTTON = CHOOSE_REG_METHOD_SELECTED;
    mainRegScrollView.setVisibility(View.GONE);
    selectRegTypeLay.setVisibility(View.VISIBLE);
    textAboutInvite.setVisibility(View.GONE);
    textForgotPass.setVisibility(View.GONE);
    hideTextInputError(txtInpName);
    hideTextInputError(txtInpCode);
    hideTextInputError(txtInpMail);
    hideTextInputError(txtInpPass);
    txtInpName.getEditText().setText("");
    txtInpCode.getEditText().setText("");
    txtInpMail.getEditText().setText("");
    txtInpPass.getEditText().setText("");
  }

  /**
   * Logs the choice to analytics and shows name, mail and password; the visibility set here
   * decides what textFieldsHasErrors checks.
   */
  private void showSimpleReg() {
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
            FbaseAnalyticsTools.getRegDefaultBundle());
    SELECTED_BUTTON = REGISTRATION_SELECTED;
    regTitleText.setText(getString(R.string.title_activity_registration));
    selectRegTypeLay.setVisibility(View.GONE);
    mainRegScrollView.setVisibility(View.VISIBLE);
    registerButton.setText(getString(R.string.register_button));
    txtInpName.setVisibility(View.VISIBLE);
    txtInpCode.setVisibility(View.GONE);
    txtInpMail.setVisibility(View.VISIBLE);
    txtInpPass.setVisibility(View.VISIBLE);
  }

  /**
   * Shows only the name and invite code fields plus the invite text, so registration by code never
   * validates mail or password.
   */
  private void showRegByInvite() {
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
            FbaseAnalyticsTools.getRegByCodeBundle());
    SELECTED_BUTTON = USE_INVITE_SELECTED;
    regTitleText.setText(getString(R.string.use_invite));
    textAboutInvite.setVisibility(View.VISIBLE);
    selectRegTypeLay.setVisibility(View.GONE);
    mainRegScrollView.setVisibility(View.VISIBLE);
    registerButton.setText(getString(R.string.join));
    txtInpName.setVisibility(View.VISIBLE);
    txtInpCode.setVisibility(View.VISIBLE);
    txtInpMail.setVisibility(View.GONE);
    txtInpPass.setVisibility(View.GONE);
  }

  /**
   * Shows mail and password with the forgot-password link; the name field is hidden and so is not
   * validated or sent.
   */
  private void showSignIn() {
    SELECTED_BUTTON = SIGN_IN_SELECTED;
    regTitleText.setText(getString(R.string.sign_in));
    textForgotPass.setVisibility(View.VISIBLE);
    selectRegTypeLay.setVisibility(View.GONE);
    mainRegScrollView.setVisibility(View.VISIBLE);
    registerButton.setText(getString(R.string.register_button));
    txtInpName.setVisibility(View.GONE);
    txtInpCode.setVisibility(View.GONE);
    txtInpMail.setVisibility(View.VISIBLE);
    txtInpPass.setVisibility(View.VISIBLE);
  }

  /**
   * Handles the three chooser buttons by opening the matching form.
   */
  public void onRegTypeClick(View view) {
    hideKeyBoard();
    switch (view.getId()) {
      case R.id.bttn_create_new:
        showSimpleReg();
        break;
      case R.id.bttn_use_code:
        showRegByInvite();
        break;
      case R.id.bttn_use_old:
        showSignIn();
        break;
    }
  }

  /**
   * Sends either an invite registration (name plus code with the hyphen removed, e.g. "ABC-123"
   * becomes "ABC123") or an email registration with "true" as the last argument; the invite path
   * keeps mail and password empty and passes "false". The request goes to /register2 and the
   * reply's status selects the outcome.
   */
  protected void doRegister() {

    boolean regByCode = SELECTED_BUTTON == USE_INVITE_SELECTED;

    progressLay.showLoading();

    String mail4reg = "", pass4reg = "", invCode4reg = "", srth = "false";
    final String name4reg = txtInpName.getEditText().getText().toString().trim();
    if (regByCode) {
      invCode4reg = txtInpCode.getEditText().getText().toString().trim().replace("-", "");
    } else {
      mail4reg = txtInpMail.getEditText().getText().toString().trim();
      pass4reg = txtInpPass.getEditText().getText().toString().trim();
      srth = "true";
    }

    if (regByCode)
      requestParams = ParamsJuggler.juggleRegByInviteParams(AppID.getAppID(this), name4reg, invCode4reg);
    else
      requestParams = ParamsJuggler.juggleRegParams(AppID.getAppID(this), name4reg, mail4reg, pass4reg, srth);

    KCHttpClient.get(this, "/register2", requestParams, new JsonHttpResponseHandler() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        int status = -1;
        String token, email, gottenIsParent = "";
        int oid, sid;
        String errorTitle = getString(R.string.registration_error_title);
        try {
          // A reply without an integer status is shown as a registration error page.
          status = jobj.getInt("status");

        } catch (JSONException e) {
          String errorMssg = errorTitle + "\n" + e.getLocalizedMessage();
          showLoginRegistrationError(errorMssg);
          return;
        }

        // Status 1 requires token, email, oid, sid and premium; any missing key aborts with an
        // error page and nothing is stored.
        if (status == 1) {
          showEmptyPage();
          String premium;
          try {
            token = jobj.getString("token");
            email = jobj.getString("email");
            oid = jobj.getInt("oid");
            sid = jobj.getInt("sid");
            premium = jobj.getString("premium");
          } catch (JSONException e) {
            String errorMssg = errorTitle + "\n" + e.getLocalizedMessage();
            showLoginRegistrationError(errorMssg);
            return;
          }

          // The isparent key is read only for invite registration, so email registration always
          // stores the device as a parent.
          if (regByCode) {
            try {
              gottenIsParent = jobj.getString("isparent");
            } catch (JSONException e) {
              gottenIsParent = "";
            }
          }

          // A status of 1 with an empty token is treated as wrong credentials.
          if (!token.isEmpty()) {
            SharedPrefsHelper.putAccInfoPref(LoginRegActivity.this, premium);
            mAppPrefs.put("token", token);
            mAppPrefs.put("email", email);
            mAppPrefs.put("name", name4reg);
            // A parent is stored when the flag is empty or "1". Any other value marks the device
            // as a child, which onCreate later uses to skip this screen.
            mAppPrefs.put("isParent", gottenIsParent.isEmpty() || gottenIsParent.equals("1"));
            mAppPrefs.put("oid", oid);
            mAppPrefs.put("sid", sid);
            // oid and sid come straight from the registration reply here, unlike login, which
            // calls CustomApplication.getOidSidRequest instead.
            mAppPrefs.put("isSidOidAdded", true);

            loginRegSuccessGo2Main();
          }
          else {
            String errorMssg = errorTitle + "\n" + getString(R.string.wrongPasswordOrLogin);
            showLoginRegistrationError(errorMssg);
            return;
          }
        }
        else if (status == 4) {
          String errorMssg = errorTitle + " (BAD E-MAIL FORMAT)\n" + getString(R.string.register_emailfields_typo);
          showLoginRegistrationError(errorMssg);
        }
        else if (status == 8) {
          showContentPage();
          MySnackbar.getShortColorSnack(getApplicationContext(), coordinatorLayout,
                  getResources().getString(R.string.wrong_code), R.color.accent_red).show();
        }
        else {
          String errorMssg = errorTitle + " (UNKNOWN REG ERROR)\n" + getString(R.string.registration_error_message);
          showLoginRegistrationError(errorMssg);
        }
      }

      // The two onFailure overloads handle an error reply whose body parsed as JSON and one that
      // arrived as plain text; both show the same error page.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
        String errorMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
        showLoginRegistrationError(errorMssg);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response,
                            Throwable throwable) {
        String errorMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
        showLoginRegistrationError(errorMssg);
      }
    });
  }

  /**
   * Sends the trimmed mail and password to /login/; status 1 stores token, email and premium
   * state, status 7 means wrong credentials, and any other status shows an error page.
   */
  protected void doLogin() {
    progressLay.showLoading();

    String pass4reg;

    final String mail4reg = txtInpMail.getEditText().getText().toString().trim();
    pass4reg = txtInpPass.getEditText().getText().toString().trim();
    requestParams = ParamsJuggler.juggleLoginParams(mail4reg, pass4reg);

    KCHttpClient.get(this, "/login/", requestParams, new JsonHttpResponseHandler() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        int status = -1;
        String token;
        String errorTitle = getString(R.string.error);
        try {
          status = jobj.getInt("status");

        } catch (JSONException e) {
          String errorMssg = errorTitle + "\n" + e.getLocalizedMessage();
          showLoginRegistrationError(errorMssg);
          return;
        }

        if (status == 1) {
          showEmptyPage();
          String premium;
          try {
            premium = jobj.getString("premium");
            token = jobj.getString("token");
          } catch (JSONException e) {
            String errorMssg = errorTitle + "\n" + e.getLocalizedMessage();
            showLoginRegistrationError(errorMssg);
            return;
          }

          // Login replies carry no oid or sid, so CustomApplication.getOidSidRequest is called
          // here, and the name preference is left untouched.
          CustomApplication.getOidSidRequest(LoginRegActivity.this);
          SharedPrefsHelper.putAccInfoPref(getApplicationContext(), premium);
          mAppPrefs.put("token", token);
          mAppPrefs.put("email", mail4reg);
          // The child-settings path passes the token to SettingsActivity and skips
          // loginRegSuccessGo2Main, so isLogin and firstTimeLoadingFlag stay unchanged.
          if (intentChildWantSettings) {
            Intent settings = new Intent(LoginRegActivity.this, SettingsActivity.class);
            settings.putExtra("token", token);
            startActivity(settings);
            finish();
          } else {
            loginRegSuccessGo2Main();
          }

        }
        else if (status == 7) {
          String errorMssg = getResources().getString(R.string.wrongPasswordOrLogin);
          showContentPage();
          MySnackbar.getShortColorSnack(getApplicationContext(), coordinatorLayout, errorMssg, R.color.accent_red).show();
        }
        else {
          String errorMssg = errorTitle + " (UNKNOWN LOGIN ERROR)";
          showLoginRegistrationError(errorMssg);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
        String errorMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
        showLoginRegistrationError(errorMssg);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response,
                            Throwable throwable) {
        String errorMssg = getString(R.string.something_wrong) + "\n" + throwable.getLocalizedMessage();
        showLoginRegistrationError(errorMssg);
      }
    });
  }

  /**
   * Setting isLogin and clearing the first-start flag makes the next onCreate forward to
   * MainActivity; a discountByLink extra on the launching intent sends the user to PremiumActivity
   * instead.
   */
  private void loginRegSuccessGo2Main() {
    mAppPrefs.put("isLogin", true);
    mAppPrefs.put("firstTimeLoadingFlag", false);
    Intent toMainIntent;
    if (getIntent().getBooleanExtra("discountByLink", false)) {
      toMainIntent = new Intent(LoginRegActivity.this, PremiumActivity.class);
      toMainIntent.putExtra("discountByLink", true);
      startActivity(toMainIntent);
    } else {
      toMainIntent = new Intent(LoginRegActivity.this, MainActivity.class);
      toMainIntent.putExtra("rfrsh", true);
      toMainIntent.putExtra("quick_location", true);
      startActivity(toMainIntent);
    }
    finish();
  }

  /**
   * Checks only visible fields, and each field stops at its first failed check, so it shows at
   * most one message. Examples: mail "a b" gets has_spaces without the length or format checks;
   * "a@b." is four characters, below MIN_MAIL_SIZE of 5; name "J" is below MIN_NAME_SIZE of 2;
   * code "ABC-12" is not seven characters and gets code6_err_mssg.
   */
  private boolean textFieldsHasErrors() {
    boolean mailErr = false, nameErr = false, passErr = false, codeErr = false;

    if (txtInpMail.getVisibility() == View.VISIBLE) {
      String MAIL = txtInpMail.getEditText().getText().toString().trim();
      if (TextInputValidator.isEmpty(MAIL)) {
        mailErr = true;
        showTextInputError(txtInpMail, getString(R.string.empty_field));
      }
      if (!mailErr) {
        if (TextInputValidator.hasSpaces(MAIL)) {
          mailErr = true;
          showTextInputError(txtInpMail, getString(R.string.has_spaces));
        }
      }
      if (!mailErr) {
        if ((MAIL).length() < MIN_MAIL_SIZE) {
          mailErr = true;
          showTextInputError(txtInpMail, getString(R.string.too_short));
        }
      }
      if (!mailErr) {
        if (!TextInputValidator.isValidEmail(MAIL)) {
          mailErr = true;
          showTextInputError(txtInpMail, getString(R.string.register_emailfields_notvalid));
        }
      }
      if (!mailErr) {
        if (!TextInputValidator.isCorrectEmail(MAIL)) {
          mailErr = true;
          showTextInputError(txtInpMail, getString(R.string.register_emailfields_typo));
        }
      }
    }
    // Names containing spaces are rejected, and a name's upper bound is enforced only by the
    // watcher.
    if (txtInpName.getVisibility() == View.VISIBLE) {
      String USERNAME = txtInpName.getEditText().getText().toString().trim();
      if (TextInputValidator.isEmpty(USERNAME)) {
        nameErr = true;
        showTextInputError(txtInpName, getString(R.string.empty_field));
      }
      if (!nameErr) {
        if (TextInputValidator.hasSpaces(USERNAME)) {
          nameErr = true;
          showTextInputError(txtInpName, getString(R.string.has_spaces));
        }
      }
      if (!nameErr) {
        if ((USERNAME).length() < MIN_NAME_SIZE) {
          nameErr = true;
          showTextInputError(txtInpName, getString(R.string.too_short));
        }
      }
    }
    if (txtInpPass.getVisibility() == View.VISIBLE) {
      String PASSWORD = txtInpPass.getEditText().getText().toString().trim();
      if (TextInputValidator.isEmpty(PASSWORD)) {
        passErr = true;
        showTextInputError(txtInpPass, getString(R.string.empty_field));
      }
      if (!passErr) {
        if (TextInputValidator.hasSpaces(PASSWORD)) {
          passErr = true;
          showTextInputError(txtInpPass, getString(R.string.has_spaces));
        }
      }
      if (!passErr) {
        if (PASSWORD.length() > 0 && PASSWORD.length() < MIN_PASS_SIZE) {
          passErr = true;
          showTextInputError(txtInpPass, getString(R.string.shortPassError));
        }
      }
    }
    if (txtInpCode.getVisibility() == View.VISIBLE) {
      String INVCODE = txtInpCode.getEditText().getText().toString().trim();
      if (TextInputValidator.isEmpty(INVCODE)) {
        codeErr = true;
        showTextInputError(txtInpCode, getString(R.string.empty_field));
      }
      if (!codeErr) {
        if (TextInputValidator.hasSpaces(INVCODE)) {
          codeErr = true;
          showTextInputError(txtInpCode, getString(R.string.has_spaces));
        }
      }
      if (!codeErr) {
        // The count includes the hyphen, so a full code is seven characters, such as "ABC-123".
        if (INVCODE.length() != INV_CODE_SIZE + 1) {
          codeErr = true;
          showTextInputError(txtInpCode, getString(R.string.code6_err_mssg));
        }
      }
    }
    // Every visible field has been checked by now, so all of their errors are on screen together;
    // the result is true when any field failed.
    return (mailErr | nameErr | passErr | codeErr);
  }

  public void showTextInputError(TextInputLayout layout, String error){
    layout.setErrorEnabled(true);
    layout.setError(error);
  }

  public void hideTextInputError(TextInputLayout layout){
    layout.setError(null);
    layout.setErrorEnabled(false);
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode,
          @NonNull String[] permissions,
          @NonNull int[] grantResults) {
    // The generated dispatcher maps the grant result to getMyServer, showDeniedForPhone or
    // showNeverAskForPhone.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // delegate the handling of permissions to generated code
    LoginRegActivityPermissionsDispatcher.onRequestPermissionsResult(
            LoginRegActivity.this,
            requestCode,
            grantResults);
  }

  /**
   * Called through the dispatcher once READ_PHONE_STATE is held, or directly when
   * checkConnAndFirstStart finds it already held. It stores the returned server address, then
   * starts FCM registration and a quick location send when their prerequisites are met.
   */
  @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
  void getMyServer() {
    progressLay.showLoading();

    requestParams = ParamsJuggler.juggleGetSrvrParams(AppID.getAppID(getApplicationContext()));

    KCHttpClient.firstGet(requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        int status;
        String server;
        try {
          status = jobj.getInt("status");
          // Status 0 marks a new user; the flag is set before the server key is read, so it holds
          // even if that read fails.
          isNewUserFLAG = (status == 0);

          // A JSON error shows a snackbar and replaces the loading view with an error page whose
          // button asks again.
          server = jobj.getString("server");
        } catch (JSONException e) {
          String errorMssg = getString(R.string.error) + ", " + e.getLocalizedMessage();
          MySnackbar.getShortColorSnack(getApplicationContext(), coordinatorLayout, errorMssg, R.color.accent_red).show();
          showCustomErrorPage(errorMssg, getString(R.string.try_again),
              view -> LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this));
          return;
        }
        // The form shown is the one for the current state, which is the chooser unless an intent
        // extra chose another.
        showContentPage();
        mAppPrefs.put("srvr", server);

        // FCM work is enqueued only when Play services report success; otherwise checkPlayServices
        // may show a resolution dialog.
        if (checkPlayServices()) {
          // Register this application with FCM.
          FcmRegistrationService.enqueueWork(getApplicationContext());
        }
        if (Permissions.locationGranted(LoginRegActivity.this))
          LocationUtils.sendQuickLocation(LoginRegActivity.this);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
        // Network failures show an error page whose button runs the permission check and server
        // request again.
        showCustomErrorPage(getString(R.string.check_internet), getString(R.string.try_again),
            view -> LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this)
        );
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response,
                            Throwable throwable) {
        showCustomErrorPage(getString(R.string.check_internet), getString(R.string.try_again),
            view -> LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this)
        );
      }
    });
  }

  /**
   * Before any denial this shows the welcome wording with the note snackbar; after one, the oops
   * and denied wording without the snackbar. The allow button calls request.proceed, which asks
   * the system again.
   */
  @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
  void showRationaleForPhone(final PermissionRequest request) {
    mRationaleNoteSnack = MySnackbar.getIndefiniteSnack(getApplicationContext(), coordinatorLayout,
            getString(R.string.rationale_phone_note), android.R.color.transparent);
    if (!phoneDenyWasClicked)
      mRationaleNoteSnack.show();

    showPermissionMessage(
        getString(phoneDenyWasClicked ? R.string.ooops : R.string.welcome),
        getString(phoneDenyWasClicked ? R.string.denied_phone : R.string.rationale_phone),
        getString(R.string.button_allow),
        view -> {
          showEmptyPage();
          request.proceed();
          if (mRationaleNoteSnack != null)
            mRationaleNoteSnack.dismiss();
        }
);

  }

  /**
   * Marks the denial and runs the check again, which leads back to a permission prompt instead of
   * the form.
   */
  @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
  void showDeniedForPhone() {
    phoneDenyWasClicked = true;
    LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(LoginRegActivity.this);
  }

  /**
   * Only a grant made in the app's settings page can continue here; returning from it reruns
   * checkConnAndFirstStart through onActivityResult.
   */
  @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
  void showNeverAskForPhone() {
    showPermissionMessage(
        getString(R.string.ooops),
        getString(R.string.neverask_phone),
        getString(R.string.title_activity_settings),
        view -> {
          showEmptyPage();
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, REQ_CODE_NEVERASK_PRMSSNS);
          MDToast.makeText(this, getString(R.string.permission_neverask_toast),
              MDToast.LENGTH_LONG, MDToast.TYPE_ERROR);
        }
);
  }

  /**
   * Shows the content state and then reapplies the view for SELECTED_BUTTON, so every return from
   * a loading or error page lands on the right form.
   */
  private void showContentPage() {
    progressLay.showContent();
    switch (SELECTED_BUTTON) {
      case CHOOSE_REG_METHOD_SELECTED:
        showRegMethodChooser();
        break;
      case REGISTRATION_SELECTED:
        showSimpleReg();
        break;
      case USE_INVITE_SELECTED:
        showRegByInvite();
        break;
      case SIGN_IN_SELECTED:
        showSignIn();
        break;
    }
  }

  /**
   * A blank placeholder with no icon and empty texts, used while a request or permission step is
   * in progress.
   */
  private void showEmptyPage() {
    progressLay.showEmpty(null, "", "");
  }

  /**
   * Permission prompts use the error state of progressLay with the app icon, so backClick ignores
   * the back key while one is shown.
   */
  private void showPermissionMessage(String title, String message, String buttonText,
                                     View.OnClickListener clickListener) {
    progressLay.showError(R.drawable.kc_id, title, message, buttonText, clickListener);
  }

  private void showCustomErrorPage(String errorMssg, String buttonText,
                                   View.OnClickListener clickListener) {
    // Every message gets the something_wrong line as a prefix, including messages already built
    // with an error title.
    errorMssg = getString(R.string.something_wrong) + "\n" + errorMssg;
    progressLay.showError(R.drawable.ghost, getString(R.string.ooops), errorMssg,
        buttonText, clickListener);
  }

  /**
   * The back button returns to the current form; field text is kept, since only
   * showRegMethodChooser clears it.
   */
  public void showLoginRegistrationError(String errorMssg) {
    progressLay.showError(R.drawable.ghost, getString(R.string.ooops), errorMssg, getString(R.string.back),
        view -> showContentPage()
    );
  }

  public void hideKeyBoard() {
    // Check if no view has focus:
    View view = this.getCurrentFocus();
    // With no focused view there is no window token to pass, so nothing is hidden.
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void onBackPressed() {
    backClick();
  }

  /**
   * Returns false for any result other than SUCCESS, and shows Google's resolution dialog only for
   * errors the user can resolve.
   */
  private boolean checkPlayServices() {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(this);
    if (result != ConnectionResult.SUCCESS) {
      if (googleAPI.isUserResolvableError(result)) {
        googleAPI.getErrorDialog(this, result,
            Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
      }
      return false;
    }
    return true;
  }

  /**
   * Stores the latitude and longitude strings with the current time in milliseconds. All five keys
   * are read before anything is stored, so a reply missing any of them, city included, stores
   * nothing; failures are ignored.
   */
  private void getFreeGeoIp() {
    KCHttpClient.getFreeGeoIp(this, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject jobj) {
        try {
          String IPv4 = jobj.getString("ip");
          String latitude = jobj.getString("latitude");
          String longitude = jobj.getString("longitude");
          String country = jobj.getString("country_name");
          String city = jobj.getString("city");

          mAppPrefs.put("latitude", latitude);
          mAppPrefs.put("longitude", longitude);
          mAppPrefs.put("locationTime", System.currentTimeMillis());
        } catch (JSONException e) {
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {}

      @Override
      public void onFailure(int statusCode, Header[] headers, String response,
                            Throwable throwable) {}
    });
  }

  /**
   * Once billing is initialized, owned purchases are loaded and whether the remove-ads product is
   * owned is stored under kcRmAdsPref.
   */
  public void savePurchasedProducts() {
    billingP = new BillingProcessor(getApplicationContext(), decodeK(), new BillingProcessor.IBillingHandler() {
      @Override
      public void onProductPurchased(String productId, TransactionDetails details) { }

      @Override
      public void onPurchaseHistoryRestored() { }

      @Override
      public void onBillingError(int errorCode, Throwable error) { }

      @Override
      public void onBillingInitialized() {
        billingP.loadOwnedPurchasesFromGoogle();
        mAppPrefs.put("kcRmAdsPref", billingP.isPurchased("talvevio.remove.ads"));
      }

      private void consumeRemoveAdsPurchase(View view) {
        billingP.consumePurchase("talvevio.remove.ads");
      }

    });
  }

  /**
   * The back key does nothing while an error or permission page is shown. In the child-settings
   * case it finishes and opens MainActivity; with a form open it returns to the chooser; on the
   * chooser it finishes.
   */
  private void backClick() {
    if (progressLay.isErrorCurrentState()) {
      return;
    }
    if (intentChildWantSettings) {
      finish();
      Intent toMain = new Intent(LoginRegActivity.this, MainActivity.class);
      startActivity(toMain);
    } else if (SELECTED_BUTTON > CHOOSE_REG_METHOD_SELECTED) {
      hideKeyBoard();
      showRegMethodChooser();
    } else {
      finish();
    }
  }

  // Swaps the letter case of the stored key
  private String decodeK() {
    String k = "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqea3OS4OJ1YHd8NbUyuQRFiAJq6M54R7sIsL37OAe5Vt09vVpgAHDY3RxDmLvN2oq0Lfs4iJPHrxFXp7IBM9oLK413bKmGeRxUcypo7RlklRts84jx7MfhLb9O+MB8/S8ccuJdlL1wFv6B1UQ4Iks3nW5+C9LIgdyFwR5HNpjAGXlxJvYGPhCksb9U7XWTke3zlBHraiMiONnDYdU/f+p7p/3ylCCnt+qqC+7pMIvr9HIaeLeLfdq75QZNT1/xnKJ/XcvdeXBTGnKC21iLwN8E/luk/NozAtP2vpFAKt2759s/SJKxPB3LO5oEEXObjfwB+cJ+jjvKwNjnciA2ubZ6kEqidaqab";
    byte[] chars = k.getBytes();
    // Each byte in A-Z is shifted by its offset into a-z and the reverse; e.g. 'q' has offset 16
    // and becomes 'Q'. Digits, '+' and '/' pass through, and the byte-per-character mapping holds
    // because the string is ASCII.
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] >= 'A' && chars[i] <= 'Z') {
        chars[i] = (byte) ('a' + (chars[i] - 'A'));
      } else if (chars[i] >= 'a' && chars[i] <= 'z') {
        chars[i] = (byte) ('A' + (chars[i] - 'a'));
      }
    }
    return new String(chars);
  }

  @Override
  public void onDestroy() {
    // billingP stays null when onCreate returned before savePurchasedProducts, on the SOS path or
    // the redirect to MainActivity.
    if (billingP != null)
      billingP.release();
    super.onDestroy();
  }

}
