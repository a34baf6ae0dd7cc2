/*
 * JobScheduler job that runs once any network is available. It ensures KCSendService is running
 * and, when the "kcBboxIsOn" preference is set, BlackBoxService as well, then calls
 * SmsLocationUtils.checkLastGetlSmsResult. rescheduleConnJob registers the job under a fixed id,
 * and all the work finishes synchronously inside onStartJob.
 */
package app.talvevio.net;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.talvevio.blackbox.BlackBoxService;
import app.talvevio.location.bysms.SmsLocationUtils;

import app.talvevio.prefs.ImportTrayPreferences;

/**
 * Class for foreground service initialisation by job
 **/
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnChangeJob extends JobService {
    public static final String TAG = "CONN_CHANGE_JOB";
    /**
     * Id passed to JobInfo.Builder; scheduling again with the same id replaces the earlier job.
     */
    public static final int MY_JOBSCHEDULER_ID = 8121;

    private boolean LOG_ENABLED = false;

    @Override
    public boolean onStartJob(JobParameters params) {

        ImportTrayPreferences preferences = new ImportTrayPreferences(getApplicationContext());
        LOG_ENABLED = preferences.getBoolean("adv_wr_log", true);

        if (!KCSendService.isServiceRunning(getApplicationContext())) {
            // From Android 8.0, a service started while the app is in the background must use
            // startForegroundService, which obliges the service to call startForeground shortly
            // after. Earlier versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(getApplicationContext(), KCSendService.class);
                startForegroundService(intent);
            } else {
                startService(new Intent(getApplicationContext(), KCSendService.class));
            }
        }

        if (preferences.getBoolean("kcBboxIsOn", false) && !BlackBoxService.isServiceRunning(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(getApplicationContext(), BlackBoxService.class);
                startForegroundService(intent);
            } else {
                startService(new Intent(getApplicationContext(), BlackBoxService.class));
            }
        }

        SmsLocationUtils.checkLastGetlSmsResult(getApplicationContext());

        // Returning false tells the scheduler the work is already done, so no jobFinished call is
        // needed. The false from onStopJob means the job is not retried if stopped early.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void rescheduleConnJob(Context context, String className, boolean LOG_ENABLED) {
        ComponentName serviceComponent = new ComponentName(context, ConnChangeJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(MY_JOBSCHEDULER_ID, serviceComponent);
        // With NETWORK_TYPE_ANY, the job waits until some connection exists. setPersisted keeps it
        // across reboots, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            // cancelAll removes every job this app has scheduled, not only this id, before the new
            // one is scheduled.
            jobScheduler.cancelAll();

            jobScheduler.schedule(builder.build());
        }
    }
}
