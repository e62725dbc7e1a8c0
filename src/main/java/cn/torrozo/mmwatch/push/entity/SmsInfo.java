/*
 * A plain holder for one message's sender name and number, text, date, type and a count. Every
 * field starts as null or zero and is filled only through its setter.
 */
package cn.torrozo.mmwatch.push.entity;

/**
 * One SMS as SMSUtils reads it from the provider, with the unread count.
 */
public class SmsInfo {
    private String name;
    private String phoneNumber;
    private String smsbody;
    private String date;
    /**
     * type can be set but has no getter; only toString reads it.
     */
    private String type;
    private int counts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSmsbody() {
        return smsbody;
    }

    public void setSmsbody(String smsbody) {
        this.smsbody = smsbody;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null, and counts prints as 0.
        return "SmsInfo{name=" + name + ", phoneNumber=" + phoneNumber + ", smsbody=" + smsbody
                + ", date=" + date + ", type=" + type + ", counts=" + counts + "}";
    }
}
