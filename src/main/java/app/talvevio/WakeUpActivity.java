/*
 * Shows a full-screen alarm above the lock screen. It wakes and unlocks the display, raises the
 * alarm stream to its maximum and loops a tone on it, and pulses an icon. It also shows a subtitle
 * with the "extraName" extra styled in bold white. The tone and the animation start in onCreate
 * and are stopped in onDestroy. Home, back and the disable button all finish the activity, which
 * brings it to onDestroy; the disable button also restarts MainActivity as the root of a fresh
 * task.
 */
package app.talvevio;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class WakeUpActivity extends AppCompatActivity {

    private String TAG = "WAKE_UP_ACT";
    private MediaPlayer mMediaPlayer;
    private ObjectAnimator scaleAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These window flags are added before setContentView so that, when launched on a locked
        // device, the screen turns on, stays on, and the window shows over and dismisses the
        // keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.fragment_wakeup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        // Setting the status bar colour needs API 21 and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS; older
        // devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(WakeUpActivity.this, R.color.accent_red));
        }


        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change itself from making a feedback
            // sound or vibration before the tone starts.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        // The player plays on the alarm stream raised above. MediaPlayer.create returns null if the
        // resource cannot be prepared; the player is released in onDestroy.
        mMediaPlayer = MediaPlayer.create(this, R.raw.kc_tone, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }

        // Scales the icon to 0.9 and back until onDestroy: 200 ms delay, then 300 ms each way as the
        // mode is REVERSE.
        scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(
                findViewById(R.id.fragment_icon),
                PropertyValuesHolder.ofFloat("scaleX", 0.9f),
                PropertyValuesHolder.ofFloat("scaleY", 0.9f));

        scaleAnimator.setDuration(300);
        scaleAnimator.setStartDelay(200);
        scaleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimator.start();

        findViewById(R.id.buttonDisable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WakeUpActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current task, so MainActivity
                // becomes its only activity and back cannot return to this alarm.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                WakeUpActivity.this.finish();
            }
        });

        final String name = getIntent().getStringExtra("extraName");
        final String finalMessage = String.format(getString(R.string.wakeup_subtitle), name);
        // If the formatted text were "Wake up, Ann" with name "Ann", start is 9 and the span
        // covers 9 to 12. With a null name, format inserts "null", start stays -1 and plain text
        // is shown.
        final int start = name != null ? finalMessage.indexOf(name) : -1;
        final TextView textView = (TextView) findViewById(R.id.fragment_main_text);
        // indexOf("") returns 0, so the isEmpty check keeps an empty name from producing a
        // zero-length span.
        if (start != -1 && !name.isEmpty()) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(finalMessage);
            // The span is used only for its look: updateDrawState draws white bold text without
            // underline, and onClick does nothing.
            stringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                }
            }, start, start + name.length(), 0);
            // Without LinkMovementMethod a ClickableSpan receives no touches; here that only keeps
            // the span's normal link behaviour.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(stringBuilder, TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(finalMessage);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator repeats without end, so it has to be cancelled explicitly here.
        scaleAnimator.cancel();
        if (mMediaPlayer != null) {
            // The null check covers MediaPlayer.create having failed, in which case no tone was
            // started.
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint fires when the user leaves with Home, so the alarm ends instead of
        // playing in the background.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; finishing directly has the same effect and leads to onDestroy
        // stopping the tone.
        finish();
    }
}
