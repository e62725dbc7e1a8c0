/*
 * Callback contract for missed-call, ringing, and answered-or-idle call events.
 */
package cn.torrozo.mmwatch.push.interfaces;

public interface PhoneCallback {
    void missCallBack(String numberOfContact, int counts);
    void callingCallBack(String numberOfContact);
    void hookCallBack();
}
