package cn.torrozo.mmwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.torrozo.mmwatch.base.BaseActivity;

/**
 * A one-pixel activity started while the screen is off, so that the process keeps a foreground
 * activity; it finishes on the "FinishActivity" broadcast that OnePixReceiver sends when the screen
 * comes on.
 */
public class OnePixActivity extends BaseActivity {

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Pinned to the top-left corner; with the 1x1 size set below, the window covers a single
        // pixel.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // The action is a plain string, not package-prefixed; registered for this instance's
        // lifetime only.
        registerReceiver(finishReceiver, new IntentFilter("FinishActivity"));
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate and done before super.onDestroy, while the
        // activity is still a live context.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
