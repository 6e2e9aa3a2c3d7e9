/*
 * Shows the host app's side of scheduled tracking under Robolectric: it sets two windows, one
 * covering all of today, enables the scheduler and asks TSScheduleManager for the next boundary.
 * It then runs the pending ScheduleJobService job by hand, prints the ScheduleEvent it posts and
 * prints the job scheduled after it.
 */
package com.dorbefen.locationmanager.example;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleJobService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;

import java.util.Calendar;
import java.util.Set;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part of the scheduled start/stop: run it with mvn -q test -Dtest=ScheduleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleExample {
    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        System.out.println("event posted: enabled=" + event.getEnabled() + " config=" + event.getConfig());
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before scheduling so that onSchedule receives the event the job posts.
        EventBus.getDefault().register(this);

        // Track on weekdays from 09:00 to 17:00, and all of today
        int today = Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_WEEK);
        TSConfig config = TSConfig.getInstance(app);
        // The whole-day window for today makes sure now falls inside a window, whatever the day
        // and time of the run.
        config.setSchedule(Set.of("2,3,4,5,6 09:00-17:00", today + " 00:00-24:00"));
        config.setSchedulerEnabled(true);
        // Passing the current tracking flag lets scheduleNext choose a stop at the end of the
        // window when tracking is on, or else a start, which here is now.
        TSScheduleManager.getInstance(app).scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());

        // Android's JobScheduler starts the pending job when it is due
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only one job can be pending, since the manager always uses the same job id.
        JobInfo job = jobScheduler.getAllPendingJobs().get(0);
        System.out.println("job scheduled in " + job.getMinLatencyMillis() + " ms");
        // Runs the job at once instead of waiting for its latency, with the job's own id and
        // extras so the service sees the start flag.
        Robolectric.setupService(ScheduleJobService.class).onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));

        System.out.println("enabled: " + config.getEnabled());
        // After the start job the pending job is the stop at the end of today's window, so its
        // latency is about the time left until midnight.
        System.out.println("next job in " + jobScheduler.getAllPendingJobs().get(0).getMinLatencyMillis() + " ms");
        EventBus.getDefault().unregister(this);
    }
}
