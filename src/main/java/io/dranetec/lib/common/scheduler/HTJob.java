/*
 * Holds a job's id, priority, callback, tag, period in milliseconds and required network type, all
 * set through the nested Builder; HTJobScheduler reads them to arm the alarm and to decide whether
 * to run the callback.
 */
package io.dranetec.lib.common.scheduler;

/**
 * A periodic job for HTJobScheduler. A required network type other than 0 means the job needs a
 * network connection to run.
 */
public class HTJob {

    private int jobId;
    private int priority;
    private HTJobScheduler.HTJobScheduledCallback callback;
    private String tag;
    private long period;
    private int requiredNetworkType;

    /**
     * Only Builder creates instances.
     */
    private HTJob() {
    }

    public int getJobId() {
        return jobId;
    }

    public int getPriority() {
        return priority;
    }

    public HTJobScheduler.HTJobScheduledCallback getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The period in milliseconds.
     */
    public long getPeriod() {
        return period;
    }

    public int getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public static class Builder {
        /**
         * Builder fills this single instance and build returns it every time, so setters called
         * after build change the job already returned.
         */
        private final HTJob job = new HTJob();

        public Builder(int jobId, int priority, HTJobScheduler.HTJobScheduledCallback callback, String tag) {
            job.jobId = jobId;
            job.priority = priority;
            job.callback = callback;
            job.tag = tag;
        }

        /**
         * Priority 0.
         */
        public Builder(int jobId, HTJobScheduler.HTJobScheduledCallback callback, String tag) {
            this(jobId, 0, callback, tag);
        }

        public Builder setPeriodic(long periodMillis) {
            // Not checked, and left at 0 when never set; HTJobScheduler uses it as the alarm
            // interval, doubled in power saver mode, so 60000 becomes 120000.
            job.period = periodMillis;
            return this;
        }

        public Builder setRequiredNetworkType(int networkType) {
            job.requiredNetworkType = networkType;
            return this;
        }

        public HTJob build() {
            return job;
        }
    }
}
