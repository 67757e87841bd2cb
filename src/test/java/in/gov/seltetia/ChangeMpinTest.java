/*
 * Tests the MPIN change and the security-question change from the home screen, each on a newly
 * registered user whose Aadhaar number and MPIN the test picked. The helpers open Change MPIN,
 * pass the Aadhaar and terms step while keeping the output mark for its OTP, and type the three
 * MPIN fields. Toasts, together with the serverCalls count, show which inputs are refused before
 * any request and which by the server's reply. A new login through startApp then shows which MPIN
 * or which questions took effect.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change MPIN and change security questions, from the home screen's module list. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMpinTest extends AppRun {

    private static MainActivity loggedIn(String aadhaar, String mpin) {
        // Registers with the given Aadhaar and a random username, then logs in with the same MPIN;
        // the cast relies on login landing on the home screen.
        return (MainActivity) login(register(aadhaar, "user" + randomDigits(5), mpin), mpin);
    }

    /** Taps the module's row in the home screen's list. */
    /** Opens Change MPIN and gets past the Aadhaar step; returns the output mark of its OTP. */
    private static int toOtpScreen(MainActivity main, String aadhaar) {
        open(main, "Change MPIN");
        type(main, "Aadhaar number", aadhaar);
        click(main, main.getString(R.string.gr_terms_condition));
        // The mark is taken right before Next, so sms(aadhaar, mark) finds the OTP sent by this
        // Next; the terms box was ticked first, because without it Next only toasts.
        int mark = outputSize();
        click(main, "Next");
        return mark;
    }

    private static void typeMpins(Activity activity, String current, String next, String confirm) {
        type(activity, "Current MPIN", current);
        type(activity, "New MPIN", next);
        type(activity, "Confirm new MPIN", confirm);
        click(activity, "Verify");
    }

    @Test
    public void changeMpinThenLoginTakesOnlyTheNewOne() {
        String aadhaar = randomDigits(12);
        MainActivity main = loggedIn(aadhaar, "111222");
        type(main, "OTP sent to your mobile", sms(aadhaar, toOtpScreen(main, aadhaar)));
        click(main, "Verify");
        typeMpins(main, "111222", "333444", "333444");
        // A successful change finishes the home screen and starts LoginActivity.
        waitUntil("the login screen", main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = startApp("Enter your MPIN to login");
        // login returns null when the MPIN is refused: the old MPIN gives Invalid MPIN and the new
        // one reaches the home screen.
        assertNull(login(login, "111222"));
        assertEquals("Invalid MPIN", toast());
        assertTrue(login(login, "333444") instanceof MainActivity);
    }

    @Test
    public void wrongAadhaarOtpAndCurrentMpinAreRefused() {
        String aadhaar = randomDigits(12);
        MainActivity main = loggedIn(aadhaar, "111222");
        open(main, "Change MPIN");
        int calls = serverCalls();
        type(main, "Aadhaar number", aadhaar);
        click(main, "Next");
        assertEquals("Please agree to our terms and condition.", toast());
        click(main, main.getString(R.string.gr_terms_condition));
        // The ternary picks a 12-digit number that is always different from the registered one,
        // even if the random number happens to be all ones.
        type(main, "Aadhaar number", aadhaar.equals("111111111111") ? "222222222222" : "111111111111");
        click(main, "Next");
        assertEquals("Please Check your Aadhaar Number", toast());
        // Neither the unticked terms box nor the wrong Aadhaar number sent a request.
        assertEquals(calls, serverCalls());

        type(main, "Aadhaar number", aadhaar);
        int mark = outputSize();
        click(main, "Next");
        String otp = sms(aadhaar, mark);
        // In the same way, this six-digit OTP always differs from the real one.
        type(main, "OTP sent to your mobile", otp.equals("000000") ? "000001" : "000000");
        click(main, "Verify");
        waitUntil("the OTP reply", () -> "Invalid OTP".equals(toast()));
        type(main, "OTP sent to your mobile", otp);
        click(main, "Verify");
        waitUntil("the MPIN screen", () -> view(main.getWindow().getDecorView(), EditText.class, "Current MPIN") != null);
        calls = serverCalls();
        // Different new and confirm MPINs are refused on the device with no request; a wrong
        // current MPIN is refused by the server's reply, and the screen stays open.
        typeMpins(main, "111222", "333444", "333445");
        assertEquals("MPIN and Conform MPIN should be same", toast());
        assertEquals(calls, serverCalls());
        typeMpins(main, "999888", "333444", "333444");
        waitUntil("the MPIN reply", () -> "Your current MPIN is wrong".equals(toast()));
        assertFalse(main.isFinishing());
        assertTrue(screenText(main.getWindow().getDecorView()).contains("Verify"));
    }

    @Test
    public void changedQuestionsAreTheOnesForgotMpinAsks() {
        String aadhaar = randomDigits(12);
        MainActivity main = loggedIn(aadhaar, "111222");
        open(main, "Change Security Question");
        waitForText(main, "What is the name of your first school?");
        // Questions 2 and 3 with their answers; forgotToNewMpin then expects exactly these two
        // questions and accepts these answers.
        setSecurityAnswers(main, 2, "tabby", 3, "smith");
        type(main, "Your MPIN", "111222");
        // the reply's key is checked: only then does the screen mark the user logged in again
        main.getSharedPreferences("Hasher", 0).edit().remove("Logged").commit();
        click(main, "Submit");
        waitUntil("the questions' reply", () -> "Your security questions are changed".equals(toast()));

        LoginActivity login = startApp("Enter your MPIN to login");
        LoginTest.forgotToNewMpin(login, aadhaar, "tabby", "smith", "What was the name of your first pet?", "What is your mother's maiden name?");
        waitForText(login, "Set New MPIN");
    }

    @Test
    public void sameQuestionTwiceAndWrongMpinAreRefused() {
        MainActivity main = loggedIn(randomDigits(12), "111222");
        open(main, "Change Security Question");
        waitForText(main, "What is the name of your first school?");
        int calls = serverCalls();
        // Picking the same question index twice is refused before sending; two different questions
        // with a wrong MPIN reach the server and come back as Invalid MPIN.
        setSecurityAnswers(main, 1, "a", 1, "b");
        type(main, "Your MPIN", "111222");
        click(main, "Submit");
        assertEquals("Both security question should not be same!", toast());
        assertEquals(calls, serverCalls());

        setSecurityAnswers(main, 1, "a", 2, "b");
        type(main, "Your MPIN", "999888");
        click(main, "Submit");
        waitUntil("the questions' reply", () -> "Invalid MPIN".equals(toast()));
    }
}
