/*
 * Hosts the watch setup wizard. It reads the watch identifiers from its launch intent, shows
 * MainPhoneFragment first, and swaps step fragments in one container as the user moves on. A
 * single floating action button drives every step: onFabClick finds the visible fragment and
 * dispatches on its tag to that fragment's submit method. The fragments call back into the show
 * methods, the getters and showSnackbar. SOS and contact steps are pushed on the back stack, while
 * the finish step clears it, and back with an empty stack closes the activity and reopens
 * MainActivity.
 */
package app.talvevio.watchsetup;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.talvevio.LockActivity;
import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.add.WaitingTimerFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class FirstSetupActivity extends LockActivity {

    public static final String TAG = "WATCH_SETUP_ACT";

    private View mRootView;
    private Toolbar mToolbar;
    private FloatingActionButton mFab;
    private FragmentTransaction mFragmentTransaction;

    /**
     * Tags given when each fragment is added. onFabClick matches on them, so each tag must stay
     * unique and paired with its fragment class for the casts to hold.
     */
    private final String FRAGMENT_SET_MAIN = "SET_MAIN";
    private final String FRAGMENT_SET_SOS = "SET_SOS";
    private final String FRAGMENT_SET_PHONE = "SET_PHONE";
    private final String FRAGMENT_FINISH = "SET_FINISH";

    /**
     * Replaced in onCreate by intent extras. getStringExtra returns null for any extra absent from
     * the intent.
     */
    private String EXTRA_WATCH_SID = "";
    private String EXTRA_WATCH_OID = "";
    private String EXTRA_WATCH_KEY = "";
    private String EXTRA_WATCH_NAME = "";

    /**
     * These getters are read by the fragments through getActivity() to fill requests and
     * MainActivity intents.
     */
    public String getWatchSid() {

        return EXTRA_WATCH_SID;
    }

    public String getWatchOid() {

        return EXTRA_WATCH_OID;
    }

    public String getWatchKey() {

        return EXTRA_WATCH_KEY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fab);

        EXTRA_WATCH_SID = getIntent().getStringExtra("sid");
        EXTRA_WATCH_OID = getIntent().getStringExtra("oid");
        EXTRA_WATCH_KEY = getIntent().getStringExtra("watchKey");
        EXTRA_WATCH_NAME = getIntent().getStringExtra("watchName");

        mRootView = findViewById(R.id.rootView);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.watch_setup));
        }

        // setStatusBarColor exists from API 21 on, and it only takes effect once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.LTGRAY);
        }

        // On recreation the fragment manager restores the existing fragments, so adding only on
        // first launch avoids a duplicate first step. It is not put on the back stack, so back
        // from it leaves the activity.
        if (savedInstanceState == null) {
            mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            MainPhoneFragment mainPhoneFragment = new MainPhoneFragment();
            mFragmentTransaction.add(R.id.fragmentContentLay, mainPhoneFragment, FRAGMENT_SET_MAIN);
            mFragmentTransaction.commit();
        }

        mFab = (FloatingActionButton)findViewById(R.id.actionFab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onFabClick();
            }
        });

        // The FAB is shown at start and hidden only when the finish step is reached.
        showFab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow follows the same back-stack logic as the system back key.
            case android.R.id.home:
                onBackPressed();
            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: with ContactPhoneFragment visible its tag is SET_PHONE, so the click sends the
     * current contact. Nothing happens when no fragment is visible.
     */
    public void onFabClick() {

        Fragment currFragment = getVisibleFragment();
        if (currFragment != null) {

            switch (currFragment.getTag()) {

                case FRAGMENT_SET_MAIN: {

                    MainPhoneFragment fragment = (MainPhoneFragment)currFragment;
                    fragment.setupMainAndGo2NextStep();
                }
                break;

                case FRAGMENT_SET_SOS: {

                    SosPhoneFragment fragment = (SosPhoneFragment)currFragment;
                    fragment.setupSosAndGo2NextStep();
                }
                break;

                case FRAGMENT_SET_PHONE: {

                    ContactPhoneFragment fragment = (ContactPhoneFragment)currFragment;
                    fragment.setupPhoneAndGo2NextStep();
                }
                break;

                // On the finish step there is nothing to submit, so the click only hides the
                // button.
                case FRAGMENT_FINISH: {

                    hideFab();
                }
                break;

                default:
                break;
            }
        }
    }

    public void showFab() {

        mFab.show();
    }

    public void hideFab() {

        mFab.hide();
    }

    /**
     * Returns the first visible fragment in the manager's list, or null. This relies on one step
     * being shown at a time in the container.
     */
    public Fragment getVisibleFragment(){

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){

            for(Fragment fragment : fragments){

                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void showSosPhoneFragment() {

        SosPhoneFragment fragment = new SosPhoneFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Being on the back stack lets back return to the previous step.
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_SET_SOS).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showContactPhoneFragment() {

        ContactPhoneFragment fragment = new ContactPhoneFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_SET_PHONE).addToBackStack(null);
        mFragmentTransaction.commit();
    }

    public void showSetupFinishFragment() {

        hideFab();

        // Popping inclusive with a null name removes every back-stack entry. After the replace
        // below, the stack count is 0 and back takes the exit branch of onBackPressed.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        SetupFinishFragment fragment = new SetupFinishFragment();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, so back cannot return from the finish screen to a step.
        mFragmentTransaction.replace(R.id.fragmentContentLay, fragment, FRAGMENT_FINISH);
        mFragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {

        // An empty stack means the first step or the finish screen is showing.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            finish();
            Intent intent = new Intent(this, MainActivity.class);
            // Tells MainActivity, under the extra "rfrsh", whether WaitingTimerFragment reports
            // its waiting view as visible.
            boolean doRefresh = WaitingTimerFragment.isWaitingVisible();
            intent.putExtra("rfrsh", doRefresh);
            startActivity(intent);
        } else {

            super.onBackPressed();
        }
    }


    /**
     * colorId is a color resource id, resolved here through ContextCompat, not a color value.
     */
    public void showSnackbar(String text, int colorId) {

        Snackbar snackbar = Snackbar
                .make(mRootView, text, Snackbar.LENGTH_SHORT);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), colorId));
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Two lines fit the error messages the fragments build, which contain a newline.
        tv.setMaxLines(2);
        tv.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        snackbar.show();
    }
}
