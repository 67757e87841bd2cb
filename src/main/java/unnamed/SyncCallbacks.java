package unnamed;

/**
 * The switches of the background sync (services.Notification) that screens call.
 */
public class SyncCallbacks {

    public interface AppCallback {
        void switchAppMode(boolean active);
    }

    public interface ChatCallback {
        void switchChatMode(boolean active, String chatId);
    }

    public interface InboxCallback {
        void switchInboxMode(boolean active);
    }
}
