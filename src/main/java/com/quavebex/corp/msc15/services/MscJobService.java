/*
 * A job that starts the location service and schedules itself again, forming a chain that runs
 * about once a minute. The chain continues while a session is active and the stored doze level is
 * not NotInterruption; otherwise scheduled jobs are cancelled.
 */
package com.quavebex.corp.msc15.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

import timber.log.Timber;

public class MscJobService extends JobService{

     @Override
     public boolean onStartJob(JobParameters params) {

        MscUtils.writeLog("MscJobService." + "onStartJob", "");

         AppComponents.location.startLocationService(getApplicationContext());
         Context context = getApplicationContext();
         startScheduleJob(context);

        // Under the JobService contract, true means the work continues past this method.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
         MscUtils.writeLog("MscJobService." + "onStopJob", "");
        // Returning true asks the scheduler to reschedule the job when it is stopped.
        return true;
    }

    public static void startScheduleJob(Context context) {
        Timber.d("startScheduleJob",new Object[0]);

        Context appContext = context;

        // The cast requires the context to be the appPedidos application; onStartJob passes the
        // application context.
        if(!((appPedidos) appContext).isSessionActive())
        {
            MscUtils.cancelScheduledJobs(appContext);
            return;
        }

        String value = appContext.getString(R.string.KEY_TYPE_DOZEMODE);
        // The stored long is narrowed to int and mapped to an InterruptionLevel.
        int code = (int) AppComponents.dialogs.getDbLong(appContext,value);
        InterruptionLevel typeDozeMode = InterruptionLevel.fromCode(code);

        if(typeDozeMode.equals(InterruptionLevel.NotInterruption))
        {
            MscUtils.cancelScheduledJobs(appContext);
            return;
        }

            MscUtils.writeLog("Utils.scheduleJob", "");

            // A fixed id, so each new schedule replaces the pending job with the same id instead
            // of adding a second one.
            int JOB_ID = 353535;

            ComponentName serviceName = new ComponentName(appContext, MscJobService.class);

            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
            // Minimum latency and override deadline are both 60000 ms, so the job runs about 60
            // seconds after scheduling.
            builder.setMinimumLatency(60000); // wait a minute
            builder.setOverrideDeadline(60000); // maximum delay

            try {
                JobScheduler jobScheduler = null;
                if (Build.VERSION.SDK_INT >= 23) {
                    jobScheduler = appContext.getSystemService(JobScheduler.class);
                } else {
                    jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                }

                if(jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            }catch (Exception ex){
                MscUtils.writeLog("Utils.scheduleJob.catch", ex.toString());
            }
    }
}
