/*
 * Receives headless JavaScript task intents but returns no task configuration for any of them, so
 * the base service never starts a JavaScript task.
 */
package cn.torrozo.mmwatch.push.services;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class RNNotifyServices extends HeadlessJsTaskService {
    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Log.e("是否发送","是否发送");
        return null;
    }
}
