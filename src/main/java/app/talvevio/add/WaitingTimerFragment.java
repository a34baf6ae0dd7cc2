/*
 * Shows a countdown while waiting for a newly added watch to report in, and switches to a success
 * state when a matching broadcast arrives. The countdown runs for Constants.WATCH_WAITING_TIME_MS,
 * minus the time already passed since the "extraTime" start in the arguments. If that time has
 * already run out, or the timer finishes, the stored start is reset and the host shows its
 * watch-not-added screen. onStart registers a non-exported receiver that stores the watch's
 * details, stops the timer and reveals the setup button, which passes those details on to
 * FirstSetupActivity. onDestroy cancels the timer and unregisters the receiver.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.watchsetup.FirstSetupActivity;

import java.util.concurrent.TimeUnit;

public class WaitingTimerFragment extends AppCompatDialogFragment {

    private CountDownTimer mCountDownTimer;
    private TextView mMainText, mCountDownText, mTryAgainText, mStartSetupText;
    private BroadcastReceiver mBroadcastReceiver;
    private AddDeviceActivity mActivity;
    private Context mContext;
    private ImageView mImageView;
    private boolean EXTRA_WATCH_ADDED = false;
    /**
     * Filled by the broadcast receiver. While the key is empty, the setup button only closes the
     * activity.
     */
    private String EXTRA_WATCH_SID = "", EXTRA_WATCH_OID = "", EXTRA_WATCH_KEY = "", EXTRA_WATCH_NAME = "";
    /**
     * Static, so it is shared by all instances: set in onStart and cleared in onDestroy.
     */
    private static boolean isRunning;
    /**
     * Epoch milliseconds when the wait began; 0 means no saved start, so the full wait is used.
     */
    private long watchLastAddTime = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            // getLong returns 0 when the key is absent, which selects the full-length countdown
            // below.
            watchLastAddTime = getArguments().getLong("extraTime");
        }

        mContext = getContext();
        mActivity = (AddDeviceActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_waiting_time, null);
        mMainText = view.findViewById(R.id.fragment_main_text);
        mImageView = view.findViewById(R.id.fragment_icon);
        mCountDownText = view.findViewById(R.id.countDownText);
        mTryAgainText = view.findViewById(R.id.textTryAgain);
        mStartSetupText = view.findViewById(R.id.textSetupWatch);

        // Restarts the add flow in a new AddDeviceActivity and finishes the current one.
        mTryAgainText.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), AddDeviceActivity.class));
            mActivity.finish();
        });

        if (watchLastAddTime != 0) {
            // Example: if the wait were 300000 ms and 120000 ms had passed since the saved start,
            // the countdown would run for the remaining 180000 ms.
            long elapsedTime = System.currentTimeMillis() - watchLastAddTime;
            if (elapsedTime < Constants.WATCH_WAITING_TIME_MS) {
                launchCountDown(Constants.WATCH_WAITING_TIME_MS - elapsedTime);
            } else {
                // Clears the saved start before moving to the not-added screen, the same step the
                // timer's onFinish takes.
                SharedPrefsHelper.resetWatchWaitingTimerStart(mContext);
                if (mActivity != null) {
                    mActivity.showWatchNotAddedFragment();
                }
            }
        } else {
            launchCountDown(Constants.WATCH_WAITING_TIME_MS);
        }

        // Finishes the host first. FirstSetupActivity is started only when the receiver supplied a
        // watch key; otherwise the tap just closes the flow.
        mStartSetupText.setOnClickListener(v -> {
            mActivity.finish();
            if (!EXTRA_WATCH_KEY.isEmpty()) {
                Intent setupIntent = new Intent(getActivity(), FirstSetupActivity.class);
                setupIntent.putExtra("sid", EXTRA_WATCH_SID);
                setupIntent.putExtra("oid", EXTRA_WATCH_OID);
                setupIntent.putExtra("watchName", EXTRA_WATCH_NAME);
                setupIntent.putExtra("watchKey", EXTRA_WATCH_KEY);
                startActivity(setupIntent);
            }
        });
        return view;
    }

    private void launchCountDown(long countMillis) {

        // Ticks every 1000 ms. onTick shows the remainder as mm:ss, e.g. 125000 ms gives 2 minutes
        // and 125 - 120 = 5 seconds, shown as "02:05".
        mCountDownTimer = new CountDownTimer(countMillis, 1000) {

            public void onTick(long millisUntilFinished) {
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                mCountDownText.setText(hms);
            }

            public void onFinish() {
                // Reached only when the timer runs out, because a success broadcast cancels the
                // timer first.
                SharedPrefsHelper.resetWatchWaitingTimerStart(mContext);
                if (mActivity != null) {
                    mActivity.showWatchNotAddedFragment();
                }
            }

        }.start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check stops a second receiver from being registered when onStart runs again
        // after onStop. The single receiver stays registered until onDestroy.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // A broadcast without "watchadded" set to true changes nothing visible, and
                    // the countdown keeps running.
                    EXTRA_WATCH_ADDED = intent.getBooleanExtra("watchadded", false);

                    if (EXTRA_WATCH_ADDED) {
                        EXTRA_WATCH_NAME = intent.getStringExtra("watchName");
                        EXTRA_WATCH_KEY = intent.getStringExtra("watchKey");
                        EXTRA_WATCH_SID = intent.getStringExtra("sid");
                        EXTRA_WATCH_OID = intent.getStringExtra("oid");

                        String successMssg = String.format(getString(R.string.add_watch_success), EXTRA_WATCH_NAME);
                        // lastIndexOf finds the name inside the formatted message so only that
                        // part is styled; if the name is not found, the plain message is shown
                        // instead.
                        int nameStart = successMssg.lastIndexOf(EXTRA_WATCH_NAME);

                        if (nameStart != -1) {
                            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

                            spanBuilder.append(successMssg);

                            // The span's draw state shows the name in bold green with no
                            // underline. LinkMovementMethod is set so the text view handles the
                            // clickable span.
                            spanBuilder.setSpan(new ClickableSpan() {

                                @Override
                                public void updateDrawState(@NonNull TextPaint ds) {
                                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.kc_green));
                                    ds.setFakeBoldText(true);
                                    ds.setUnderlineText(false);
                                }

                                @Override
                                public void onClick(@NonNull View view) {

                                }
                            }, nameStart, nameStart + EXTRA_WATCH_NAME.length(), 0);

                            mMainText.setMovementMethod(LinkMovementMethod.getInstance());
                            mMainText.setText(spanBuilder, TextView.BufferType.SPANNABLE);
                        } else {
                            mMainText.setText(successMssg);
                        }

                        mImageView.setImageResource(R.drawable.ic_check_black_24dp);
                        // Swaps the icon to a green check to mark success.
                        mImageView.setColorFilter(ContextCompat.getColor(context, R.color.kc_green), PorterDuff.Mode.SRC_IN);

                        mStartSetupText.setVisibility(View.VISIBLE);
                        ObjectAnimator growShrinkAnim = ObjectAnimator.ofPropertyValuesHolder(mStartSetupText,
                                PropertyValuesHolder.ofFloat("scaleX", 0.97f),
                                PropertyValuesHolder.ofFloat("scaleY", 0.97f));
                        growShrinkAnim.setStartDelay(500);
                        growShrinkAnim.setDuration(400);
                        growShrinkAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        growShrinkAnim.setRepeatMode(ObjectAnimator.REVERSE);
                        growShrinkAnim.start();

                        // Stopping the timer keeps onFinish from sending the user to the not-added
                        // screen after success.
                        mCountDownTimer.cancel();
                        mCountDownText.setVisibility(View.GONE);
                    }

                }
            };
            IntentFilter intentFilter = new IntentFilter("kidcontrol.updatebroadcast");
            ContextCompat.registerReceiver(mActivity, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        isRunning = true;
    }

    /**
     * Reports the static flag, which is true from onStart until onDestroy of the latest instance.
     */
    public static boolean isWaitingVisible() {
        return isRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (mBroadcastReceiver != null) {
            // Unregisters from the same activity the receiver was registered on in onStart.
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
    }

}
