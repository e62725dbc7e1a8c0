/*
 * Listens for the app's new-notification and delete-notification broadcasts and turns each
 * new-notification intent into a React Native event named Notification. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it lives exactly as long as the service.
 * PushNotificationService stops and restarts this service on each of its own starts. For each
 * notification type, the extras type, name, context, time and count are copied into a WritableMap
 * and handed to sendNotificationsToRN, which emits the map through the application's React
 * context.
 */
package cn.torrozo.mmwatch.push.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MyPushMsgService extends Service {
    private String TAG = this.getClass().getSimpleName();
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"MessageEvent--->>>注册广播接受者0");
        registerMsg();
    }

    public void registerMsg() {
        Log.e(TAG,"MessageEvent--->>>注册广播接受者1");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainApplication.getInstance().getNewNotification());
        intentFilter.addAction(MainApplication.getInstance().getDelNotification());
        // Only senders holding the app's NOTIFICATION permission can deliver these actions. The
        // filter also lets onReceive see only the two actions added above, so getAction is not
        // null there.
        registerReceiver(notificationReceiver, intentFilter, getPackageName() + ".permission.NOTIFICATION", null);
        Log.e(TAG,"MessageEvent--->>>注册广播接受者2");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"MessageEvent--->>>注销广播接受者");
        // Pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws, so registerMsg must have run before this.
        unregisterReceiver(notificationReceiver);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,"MessageEvent--->>>进入广播接受者" + intent.getAction());
            Log.e(TAG,"MessageEvent--->>>进入广播接受者" + MainApplication.getInstance().getNewNotification());
            // A new-notification intent without a type extra matches neither branch and is
            // dropped. Types not listed in the switch are ignored the same way.
            if (intent.getAction().equals(MainApplication.getInstance().getNewNotification()) && intent.getStringExtra("type") != null) {//新来通知的广播

                // The type string is read again for the switch. The null check above keeps this
                // switch on a string from throwing.
                switch (intent.getStringExtra("type")) {
                    case "CALL"://来电
                        Log.e(TAG,"MessageEvent--->>>" + intent.getStringExtra("name"));
                        WritableMap map_message_call = Arguments.createMap();
                        map_message_call.putString("type", "CALL");
                        map_message_call.putString("name", intent.getStringExtra("name"));
                        sendNotificationsToRN(map_message_call);
                        break;
                    // The call-end event carries only its type. The name extra is logged but not
                    // forwarded.
                    case "CALL_END"://来电结束
                        Log.e(TAG,"MessageEvent--->>>" + intent.getStringExtra("name"));
                        WritableMap map_message_call_end = Arguments.createMap();
                        map_message_call_end.putString("type", "CALL_END");
                        sendNotificationsToRN(map_message_call_end);
                        break;
                    case "MISS_CALL"://未接来电
                        Log.e(TAG,"MessageEvent--->>> 未接来电：" + intent.getStringExtra("name") + "，:数量：" + intent.getIntExtra("count",0));
                        // A missing count extra reads as 0, and with count 0 the map is built but
                        // not sent. For example, count 2 yields counts "2" and the event is
                        // emitted.
                        int count = intent.getIntExtra("count",0);
                        WritableMap map_message_miss_call = Arguments.createMap();
                        map_message_miss_call.putString("type", "MISS_CALL");
                        map_message_miss_call.putString("name", intent.getStringExtra("name"));
                        map_message_miss_call.putString("counts", String.valueOf(count));
                        if(count > 0){
                            sendNotificationsToRN(map_message_miss_call);
                        }
                        break;
                    case "SMS"://短信
                        Log.e(TAG,"MessageEvent--->>>" + intent.getStringExtra("name") + "，内容:" + intent.getStringExtra("context") + "，时间："
                                + intent.getStringExtra("time") + "，未读条数：" + intent.getIntExtra("count",0));
                        WritableMap map_message_sms = Arguments.createMap();
                        map_message_sms.putString("type", "SMS");
                        map_message_sms.putString("name", intent.getStringExtra("name"));
                        map_message_sms.putString("context", intent.getStringExtra("context"));
                        map_message_sms.putString("time", intent.getStringExtra("time"));
                        // Counts reach JavaScript as strings, so an int extra of 3 becomes "3".
                        map_message_sms.putString("counts", String.valueOf(intent.getIntExtra("count",0)));
                        sendNotificationsToRN(map_message_sms);
                        break;
                    case "SOCIAL_MEDIA"://社交媒体
                        WritableMap map_message_social_media = Arguments.createMap();
                        map_message_social_media.putString("type", "SOCIAL_MEDIA");
                        // The subType extra is forwarded under the key whatType, so the JavaScript
                        // side must read it from that key.
                        map_message_social_media.putString("whatType", intent.getStringExtra("subType"));
                        map_message_social_media.putString("name", intent.getStringExtra("name"));
                        map_message_social_media.putString("context", intent.getStringExtra("context"));
                        map_message_social_media.putString("time", intent.getStringExtra("time"));
                        map_message_social_media.putString("counts", String.valueOf(intent.getIntExtra("count",0)));
                        sendNotificationsToRN(map_message_social_media);
                        break;
                    // Calendar events carry no name; only the context, time and count extras are
                    // forwarded.
                    case "CALENDAR"://日历
                        WritableMap map_message_calendar = Arguments.createMap();
                        map_message_calendar.putString("type", "CALENDAR");
                        map_message_calendar.putString("context", intent.getStringExtra("context"));
                        map_message_calendar.putString("time", intent.getStringExtra("time"));
                        map_message_calendar.putString("counts", String.valueOf(intent.getIntExtra("count",0)));
                        sendNotificationsToRN(map_message_calendar);
                        break;
                    case "EMAIL"://邮箱
                        Log.e(TAG,"MessageEvent--->>>" + intent.getStringExtra("name") + "，内容:" + intent.getStringExtra("context") + "，时间："
                                + intent.getStringExtra("time") + "，未读条数：" + intent.getIntExtra("count",0));
                        WritableMap map_message_email = Arguments.createMap();
                        map_message_email.putString("type", "EMAIL");
                        map_message_email.putString("name", intent.getStringExtra("name"));
                        map_message_email.putString("context", intent.getStringExtra("context"));
                        map_message_email.putString("time", intent.getStringExtra("time"));
                        map_message_email.putString("counts", String.valueOf(intent.getIntExtra("count",0)));
                        sendNotificationsToRN(map_message_email);
                        break;
                }
            } else if (intent.getAction().equals(MainApplication.getInstance().getDelNotification())) {

            }
        }
    };

    /**
     * 给RN层发送消息通知
     *
     * @param map_message 消息对象
     */
    public void sendNotificationsToRN(WritableMap map_message) {
        Log.e(TAG,"MessageEvent--->>> 进入发送推送到RN层");
            if (map_message != null) {
                // Emits on RCTDeviceEventEmitter, which delivers the map to JavaScript listeners
                // subscribed to the Notification event. A null map is skipped without any event.
                MainApplication.reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("Notification", map_message);
            }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means this service can only be started, not bound.
        return null;
    }

}
