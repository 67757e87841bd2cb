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
}
