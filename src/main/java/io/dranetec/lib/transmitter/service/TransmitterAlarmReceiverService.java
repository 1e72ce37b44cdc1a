/*
 * Hands the job ID carried by an alarm intent to the transmitter's job scheduler, on the
 * IntentService worker thread.
 */
package io.dranetec.lib.transmitter.service;

import android.app.IntentService;
import android.content.Intent;

import io.dranetec.lib.common.scheduler.HTJobScheduler;

/**
 * Runs the job whose alarm TransmitterAlarmReceiver received.
 */
public class TransmitterAlarmReceiverService extends IntentService {

    public TransmitterAlarmReceiverService() {
        super(TransmitterAlarmReceiverService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra reaches runJob as -1, and what happens then is up to the scheduler.
        HTTransmitterService.getInstance(getApplicationContext()).getJobScheduler()
                .runJob(intent.getIntExtra(HTJobScheduler.JOB_ID_EXTRA, -1));
    }
}
