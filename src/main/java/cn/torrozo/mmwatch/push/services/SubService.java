/*
 * Partner of PushNotificationService. Each start binds to it, and when that connection drops this
 * service starts PushNotificationService again and rebinds, so either service brings the other
 * back. onBind returns a binder that reports this class's simple name.
 */
package cn.torrozo.mmwatch.push.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.torrozo.lemovt.push.services.RemoteConnection;

public class SubService extends Service{
    public static final String TAG = "daemonlog";
    private MyBinder binder;
    private MyServiceConnection conn;

    @Override
    public IBinder onBind(Intent intent) {
        //绑定Service传递的Binder对象
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(binder == null) {
            binder = new MyBinder();
        }
        conn = new MyServiceConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Binds on every start with the same connection. BIND_IMPORTANT alone does not create
        // PushNotificationService, which is why the disconnect handler starts it first.
        bindService(new Intent(SubService.this, PushNotificationService.class), conn, Context.BIND_IMPORTANT);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(conn);
    }

    class MyBinder extends RemoteConnection.Stub {

        @Override
        public String getProcessName() throws RemoteException {
            return SubService.class.getSimpleName();
        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "SubService建立连接成功！");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only a lost connection triggers the restart; onServiceConnected just logs.
            Log.i(TAG, "LocalService服务被干掉了~~~~断开连接！");
            startService(new Intent(SubService.this, PushNotificationService.class));
            bindService(new Intent(SubService.this, PushNotificationService.class), conn, Context.BIND_IMPORTANT);
        }
    }
}
