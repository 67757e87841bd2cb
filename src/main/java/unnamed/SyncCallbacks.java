package unnamed;

/**
 * The switches of the background sync (services.Notification) that screens call.
 */
public class SyncCallbacks {

    public interface AppCallback {
        void oy_back_inpage_6(boolean sender);
    }

    public interface MessageCallback {
        void ky_back_inpage_7(boolean sender, String message);
    }

    public interface ChatCallback {
        void oyx_for_the_activation_ofchatbot_8(boolean sender);
    }
}
