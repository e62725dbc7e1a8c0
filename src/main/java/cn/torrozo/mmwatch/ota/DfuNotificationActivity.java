package cn.torrozo.mmwatch.ota;

import android.content.Intent;
import android.os.Bundle;

import cn.torrozo.mmwatch.MainActivity;
import cn.torrozo.mmwatch.base.BaseActivity;

/**
 * Target of the DFU notification: opens the app, unless it is open already, and finishes.
 */
public class DfuNotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When nothing of the app lies under this activity, the app is started; otherwise
        // finishing returns to the screen already open.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
