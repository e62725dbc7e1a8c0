package cn.torrozo.mmwatch.base;

import android.app.Activity;

/**
 * Base of the app's own native screens.
 */
public class BaseActivity extends Activity {
}
