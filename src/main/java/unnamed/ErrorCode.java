package unnamed;

/**
 * Status codes that RequestSender reports besides HTTP's 200.
 */
public class ErrorCode {
    public static final int REQUEST_FAILED = -1;
}
