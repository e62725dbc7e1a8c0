package cn.torrozo.mmwatch;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript side registers its root component under.
        return "mmwatch";
    }
}
