/*
 * Turns the schedule's text windows into at most one pending JobScheduler job for
 * ScheduleJobService. scheduleNext checks each window on each of eight days from today, keeping
 * the earliest end among windows that hold now and the earliest start, which is now itself when
 * inside. It then picks one of the two by the tracking flag. The job's delay is the gap from now,
 * and a boolean in its extras tells the job whether it starts or stops tracking.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Schedules ScheduleJobService at the next boundary of TSConfig's schedule.
 */
public class TSScheduleManager {
    /**
     * One fixed id, so each schedule call replaces the pending job and cancel clears it.
     */
    private static final int JOB_ID = 1;

    private final Context context;

    /**
     * Builds a new manager on each call, bound to the application context.
     */
    public static TSScheduleManager getInstance(Context context) {
        return new TSScheduleManager(context.getApplicationContext());
    }

    private TSScheduleManager(Context context) {
        this.context = context;
    }

    /**
     * Schedules the next boundary after now: while tracking (enabled), the end of the window that holds now,
     * else the next start, which is now itself inside a window. With no schedule, no job.
     */
    public void scheduleNext(Calendar now, boolean enabled) {
        Calendar nextStart = null;
        Calendar currentEnd = null;
        for (String window : TSConfig.getInstance(context).getSchedule()) {
            // "DAYS HH:mm-HH:mm"
            String[] parts = window.trim().split("[ :-]+");
            // Precondition: each entry is "DAYS HH:mm-HH:mm"; splitting on runs of space, colon or
            // dash gives five fields, e.g. "2,3,4,5,6 09:00-17:00" gives days "2,3,4,5,6" and 09,
            // 00, 17, 00. Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric times
            // throw NumberFormatException.
            List<String> days = Arrays.asList(parts[0].split(","));
            // Offsets 0 through 7 cover eight days, so a window on today's weekday that has
            // already ended is still found one week later.
            for (int offset = 0; offset <= 7; offset++) {
                Calendar windowStart = at(now, offset, parts[1], parts[2]);
                Calendar windowEnd = at(now, offset, parts[3], parts[4]);
                // Days are Calendar's DAY_OF_WEEK numbers as text (1 is Sunday). The day is read
                // from the start, because a "24:00" end rolls over to the next day's midnight in
                // the lenient Calendar.
                String day = String.valueOf(windowStart.get(Calendar.DAY_OF_WEEK));
                if (!days.contains(day) || !windowEnd.after(now)) {
                    continue;
                }
                boolean inside = !windowStart.after(now);
                if (inside && (currentEnd == null || windowEnd.before(currentEnd))) {
                    currentEnd = windowEnd;
                }
                // An open window counts as starting now, so with tracking off the job is due at
                // once (delay 0).
                Calendar candidate = inside ? now : windowStart;
                if (nextStart == null || candidate.before(nextStart)) {
                    nextStart = candidate;
                }
            }
        }
        // Stop only when tracking is on and a window holds now; in every other case the job is a
        // start at the next start.
        boolean start = !(enabled && currentEnd != null);
        Calendar next = start ? nextStart : currentEnd;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null when the schedule is empty or no listed day falls within the eight days; any
        // pending job is then cancelled.
        if (next == null) {
            jobScheduler.cancel(JOB_ID);
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ScheduleJobStringDecoder.decode(TSScheduleManagerStringDecoder.decode("")), start);
        // Example: now is Wednesday at 18:00 and the window is "4 09:00-17:00"; the next start is
        // next Wednesday at 09:00, a delay of 6 days and 15 hours.
        long delay = next.getTimeInMillis() - now.getTimeInMillis();
        // Equal minimum latency and deadline make the job due at that delay.
        jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)
                .setExtras(extras)
                .build());
        TSLog.logger.info(TSLog.ok("scheduleNext " + (start ? "start" : "stop") + " at " + next.getTime()));
    }

    private static Calendar at(Calendar now, int offset, String hour, String minute) {
        // Works on a clone, so the caller's now is not changed.
        Calendar time = (Calendar) now.clone();
        time.add(Calendar.DAY_OF_MONTH, offset);
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        time.set(Calendar.MINUTE, Integer.parseInt(minute));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }
}
