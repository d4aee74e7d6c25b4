/*
 * One chat message: sender type, id, text, date-time, and the failed and seen flags, all fixed at
 * construction and only read back.
 */
package bz.itp.PasPay.classes;

public class Chat {
    private int senderType;
    private String id, text, dateTime;
    private boolean failed, seen;

    /**
     * Messages built with this constructor are never marked failed; only the six-argument form can
     * set that flag.
     */
    public Chat(int senderType, String id, String text, String dateTime, boolean seen) {
        this(senderType, id, text, dateTime, false, seen);
    }

    public Chat(int senderType, String id, String text, String dateTime, boolean failed, boolean seen) {
        this.senderType = senderType;
        this.id = id;
        this.text = text;
        this.dateTime = dateTime;
        this.failed = failed;
        this.seen = seen;
    }

    public int getSenderType() {
        return senderType;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getDateTime() {
        return dateTime;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isSeen() {
        return seen;
    }
}
