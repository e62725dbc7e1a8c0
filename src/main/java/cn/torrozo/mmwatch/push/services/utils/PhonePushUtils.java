/*
 * Keeps one process-wide helper that binds a Context to PushNotificationService and holds the
 * service object it hands back. init starts the bind, the connection callback stores the service
 * taken from its LocalBinder, and unlistenPhone undoes the bind. unlistenPhone must follow init on
 * the same Context, because the platform throws when unbinding a connection that was never bound
 * there.
 */
package cn.torrozo.mmwatch.push.services.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.torrozo.mmwatch.push.services.PushNotificationService;

public class PhonePushUtils {
    private static PhonePushUtils phonePushUtils;

    /**
     * Double-checked lazy creation: the outer check skips the lock once the instance exists, and
     * the inner check stops two racing callers from both constructing it.
     */
    public static PhonePushUtils getInstance() {
        if (phonePushUtils == null) {
            synchronized (PhonePushUtils.class) {
                if (phonePushUtils == null) {
                    phonePushUtils = new PhonePushUtils();
                }
            }
        }
        return phonePushUtils;
    }

    public void init(Context context) {
        Log.w("PhonePushUtils", "初始化====================");
        Intent intent = new Intent(context, PushNotificationService.class);
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while bound; the
        // reference arrives later through serviceConnection, so pushNotificationService is still
        // null right after this returns.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private PushNotificationService pushNotificationService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only while the service runs in this process and returns its
            // LocalBinder from onBind.
            pushNotificationService = ((PushNotificationService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process dies; the binding stays registered, and the field
            // stays null until onServiceConnected fires again.
            pushNotificationService = null;
        }
    };

    public void unlistenPhone(Context context) {
        context.unbindService(serviceConnection);
    }

}
