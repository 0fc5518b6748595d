/*
 * Runs the queued-upload work as a persisted JobScheduler job that needs any network connection.
 * schedule requests at most one pending job. onStartJob hands DarsMetrics a completion callback
 * and the job's network, and the work continues asynchronously until that callback reports whether
 * to reschedule.
 */
package mv.salafi.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DarsMetricsSyncJob extends JobService {
    private static final int JOB_ID = 87347462;
    private JobParameters active;
    private Consumer<Boolean> complete;

    static void schedule(Context context) {
        var scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            // An already pending job is left alone so repeated events do not keep replacing it.
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            var component = new ComponentName(context, DarsMetricsSyncJob.class);
            scheduler.schedule(new JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(TimeUnit.SECONDS.toMillis(30),
                    JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored; the job is requested again later.
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        active = params;
        // The callback only acts for the job it was made for, so a late completion after onStopJob
        // or a newer start does nothing.
        complete = reschedule -> {
            if (active == params) {
                active = null;
                complete = null;
                jobFinished(params, reschedule);
            }
        };
        // A job-specific network is only available from Android P onward; before that DarsMetrics
        // uses the active network.
        var network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? params.getNetwork() : null;
        DarsMetrics.get(this).runScheduledSync(network, complete);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        active = null;
        if (complete != null) {
            DarsMetrics.get(this).stopScheduledSync(complete);
            complete = null;
        }
        // Returning true asks the system to run the job again later, since uploads may remain
        // queued.
        return true;
    }
}
