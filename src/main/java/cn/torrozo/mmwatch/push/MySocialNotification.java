/*
 * Listens to posted and removed status-bar notifications and keeps only those from a fixed list of
 * mail, calendar and messaging packages. Each accepted one is rebroadcast as an Intent limited to
 * this app's own package, carrying a type, an optional subtype, a sender name, text, a formatted
 * time and a running per-app count. onCreate builds the package list and starts a timer.
 * onNotificationPosted drops unknown packages and repeats within 100 ms, then onNotificationChange
 * pulls out the text and picks the counter to raise. onNotificationRemoved stamps a removal time
 * that the timer polls; once that removal has stood for three ticks with no newer post,
 * handleDelNotification sets that app's counter back to zero.
 */
package cn.torrozo.mmwatch.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.utils.HexString;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The system delivers callbacks only after the user enables this service as a notification
 * listener.
 */
public class MySocialNotification extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Running counts per app or app family, sent as the "count" extra. Each one is raised in
     * onNotificationChange and set back to 0 only by handleDelNotification, so it counts the
     * notifications forwarded since that app's last timed-out removal. Some counters are shared:
     * outlookcount covers three Outlook package names, androidCalCount six calendar packages,
     * facebCount both Facebook packages, and skypePolarisCount both polaris and raider.
     */
    private int gmailCount;
    private int outlookcount;
    private int qqmailCount;
    private int yahooCouts;
    private int neteaseCount;
    private int sumsungCounts;
    private int androidCounts;
    private int androidCalCount;
    private int qqCount;
    private int facebCount;
    private int twitterCount;
    private int whatAppCount;
    private int weixiCount;
    private int lineCount;
    private int skypeVerizonCount;
    private int skypePolarisCount;
    private int skypeRoverCount;
    private int instCount;
    private int gCalCount;
    private int qqLiteCount;

    /**
     * One Intent object is reused for every broadcast. Each putExtra overwrites the value left by
     * the previous notification, and the action and target package are set once in onCreate.
     */
    private Intent intent;

    /**
     * One entry per watched package. Being listed here is what lets a posted notification through,
     * and each entry holds the post and removal timestamps that the timer compares.
     */
    private List<MsgInOutTime> msgList;

    /**
     * Polls msgList on the Timer's own background thread, which reads and writes the same counters
     * and entries as the notification callbacks. It is cancelled in onDestroy.
     */
    private Timer checkTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The action string comes from the application object. setPackage keeps the broadcast
        // inside this app's own package, so only its own receivers get it.
        intent = new Intent(MainApplication.getInstance().getNewNotification());
        intent.setPackage(getPackageName());
        Log.e(TAG, "------>>>onCreate");

        // Exact package names to watch. onNotificationPosted compares them with equals, so a
        // package must appear here exactly to be forwarded, while the routing in
        // onNotificationChange and handleDelNotification uses substring tests.
        msgList = new ArrayList<>();
        msgList.add(new MsgInOutTime("com.google.android.gm", 0, 0));
        msgList.add(new MsgInOutTime("com.outlook.Z7", 0, 0));
        msgList.add(new MsgInOutTime("com.microsoft.office.outlook", 0, 0));
        msgList.add(new MsgInOutTime("com.outlook", 0, 0));
        msgList.add(new MsgInOutTime("com.tencent.androidqqmail", 0, 0));
        msgList.add(new MsgInOutTime("com.yahoo.mobile.client.android.mail", 0, 0));
        msgList.add(new MsgInOutTime("com.netease.mobimail", 0, 0));
        msgList.add(new MsgInOutTime("com.samsung.android.email.provider", 0, 0));
        msgList.add(new MsgInOutTime("com.android.email", 0, 0));

        msgList.add(new MsgInOutTime("com.android.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.android.providers.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.samsung.android.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.google.android.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.htc.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.lenovo.calendar", 0, 0));
        msgList.add(new MsgInOutTime("com.bbk.calendar", 0, 0));

        msgList.add(new MsgInOutTime("com.tencent.qqlite", 0, 0));
        msgList.add(new MsgInOutTime("com.tencent.mobileqq", 0, 0));
        msgList.add(new MsgInOutTime("com.facebook.katana", 0, 0));
        msgList.add(new MsgInOutTime("com.facebook.orca", 0, 0));
        msgList.add(new MsgInOutTime("com.twitter.android", 0, 0));
        msgList.add(new MsgInOutTime("com.whatsapp", 0, 0));
        msgList.add(new MsgInOutTime("com.tencent.mm", 0, 0));
        msgList.add(new MsgInOutTime("jp.naver.line.android", 0, 0));
        msgList.add(new MsgInOutTime("com.skype.android.verizon", 0, 0));
        msgList.add(new MsgInOutTime("com.skype.polaris", 0, 0));
        msgList.add(new MsgInOutTime("com.skype.rover", 0, 0));
        msgList.add(new MsgInOutTime("com.skype.raider", 0, 0));
        msgList.add(new MsgInOutTime("com.instagram.android", 0, 0));

        checkTimer = new Timer();
        // The first run is after 1000 ms, then every 500 ms.
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                for (MsgInOutTime msg : msgList)
                {
                    // A removal newer than the last post means the app's notification went away
                    // and nothing replaced it. Example: with addTime 9000 and removeTime 10000,
                    // ticks at 10200, 10700 and 11200 raise timeOutCount to 1, 2 and 3, and on the
                    // third the counter is cleared. A post between ticks makes addTime newer, so
                    // the else branch resets timeOutCount and the counter survives.
                    if (msg.removeTime > msg.addTime)
                    {
                        msg.timeOutCount++;
                        if (msg.timeOutCount > 2)
                        {
                            handleDelNotification(msg.packageName);
                            msg.timeOutCount = 0;
                            // Zeroing removeTime makes the test false on later ticks until another
                            // removal arrives, so each removal triggers at most one reset.
                            msg.removeTime = 0;
                        }
                    }else
                    {
                        msg.timeOutCount = 0;
                    }
                }
            }
        }, 1000, 500);
     }


    /**
     * Sets the running count back to zero for the app family that pkgName belongs to. It sends no
     * broadcast, so the reset only shows in the count of that family's next forwarded
     * notification. Matching is by substring and the first matching branch wins; the grouping
     * mirrors onNotificationChange, so both sides touch the same counter.
     */
    private void handleDelNotification(String pkgName)
    {
        Log.d(TAG, "handleDelNotification,pkgName=" + pkgName);
        if (pkgName == null) {
            return;
        }
        // 谷歌邮箱
        else if (pkgName.toLowerCase().contains("com.google.android.gm")) {
            gmailCount = 0;
        } else if (pkgName.contains("com.outlook.Z7") || pkgName.contains("com.microsoft.office.outlook") || pkgName.contains("com.outlook")) {
            outlookcount = 0;
        } else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail")) {
            qqmailCount = 0;
        } else if (pkgName.toLowerCase().contains("com.yahoo.mobile.client.android.mail")) {
            yahooCouts = 0;
        } else if (pkgName.toLowerCase().contains("com.netease.mobimail")) {
            neteaseCount = 0;
        } else if (pkgName.toLowerCase().contains("com.samsung.android.email.provider")) {
            sumsungCounts = 0;
        } else if (pkgName.toLowerCase().contains("com.android.email")) {
            androidCounts = 0;
        } else if (pkgName.toLowerCase().contains("com.android.calendar")
                || pkgName.toLowerCase().contains("com.bbk.calendar")
                || pkgName.toLowerCase().contains("com.lenovo.calendar")
                || pkgName.toLowerCase().contains("com.android.providers.calendar")
                || pkgName.toLowerCase().contains("com.samsung.android.calendar")
                || pkgName.toLowerCase().contains("com.htc.calendar")) {
            androidCalCount = 0;
        } else if (pkgName.toLowerCase().contains("com.google.android.calendar")) {
            gCalCount = 0;
        } else if (pkgName.toLowerCase().contains("com.tencent.qqlite")) {
            qqLiteCount = 0;
        } else if (pkgName.toLowerCase().contains("com.tencent.mobileqq")) {
            qqCount = 0;
        } else if (pkgName.toLowerCase().contains("com.facebook.katana") || pkgName.toLowerCase().contains("com.facebook.orca")) {
            facebCount = 0;
        } else if (pkgName.toLowerCase().contains("com.twitter.android")) {
            twitterCount = 0;
        }
        // Whats App
        else if (pkgName.toLowerCase().contains("com.whatsapp")) {
            whatAppCount = 0;
        }
        // 微信
        else if (pkgName.toLowerCase().contains("com.tencent.mm")) {
            weixiCount = 0;
        }
        // LINE
        else if (pkgName.toLowerCase().contains("jp.naver.line.android")) {
            lineCount = 0;
        }
        // skype_verizon
        else if (pkgName.toLowerCase().contains("com.skype.android.verizon")) {
            skypeVerizonCount = 0;
        }
        // skype_polaris
        else if (pkgName.toLowerCase().contains("com.skype.polaris") || pkgName.toLowerCase().contains("com.skype.raider")) {
            // com.skype.raider shares the polaris counter here and also when counting in
            // onNotificationChange.
            skypePolarisCount = 0;
        }
        // skype_rover
        else if (pkgName.toLowerCase().contains("com.skype.rover")) {
            skypeRoverCount = 0;
        }
        // instagram
        else if (pkgName.toLowerCase().contains("com.instagram.android")) {
            instCount = 0;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the polling thread, so no resets happen after the service is destroyed.
        checkTimer.cancel();
        checkTimer = null;
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Log.i(TAG, "--->>>>onNotificationPosted");
    	// Ignores null notifications and those with no package name before touching msgList.
    	if(sbn == null || TextUtils.isEmpty(sbn.getPackageName()))
    		return;
    	
    	String pkgName = sbn.getPackageName();

        boolean bFound = false;
        // Walks every entry; the entries hold distinct package names, so at most one matches.
        for (MsgInOutTime msg : msgList) {

            if (msg.packageName.equals(pkgName)) {

                bFound = true;
                // 与该应用上一次通知的时间比较，100毫秒内的重复通知不再处理
                if ((System.currentTimeMillis() - msg.addTime) > 100) {
                    msg.addTime = System.currentTimeMillis();
                } else {
                    // addTime is refreshed even on a dropped repeat, so a burst with gaps under
                    // 100 ms keeps being dropped. Example: posts at 1000, 1050 and 1120 forward
                    // only the first. This also keeps addTime ahead of any earlier removeTime, so
                    // the timer does not reset the counter.
                    msg.addTime = System.currentTimeMillis();
                    return;
                }
            }
        }

        // Packages not in msgList are ignored entirely.
        if (!bFound)
            return;
    	
    	onNotificationChange(sbn);        
    }
    
    /**
     * Pulls a sender name and message text out of the notification, raises the matching app's
     * counter, then fills and broadcasts the shared intent. WhatsApp is handled on its own path by
     * reading back all active notifications after a delay. Every other package uses the ticker
     * text, then the title and text extras. Any exception, including one from the delayed path's
     * setup, is caught and only printed.
     */
    private void onNotificationChange(StatusBarNotification sbn)
    {
        try {
            Log.e(TAG, ">>>>>收到通知：" + sbn.getId() + "---" + sbn.getPackageName() + "---" + sbn.getNotification().tickerText);
			Log.e(TAG, ">>>>>收到通知："+getPackageName());
            String name = "";
            String content = "";
            // Taken now, so the WhatsApp broadcast sent a second later still carries the time of
            // posting.
            String timeStamp = String.valueOf(System.currentTimeMillis());
			Bundle extras = sbn.getNotification().extras;
	        String fromTitle = extras.getString(Notification.EXTRA_TITLE); //获取通知标题
	        if (sbn.getPackageName().equals("com.whatsapp"))
	        {			    
				// The Handler is bound to the Looper of the calling thread. The WhatsApp summary
				// is built from whatever WhatsApp notifications are active 1000 ms later, not from
				// sbn itself.
				new Handler().postDelayed(new Runnable()
	            {
                    @Override
                    public void run()
                    {
                        try
                        {
                            StringBuffer sb = new StringBuffer();
                            String lastTitle = "", lastText = "";
                            StatusBarNotification[] all;
                            // getActiveNotifications returns this listener's view of all apps'
                            // notifications; the loop keeps only WhatsApp entries.
                            all = getActiveNotifications();
                            for (int i = 0; i < all.length; i++)
                            {
                                Log.e(TAG, ">>>>>收到通知5：" + all[i].toString());
                                Bundle extras = all[i].getNotification().extras;
                                //获得包名
                                String pkgname = all[i].getPackageName();
                                if (pkgname.equals("com.whatsapp"))
                                {
                                    CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                                    //获取通知内容
                                    CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
                                    // Entries missing either a title or a text are skipped and add
                                    // nothing to the summary.
                                    if (title != null && text != null)
                                    {
                                        Log.e(TAG, ">>>>>收到通知11：" + lastTitle.trim() + "----" + title.toString().trim() );
                                        Log.e(TAG, ">>>>>收到通知12：" + lastText.trim() + "----" + text.toString().trim());
                                        Log.e(TAG, ">>>>>收到通知10：" + (lastTitle.trim().equals(title.toString().trim())) + "----" + (lastText.equals(text.toString())));


                                        // lastTitle and lastText change only when an entry is
                                        // appended, so only a repeat of the pair just appended is
                                        // skipped. Example: (Ann, hi), (Ann, hi), (Bob, yo) gives
                                        // "Ann:hi;Bob:yo;", while (Ann, hi), (Bob, yo), (Ann, hi)
                                        // keeps all three.
                                        if (lastTitle.equals(title.toString()) && lastText.equals(text.toString())) {

                                        } else {
                                            Log.e(TAG, ">>>>>收到通知6：" + title.toString());
                                            sb.append(title.toString());
                                            sb.append(":");
                                            lastTitle = title.toString();
                                            Log.e(TAG, ">>>>>收到通知6：" + lastTitle);

                                            Log.e(TAG, ">>>>>收到通知7：" + text.toString());
                                            sb.append(text.toString());
                                            sb.append(";");
                                            lastText = text.toString();
                                            Log.e(TAG, ">>>>>收到通知7：" + lastText);
                                        }
                                    }
                                }
                            }
                            // Counted once per delayed summary, not once per WhatsApp entry. The
                            // name extra is the app name, and the text carries every sender. The
                            // summary is broadcast even when it is empty.
                            whatAppCount++;
                            putExtraData(intent, "SOCIAL_MEDIA", "WhatsApp", "WhatsApp", sb.toString(),
                                    timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), whatAppCount);

                            sendBroadcast(intent);

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            } else
            {
                String fromContent = "";
                CharSequence textExtra = extras.getCharSequence(Notification.EXTRA_TEXT);//获取通知内容
                if (textExtra != null)
                {
                    fromContent = textExtra.toString();
                }
                Log.w(TAG, "nameFun1:" + fromTitle + "------contentFun1:" + fromContent);

                // Ticker text of the form sender:message takes precedence over the extras. split
                // drops any colons inside the message, and trailing empty pieces too. Example:
                // "Bob: at 10:30" gives name "Bob" and content " at 1030", while "Bob:" gives
                // content "", so the EXTRA_TEXT fallback applies.
                if (sbn.getNotification().tickerText != null && sbn.getNotification().tickerText.toString().contains(":"))
                {
                    String[] datas = sbn.getNotification().tickerText.toString().split(":");
                    name = datas[0];
                    content = "";
                    for (int i = 1; i < datas.length; i++)
                    {
                        content += datas[i];
                    }
                }

                // The title and text extras fill whichever of name or content the ticker left
                // empty. If neither source has them, both stay empty strings and are still
                // broadcast.
                if (name.equals(""))
                {
                    if (fromTitle != null && !fromTitle.equals(""))
                        name = fromTitle;
                }

                if (content.equals(""))
                {
                    if (!fromContent.equals(""))
                        content = fromContent;
                }

                Log.w(TAG, "name:" + name + "------content:" + content);
                Log.w(TAG, "nameFun1:" + fromTitle + "------contentFun1:" + fromContent);

                // The limits are counted in UTF-8 bytes, not characters. A name over 30 bytes goes
                // through HexString.subBytes with 0 and 27, content over 180 bytes with 0 and 174,
                // and each result is decoded back as UTF-8.
                byte[] nameByte = name.getBytes("UTF-8");
                byte[] contentByte = content.getBytes("UTF-8");

                if (nameByte.length > 30)
                {
                    byte[] newByte = HexString.subBytes(nameByte, 0, 27);
                    name = new String(newByte, "UTF-8");
                }

                if (contentByte.length > 180)
                {
                    byte[] newByte = HexString.subBytes(contentByte, 0, 174);
                    content = new String(newByte, "UTF-8");
                }


                // Substring tests run in order and the first match wins. Email branches use the
                // putExtraData form without subType; calendar and messaging branches add a subtype
                // that names the app.
                String pkgName = sbn.getPackageName();
                // 谷歌邮箱(Gmail)
                if (pkgName.toLowerCase().contains("com.google.android.gm"))
                {
                    gmailCount++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), gmailCount);
                }
                // Outlook
                else if (pkgName.contains("com.outlook.Z7") || pkgName.contains("com.microsoft.office.outlook") || pkgName.contains("com.outlook"))
                {
                    outlookcount++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), outlookcount);
                }
                // 腾讯QQ邮箱
                else if (pkgName.toLowerCase().contains("com.tencent.androidqqmail"))
                {
                    qqmailCount++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), qqmailCount);
                }
                // Yahoo
                else if (pkgName.toLowerCase().contains("com.yahoo.mobile.client.android.mail"))
                {
                    yahooCouts++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), yahooCouts);
                }
                // 网易邮箱
                else if (pkgName.toLowerCase().contains("com.netease.mobimail"))
                {
                    neteaseCount++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), neteaseCount);
                }
                // Sumsung 邮箱
                else if (pkgName.toLowerCase().contains("com.samsung.android.email.provider"))
                {
                    sumsungCounts++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), sumsungCounts);
                }
                // Android 邮箱
                else if (pkgName.toLowerCase().contains("com.android.email"))
                {
                    androidCounts++;
                    putExtraData(intent, "EMAIL", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), androidCounts);
                }
                // Android 日历
                else if (pkgName.toLowerCase().contains("com.android.calendar")
                        || pkgName.toLowerCase().contains("com.bbk.calendar")
                        || pkgName.toLowerCase().contains("com.lenovo.calendar")
                        || pkgName.toLowerCase().contains("com.android.providers.calendar")
                        || pkgName.toLowerCase().contains("com.samsung.android.calendar")
                        || pkgName.toLowerCase().contains("com.htc.calendar"))
                {
                    androidCalCount++;
                    // All six calendar packages share androidCalCount and the subtype "calendar".
                    // Google Calendar has its own counter but uses the same subtype.
                    putExtraData(intent, "CALENDAR", "calendar", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), androidCalCount);

                }
                // Google 日历
                else if (pkgName.toLowerCase().contains("com.google.android.calendar"))
                {
                    gCalCount++;
                    putExtraData(intent, "CALENDAR", "calendar", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), gCalCount);
                }
                // QQ lite
                else if (pkgName.toLowerCase().contains("com.tencent.qqlite"))
                {
                    qqLiteCount++;
                    // QQ Lite and QQ send the same subtype but keep separate counters.
                    putExtraData(intent, "SOCIAL_MEDIA", "QQ", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), qqLiteCount);
                }
                // 腾讯QQ
                else if (pkgName.toLowerCase().contains("com.tencent.mobileqq"))
                {
                    qqCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "QQ", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), qqCount);
                }
                // FaceBook
                else if (pkgName.toLowerCase().contains("com.facebook.katana") || pkgName.toLowerCase().contains("com.facebook.orca"))
                {
                    facebCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Facebook", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), facebCount);
                }
                // Twitter
                else if (pkgName.toLowerCase().contains("com.twitter.android"))
                {
                    twitterCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Twitter", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), twitterCount);
                }
                // 微信
                else if (pkgName.toLowerCase().contains("com.tencent.mm"))
                {
                    weixiCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "WeChat", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), weixiCount);
                }

                // LINE
                else if (pkgName.toLowerCase().contains("jp.naver.line.android"))
                {
                    lineCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Line", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), lineCount);
                }
                // skype_verizon
                else if (pkgName.toLowerCase().contains("com.skype.android.verizon"))
                {
                    skypeVerizonCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Skype", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), skypeVerizonCount);
                }
                // skype_polaris
                else if (pkgName.toLowerCase().contains("com.skype.polaris") || pkgName.toLowerCase().contains("com.skype.raider"))
                {
                    skypePolarisCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Skype", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), skypePolarisCount);
                }
                // skype_rover
                else if (pkgName.toLowerCase().contains("com.skype.rover"))
                {
                    skypeRoverCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Skype", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), skypeRoverCount);
                }
                // instagram
                else if (pkgName.toLowerCase().contains("com.instagram.android"))
                {
                    instCount++;
                    putExtraData(intent, "SOCIAL_MEDIA", "Instagram", name, content, timeStamp2Date(timeStamp, "yyyyMMdd:HHmmss"), instCount);
                }

                Log.e(TAG, "MessageEvent--->>>发送广播");
                // The intent is broadcast after every branch.
                sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes the five extras that every broadcast carries; used for email notifications.
     */
    private void putExtraData(Intent intent,String type,String name,String context, String date,int msgCounts){
		intent.putExtra("type", type);
		intent.putExtra("name", name);
		intent.putExtra("context", context);
		intent.putExtra("time", date);
		intent.putExtra("count", msgCounts);
		Log.e(TAG, "MessageEvent--->>>"+type+"，名字:"+name+"，内容:"+context+"，时间："+date+"，未读条数："+msgCounts);
	}

    /**
     * Same as the five-argument form plus a subType extra; used for calendar and social
     * notifications, including the WhatsApp summary.
     */
    private void putExtraData(Intent intent,String type,String subType,String name,String context, String date,int msgCounts){
        intent.putExtra("type", type);
        intent.putExtra("subType",subType);
        intent.putExtra("name", name);
        intent.putExtra("context", context);
        intent.putExtra("time", date);
        intent.putExtra("count", msgCounts);
        Log.e(TAG, "MessageEvent--->>>"+type+"，二级类型:"+subType+"，名字:"+name+"，内容:"+context+"，时间："+date+"，未读条数："+msgCounts);
    }

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		Log.i(TAG, "--------onNotificationRemoved");
		if(sbn == null || TextUtils.isEmpty(sbn.getPackageName()))
    		return;
    	
    	String pkgName = sbn.getPackageName();

		// The log is wrapped on its own so that a failure while reading the notification does not
		// stop the removal time being recorded below.
		try {
			Log.e(TAG, "<<<<<<移除通知：" + sbn.getId() + "---" + sbn.getPackageName() + "---" + sbn.getNotification().tickerText);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        try {
            for (MsgInOutTime msg : msgList) {

                // Only the time is stamped here. The counter is reset later by the timer, once
                // this removal has stayed newer than addTime for three ticks.
                if (msg.packageName.equals(pkgName)) {
                    msg.removeTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	
    	super.onNotificationRemoved(sbn);
	}

	/**
	 * 时间戳转换日期
	 */
	@SuppressLint("SimpleDateFormat")
	private static String timeStamp2Date(String timeStamp, String pattern){
		// Parses the millisecond string back to a long; callers pass System.currentTimeMillis as a
		// string, so it is numeric. SimpleDateFormat formats it in the device's default time zone,
		// and with the pattern used here the result is eight date digits, a colon and six time
		// digits.
		Long _timeStamp = Long.parseLong(timeStamp);
		SimpleDateFormat sdf=new SimpleDateFormat(pattern);
	    java.util.Date ts = new Date(_timeStamp);
	    String date = sdf.format(ts);
		return date;
	}

	/**
	 * Per-package bookkeeping. addTime is the last post, whether accepted or dropped as a repeat;
	 * removeTime is the last removal, or 0 after a reset; timeOutCount is how many timer ticks in
	 * a row that removal has stood. As a non-static inner class, each instance holds a reference
	 * to the service.
	 */
	class MsgInOutTime
    {
        String packageName = "";
        long addTime = 0;
        long removeTime = 0;
        int timeOutCount = 0;

        MsgInOutTime(String name, long addtime, long removetime)
        {
            packageName = name;
            addTime = addtime;
            removeTime = removetime;
        }
    }
}
