/*
 * Runs as a foreground service that watches phone-call and SMS events. It rebroadcasts each event,
 * inside the app's own package, as a new-notification intent that MyPushMsgService turns into a
 * JavaScript event. onCreate sets up the call and SMS listeners and the binder. onStartCommand
 * goes foreground, restarts MyPushMsgService and, on the first start only, binds to SubService and
 * registers a screen-state receiver. SubService binds back, and each side restarts and rebinds the
 * other when its connection drops.
 */
package cn.torrozo.mmwatch.push.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.torrozo.lemovt.push.services.RemoteConnection;
import cn.torrozo.mmwatch.MainActivity;
import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.R;
import cn.torrozo.mmwatch.push.entity.SmsInfo;
import cn.torrozo.mmwatch.push.interfaces.MessageListener;
import cn.torrozo.mmwatch.push.interfaces.PhoneCallback;
import cn.torrozo.mmwatch.push.notification.PhoneUtils;
import cn.torrozo.mmwatch.push.notification.SMSUtils;
import cn.torrozo.mmwatch.receiver.OnePixReceiver;
import cn.torrozo.mmwatch.utils.NotificationUtils;

public class PushNotificationService extends Service {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set in onStartCommand and reused by onDestroy to stop the same service.
     */
    private Intent myPushMsgService;
    private PhoneUtils phoneUtils;
    private SMSUtils smsUtils;
    /**
     * Binder returned from onBind to any client, including SubService when it binds here.
     */
    private MyBinder binder;
    private MyServiceConnection conn;

    @Override
    public IBinder onBind(Intent intent) {
        //绑定Service传递的Binder对象
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        if(binder == null) {
            binder = new MyBinder();
        }
        conn = new MyServiceConnection();
        phoneUtils = new PhoneUtils(this);
        phoneUtils.onCalling(new PhoneCallback() {
            @Override
            public void callingCallBack(String name) {
                Log.i(TAG, "---->>calling:" + name);
                // putExtraData sets this app's package on the intent, so only receivers inside
                // this app get these broadcasts.
                Intent intent = new Intent(MainApplication.getInstance().getNewNotification());

                putExtraData(intent, "CALL", name, 0);
                sendBroadcast(intent);
            }

            @Override
            public void hookCallBack() {
                Log.i(TAG, "---->>hook calling");
                Intent intent = new Intent(MainApplication.getInstance().getNewNotification());

                // The name extra is stored as null here, and MyPushMsgService forwards only the
                // type for CALL_END.
                putExtraData(intent, "CALL_END", null, 0);

                sendBroadcast(intent);
            }

            @Override
            public void missCallBack(String nameNum, int count) {
                Log.i(TAG, "---->>call back:" + nameNum + ":" + count);
                Intent intent = new Intent(MainApplication.getInstance().getNewNotification());

                putExtraData(intent, "MISS_CALL", nameNum, count);

                sendBroadcast(intent);
            }

            // The extra keys type, name and count are exactly what MyPushMsgService reads back, so
            // renaming one here needs the same change there.
            private void putExtraData(Intent intent, String type, String name, int count) {
                Log.i(TAG, "---->>type:" + type + "---->>name:" + name + "---->>count:" + count);
                intent.setPackage(getPackageName());
                intent.putExtra("type", type);
                intent.putExtra("name", name);
                intent.putExtra("count", count);
            }

        });

        smsUtils = new SMSUtils(this);
        smsUtils.setOnReceivedMessageListener(new MessageListener() {
            @Override
            public void OnReceived(SmsInfo message) {
                Log.i(TAG, "message==" + message.toString());
                String name ;
                // An SMS whose sender name is null or empty is labelled with its phone number
                // instead.
                if (message.getName() != null && !message.getName().equals("")) {
                    name = message.getName();
                } else {
                    name = message.getPhoneNumber();
                }

                Intent intent = new Intent(MainApplication.getInstance().getNewNotification());
                intent.setPackage(getPackageName());
                intent.putExtra("type", "SMS");
                intent.putExtra("name", name);
                intent.putExtra("context", message.getSmsbody());
                intent.putExtra("time", message.getDate());
                intent.putExtra("count", message.getCounts());
                sendBroadcast(intent);

            }

            @Override
            public void OnReceivedCounts(int i) {

            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "消息推送onStartCommand");
        myStartForeground();
        myPushMsgService = new Intent(this,MyPushMsgService.class);
        // Stopping before starting makes MyPushMsgService go through onDestroy and onCreate again,
        // so its receiver is unregistered and registered afresh on every start of this service.
        stopService(myPushMsgService);
        startService(myPushMsgService);
        NotificationUtils.ensureCollectorRunning(this);
        // Each later start finds the receiver and the binding in place; onDestroy undoes both once.
        if (onePixReceiver == null) {
            // BIND_IMPORTANT is used without BIND_AUTO_CREATE, so this binding attaches only while
            // SubService is already running.
            bindService(new Intent(this, SubService.class), conn, Context.BIND_IMPORTANT);
            onePixReceiver = new OnePixReceiver();
            IntentFilter filter_close = new IntentFilter();
            filter_close.addAction(Intent.ACTION_SCREEN_OFF);
            filter_close.addAction(Intent.ACTION_SCREEN_ON);
            filter_close.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(onePixReceiver, filter_close);
        }

        return START_STICKY; //指定当系统杀掉service后android系统重新创建service
    }

    private OnePixReceiver onePixReceiver;

    private void myStartForeground() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
        Intent nfIntent = new Intent(this, MainActivity.class); //点击后跳转的界面，可以设置跳转数据
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0); // 设置PendingIntent
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)) // 设置下拉列表中的图标(大图标)
                .setContentTitle("Message Notify") // 设置下拉列表里的标题
                .setSmallIcon(R.drawable.ic_launcher) // 设置状态栏内的小图标
                .setWhen(System.currentTimeMillis()) // 设置该通知发生的时间
                .setContentIntent(pendingIntent); // 设置PendingIntent
        // Id 101 identifies the ongoing notification, so a later call with the same id replaces it
        // rather than adding a second one.
        startForeground(101, builder.build());
        Log.e(TAG,"创建前台服务成功");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting onePixReceiver to null lets a later onStartCommand register the receiver and
        // bind again.
        if (onePixReceiver != null) {
            unregisterReceiver(onePixReceiver);
            unbindService(conn);
            onePixReceiver = null;
        }
        stopService(myPushMsgService);
        stopForeground(true);
        stopSelf();
        Log.d(TAG, "onDestroy");
        if (phoneUtils != null) {
            phoneUtils.unlistenPhoneState();
        }
        if (smsUtils != null) {
            smsUtils.unlistenSMS();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runs the same teardown as onDestroy in place, including stopForeground and removing the
        // phone and SMS listeners.
        onDestroy();
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
    }

    public class LocalBinder extends Binder {
        private LocalBinder() {
        }

        public PushNotificationService getService() {
            return PushNotificationService.this;
        }
    }

    class MyBinder extends RemoteConnection.Stub {
        @Override
        public String getProcessName() throws RemoteException {
            // Returns the fixed text SubService to any client that asks for the process name
            // through this binder.
            return "SubService";
        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "SubService建立连接成功！");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "LocalService服务被干掉了~~~~断开连接！");
            // startService comes first because the rebind below, without BIND_AUTO_CREATE, does
            // not create SubService by itself.
            startService(new Intent(PushNotificationService.this, SubService.class));
            bindService(new Intent(PushNotificationService.this, SubService.class), conn, Context.BIND_IMPORTANT);
        }
    }

}
