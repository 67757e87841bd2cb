package in.gov.seltetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric against the stand-in server (its own process, started once for
 * the whole run): waits while the main looper delivers the server's replies, reads what the
 * screen shows, and reads the server's output and gives it commands.
 */
public abstract class AppRun {
    private static Process server;
    private static OutputStream serverInput;
    private static final List<String> OUTPUT = new ArrayList<>();

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server != null)
            return;
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstub.ip=" + System.getProperty("stub.ip", "127.0.0.1"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "stub.StubServer").redirectErrorStream(true);
        server = builder.start();
        serverInput = server.getOutputStream();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    synchronized (OUTPUT) {
                        OUTPUT.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        while (!serverSaid(line -> line.startsWith("stand-in server listening"))) {
            if (System.currentTimeMillis() > end || !server.isAlive())
                throw new AssertionError("the stand-in server did not start");
            Thread.sleep(50);
        }
    }

    private static boolean serverSaid(Predicate<String> match) {
        synchronized (OUTPUT) {
            return OUTPUT.stream().anyMatch(match);
        }
    }

    /** The device's id, which Robolectric leaves unset. */
    @Before
    public void setDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7b31d04e68");
    }

    /** Gives the server a command (see StubServer.main) and waits until it is done. */
    public static void stub(String command) throws Exception {
        serverInput.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        serverInput.flush();
        serverLine(command, line -> line.equals("ok " + command));
    }

    /** The newest line of the server's output that matches, waiting for one while the app runs. */
    public static String serverLine(String what, Predicate<String> match) {
        String[] found = new String[1];
        waitUntil(what, () -> {
            synchronized (OUTPUT) {
                for (int i = OUTPUT.size() - 1; i >= 0; i--)
                    if (match.test(OUTPUT.get(i))) {
                        found[0] = OUTPUT.get(i);
                        return true;
                    }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible views under root, one a line. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** The texts of the dialog showing on top, or "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        return screenText(dialog.getWindow().getDecorView());
    }
}
