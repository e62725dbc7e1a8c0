/*
 * Starts the app under Robolectric and checks that MainActivity is resumed with a React root view
 * as its content, and that the app's package yields its four modules.
 */
package cn.torrozo.mmwatch;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class AppStartTest {

    @Test
    public void appStartsAndItsPackageCreatesTheModules() throws Exception {
        // false stops the bridge from printing events and promise results.
        JsBridge bridge = JsBridge.started(false);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(bridge.activity instanceof MainActivity);
        assertTrue(bridge.activity.isResumed());
        ViewGroup content = bridge.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
        // The key order is the package's creation order, because the bridge keeps modules in a
        // LinkedHashMap keyed by getName.
        assertEquals(Arrays.asList("BLEModel", "Contacts", "NativeShare", "OtherLogin"),
                Arrays.asList(bridge.modules.keySet().toArray()));
        // Lets any host-destroy listeners among the modules run their teardown before the test
        // ends.
        bridge.context.onHostDestroy();
    }
}
