package io.dranetec.lib.common.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import io.dranetec.lib.common.network.HTHttpClient;
import io.dranetec.lib.common.util.HTLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each job on a repeating AlarmManager alarm. The alarm's broadcast goes to the receiver
 * class handed in, with the job id in JOB_ID_EXTRA; the app then calls runJob with that id.
 * While power saver mode is on (as told by onPowerSaverModeChanged), every job's period is
 * doubled.
 */
public class HTJobScheduler {

    private static final String TAG = HTJobScheduler.class.getSimpleName();

    public static final String JOB_ID_EXTRA = "io.dranetec.lib.scheduler.job_id";

    public interface HTJobScheduledCallback {
        void onJobScheduled(Context context, HTJob job);
    }

    private Context mContext;
    private Class<? extends BroadcastReceiver> mAlarmReceiverClass;
    private final Map<Integer, HTJob> mJobs = new HashMap<>();
    private boolean mPowerSaverModeEnabled;

    public HTJobScheduler(Context context, Class<? extends BroadcastReceiver> alarmReceiverClass) {
        mContext = context.getApplicationContext();
        mAlarmReceiverClass = alarmReceiverClass;
    }

    /**
     * True only when a held job has the same id, period, priority and required network type.
     */
    public synchronized boolean contains(HTJob job) {
        HTJob held = mJobs.get(job.getJobId());
        return held != null && held.getPeriod() == job.getPeriod()
                && held.getPriority() == job.getPriority()
                && held.getRequiredNetworkType() == job.getRequiredNetworkType();
    }

    /**
     * Replaces a job with the same id; its alarm first fires one period from now.
     */
    public synchronized void addJob(HTJob job) {
        mJobs.put(job.getJobId(), job);
        scheduleAlarm(job);
        HTLog.i(TAG, "Job " + job.getJobId() + " (" + job.getTag() + ") scheduled every " + job.getPeriod() + " ms");
    }

    public synchronized void removeJob(int jobId) {
        mJobs.remove(jobId);
        getAlarmManager().cancel(getPendingIntent(jobId));
    }

    /**
     * Runs the held job's callback. A job that needs a network is skipped while there is none.
     */
    public void runJob(int jobId) {
        HTJob job;
        synchronized (this) {
            job = mJobs.get(jobId);
        }
        if (job == null) return;
        if (job.getRequiredNetworkType() != 0 && !HTHttpClient.isInternetConnected(mContext)) {
            HTLog.i(TAG, "Job " + jobId + " skipped: no network");
            return;
        }
        job.getCallback().onJobScheduled(mContext, job);
    }

    /**
     * Re-arms every job for the new mode.
     */
    public synchronized void onPowerSaverModeChanged(boolean enabled) {
        mPowerSaverModeEnabled = enabled;
        for (HTJob job : mJobs.values()) scheduleAlarm(job);
    }

    private void scheduleAlarm(HTJob job) {
        long period = mPowerSaverModeEnabled ? job.getPeriod() * 2 : job.getPeriod();
        getAlarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, period, getPendingIntent(job.getJobId()));
    }

    private PendingIntent getPendingIntent(int jobId) {
        Intent intent = new Intent(mContext, mAlarmReceiverClass);
        intent.putExtra(JOB_ID_EXTRA, jobId);
        return PendingIntent.getBroadcast(mContext, jobId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
}
