package cn.torrozo.mmwatch;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class AppStartTest {

    @Test
    public void appStartsAndItsPackageCreatesTheModules() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().findViewById(android.R.id.content) != null);
        android.view.ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);

        JsBridge bridge = new JsBridge(RuntimeEnvironment.getApplication(), false);
        assertEquals(Arrays.asList("BLEModel", "Contacts", "NativeShare", "OtherLogin"),
                Arrays.asList(bridge.modules.keySet().toArray()));
    }
}
