/*
 * Launches OnePixActivity in a new task when the screen turns off, and sends a broadcast with
 * action "FinishActivity" when it turns on. Screen on/off broadcasts reach only receivers
 * registered in code, never ones declared in the manifest.
 */
package cn.torrozo.mmwatch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torrozo.mmwatch.activity.OnePixActivity;

public class OnePixReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Intent onepixIntent = new Intent(context, OnePixActivity.class);
			// This flag is required because the receiver's Context is not an Activity.
			onepixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(onepixIntent);
			Log.d("TAG", "-------screen off");
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Intent finishIntent = new Intent("FinishActivity");
			context.sendBroadcast(finishIntent);
			Log.d("TAG", "------screen on");
		}
	}

}
