/*
 * Exposes third-party social login to React Native as the "OtherLogin" module, backed by the UMeng
 * UMShareAPI. login maps a platform string to a SHARE_MEDIA value and asks the SDK for that user's
 * profile, passing a listener that settles the JS promise. The constructor registers the module
 * for activity results, and onActivityResult forwards them to UMShareAPI so the SDK receives
 * results returned to the current activity.
 */
package cn.torrozo.mmwatch.otherLogin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class OtherLogin extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    private UMShareAPI umShareAPI;

    public OtherLogin(ReactApplicationContext reactContext) {
        super(reactContext);
        umShareAPI = MainApplication.getShareAPI(reactContext);
        // Registering here is what makes onActivityResult below receive results of activities
        // started from the current one.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @ReactMethod
    public void login(String platformName, Promise promise){
        Log.e("platformName",platformName);
        // Accepted names are "qqchat", "wechat", "facebook" and "twitter", matched exactly. Any
        // other name makes no SDK call and leaves the promise unsettled, and a null name throws on
        // equals.
        if(platformName.equals("qqchat")) {
            umShareAPI.getPlatformInfo(getCurrentActivity(),SHARE_MEDIA.QQ,new MyUMAuthListener(promise));
        } else if(platformName.equals("wechat")) {
            umShareAPI.getPlatformInfo(getCurrentActivity(),SHARE_MEDIA.WEIXIN,new MyUMAuthListener(promise));
        } else if(platformName.equals("facebook")) {
            umShareAPI.getPlatformInfo(getCurrentActivity(),SHARE_MEDIA.FACEBOOK,new MyUMAuthListener(promise));
        } else if(platformName.equals("twitter")) {
            umShareAPI.getPlatformInfo(getCurrentActivity(),SHARE_MEDIA.TWITTER,new MyUMAuthListener(promise));
        }
    }

    /**
     * A new listener is made for each login call and bound to that call's promise, so each request
     * settles its own promise.
     */
    class MyUMAuthListener implements UMAuthListener {
        private Promise promise;

        public MyUMAuthListener(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            Log.e("onComplete","onComplete");
            // Copies four profile fields into a JS map; a key absent from the SDK's map is written
            // as null.
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("uid",map.get("uid"));
            writableMap.putString("name",map.get("name"));
            writableMap.putString("gender",map.get("gender"));
            writableMap.putString("iconurl",map.get("iconurl"));
            promise.resolve(writableMap);
            Log.e("onComplete1","onComplete1");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            promise.reject("failed", throwable);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            // A cancelled login is rejected with the same code "failed" as an error, with the
            // message "error".
            promise.reject("failed","error");
        }
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        Log.e("onActivityResult","<<<-----onActivityResult");
        // Hands the request code, result code and data to the SDK unchanged, whatever activity
        // produced them.
        UMShareAPI.get(getReactApplicationContext()).onActivityResult(requestCode, resultCode, intent);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public String getName() {
        // Name under which JS reaches this module.
        return "OtherLogin";
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
