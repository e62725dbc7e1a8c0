package cn.torrozo.mmwatch;

import com.facebook.soloader.SoLoader;

/**
 * MainApplication as Robolectric hosts it: Robolectric gives the app no native library folder, so
 * SoLoader runs in its test mode (React Native's native libraries can't load here anyway).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Test mode has to be set before the app's own startup runs.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
