/* Stand-in for Umeng's social SDK: see UMShareAPI. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, FACEBOOK, TWITTER
}
