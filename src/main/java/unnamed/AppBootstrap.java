package unnamed;

/**
 * Start-up steps LoginActivity runs before the version check; the app keeps no state that needs
 * them yet.
 */
public class AppBootstrap {

    public static void prepare() {
    }

    public static void initialize() {
    }

    public static void start() {
    }
}
