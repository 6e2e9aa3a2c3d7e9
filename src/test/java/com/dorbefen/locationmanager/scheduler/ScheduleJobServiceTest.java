/*
 * Runs the schedule end to end under Robolectric. setUp sets a single window covering all of
 * today, so one start job is pending at delay 0. The tests run pending jobs by hand and check GPS
 * requests, the enabled flag, the posted ScheduleEvents and the job scheduled next. Two further
 * tests call scheduleNext directly to check a wrap to next week and an empty schedule.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobServiceTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TSConfig config = TSConfig.getInstance(app);
    private final JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Filled by onSchedule in the order the events are posted.
     */
    private final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        // The job reads the clock itself: the window is the whole of today
        int today = Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_WEEK);
        config.setSchedule(Collections.singleton(today + " 00:00-24:00"));
        config.setSchedulerEnabled(true);
        // Passes the current tracking flag as the job would; the tests expect it to be off here,
        // so the pending job is a start at now.
        TSScheduleManager.getInstance(app).scheduleNext(Calendar.getInstance(Locale.US), config.getEnabled());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void startsTrackingInsideWindowAndSchedulesItsEnd() {
        // Delay 0: now lies inside today's window, so the start is now.
        assertEquals(0, pendingJob().getMinLatencyMillis());
        Calendar midnight = Calendar.getInstance(Locale.US);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        // The "24:00" end of today's window rolls over to the next day's 00:00, which is this
        // midnight.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Measured before the job runs, so the delay computed later is slightly shorter; the
        // 10-second tolerance at the end covers that.
        long untilMidnight = midnight.getTimeInMillis() - System.currentTimeMillis();

        runJob(pendingJob());

        // The start job asked for GPS updates exactly once.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(config.getEnabled());
        assertEquals(1, events.size());
        assertTrue(events.get(0).getEnabled());
        // The event carries the config, now with enabled true.
        assertTrue(events.get(0).getConfig().optBoolean("enabled"));
        assertEquals(untilMidnight, pendingJob().getMinLatencyMillis(), 10000);
    }

    @Test
    public void stopBoundaryRemovesUpdates() {
        // The first run is the start; it turns tracking on and replaces the pending job with the
        // stop at midnight.
        runJob(pendingJob());

        // The stop job is run at once, whatever its latency.
        runJob(pendingJob());

        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(config.getEnabled());
        // Start and stop each post one event, in that order.
        assertEquals(2, events.size());
        assertFalse(events.get(1).getEnabled());
    }

    @Test
    public void refusesWhenSchedulerIsOff() {
        // Keeps the start job's info before cancelAll, so it can still be run with the scheduler
        // off.
        JobInfo start = pendingJob();
        jobScheduler.cancelAll();
        config.setSchedulerEnabled(false);

        // With the scheduler off the service finishes the job itself and changes nothing: no GPS
        // request, no tracking, no event and no new job.
        assertTrue(shadowOf(runJob(start)).getIsJobFinished());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(config.getEnabled());
        assertTrue(events.isEmpty());
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void scheduleWrapsToNextWeek() {
        // Wednesday 16 December 2026 at 18:00, after Wednesday's window: next Wednesday at 09:00
        Calendar now = Calendar.getInstance(Locale.US);
        // A Wednesday at 18:00, with seconds and milliseconds zeroed so the delay is exact.
        now.set(2026, Calendar.DECEMBER, 16, 18, 0, 0);
        now.set(Calendar.MILLISECOND, 0);
        config.setSchedule(Collections.singleton("4 09:00-17:00"));

        TSScheduleManager.getInstance(app).scheduleNext(now, false);

        // Wednesday's window ended at 17:00, so offsets 0 to 6 find no day 4, and offset 7 gives
        // next Wednesday at 09:00: 7 days less 9 hours is 6 days and 15 hours.
        assertEquals(6 * 24 * HOUR + 15 * HOUR, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void noScheduleNoJob() {
        // With no windows there is no boundary, so scheduleNext cancels the job that setUp
        // created.
        config.setSchedule(Collections.emptySet());

        TSScheduleManager.getInstance(app).scheduleNext(Calendar.getInstance(Locale.US), false);

        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    private JobInfo pendingJob() {
        // Fails unless exactly one job is pending.
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        return jobScheduler.getAllPendingJobs().get(0);
    }

    private ScheduleJobService runJob(JobInfo job) {
        // Checks that the job targets ScheduleJobService, then starts the service with the job's
        // id and extras, and requires onStartJob to return true.
        assertEquals(ScheduleJobService.class.getName(), job.getService().getClassName());
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        ScheduleJobService service = Robolectric.setupService(ScheduleJobService.class);
        assertTrue(service.onStartJob(parameters));
        return service;
    }
}
