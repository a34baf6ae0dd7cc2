package app.talvevio.watchsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.TestSupport;
import stubs.server.StubServer;

/** Watch setup: the main number, SOS numbers and contacts go to the watch as commands through the callbacks endpoint. */
@RunWith(RobolectricTestRunner.class)
public class FirstSetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer.Watch watch;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        watch = StubServer.watch(StubServer.account("ann@mail.example", "secret1", "Ann"), "1234567890", "Bob", "+3725550000");
    }

    private FirstSetupActivity open(String key) {
        Intent i = new Intent(app, FirstSetupActivity.class).putExtra("watchName", "Bob").putExtra("watchKey", key)
                .putExtra("sid", "4").putExtra("oid", String.valueOf(watch.oid));
        FirstSetupActivity a = Robolectric.buildActivity(FirstSetupActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void type(View step, int ccp, int field, String number) {
        ((CountryCodePicker) step.findViewById(ccp)).setCountryForPhoneCode(372);
        ((EditText) step.findViewById(field)).setText(number);
    }

    private static String snack(FirstSetupActivity a) {
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private JSONObject command(int n) throws Exception {
        TestSupport.waitUntil(() -> watch.commands.size() > n);
        JSONObject c = watch.commands.get(n);
        assertEquals(watch.apikey, c.getString("key"));
        assertEquals(900, c.getInt("timeout"));
        return c;
    }

    @Test
    public void mainNumber_sentToTheWatch_thenOpensItsSettings() throws Exception {
        FirstSetupActivity a = open(watch.apikey);
        type(a.findViewById(R.id.fragmentContentLay), R.id.ccp0, R.id.editTextPhone0, "55512345");
        a.findViewById(R.id.actionFab).performClick();
        JSONObject c = command(0);
        assertEquals("main_number", c.getString("type"));
        assertEquals("+37255512345", c.getJSONObject("params").getString("phone"));

        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("openWatchSets", false));
        assertEquals("4", main.getStringExtra("sid"));
        assertEquals(String.valueOf(watch.oid), main.getStringExtra("oid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void badNumberSendsNothing_refusedCommandShowsError() {
        FirstSetupActivity a = open("no-such-key");
        type(a.findViewById(R.id.fragmentContentLay), R.id.ccp0, R.id.editTextPhone0, "1");
        a.findViewById(R.id.actionFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorPhone0).getVisibility());
        assertTrue(StubServer.requests().isEmpty());

        type(a.findViewById(R.id.fragmentContentLay), R.id.ccp0, R.id.editTextPhone0, "55512345");
        a.findViewById(R.id.actionFab).performClick();
        TestSupport.waitUntil(() -> a.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertTrue(snack(a), snack(a).startsWith(a.getString(R.string.error)) && snack(a).contains("404"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sosAndContactSteps_sendTheirCommands_threeContactsFinish() throws Exception {
        FirstSetupActivity a = open(watch.apikey);
        a.showSosPhoneFragment();
        shadowOf(Looper.getMainLooper()).idle();
        View step = a.findViewById(R.id.fragmentContentLay);
        type(step, R.id.ccp0, R.id.editTextPhone0, "5551111");
        step.findViewById(R.id.addRemoveNumber).performClick();
        type(step, R.id.ccp1, R.id.editTextPhone1, "5552222");
        a.findViewById(R.id.actionFab).performClick();
        JSONObject sos = command(0);
        assertEquals("sos_numbers", sos.getString("type"));
        assertEquals("{\"0\":\"+3725551111\",\"1\":\"+3725552222\"}", sos.getJSONObject("params").toString());

        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return a.getVisibleFragment() instanceof ContactPhoneFragment;
        });
        a.findViewById(R.id.actionFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorName0).getVisibility());
        assertEquals(a.getString(R.string.incorrect_phone_format), snack(a));

        String[] names = {"Mum", "Dad", "Gran"};
        for (int n = 0; n < names.length; n++) {
            ((EditText) a.findViewById(R.id.editTextName0)).setText(names[n]);
            type(a.findViewById(R.id.fragmentContentLay), R.id.ccp0, R.id.editTextPhone0, "555300" + n);
            a.findViewById(R.id.actionFab).performClick();
            JSONObject contact = command(n + 1);
            assertEquals("contactlist", contact.getString("type"));
            assertEquals(Base64.encodeToString(names[n].getBytes(), Base64.NO_WRAP) + "*+372555300" + n,
                    contact.getJSONObject("params").getString(String.valueOf(n)));
        }
        TestSupport.waitUntil(() -> a.getVisibleFragment() instanceof SetupFinishFragment);
    }

    @Test
    public void rotatedAfterTheMainNumberWent_oneStepAndNoCrash() {
        Intent i = new Intent(app, FirstSetupActivity.class).putExtra("watchKey", watch.apikey);
        ActivityController<FirstSetupActivity> screen = Robolectric.buildActivity(FirstSetupActivity.class, i).setup();
        type(screen.get().findViewById(R.id.fragmentContentLay), R.id.ccp0, R.id.editTextPhone0, "55512345");
        screen.get().findViewById(R.id.actionFab).performClick();
        TestSupport.waitUntil(() -> watch.commands.size() > 0);
        TestSupport.waitForAnswers(); // the step leaves a second after the answer
        FirstSetupActivity a = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        assertTrue(a.getVisibleFragment() instanceof MainPhoneFragment);
    }
}
