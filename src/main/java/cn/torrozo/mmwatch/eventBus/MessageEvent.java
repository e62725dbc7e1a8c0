/*
 * Carries one event's data between parts of the app. The type field says what kind of event it is
 * and is meant to hold one of the string constants. Each constructor fills only some of the
 * fields. Any field a constructor leaves out stays null, or 0 for counts, so readers should check
 * the type before they trust name, context, time or socialType.
 */
package cn.torrozo.mmwatch.eventBus;

public class MessageEvent {
    private String name;
    private String type;
    private int counts;
    private String context;
    private String time;
    private String socialType;

    /**
     * These are the type values. Compare a type against these constants, not against typed
     * literals, because some constant names differ from the text they hold.
     */
    public final static String CONNECT_SUCCESSFUL = "connect successful";
    public final static String SCAN_ERROR = "scan error";
    public final static String CONNECT_TIMEOUT = "other";
    public final static String CONNECT_MESSAGE = "connect_message";
    public final static String SMS = "SMS";
    public final static String CALL = "CALL";
    public final static String CALL_END = "CALL_END";
    public final static String MISS_CALL = "MISS_CALL";
    public final static String EMAIL = "EMAIL";
    public final static String SOCIAL_MEDIA = "SOCIAL_MEDIA";
    public final static String CALENDAR = "CALENDAR";

    /**
     * Sets only type and name; counts stays 0.
     */
    public MessageEvent(String type, String name) {
        this.name = name;
        this.type = type;
    }

    public MessageEvent(String type, String name, int counts) {
        this.counts = counts;
        this.name = name;
        this.type = type;
    }

    /**
     * Sets every field except socialType.
     */
    public MessageEvent(String type, String name, String context, String time, int counts) {
        this.counts = counts;
        this.time = time;
        this.context = context;
        this.name = name;
        this.type = type;
    }

    /**
     * Sets type and counts only, so name is null.
     */
    public MessageEvent(String type, int counts) {
        this.counts = counts;
        this.type = type;
    }

    /**
     * This is the only constructor that sets socialType. It takes socialType before name, unlike
     * the other constructors, and since both are Strings a swapped call still compiles.
     */
    public MessageEvent(String type,String socialType, String name, String context, String time, int counts) {
        this.counts = counts;
        this.time = time;
        this.context = context;
        this.name = name;
        this.type = type;
        this.socialType = socialType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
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

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }
}
