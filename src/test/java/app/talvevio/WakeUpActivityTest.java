package app.talvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The wake-up screen a push opens: the child's name, the looping tone at full alarm volume, and its ways out. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private DataSource tone;

    @Before
    public void setUp() {
        // the device's part: it can play the tone
        tone = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.kc_tone);
        // The shadow player accepts only sources that have media info. Here that is a 3000 ms tone
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Every player the screen creates is collected here. JUnit builds a new test instance per
        // test, so the list starts empty each time.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * setup() runs create, start and resume, so the tone is already playing when this returns.
     * "extraName" carries the child's name.
     */
    private ActivityController<WakeUpActivity> open() {
        return Robolectric.buildActivity(WakeUpActivity.class,
                new Intent(app, WakeUpActivity.class).putExtra("extraName", "Ann")).setup();
    }

    @Test
    public void showsNameAndLoopsToneAtMaxAlarmVolume_disableOpensMainAsTheOnlyTask() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume starts at 1, so the later max-volume check can only pass if the screen raised
        // it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        WakeUpActivity a = open().get();

        assertEquals(a.getString(R.string.wakeup_subtitle, "Ann"),
                ((TextView) a.findViewById(R.id.fragment_main_text)).getText().toString());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The screen creates exactly one player for the tone.
        assertEquals(1, players.size());
        assertEquals(tone, shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(players.get(0)).getAudioAttributes().getVolumeControlStream());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        a.findViewById(R.id.buttonDisable).performClick();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int onlyTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set and ignores any others.
        assertEquals(onlyTask, main.getFlags() & onlyTask);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leaving_finishesIt_andReleasesTheTone() {
        ActivityController<WakeUpActivity> screen = open();
        // Leaving by itself finishes the screen. Destroying it must then release the player, which
        // puts it in END.
        screen.userLeaving();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void toneThatCannotBePrepared_stillShowsTheScreen() {
        // Preparing the tone throws, yet the name must still be shown.
        ShadowMediaPlayer.addException(tone, new IOException("cannot prepare"));
        WakeUpActivity a = open().get();
        assertEquals(a.getString(R.string.wakeup_subtitle, "Ann"),
                ((TextView) a.findViewById(R.id.fragment_main_text)).getText().toString());
    }
}
