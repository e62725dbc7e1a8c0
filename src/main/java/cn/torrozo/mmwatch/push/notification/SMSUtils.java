package cn.torrozo.mmwatch.push.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import cn.torrozo.mmwatch.push.entity.SmsInfo;
import cn.torrozo.mmwatch.push.interfaces.MessageListener;
import cn.torrozo.mmwatch.utils.HexString;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SMSUtils {

    /**
     * Every query uses this URI, so results span all SMS folders unless a selection narrows them.
     */
    private Uri uri = Uri.parse("content://sms/");
    public static final String SMS_URI_ALL = "content://sms/";
    public static final String SMS_URI_INBOX = "content://sms/inbox";
    public static final String SMS_URI_SEND = "content://sms/sent";
    public static final String SMS_URI_DRAFT = "content://sms/draft";
    private Context context;
    /**
     * Time of the last onChange; starting at 0 lets the first change always pass the threshold.
     */
    private long lastTimeofUpdate=0L;
    private long threshold_time=1000L;//推送时间两次小于1s的时间差时不重复查询
    private SmsObserver smsObserver;
    private MessageListener mMessageListener;

    public SMSUtils(Context context){
        this.context = context;
        smsObserver = new SmsObserver();
        // Descendants are included (true), so changes under paths such as inbox or sent also reach
        // the observer; unlistenSMS is needed to stop it.
        context.getContentResolver().registerContentObserver(uri,true,smsObserver);
    }

    public void setOnReceivedMessageListener(MessageListener messageListener){
        this.mMessageListener = messageListener;

    }

    public void unlistenSMS() {
        if (null != context && null != smsObserver) {
            context.getContentResolver().unregisterContentObserver(smsObserver);
        }
    }
    private class SmsObserver extends ContentObserver {
        public SmsObserver() {
            // Handler() binds to the constructing thread's Looper, so SMSUtils must be created on
            // a thread that has one.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.e("SMSUtils", "onChange--onChange");
            // Example: changes at 0 ms and 400 ms schedule one query, and the second is skipped.
            // The timestamp is refreshed even on a skip, so changes every 500 ms keep being
            // skipped after the first.
            if (System.currentTimeMillis()-lastTimeofUpdate>=threshold_time){
                Log.e("SMSUtils", "-->>>推送短信息");
                // The one-second delay runs the queries on the timer's thread rather than the
                // Handler's, and cancel ends that thread afterwards.
                Timer timer=new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        queryNewsSMS(context);//接收新短信
                        queryNumberOfUnreadSMS(context);
                        timer.cancel();
                    }
                },1000);
            }else {
                Log.e("SMSUtils", "短信两次查询时间过短--不重复查询");
            }
            lastTimeofUpdate = System.currentTimeMillis();//记录上次更新时间
        }
    }

    /*
    获取短信列表
     */
    private void getSmsInfo() {

        // Reads every SMS row newest first and only logs it; the SmsInfo objects are not kept.
        String[] projection = new String[]{"_id", "address", "person","body", "date", "type" };

        Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, "date desc");
        //按时间降序排列

        if (cursor != null) {
            int numberIdx = cursor.getColumnIndex("person");
            int phoneIdx= cursor.getColumnIndex("address");
            int bodyIdx = cursor.getColumnIndex("body");
            int timeIdx = cursor.getColumnIndex("date");
            int typeIdx = cursor.getColumnIndex("type");

            while (cursor.moveToNext()) {
                SmsInfo smsinfo = new SmsInfo();
                smsinfo.setName(cursor.getString(numberIdx));
                smsinfo.setDate(cursor.getString(timeIdx));
                smsinfo.setPhoneNumber(cursor.getString(phoneIdx));
                smsinfo.setSmsbody(cursor.getString(bodyIdx));
                smsinfo.setType(cursor.getString(typeIdx));
                Log.e("getSmsInfo",smsinfo.getPhoneNumber()+","+smsinfo.getName()+","+smsinfo.getSmsbody());
            }
            cursor.close();
        }
    }


    /*
    查询最新一条未读短信并推送
    */
    private void queryNewsSMS(Context contexts){
        String[] projection = new String[]{"_id", "address", "person","body", "date", "type" };

        // Type 1 is the inbox message type, and read = 0 keeps only unread rows.
        String selection = "type = 1 and read = 0";
        Cursor cursor=null;
        SmsInfo smsinfo=null;
        // Appending "limit 1" to the sort order makes the provider return at most the newest
        // matching row.
        cursor = contexts.getContentResolver().query(uri, projection, selection, null,"date desc limit 1");
        if (cursor != null) {
            int numberIdx = cursor.getColumnIndex("person");
            int phoneIdx= cursor.getColumnIndex("address");
            int bodyIdx = cursor.getColumnIndex("body");
            int timeIdx = cursor.getColumnIndex("date");
            int typeIdx = cursor.getColumnIndex("type");

            while (cursor.moveToNext()) {
                smsinfo = new SmsInfo();
                // Nulls become empty strings so the UTF-8 length checks below can call getBytes;
                // this name is later replaced by the contact lookup.
                smsinfo.setName(cursor.getString(numberIdx)==null?"":cursor.getString(numberIdx));
                // The date column holds epoch milliseconds, rendered in the device's default time
                // zone as date and time joined by a colon.
                smsinfo.setDate(timeStamp2Date(cursor.getString(timeIdx),"yyyyMMdd:HHmmss"));
                smsinfo.setPhoneNumber(cursor.getString(phoneIdx) ==null?"":cursor.getString(phoneIdx));
                smsinfo.setSmsbody(cursor.getString(bodyIdx)==null?"":cursor.getString(bodyIdx));
                smsinfo.setType(cursor.getString(typeIdx));

            }

            if (smsinfo!=null){
                // The count is re-read here; if the message was marked read meanwhile, it is 0 and
                // nothing is pushed.
                int counts=queryNumberOfUnreadSMS(contexts);
                if (counts!=0){
                    smsinfo.setCounts(counts);
                    try {
                        // Falls back to the phone number when no contact matches.
                        smsinfo.setName( getContactNameByNumber(contexts,smsinfo.getPhoneNumber()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        byte[] bt=smsinfo.getName().getBytes("UTF-8");
                        byte[] bt1=smsinfo.getSmsbody().getBytes("UTF-8");
                        // Limits are in UTF-8 bytes, not characters: a 40-character Chinese name
                        // is 120 bytes and gets shortened, while a 30-character one is exactly 90
                        // bytes and is kept.
                        if (bt.length > 90){
                            smsinfo.setName(new String(HexString.subBytes(bt,0,84),"UTF-8"));
                        }
                        if (bt1.length>120){
                            smsinfo.setSmsbody(new String(HexString.subBytes(bt1,0,114),"UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mMessageListener.OnReceived(smsinfo);
                }
            }
            // The cursor is closed only after any push has finished.
            cursor.close();
        }

    }

    /**
     * 获取当前未读短信数量
     */
    private int queryNumberOfUnreadSMS(Context contexts){
        String[] projection = new String[]{"_id", "address", "person","body", "date", "type" };
        String selection = "type = 1 and read = 0";

        // Counts unread inbox rows; a null cursor yields 0.
        Cursor cursor=contexts.getContentResolver().query(uri,projection,selection,null,null);
        int counts=0;

        if (cursor!=null){
            counts = cursor.getCount();
            cursor.close();
        }
        return counts;
    }

    /**
     * Same lookup as in PhoneUtils, but the number is escaped with Uri.encode, so characters such
     * as '+' or '#' stay in the path segment. It returns the display name or else the number
     * itself.
     */
    private static String getContactNameByNumber(Context context, String number)
            throws Exception{
        String name = "";
        try {
            // 使用ContentProvider通过手机号查询联系人data/phones。raw_contact_id(data表等)
            Uri personUri = Uri.parse("content://"
                    + ContactsContract.AUTHORITY + "/data/phones/filter/"
                    + Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(personUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                // 若游标不为空并且游标可移动,位置在-1
                String contact= cursor.getString(0);
                if (null!=contact){
                    name=contact;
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

    @SuppressLint("SimpleDateFormat")
    private static String timeStamp2Date(String timestampString, String formats){
        // A null or non-numeric date value throws NumberFormatException here, which propagates out
        // through queryNewsSMS.
        Long timestamp = Long.parseLong(timestampString);
        String date = new SimpleDateFormat(formats).format(new Date(timestamp));
        return date;
    }



}
