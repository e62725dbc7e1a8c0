/*
 * Gives tests a ReactApplicationContext whose CatalystInstance is a dynamic proxy. Asking that
 * proxy for a JS module yields a second proxy that appends each emitted event to a list, and
 * asking it for queues yields a real queue configuration. The modules come from the app's own host
 * and package, so a test sees exactly what the app registers. StartExample uses the helpers in
 * order: it starts, calls a module with a recorded promise, pumps the main looper until an event
 * or a settlement appears, and then reads it.
 */
package cn.torrozo.mmwatch;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The JavaScript side's part, which can't run here: a bridge context that records (and, for the
 * example, prints) each event emitted to JS, the app's modules created through the app's own
 * ReactNativeHost and package, and promises that record how they were settled.
 */
public class JsBridge {
    /**
     * Every module created below shares this context, and any JS module fetched from it is the
     * event proxy.
     */
    public final ReactApplicationContext context;
    /**
     * Keyed by each module's getName, in creation order.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Each entry is the argument array of one emit call, [event name, data]; a copy-on-write list
     * lets modules emit from background threads while the test thread reads.
     */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public Activity activity;
    /**
     * Read by both the event proxy and each Result, so one flag controls all printing.
     */
    private final boolean print;

    @SuppressWarnings("unchecked")
    public JsBridge(Application app, boolean print) throws Exception {
        this.print = print;
        context = new ReactApplicationContext(app);
        // Real message-queue threads for JS and native modules, so module code that posts to those
        // queues actually runs; exceptions on them are only printed.
        final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> e.printStackTrace());
        // Whatever method is invoked on the emitter, normally emit, is recorded together with its
        // arguments.
        final Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class}, (p, m, args) -> {
                    events.add(args);
                    if (print) System.out.println("JS event " + args[0] + ": " + args[1]);
                    return null;
                });
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CatalystInstance.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getJSModule": return emitter;
                        case "getReactQueueConfiguration": return queues;
                        // Every other call does nothing; boolean methods get false because a null
                        // cannot be unboxed to a primitive.
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                }));
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected, so it is reached by reflection; it returns the same list the
        // app gives React Native.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // Only the app's own package is used, and the modules of MainReactPackage are left
            // out.
            if (reactPackage instanceof MmwatchPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    /** Launches MainActivity as Android does and hands it to a new bridge as React Native does on resume. */
    public static JsBridge started(boolean print) throws Exception {
        // setup() runs create, start and resume, so ReactActivity has built its root view before
        // the bridge exists.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge bridge = new JsBridge(RuntimeEnvironment.getApplication(), print);
        bridge.activity = activity;
        // Without this, the context has no current activity, and modules that need one find none.
        bridge.context.onHostResume(activity);
        return bridge;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // The cast is unchecked, so asking for the wrong type fails only where the result is used,
        // for example when module("BLEModel") is assigned to a BLEModel variable.
        return (T) modules.get(name);
    }

    /** The data of each event of that name emitted so far. */
    public List<Object> data(String name) {
        List<Object> data = new ArrayList<>();
        // Events are scanned in emit order, so the list is in time order.
        for (Object[] event : events) if (event[0].equals(name)) data.add(event[1]);
        return data;
    }

    public Result promise(String call) {
        return new Result(call);
    }

    /** A promise handed to a module method; records resolve(value) or reject(code, ...). */
    public class Result {
        /**
         * These fields are volatile because a module may settle from another thread while await
         * polls on the test thread; settled holds the method name, "resolve" or "reject".
         */
        public volatile String settled;
        public volatile Object value;
        public volatile Object[] args;
        public final Promise promise;

        Result(final String call) {
            promise = (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Promise.class},
                    (p, m, args) -> {
                        this.args = args;
                        // For reject this is the code, its first argument, and args keeps all of
                        // them; a second settle overwrites the first.
                        value = args[0];
                        settled = m.getName();
                        if (print) System.out.println(call + " -> " + settled + " " + java.util.Arrays.toString(args));
                        return null;
                    });
        }
    }

    /** Runs the main looper until the condition holds, for at most seconds. */
    public static boolean await(double seconds, BooleanSupplier condition) throws InterruptedException {
        // With seconds = 3, the deadline is now plus 3,000,000,000 ns.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            // On timeout it returns false instead of throwing, so a caller that ignores the result
            // simply goes on.
            if (System.nanoTime() > end) return false;
            // Idling the main looper runs work posted there, such as results observed on the main
            // thread, and the sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** React Native's maps and arrays without its native library. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        public static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }
}
