/*
 * Handles one run of a scheduled job: it reads an enabled flag from the job's extras and, only if
 * scheduling is on in the shared TSConfig, stores that flag, starts or stops tracking to match it,
 * posts a ScheduleEvent with the config JSON on the default EventBus, and asks TSScheduleManager
 * to book the next run from the current time.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ScheduleJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        PersistableBundle extras = jobParameters.getExtras();
        // A missing key reads as false, so the job then takes the stop branch.
        Boolean enabled = extras.getBoolean(ScheduleJobStringDecoder.decode(TSScheduleManagerStringDecoder.decode("")));
        TSLog.logger.debug("");

        TSConfig tsConfig = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        // When scheduling is off, the job ends here without calling scheduleNext, so no further
        // run is booked.
        if (!tsConfig.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobStringDecoder.decode(TSScheduleManagerStringDecoder.decode(""))));
            stopSelf();
            // Passing false declines a system retry; follow-up runs are booked only through
            // scheduleNext.
            jobFinished(jobParameters, false);
            return true;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobStringDecoder.decode(TSScheduleManagerStringDecoder.decode("")) + enabled));
        // Stored before the start/stop call so that toJson and the getEnabled read below see the
        // new state.
        tsConfig.setEnabled(enabled);

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        EventBus.getDefault().post(new ScheduleEvent(enabled, tsConfig.toJson()));

        TSScheduleManager scheduleManager = TSScheduleManager.getInstance(this);
        scheduleManager.scheduleNext(Calendar.getInstance(Locale.US), tsConfig.getEnabled());
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        TSLog.logger.debug("");
        // Returning true asks the system to reschedule a job it stopped early.
        return true;
    }
}
