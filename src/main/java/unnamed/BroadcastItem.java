package unnamed;

/**
 * A row of the chat list or of the broadcast lists.
 */
public class BroadcastItem {
    private String name;
    private String alias;
    private String sentAt;
    private String messenger;
    private int unreadCount;
    private int status;

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public void setMessenger(String messenger) {
        this.messenger = messenger;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    /**
     * The alias: for a chat the contact's alias, or its username when the sender is no contact;
     * for a broadcast list its stored name, the key of its members and messages.
     */
    public String getAddress() {
        return alias;
    }

    /** The stored messenger, which MessagingActivity takes as the chat id. */
    public String getChatId() {
        return messenger;
    }

    /** The time of the chat's last message. */
    public String getDate() {
        return sentAt;
    }

    // no detail is kept for a row
    public String getDetail() {
        return "";
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
