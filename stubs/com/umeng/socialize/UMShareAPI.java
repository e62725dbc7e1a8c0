/*
 * Stand-in for Umeng's social SDK (not served by any registry here): sign-in is a service that is
 * not rebuilt, so nobody is signed in and the listener gets its cancel, unless a test hands it a
 * profile with setProfile.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI api;
    private static Map<String, String> profile;

    public static synchronized UMShareAPI get(Context context) {
        if (api == null) {
            api = new UMShareAPI();
        }
        return api;
    }

    /** For tests only: the profile that the next sign-ins return, or null for nobody. */
    public static void setProfile(Map<String, String> signedIn) {
        profile = signedIn;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (profile != null) {
            listener.onComplete(platform, ACTION_GET_PROFILE, profile);
        } else {
            listener.onCancel(platform, ACTION_GET_PROFILE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
