/*
 * Drives the login side of the app under Robolectric through the AppRun helpers: registration by
 * Aadhaar, OTP and MPIN, login, Forgot MPIN, the emergency links and the checks the screens make
 * before any request. Tests find screens by their visible text and act on labels and hints, so a
 * changed label or hint breaks them. Steps that reach the server are paired with an outputSize
 * mark or a serverCalls count. A mark taken just before a request lets sms read the OTP that
 * request produced. An unchanged count shows a refusal came from the screen alone.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    @Test
    public void registerThenLogIn() {
        // Random digits give each test its own Aadhaar, username and MPIN, so registrations in one
        // run do not meet each other.
        String mpin = randomDigits(6);
        LoginActivity login = register(randomDigits(12), "user" + randomDigits(5), mpin);
        // login returns the screen the MPIN opens, or null when it is refused, as the wrong-MPIN
        // test relies on.
        Activity main = login(login, mpin);
        assertTrue(main instanceof MainActivity);
        // A successful login also finishes the login activity, so Back cannot return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void registeredAadhaarOnAFreshDeviceGoesToLogin() {
        String aadhaar = randomDigits(12);
        String mpin = randomDigits(6);
        register(aadhaar, "user" + randomDigits(5), mpin);
        // Clearing the Hasher preferences after registering keeps the server's user but drops
        // everything the device stored, as on a new phone.
        RuntimeEnvironment.getApplication().getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().clear().commit();

        // With the preferences empty, the app opens at Registration again.
        LoginActivity again = startApp("Registration");
        type(again, "XXXX-XXXX-XXXX", aadhaar);
        click(again, "I Agree");
        click(again, "Register");
        // For an Aadhaar the server already knows, Register skips the OTP and username steps and
        // goes straight to the MPIN login.
        waitForText(again, "Enter your MPIN to login");
        assertTrue(login(again, mpin) instanceof MainActivity);
    }

    @Test
    public void wrongMpinIsRefused() {
        // Two fixed, different MPINs ensure the wrong one can never match by chance, which two
        // random values could.
        String mpin = "246810";
        LoginActivity login = register(randomDigits(12), "user" + randomDigits(5), mpin);
        assertNull(login(login, "135791"));
        assertEquals("Invalid MPIN", toast());
        // The refusal keeps the login screen up, with its prompt still shown.
        assertTrue(screenText(login.getWindow().getDecorView()).contains("Enter your MPIN to login"));
    }

    /** Forgot MPIN from the login screen: the questions asked, then the answers sent. */
    static void forgotToNewMpin(LoginActivity login, String aadhaar, String answer1, String answer2, String... questions) {
        click(login, "FORGOT MPIN >");
        waitForText(login, "Forgot MPIN");
        type(login, "XXXX-XXXX-XXXX", aadhaar);
        click(login, "I Agree");
        // The mark is taken just before Submit, so sms reads the OTP this request sends and not
        // the one from the registration.
        int mark = outputSize();
        click(login, "Submit");
        waitForText(login, "Enter OTP sent by UIDAI");
        type(login, "XXXXXX", sms(aadhaar, mark));
        click(login, "Next");
        waitForText(login, "Answer the Security Questions");
        // Each expected question must be on screen; the question is the assertion message, so a
        // failure names the missing one.
        for (String question : questions)
            assertTrue(question, screenText(login.getWindow().getDecorView()).contains(question));
        type(login, "Answer", answer1);
        // Both answer fields share the hint Answer: type fills the first, and the second is
        // reached by index 1.
        editText(login, "Answer", 1).setText(answer2);
        click(login, "Submit");
    }

    @Test
    public void forgotMpinSetsANewOne() {
        String aadhaar = randomDigits(12);
        LoginActivity login = register(aadhaar, "user" + randomDigits(5), "111222");
        // Only the first answer differs from the one in forgotMpinRefusesWrongAnswers, where the
        // answers are refused.
        forgotToNewMpin(login, aadhaar, "blue school", "riverton", "What is the name of your first school?");
        waitForText(login, "Set New MPIN");
        // Both new-MPIN fields share the hint XXXXXX, so they are set by index.
        editText(login, "XXXXXX", 0).setText("333444");
        editText(login, "XXXXXX", 1).setText("333444");
        click(login, "Submit");
        waitForText(login, "Enter your MPIN to login");

        // Once the new MPIN is set, the old one is refused and the new one opens MainActivity.
        assertNull(login(login, "111222"));
        assertTrue(login(login, "333444") instanceof MainActivity);
    }

    @Test
    public void forgotMpinRefusesWrongAnswers() {
        String aadhaar = randomDigits(12);
        LoginActivity login = register(aadhaar, "user" + randomDigits(5), "111222");
        forgotToNewMpin(login, aadhaar, "red school", "riverton", "What is the name of your first school?");
        // The refusal comes with a server reply, so the toast is polled for instead of read at
        // once.
        waitUntil("the answers' reply", () -> "The answers do not match".equals(toast()));
        // After the refusal the questions screen stays, so the user can answer again.
        assertTrue(screenText(login.getWindow().getDecorView()).contains("Answer the Security Questions"));
    }

    @Test
    public void wrongOtpIsRefused() {
        LoginActivity activity = startApp("Registration");
        String aadhaar = randomDigits(12);
        type(activity, "XXXX-XXXX-XXXX", aadhaar);
        click(activity, "I Agree");
        // The mark taken before Register lets sms find the OTP that this registration sent.
        int mark = outputSize();
        click(activity, "Register");
        waitForText(activity, "Enter OTP sent by UIDAI");
        // The wrong OTP is whichever of 000000 and 000001 differs from the real one, so the test
        // cannot pass by chance.
        type(activity, "XXXXXX", sms(aadhaar, mark).equals("000000") ? "000001" : "000000");
        click(activity, "Next");
        waitUntil("the OTP reply", () -> "Invalid OTP".equals(toast()));
        assertTrue(screenText(activity.getWindow().getDecorView()).contains("Enter OTP sent by UIDAI"));
    }

    @Test
    public void forgotMpinForAnUnregisteredAadhaarIsRefused() {
        // a registered device starts Forgot MPIN, goes back to Registration and leaves a new
        // Aadhaar at its OTP step: the device now holds that Aadhaar's hash, the server no user
        String registered = randomDigits(12);
        LoginActivity activity = register(registered, "user" + randomDigits(5), "111222");
        click(activity, "FORGOT MPIN >");
        type(activity, "XXXX-XXXX-XXXX", registered);
        click(activity, "I Agree");
        click(activity, "Submit");
        waitForText(activity, "Enter OTP sent by UIDAI");
        // Back from the Forgot MPIN OTP step returns to Registration on the same activity.
        activity.onBackPressed();
        String unregistered = randomDigits(12);
        type(activity, "XXXX-XXXX-XXXX", unregistered);
        click(activity, "I Agree");
        click(activity, "Register");
        waitForText(activity, "Enter OTP sent by UIDAI");

        // The new start finds the Aadhaar hash left on the device and opens at the MPIN login.
        LoginActivity restarted = startApp("Enter your MPIN to login");
        click(restarted, "FORGOT MPIN >");
        type(restarted, "XXXX-XXXX-XXXX", unregistered);
        click(restarted, "I Agree");
        click(restarted, "Submit");
        // The server's refusal comes as a toast after its reply.
        waitUntil("the Aadhaar reply", () -> "This Aadhaar number is not registered".equals(toast()));
        // The refusal leaves the user on the Forgot MPIN screen.
        assertTrue(screenText(restarted.getWindow().getDecorView()).contains("Forgot MPIN"));
        // the refusal leaves the device's Aadhaar hash: a second try goes to the server again
        int calls = serverCalls();
        click(restarted, "Submit");
        // The toast text is the same as the first refusal's, so the wait needs both a new server
        // call and the loading state gone before the toast is read.
        waitUntil("the second Aadhaar reply", () -> serverCalls() > calls && !isLoading());
        assertEquals("This Aadhaar number is not registered", toast());
    }

    @Test
    public void emergencyOpensFromLoginAndFromTheVersionDialog() throws Exception {
        // With Logged set to In, the app opens at the MPIN login without a registration first.
        RuntimeEnvironment.getApplication().getSharedPreferences("Hasher", Context.MODE_PRIVATE)
                .edit().putString("Logged", "In").commit();
        LoginActivity login = startApp("Enter your MPIN to login");
        click(login, "EMERGENCY CALL >");
        // Only the started intent's component is checked; the emergency screen itself is never
        // built.
        assertEquals(emergency.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The server's version reply is changed for this part; the finally block restores version
        // 1, so later tests never see the upgrade dialog.
        stub("version 2");
        try {
            // Building a second LoginActivity makes a new start, whose version-2 reply raises the
            // upgrade dialog with its EMERGENCY button.
            LoginActivity outdated = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
            waitUntil("the upgrade dialog", () -> dialogText().contains("EMERGENCY"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // The button's click posts work to the main looper, which must be idled before the
            // started intent can be read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(emergency.class.getName(), shadowOf(outdated).getNextStartedActivity().getComponent().getClassName());
        } finally {
            stub("version 1");
        }
    }

    @Test
    public void screenChecksSendNothing() {
        LoginActivity activity = startApp("Registration");
        // Each group counts server calls before its wrong inputs and checks the count after, so
        // every toast is shown to come from the screen's own checks.
        int calls = serverCalls();
        type(activity, "XXXX-XXXX-XXXX", randomDigits(12));
        // The terms box is not ticked yet, so a valid 12-digit Aadhaar is still refused.
        click(activity, "Register");
        assertEquals("Check Aadhaar Number and check terms and condition", toast());
        // Eleven digits fail the same check even with the terms agreed.
        type(activity, "XXXX-XXXX-XXXX", randomDigits(11));
        click(activity, "I Agree");
        click(activity, "Register");
        assertEquals("Check Aadhaar Number and check terms and condition", toast());
        assertEquals(calls, serverCalls());

        String aadhaar = randomDigits(12);
        // The terms box ticked above stays ticked, so only the Aadhaar has to change.
        type(activity, "XXXX-XXXX-XXXX", aadhaar);
        int mark = outputSize();
        click(activity, "Register");
        waitForText(activity, "Enter OTP sent by UIDAI");
        calls = serverCalls();
        // Five digits are one short of the six-digit OTP, so Next is refused without a request.
        type(activity, "XXXXXX", "12345");
        click(activity, "Next");
        assertEquals("Check OTP", toast());
        assertEquals(calls, serverCalls());

        type(activity, "XXXXXX", sms(aadhaar, mark));
        click(activity, "Next");
        // A single letter is under the three-character minimum.
        type(activity, "Set Username", "a");
        calls = serverCalls();
        click(activity, "Next");
        assertEquals("User name cannot be empty and minimum length of three", toast());
        type(activity, "Set Username", "user" + randomDigits(5));
        type(activity, "Set 6 digit MPIN", "123456");
        // The two MPINs differ in their last digit only.
        type(activity, "Confirm 6 digit MPIN", "123457");
        click(activity, "Next");
        assertEquals("Both MPIN should be same", toast());
        assertEquals(calls, serverCalls());

        type(activity, "Confirm 6 digit MPIN", "123456");
        click(activity, "Next");
        waitForText(activity, "Set Security Questions");
        calls = serverCalls();
        // setSecurityAnswers takes two question positions and two answers; the same position twice
        // is refused first, then a blank second answer.
        setSecurityAnswers(activity, 2, "a", 2, "b");
        click(activity, "Submit");
        assertEquals("Both security question should not be same!", toast());
        setSecurityAnswers(activity, 2, "a", 3, " ");
        click(activity, "Submit");
        assertEquals("Select question2 and type its answer", toast());
        assertEquals(calls, serverCalls());

        setSecurityAnswers(activity, 2, "a", 3, "b");
        click(activity, "Submit");
        waitForText(activity, "Enter your MPIN to login");
        calls = serverCalls();
        // Login with an empty MPIN field is refused before any request is sent.
        click(activity, "Login");
        assertEquals("MPIN should not be empty!", toast());
        assertEquals(calls, serverCalls());
        assertNotNull(activity);
    }
}
