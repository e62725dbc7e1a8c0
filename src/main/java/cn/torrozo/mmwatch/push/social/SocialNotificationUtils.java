/*
 * Checks whether this app holds notification-listener access and, if it doesn't, sends the user to
 * the system screen where that access is granted. init calls isEnabled first and opens the
 * settings activity only on a false result, and only after confirming that some activity can
 * handle the intent. The singleton keeps no state besides itself, so both methods act on whatever
 * Context is passed in.
 */
package cn.torrozo.mmwatch.push.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class SocialNotificationUtils {
    private static SocialNotificationUtils socialNotificationUtils;

    public static SocialNotificationUtils getInstance() {
        if (socialNotificationUtils == null) {
            synchronized (SocialNotificationUtils.class) {
                if (socialNotificationUtils == null) {
                    socialNotificationUtils = new SocialNotificationUtils();
                }
            }
        }
        return socialNotificationUtils;
    }

    /**
     * Settings.Secure key whose value is a colon-separated list of flattened component names, one
     * for each enabled notification listener.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public void init(Context context) {
        Log.w("SocialNotificationUtils", "初始化====================");
        if (!isEnabled(context)) {
            // The literal action string equals the value of
            // Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Without a resolving activity, startActivity would throw ActivityNotFoundException,
            // so on a device lacking this screen init does nothing.
            if (resolveInfo.size() > 0) {
                context.startActivity(intent);
            }
        }
    }


    /**
     * Matches by package only, so any listener component of this app counts: with the package
     * my.pkg, the value "a.b/.X:my.pkg/.Listener" splits into two entries and the second one
     * returns true. A missing or empty setting, and any exception while reading it, give false.
     */
    public boolean isEnabled(Context context) {
        try {
            String pkgName = context.getPackageName();
            final String list = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
            if (!TextUtils.isEmpty(list)) {
                final String[] names = list.split(":");
                for (int i = 0; i < names.length; i++) {
                    // unflattenFromString returns null for a malformed entry; that entry is
                    // skipped and the scan goes on.
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


}
