/*
 * Supplies React Native with the app's native modules, all built on the one bridge context passed
 * in; every call creates new instances, and JS reaches each one under the name its getName
 * returns.
 */
package cn.torrozo.mmwatch;

import cn.torrozo.mmwatch.ble.BLEModel;
import cn.torrozo.mmwatch.extra.Contact;
import cn.torrozo.mmwatch.otherLogin.OtherLogin;
import cn.torrozo.mmwatch.share.ShareModel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules: BLEModel, Contacts, NativeShare and OtherLogin.
 */
public class MmwatchPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // This order is the order the test bridge records the modules in, and AppStartTest checks
        // it.
        return Arrays.<NativeModule>asList(
                new BLEModel(reactContext),
                new Contact(reactContext),
                new ShareModel(reactContext),
                new OtherLogin(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The app adds no native UI components, so React Native gets an empty, unmodifiable list.
        return Collections.emptyList();
    }
}
