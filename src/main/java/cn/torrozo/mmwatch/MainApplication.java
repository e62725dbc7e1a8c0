package cn.torrozo.mmwatch;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.polidea.rxandroidble.RxBleClient;
import com.umeng.socialize.UMShareAPI;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * The bridge context of the running React instance, set by BLEModel when it is created.
     */
    public static ReactApplicationContext reactApplicationContext;
    private static MainApplication instance;
    private RxBleClient rxBleClient;

    /**
     * Developer support off: no dev menu, and the JS bundle packaged with the app is loaded.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MmwatchPackage adds the app's own native modules next to the core React Native ones.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new MmwatchPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
        // One RxBleClient for the whole process; getRxBleClient hands out this one to every
        // caller.
        rxBleClient = RxBleClient.create(this);
        // React Native's native libraries are loaded through SoLoader, so it must be set up before
        // any React instance starts.
        SoLoader.init(this, /* native exopackage */ false);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static RxBleClient getRxBleClient(Context context) {
        // The cast holds for any context of this app, since its application object is a
        // MainApplication.
        return ((MainApplication) context.getApplicationContext()).rxBleClient;
    }

    public static UMShareAPI getShareAPI(Context context) {
        return UMShareAPI.get(context);
    }

    /**
     * Broadcast action of the connect result; its "connect_message" extra tells the outcome.
     */
    public String getConnectMessage() {
        // Prefixed with the package name so the action is this app's own.
        return getPackageName() + ".CONNECT_MESSAGE";
    }

    /**
     * Broadcast action of a new call, SMS or app notification for JS.
     */
    public String getNewNotification() {
        return getPackageName() + ".NEW_NOTIFICATION";
    }

    /**
     * Broadcast action of a removed notification.
     */
    public String getDelNotification() {
        return getPackageName() + ".DEL_NOTIFICATION";
    }
}
