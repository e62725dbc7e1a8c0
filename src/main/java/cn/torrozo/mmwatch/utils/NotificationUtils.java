package cn.torrozo.mmwatch.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import cn.torrozo.mmwatch.push.MySocialNotification;
import cn.torrozo.mmwatch.push.social.SocialNotificationUtils;

import java.util.List;

public class NotificationUtils {

    /**
     * Makes sure the system has MySocialNotification bound: when it is not running in this
     * process, turning the component off and on again makes the system bind it anew.
     */
    public static void ensureCollectorRunning(Context context) {
        ComponentName collector = new ComponentName(context, MySocialNotification.class);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no count limit can hide the
        // collector.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        // A null list is treated as the collector not running.
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                // Only a record in this process counts; the same component under another pid does
                // not.
                if (service.service.equals(collector) && service.pid == Process.myPid()) {
                    return;
                }
            }
        }
        Log.w("NotificationUtils", "notification collector is not running, rebinding");
        PackageManager pm = context.getPackageManager();
        // Disable must come first, since enabling an already enabled component changes nothing;
        // DONT_KILL_APP keeps this process alive through both changes.
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(collector, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * True when this app has notification-listener access.
     */
    public static boolean isEnabled(Context context) {
        return SocialNotificationUtils.getInstance().isEnabled(context);
    }
}
