/*
 * Schedules a periodic job through JobScheduler. Each run of that job checks, by class name,
 * whether PushNotificationService and SubService appear among the running services, and starts
 * both when either one is missing. Every start of this service schedules one more job, and the job
 * finishes as soon as those start calls return.
 */
package cn.torrozo.mmwatch.push.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 *  Lollipop系统以上使用的服务
 */

@SuppressLint("NewApi")
public class JobHandleService extends JobService {
    /**
     * Job id for the next JobInfo. It starts at 0 and rises by one per getJobInfo call, so each
     * start of this instance schedules its job under a new id.
     */
    private int kJobId = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("daemonlog","jobService create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("daemonlog","jobService start");
        scheduleJob(getJobInfo());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("daemonlog","job start");
        // If either expected name is absent, both services are started. Starting a service that
        // already runs only delivers another onStartCommand to it. The expected name is built from
        // the app's package name plus a fixed suffix.
        if(!isServiceWork(this,getPackageName()+".push.services.PushNotificationService") || !isServiceWork(this,getPackageName()+".push.services.SubService")) {
            startService(new Intent(this, PushNotificationService.class));
            startService(new Intent(this,SubService.class));
        }
        // False tells the scheduler the work is already done, so jobFinished never has to be
        // called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("daemonlog","job stop");
        // True asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }
    public void scheduleJob(JobInfo jobInfo) {
        Log.i("daemonlog","Scheduling job");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }
    public JobInfo getJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(kJobId++, new ComponentName(this, JobHandleService.class));
        //只在允许网络情况下执行
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        //是否插入了电源
        builder.setRequiresCharging(false);
        //设备是否处于空闲模式
        builder.setRequiresDeviceIdle(false);
        //周期设为10毫秒
        builder.setPeriodic(10);
        return builder.build();
    }
    public  boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running services are returned, and a service beyond that limit is treated as
        // not running.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(100);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
}
