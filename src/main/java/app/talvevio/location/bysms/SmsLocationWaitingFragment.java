/*
 * Waiting screen shown after a location SMS is sent. It combines a countdown of
 * SmsLocationUtils.GETL_WAITING_TIME_MS that ticks each second with a receiver for
 * "smslocation_broadcast" intents that report the outcome. An undelivered SMS switches the screen
 * to a red failure state. A success extra shows the formatted success text with the name
 * highlighted, plus a button that opens MainActivity with a "back" extra. If time runs out first,
 * a timeout message and a button back to the app are shown. A static flag, set in onStart and
 * cleared in onDestroy, lets other code ask whether this screen is active.
 */
package app.talvevio.location.bysms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import app.talvevio.MainActivity;
import app.talvevio.R;

import java.util.concurrent.TimeUnit;

public class SmsLocationWaitingFragment extends AppCompatDialogFragment {
    /**
     * Replaced by the "extraName" argument when arguments exist, which can make it null if that
     * key is absent.
     */
    private String userName = "";
    /**
     * A new receiver is created in every onStart and registered with the host activity. Any
     * previous one is unregistered first, and the current one is unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private CountDownTimer mCountDownTimer;
    private TextView mCountDownText;
    private TextView mTryAgainText;
    private TextView mMainText;
    private ImageView mImageView;

    public SmsLocationWaitingFragment() { }

    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            userName = getArguments().getString("extraName");
        }

        View view = inflater.inflate(R.layout.fragment_waiting_time, null);
        mMainText = (TextView) view.findViewById(R.id.fragment_main_text);
        mMainText.setText(R.string.sms_sent_please_wait);
        mImageView = (ImageView) view.findViewById(R.id.fragment_icon);
        mImageView.setImageResource(R.drawable.avd_smartphone);

        mCountDownText = (TextView) view.findViewById(R.id.countDownText);
        mTryAgainText = (TextView) view.findViewById(R.id.textTryAgain);

        // The timer starts as soon as the view is created. Each outcome path (success, delivery
        // failure, timeout, destroy) cancels it.
        mCountDownTimer = new CountDownTimer(SmsLocationUtils.GETL_WAITING_TIME_MS, 1000) {

            public void onTick(long millisUntilFinished) {
                // Remaining time is split into whole minutes and leftover seconds. For example,
                // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes
                // are not capped at 59.
                String sDuration = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                mCountDownText.setText(sDuration);
            }

            // Reached only if no failure or success broadcast cancelled the timer first. The
            // try-again text is reused as a "back to app" button.
            public void onFinish() {
                mMainText.setText(R.string.sms_location_failed1);
                mTryAgainText.setText(R.string.back_to_app);
                mCountDownTimer.cancel();
                mCountDownText.setVisibility(View.GONE);
                mTryAgainText.setVisibility(View.VISIBLE);
            }
        }.start();

        // This is the default action for the button. The success branch replaces it with a
        // listener that also adds the "back" extra.
        mTryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dropping the receiver from an earlier onStart keeps a single receiver registered when
        // the fragment is restarted.
        if (mBroadcastReceiver != null) getActivity().unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing delivery extra defaults to true, so broadcasts that carry only the
                // location result are not treated as delivery failures.
                boolean sms_delivered = intent.getBooleanExtra("sms_delivered_extra", true);
                // The failure path keeps the default button listener, which returns to
                // MainActivity without the "back" extra.
                if (!sms_delivered) {
                    mTryAgainText.setVisibility(View.VISIBLE);
                    mImageView.setImageResource(R.drawable.ic_sad_black_24dp);
                    mImageView.setColorFilter(ContextCompat.getColor(context, R.color.accent_red), PorterDuff.Mode.SRC_IN);
                    mMainText.setText(getString(R.string.sms_location_failed2));
                    mCountDownTimer.cancel();
                    mCountDownText.setVisibility(View.GONE);
                    return;
                }

                // A missing success extra defaults to false, so a delivered-but-not-yet-successful
                // broadcast leaves the waiting state and timer running.
                boolean smsl_success = intent.getBooleanExtra("smsl_success_extra", false);
                if (smsl_success) {
                    final String textBeforeFormat = getString(R.string.sms_location_success);
                    final String textToShow = String.format(textBeforeFormat, userName);
                    // lastIndexOf highlights the final occurrence of the name, which matters if
                    // the formatted template contains the same text earlier.
                    final int userNameStart = textToShow.lastIndexOf(userName);
                    if (userNameStart == -1) {
                        mMainText.setText(textToShow);
                    } else {
                        SpannableStringBuilder span = new SpannableStringBuilder();
                        span.append(textToShow);
                        // The click handler is empty; the span is used only for its green, bold,
                        // non-underlined styling.
                        span.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {}

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                                ds.setFakeBoldText(true);
                                ds.setUnderlineText(false);
                            }
                        }, userNameStart, userNameStart + userName.length(), 0);
                        mMainText.setMovementMethod(LinkMovementMethod.getInstance());
                        mMainText.setText(span, TextView.BufferType.SPANNABLE);
                    }

                    mImageView.setImageResource(R.drawable.ic_check_black_24dp);
                    mImageView.setColorFilter(ContextCompat.getColor(context, R.color.kc_green), PorterDuff.Mode.SRC_IN);
                    mTryAgainText.setVisibility(View.VISIBLE);
                    mTryAgainText.setText(R.string.see_on_map);
                    mTryAgainText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("back", true);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    mCountDownTimer.cancel();
                    mCountDownText.setVisibility(View.GONE);
                }
            }
        };
        // The action string must match the one used by whoever broadcasts the SMS outcome, or
        // onReceive never fires.
        IntentFilter filter = new IntentFilter("smslocation_broadcast");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        isRunning = true;
    }

    /**
     * Static, so the flag is shared by every instance and reflects only the most recent onStart or
     * onDestroy.
     */
    private static boolean isRunning = false;

    public static boolean isWaitingVisible(){
        return isRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Cancelling the timer here stops onFinish from updating views after the fragment is
        // destroyed.
        mCountDownTimer.cancel();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

}
