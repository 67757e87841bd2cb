package in.gov.seltetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.RequestManager;

/**
 * Runs the app under Robolectric against the stand-in server (its own process, started once for
 * the whole run): waits while the main looper delivers the server's replies, reads what the
 * screen shows, and reads the server's output and gives it commands.
 */
public abstract class AppRun {
    private static Process server;
    private static OutputStream serverInput;
    private static List<String> OUTPUT = new ArrayList<>();
    private static final Random RANDOM = new Random();

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static synchronized void startServer() throws Exception {
        if (server != null)
            return;
        // a test under another graphics mode runs in a sandbox of its own, with its own copy of
        // this class: it shares the server that the first one started
        Object[] shared = (Object[]) System.getProperties().get("stub.server");
        if (shared != null) {
            server = (Process) shared[0];
            serverInput = (OutputStream) shared[1];
            OUTPUT = (List<String>) shared[2];
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstub.ip=" + System.getProperty("stub.ip", "127.0.0.1"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "stub.StubServer").redirectErrorStream(true);
        server = builder.start();
        serverInput = server.getOutputStream();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.getProperties().put("stub.server", new Object[]{server, serverInput, OUTPUT});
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

    /** A reply to a request that a test's screens left under way reaches no screen of the next test. */
    @After
    public void cancelRequests() {
        RequestManager.getQueue(RuntimeEnvironment.getApplication()).cancelAll(request -> true);
    }

    /** Gives the server a command (see StubServer.main) and waits until it is done. */
    public static void stub(String command) throws Exception {
        serverInput.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        serverInput.flush();
        serverLine(command, line -> line.equals("ok " + command));
    }

    /** The newest line of the server's output that matches, waiting for one while the app runs. */
    public static String serverLine(String what, Predicate<String> match) {
        return serverLine(what, match, 0);
    }

    /** The same, among the lines after the first "after" lines. */
    public static String serverLine(String what, Predicate<String> match, int after) {
        String[] found = new String[1];
        waitUntil(what, () -> {
            synchronized (OUTPUT) {
                for (int i = OUTPUT.size() - 1; i >= after; i--)
                    if (match.test(OUTPUT.get(i))) {
                        found[0] = OUTPUT.get(i);
                        return true;
                    }
            }
            return false;
        });
        return found[0];
    }

    /** How many lines the server has written. */
    public static int outputSize() {
        synchronized (OUTPUT) {
            return OUTPUT.size();
        }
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

    /** Waits, without running the main looper, until the condition holds: replies stay undelivered. */
    public static void waitOffLooper(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
    }

    /** How many requests the server has had. */
    public static int serverCalls() {
        synchronized (OUTPUT) {
            return (int) OUTPUT.stream().filter(line -> line.startsWith("call ")).count();
        }
    }

    /** How many requests the server has had for this host and path. */
    public static int serverCalls(String hostAndPath) {
        synchronized (OUTPUT) {
            return (int) OUTPUT.stream().filter(line -> line.equals("call " + hostAndPath)).count();
        }
    }

    /** The visible view of the type whose text or hint, trimmed, is text. */
    public static <T extends View> T view(View root, Class<T> type, String text) {
        for (T view : visible(root, type))
            if (view instanceof TextView && (text.equals(((TextView) view).getText().toString().trim())
                    || ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString().trim())))
                return view;
        return null;
    }

    /** The visible views of the type under root, in the order of the view tree. */
    public static <T extends View> List<T> visible(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(visible(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Waits for the view, then types into it (focused, as a tap leaves it) or clicks it. */
    public static void type(Activity activity, String hint, String text) {
        waitUntil(hint, () -> view(activity.getWindow().getDecorView(), EditText.class, hint) != null);
        EditText field = view(activity.getWindow().getDecorView(), EditText.class, hint);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** The index-th visible EditText with this hint. */
    public static EditText editText(Activity activity, String hint, int index) {
        List<EditText> edits = new ArrayList<>();
        for (EditText edit : visible(activity.getWindow().getDecorView(), EditText.class))
            if (hint.equals(String.valueOf(edit.getHint()).trim()))
                edits.add(edit);
        return edits.get(index);
    }

    /** Taps the view with this text, or the list row that shows it. */
    public static void click(Activity activity, String text) {
        waitUntil(text, () -> view(activity.getWindow().getDecorView(), TextView.class, text) != null);
        View view = view(activity.getWindow().getDecorView(), TextView.class, text);
        if (!view.performClick())
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    break;
                }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForText(Activity activity, String text) {
        waitUntil(text, () -> screenText(activity.getWindow().getDecorView()).contains(text));
    }

    public static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public static String randomDigits(int count) {
        StringBuilder digits = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (digits.length() < count)
            digits.append(RANDOM.nextInt(10));
        return digits.toString();
    }

    /** Starts the app from its launcher, LoginActivity, and waits for its first screen. */
    public static LoginActivity startApp(String firstScreen) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForText(activity, firstScreen);
        return activity;
    }

    /** The OTP the server sent, after its first "after" lines, for an Aadhaar or mobile number. */
    public static String sms(String number, int after) {
        String line = serverLine("an OTP for " + number, l -> l.startsWith("SMS to") && l.contains(number.substring(number.length() - 4) + ":"), after);
        return line.replaceAll(".*: (\\d{6}) .*", "$1");
    }

    /**
     * Registers a new user through LoginActivity's screens as a user would, and returns the
     * activity at its MPIN login screen.
     */
    public static LoginActivity register(String aadhaar, String username, String mpin) {
        LoginActivity activity = startApp("Registration");
        type(activity, "XXXX-XXXX-XXXX", aadhaar);
        click(activity, "I Agree");
        int mark = outputSize();
        click(activity, "Register");
        waitForText(activity, "Enter OTP sent by UIDAI");
        type(activity, "XXXXXX", sms(aadhaar, mark));
        click(activity, "Next");
        type(activity, "Set Username", username);
        type(activity, "Set 6 digit MPIN", mpin);
        type(activity, "Confirm 6 digit MPIN", mpin);
        click(activity, "Next");
        waitForText(activity, "Set Security Questions");
        setSecurityAnswers(activity, 0, "blue school", 1, "riverton");
        click(activity, "Submit");
        waitForText(activity, "Enter your MPIN to login");
        return activity;
    }

    /** Picks the questions at these places in both spinners and types the answers. */
    public static void setSecurityAnswers(Activity activity, int question1, String answer1, int question2, String answer2) {
        List<Spinner> spinners = visible(activity.getWindow().getDecorView(), Spinner.class);
        spinners.get(0).setSelection(question1);
        spinners.get(1).setSelection(question2);
        type(activity, "Answer question 1", answer1);
        type(activity, "Answer question 2", answer2);
    }

    /** Logs in with the MPIN; returns the activity the app opens, or null if it opens none. */
    public static Activity login(LoginActivity activity, String mpin) {
        type(activity, "XXXXXX", mpin);
        int calls = serverCalls();
        click(activity, "Login");
        waitUntil("the login reply", () -> serverCalls() > calls && !isLoading());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** A new user, registered and logged in: the home screen. */
    public static MainActivity loggedIn() {
        String mpin = randomDigits(6);
        return (MainActivity) login(register(randomDigits(12), "user" + randomDigits(6), mpin), mpin);
    }

    /** Taps a module's title in the home screen's list; returns the screen it opens. */
    public static Fragment open(MainActivity main, String module) {
        ListView list = main.findViewById(R.id.module_list);
        int position = Arrays.asList(MainActivity.MODULES).indexOf(module);
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Whether a progress dialog of the app still waits for a reply. */
    public static boolean isLoading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    /** The texts of the visible views under root, one a line. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : visible(root, TextView.class))
            if (view.getText().length() > 0)
                text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** The texts of the dialog showing on top, or "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        return screenText(dialog.getWindow().getDecorView());
    }
}
