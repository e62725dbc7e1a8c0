/*
 * Watches the phone's call state and turns transitions into PhoneCallback events. The constructor
 * registers the inner listener at once, while the callback is attached later through onCalling;
 * every callback call is guarded by a null check, so events before that are not delivered.
 * callingState keeps the previous state, so a change from ringing to idle counts as a missed call
 * and a change from ringing to off-hook counts as an answer. A missed call is reported 300 ms
 * later on a Timer thread, after the caller's name is resolved and the new missed entries in the
 * call log are counted. unlistenPhoneState detaches the listener.
 */
package cn.torrozo.mmwatch.push.notification;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.torrozo.mmwatch.push.interfaces.PhoneCallback;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneUtils {

    private MyPhoneStateListener listener;
    private Context contexts;
    private TelephonyManager telephonyManager;
    private PhoneCallback phoneCallback;
    /**
     * Name or number of the latest ringing caller, written only in the ringing branch.
     */
    private String contacts="";
    /**
     * Previous call state; 0 equals TelephonyManager.CALL_STATE_IDLE, so the first event is never
     * taken as leaving the ringing state.
     */
    private int callingState=0;

    public PhoneUtils(Context contexts){
        this.contexts=contexts;
        telephonyManager = (TelephonyManager) contexts.getSystemService(Service.TELEPHONY_SERVICE);
        listener = new MyPhoneStateListener();
        // Listening starts as soon as the object is built and lasts until unlistenPhoneState is
        // called.
        telephonyManager.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Replaces any earlier callback; a missed-call report already scheduled uses whichever
     * callback is set when it runs.
     */
    public void onCalling(PhoneCallback phoneCallback){
        this.phoneCallback = phoneCallback;
    }

    public void unlistenPhoneState() {
        if (telephonyManager != null && listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.i("PhoneCallState",incomingNumber+"999");
            // Both transition checks must read callingState before it is overwritten below, or no
            // missed call or answer would ever be detected.
            if(callingState==TelephonyManager.CALL_STATE_RINGING&&state==TelephonyManager.CALL_STATE_IDLE){
                //如果上一状态为响铃，当前状态为闲置，则为未接电话
                Log.v("PhoneCallState","push miss call person");
                // Each missed call gets its own Timer; cancelling it inside run ends that timer's
                // thread after the single task.
                Timer timer=new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // A local, not the field, so a call ringing meanwhile can't change the
                            // caller that this missed call reports.
                            // The lookup returns the number itself when no contact matches, so
                            // contacts falls back to the raw number.
                            String contacts = PhoneUtils.getContactNameByNumber(contexts, incomingNumber);
                            if(contacts!=null &&contacts.equals("")){
                                contacts = incomingNumber;
                            }
                            queryCallingLog(contexts,contacts);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                        timer.cancel();
                    }
                },300);

            }

            // Answering fires hookCallBack here; the off-hook branch below only logs, so this is
            // the only report of an answer.
            if(callingState==TelephonyManager.CALL_STATE_RINGING&&state==TelephonyManager.CALL_STATE_OFFHOOK){
                Log.w("PhoneCallState", "手机主动接听电话。。。");
                if (phoneCallback != null) {
                    phoneCallback.hookCallBack();
                }
            }
            // The idle branch below also fires hookCallBack, so a missed call yields hookCallBack
            // at once and missCallBack about 300 ms later.
            callingState = state;
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                /**
                 * CALL_STATE_IDLE：表示空闲状态或者挂断电话时的状态，可以简单的认为“非摘机状态”
                 * CALL_STATE_OFFHOOK：表示通话状态，此状态下可以进行拨打电话与接电话
                 * CALL_STATE_RINGING：表示响铃状态，此状态下拨打的电话都是占线的
                 */
                Log.i("PhoneCallState", "CALL_STATE_IDLE");
                if (phoneCallback != null) {
                    phoneCallback.hookCallBack();
                    // 来电挂断
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.i("PhoneCallState", "CALL_STATE_RINGING");
                try {
                    // Pre-set to the raw number so contacts still holds the caller if the lookup
                    // throws.
                    contacts = incomingNumber;
                    Log.i("PhoneCallState", incomingNumber + "888");
                    contacts = PhoneUtils.getContactNameByNumber(contexts, incomingNumber);
                    Log.i("PhoneCallState", contacts + "888");
                    if (phoneCallback != null) {
                        if(contacts!=null&&contacts.equals("")){
                            contacts = incomingNumber;
                        }
                        phoneCallback.callingCallBack(contacts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                /**
                 * 电话进入通话状态，此处“通话状态”包含电话的拨入与拨出两种状态，即是说无论是打电话还是接电话，在通话时都处于此状态
                 */
                Log.i("PhoneCallState", "CALL_STATE_OFF HOOK");

            }
        }
    }

    /**
     * Counts call-log rows of type 3 (CallLog.Calls.MISSED_TYPE) still flagged new. Without
     * READ_CALL_LOG it returns without any callback; a null cursor reports a count of 0.
     */
    private void queryCallingLog(Context contexts, String contacts){
        String selection="type = 3 and new = 1";
        if (ActivityCompat.checkSelfPermission(contexts, Manifest.permission.READ_CALL_LOG)!= PackageManager.PERMISSION_GRANTED){
            return;
        }
        Cursor cursor=null;
        try {
            cursor=contexts.getContentResolver().query(CallLog.Calls.CONTENT_URI,null,selection,null,null);
            int counts=0;
            if(cursor!=null){
                counts=cursor.getCount();
            }
            if(phoneCallback!=null){
                phoneCallback.missCallBack(contacts,counts);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Looks the number up through the contacts phone filter path, with the number appended as is,
     * and returns the first row's display name. If nothing matches, the name is null, or the query
     * throws, it returns the input number unchanged, so callers get the raw number instead of a
     * name.
     */
    private static String getContactNameByNumber(Context context, String number)
            throws Exception {
        String name = "";
        try {
            // 使用ContentProvider通过手机号查询联系人data/phones。raw_contact_id(data表等)
            Uri personUri = Uri.parse("content://" + ContactsContract.AUTHORITY
                    + "/data/phones/filter/" + number);
            Cursor cursor = context.getContentResolver().query(personUri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null, null, null);
            // The cursor is closed on the early return and again below when no usable name was
            // found.
            if (null != cursor && cursor.moveToFirst()) {
                // 若游标不为空并且游标可移动,位置在-1
                String contact = cursor.getString(0);
                if (null != contact) {
                    name = contact;
                    cursor.close();
                    return name;
                }
            }
            if (null != cursor) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }
}
