/*
 * Callback contract for delivering a received SMS record or an unread-message count.
 */
package cn.torrozo.mmwatch.push.interfaces;

import cn.torrozo.mmwatch.push.entity.SmsInfo;

public interface MessageListener {
    public void OnReceived(SmsInfo info);
    public void OnReceivedCounts(int counts);
}
