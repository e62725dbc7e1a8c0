/*
 * Holds string constants that identify apps by their Android package names, plus short lowercase
 * labels. The *_PKG constants fall into groups: mail clients, messaging and social apps, and
 * calendar apps together with one calendar provider package. The *_NAME constants are the labels.
 * The class has no methods, so nothing here links a package constant to its label. Only some
 * packages have a label, and several packages can sit under one label prefix.
 */
package cn.torrozo.mmwatch.push.social;

public class SocialPkgs {

    /**
     * Mail client packages. Only QQMAIL_PKG and GMAIL_PKG have labels of their own, and a single
     * OUTLOOK_NAME stands against three OUTLOOK_ package constants. ANDROID_EMAIL_PKG, YAHOO_PKG,
     * NET_EASE_PKG and SUMSUNG_PKG have no label.
     */
    public static final String QQMAIL_PKG="com.tencent.androidqqmail";
    public static final String GMAIL_PKG="com.google.android.gm";
    public static final String ANDROID_EMAIL_PKG="com.android.email";
    public static final String OUTLOOK_PKG="com.outlook.Z7";
    public static final String YAHOO_PKG="com.yahoo.mobile.client.android.mail";
    public static final String NET_EASE_PKG="com.netease.mobimail";
    public static final String SUMSUNG_PKG="com.samsung.android.email.provider";
    public static final String OUTLOOK_1_PKG="com.microsoft.office.outlook";
    public static final String OUTLOOK_2_PKG="com.outlook";

    /**
     * These three messaging packages share one vendor prefix and have the labels MM_NAME,
     * MOBILEQQ_NAME and QQLITE_NAME.
     */
    public static final String MM_PKG="com.tencent.mm";
    public static final String MOBILEQQ_PKG="com.tencent.mobileqq";
    public static final String QQLITE_PKG="com.tencent.qqlite";

    public static final String LINE_PKG="jp.naver.line.android";
    public static final String WHATSAPP_PKG="com.whatsapp";
    public static final String FACEBOOK_PKG="com.facebook.katana";
    public static final String FBMSG_PKG="com.facebook.orca";
    public static final String INSTAGRAM_PKG="com.instagram.android";
    public static final String TWITTER_PKG="com.twitter.android";
    /**
     * Package variants that share the SKYPE_ prefix. Polaris, rover and verizon have matching
     * SKYPE_*_NAME labels below.
     */
    public static final String SKYPE_POLARIS_PKG="com.skype.polaris";
    public static final String SKYPE_ROVER_PKG="com.skype.rover";
    public static final String SKYPE_VERIZON_PKG="com.skype.android.verizon";

    /**
     * SKYPE_RAIDER_PKG has no matching name constant below.
     */
    public static final String SKYPE_RAIDER_PKG="com.skype.raider";

    //日历
    public static final String SCHEDULE_SUMSUNG_1_PKG="com.samsung.android.calendar";//三星新日历
    public static final String SCHEDULE_PKG="com.android.calendar";//系统的日历

    public static final String GMAIL_SCHEDULE_PKG="com.google.android.calendar";
    /**
     * This package is a calendar provider, not a calendar app.
     */
    public static final String SCHEDULE_PROVIDER_PKG = "com.android.providers.calendar";
    /**
     * Further calendar packages. Of these, only GMAIL_SCHEDULE_PKG, SCHEDULE_HTC_PKG and
     * SCHEDULE_BBK_PKG get a label.
     */
    public static final String SCHEDULE_HTC_PKG = "com.htc.calendar";
    public static final String SCHEDULE_BBK_PKG = "com.bbk.calendar";
    public static final String SCHEDULE_LENOVO_PKG = "com.lenovo.calendar";


    /**
     * Labels are lowercase. Several of them copy the last two segments of their package name, for
     * example FBMSG_NAME from FBMSG_PKG, and that keeps it distinct from FACEBOOK_NAME.
     */
    public static final String QQMAIL_NAME="qqmail";
    public static final String GMAIL_NAME="gmail";
    public static final String OUTLOOK_NAME="outlook";

    /**
     * MM_NAME is a plain word rather than a fragment of MM_PKG, unlike the two labels after it.
     */
    public static final String MM_NAME="wechat";
    public static final String MOBILEQQ_NAME="mobileqq";
    public static final String QQLITE_NAME="qqlite";

    public static final String LINE_NAME="line";
    public static final String WHATSAPP_NAME="whatsapp";
    public static final String FACEBOOK_NAME="facebook.katana";
    public static final String FBMSG_NAME="facebook.orca";
    public static final String INSTAGRAM_NAME="instagram";
    public static final String TWITTER_NAME="twitter";
    public static final String SKYPE_POLARIS_NAME="skype.polaris";
    public static final String SKYPE_ROVER_NAME="skype.rover";
    public static final String SKYPE_VERIZON_NAME="skype.verizon";


    //日历
    public static final String SCHEDULE_NAME="calendar";
    /**
     * Unlike SCHEDULE_NAME, these calendar labels carry a vendor prefix. SCHEDULE_SUMSUNG_1_PKG,
     * SCHEDULE_PROVIDER_PKG and SCHEDULE_LENOVO_PKG have no label here.
     */
    public static final String GMAIL_SCHEDULE_NAME="gmail.calendar";
    public static final String SCHEDULE_HTC_NAME = "htc.calendar";
    public static final String SCHEDULE_BBK_NAME = "bbk.calendar";

}
