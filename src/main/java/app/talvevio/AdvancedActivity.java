package app.talvevio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

public class AdvancedActivity extends AppCompatActivity {
    public static final String FROM_ADVANCED_ACTIVITY = "fromAdvAct";
    private SwitchCompat mySwitchCompat;
    private EditText
            waitEdText,
            intrvlEdText,
            fastestEdText,
            speedLimEdText;
    private ImportTrayPreferences mAppPrefs;
    private int LCTN_SRVCE_TMOUT_MINUTES = Constants.DEFAULT_INTERVAL;
    private LinearLayout advancedMainLay;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_advanced, menu);
        // The menu check mark mirrors the stored log flag, which defaults to on. This needs
        // mAppPrefs, so it relies on onCreate having run first.
        boolean logStatus = mAppPrefs.getBoolean("adv_wr_log", true);
        menu.findItem(R.id.action_wr_log).setChecked(logStatus);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_log: {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uriForFile = FileProvider.getUriForFile(this, "ru.kidcontrol.gpstracker.fileProvider", new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/app.talvevio/kc_log.txt"));
                        intent.setDataAndType(uriForFile, "text/*");
                    } else {
                        intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/app.talvevio/"), "*/*");
                    }
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    showErrorSnack("No apps found to make this action");
                }
                return true;
            }
            case R.id.action_timeout: {
                final int defaultChoiceIndex;
                // This maps the stored timeout in minutes to the position of its entry in
                // R.array.tmout_arr (1 → 0, 5 → 1, 15 → 2). Any other stored value gives -1, which
                // shows the list with no item preselected.
                switch (LCTN_SRVCE_TMOUT_MINUTES) {
                    case 1:
                        defaultChoiceIndex = 0;
                        break;
                    case 5:
                        defaultChoiceIndex = 1;
                        break;
                    case 15:
                        defaultChoiceIndex = 2;
                        break;
                    default:
                        defaultChoiceIndex = -1;
                        break;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.sttng_2_dlgtitle);
                alertDialogBuilder.setPositiveButton(R.string.back, (dialog, id) -> dialog.dismiss());
                alertDialogBuilder.setSingleChoiceItems(R.array.tmout_arr, defaultChoiceIndex, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    AlertDialog alertDlg = (AlertDialog) dialogInterface;
                    // The checked position is read from the dialog's list view, which still holds
                    // the selection after dismiss. A position outside 0–2 leaves the current
                    // timeout unchanged, and it is still written back.
                    int selectedPosition = alertDlg.getListView().getCheckedItemPosition();
                    switch (selectedPosition) {
                        case 0:
                            LCTN_SRVCE_TMOUT_MINUTES = 1;
                            break;
                        case 1:
                            LCTN_SRVCE_TMOUT_MINUTES = 5;
                            break;
                        case 2:
                            LCTN_SRVCE_TMOUT_MINUTES = 15;
                            break;
                    }
                    // The timeout is saved as soon as an item is tapped. Later saves of the wait
                    // and interval fields are checked against this new value.
                    mAppPrefs.put("intervalInMinutes", LCTN_SRVCE_TMOUT_MINUTES);
                });
                alertDialogBuilder.setPositiveButton(R.string.okButton, null);
                AlertDialog alertDlg = alertDialogBuilder.create();
                alertDlg.show();
                return true;
            }
            case R.id.action_bat_opt: {
                // Battery optimization exemptions exist only from API 23, so older devices just
                // get a notice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    String packageName = getPackageName();
                    // If the app is already exempt, this opens the general battery optimization
                    // settings list. Otherwise it asks for the exemption for this package
                    // directly. A null PowerManager also takes the request path.
                    if (pm != null && pm.isIgnoringBatteryOptimizations(packageName))
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Your SDK is less than 23. All right!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_billing: {
                Intent intent = new Intent(this, BillingActivity.class);
                // The extra tells BillingActivity that it was opened from this screen.
                intent.putExtra(FROM_ADVANCED_ACTIVITY, true);
                startActivity(intent);
                return true;
            }
            case R.id.action_wr_log: {
                // A checkable menu item does not toggle itself, so the new state is flipped here
                // and then persisted.
                item.setChecked(!item.isChecked());
                mAppPrefs.put("adv_wr_log", item.isChecked());
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Advanced settings");
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mAppPrefs = new ImportTrayPreferences(this);

        speedLimEdText = findViewById(R.id.editTextSpeedLim);
        String speedLimEmpty = String.valueOf(mAppPrefs.getInt("adv_speed_filter", Constants.SPEED_LIMIT_KMH_DEFAULT));
        speedLimEdText.setText(speedLimEmpty);

        // The stored timeout is loaded into this field so that the timeout dialog can preselect
        // the current choice.
        LCTN_SRVCE_TMOUT_MINUTES = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL);

        waitEdText = findViewById(R.id.editTextWait);
        String myWaitEmpty = String.valueOf(mAppPrefs.getInt("adv_wait", Constants.DEF_VAL_WAIT_MS));
        waitEdText.setText(myWaitEmpty);
        // The cursor is placed after the loaded value so that typing appends to it.
        waitEdText.setSelection(myWaitEmpty.length());

        intrvlEdText = findViewById(R.id.editTextInterval);
        String myIntervalEmpty = String.valueOf(mAppPrefs.getInt("adv_lctn_int", Constants.DEF_VAL_INT_MS));
        intrvlEdText.setText(myIntervalEmpty);
        intrvlEdText.setSelection(myIntervalEmpty.length());

        fastestEdText = findViewById(R.id.editTextFastest);
        String fastestEdtextEmpty = String.valueOf(mAppPrefs.getInt("adv_lctn_fast", Constants.DEF_VAL_FAST_MS));
        fastestEdText.setText(fastestEdtextEmpty);
        fastestEdText.setSelection(fastestEdtextEmpty.length());

        mySwitchCompat = findViewById(R.id.mySwitcher);
        mySwitchCompat.setChecked(mAppPrefs.getBoolean("adv_speed_filter_on", true));
        // Toggling the switch saves the flag at once, independent of the save button.
        mySwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> mAppPrefs.put("adv_speed_filter_on", isChecked));

        advancedMainLay = findViewById(R.id.adv_main_lay);
        // The welcome snackbar stays until it is dismissed, and its text view is allowed up to 5
        // lines so the long message is not cut.
        final Snackbar snackbar = Snackbar.make(advancedMainLay, "ʕ•ᴥ•ʔ\nWelcome to advanced settings. Here you can change LocationService work parameters. Be careful!", Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.prpl));

        snackbar.setAction("GOT IT", v -> snackbar.dismiss());
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    public void onUseDefClick(View view) {
        mAppPrefs.put("adv_speed_filter_on", true);
        // Setting the switch also fires its listener, which writes the same flag again.
        mySwitchCompat.setChecked(true);
        mAppPrefs.put("adv_speed_filter", Constants.SPEED_LIMIT_KMH_DEFAULT);
        speedLimEdText.setText("300");

        mAppPrefs.put("adv_wait", Constants.DEF_VAL_WAIT_MS);
        waitEdText.setText("50000");
        waitEdText.setSelection(waitEdText.getText().length());

        // The interval and fastest interval defaults live in setDefaultIntervals so that the
        // validation errors can restore them as well.
        setDefaultIntervals();

        Snackbar snackbar = Snackbar.make(advancedMainLay, "SUCCESS. Default settings is restored", Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.textdark1));

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    /**
     * This writes the default interval of 10000 and fastest interval of 1000 to preferences and
     * shows them in the fields. The fastest value stays below the interval, as onSaveNewClick
     * requires.
     */
    public void setDefaultIntervals() {
        mAppPrefs.put("adv_lctn_int", Constants.DEF_VAL_INT_MS);
        intrvlEdText.setText("10000");
        intrvlEdText.setSelection(intrvlEdText.getText().length());

        mAppPrefs.put("adv_lctn_fast", Constants.DEF_VAL_FAST_MS);
        fastestEdText.setText("1000");
        fastestEdText.setSelection(fastestEdText.getText().length());
    }

    public void onSaveNewClick(View view) {
        // The app timeout is stored in minutes while the wait and interval fields are in
        // milliseconds, so it is converted here; for example, 5 minutes gives 300000 ms. Both the
        // wait time and the location interval must stay strictly below this value.
        int timeoutMs = mAppPrefs.getInt("intervalInMinutes", Constants.DEFAULT_INTERVAL) * 60000;
        try {
            // Each field is validated and saved in turn, and the method returns at the first bad
            // one. Fields checked earlier stay saved even when a later field fails.
            int speedLim = Integer.parseInt(speedLimEdText.getText().toString());
            if (speedLim == 0) {
                showErrorSnack("ERROR: Incorrect waiting time");
                return;
            }
            mAppPrefs.put("adv_speed_filter", speedLim);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect waiting time");
            return;
        }

        try {
            int myWait = Integer.parseInt(waitEdText.getText().toString());
            if (myWait == 0) {
                showErrorSnack("ERROR: Incorrect waiting time");
                return;
            }
            if (myWait >= timeoutMs) {
                showErrorSnack("ERROR: Waiting time ≥ App timeout. Incorrect waiting time");
                return;
            }
            mAppPrefs.put("adv_wait", myWait);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect waiting time");
            return;
        }

        int interval;

        try {
            interval = Integer.parseInt(intrvlEdText.getText().toString());
            if (interval == 0) {
                showErrorSnack("ERROR: Incorrect interval");
                return;
            }

            // An interval at or above the app timeout does not just reject the input. It resets
            // and saves both the interval and the fastest interval to their defaults.
            if (interval >= timeoutMs) {
                showErrorSnack("ERROR: Interval ≥ App timeout. Default intervals restored");
                setDefaultIntervals();
                return;
            }

            mAppPrefs.put("adv_lctn_int", interval);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect interval");
            return;
        }

        try {
            int fastest = Integer.parseInt(fastestEdText.getText().toString());
            if (fastest == 0) {
                showErrorSnack("ERROR: Incorrect fastest interval");
                return;
            }
            // The fastest interval must be strictly less than the interval, so equal values are
            // rejected too. The check uses the interval value already saved above, and failing it
            // restores both interval defaults.
            if (interval <= fastest) {
                showErrorSnack("ERROR: Fastest interval ≥ Interval. Default intervals restored");
                setDefaultIntervals();
                return;
            }

            mAppPrefs.put("adv_lctn_fast", fastest);
        } catch (NumberFormatException e) {
            showErrorSnack("ERROR: Incorrect fastest interval");
            return;
        }
        Snackbar snackbar = Snackbar.make(advancedMainLay, "SUCCESS. New params is saved", Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorSuccess));

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    public void onAdvancedTtipClick(View view) {
        String tooltipText = "";
        switch (view.getId()) {
            case R.id.ttip_interval:
                tooltipText = "Интервал, с которым наш сервис (LocationService) при очередном запуске хочет получать обновления местоположения от FUSED LOCATION API. НЕ ПУТАЙТЕ этот интервал с таймаутом (интервалом в минутах) в основных настройках приложения (таймаут отвечает за периодичность запуска нашего LocationService и только)";
                break;
            case R.id.ttip_fastest:
                tooltipText = "Самый быстрый интервал получения обновления местоположения. Fastest interval меньше, чем Interval, задаваемый во втором поле! Fastest interval вступает в работу, если, например, другие приложения на устройстве тоже запускают обновления местоположения. Можно как бы брать данные, которые по сути запросило другое приложение.";
                break;
            case R.id.ttip_wait_time:
                tooltipText = "Тут все просто. Это максимальное время ожидания координат от FUSED LOCATION API";
                break;
            case R.id.ttip_speed_lim:
                tooltipText = ""
                        + "Если пользователь переместился из предыдущей точки в новую со скоростью больше заданного здесь лимита, то новая координата на сервера не уйдёт"
                ;
                break;
            default:
                break;
        }

        // A view id not listed above leaves the text empty, and no dialog is shown.
        if (tooltipText.equals("")) return;

        AlertDialog.Builder alertMsg = new AlertDialog.Builder(this);
        alertMsg.setTitle("ʕ•ᴥ•ʔ");
        alertMsg.setMessage(tooltipText);
        alertMsg.setPositiveButton(R.string.okButton, null);
        alertMsg.show();
    }

    /**
     * Error snackbars use a red background and allow up to 5 lines of text.
     */
    public void showErrorSnack(String errorMsg) {
        Snackbar snackbar = Snackbar.make(advancedMainLay, errorMsg, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_red));

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }

    /**
     * Back simply finishes this screen, the same as the home button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
