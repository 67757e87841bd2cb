/*
 * Robolectric tests that launch LoginActivity and check which screen it opens with. A fresh start
 * should show registration, a stored login flag should show the MPIN prompt, and a stubbed
 * "version 2" should show an upgrade dialog. Each test sets up its state first, then calls
 * start().
 */
package in.gov.seltetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    /**
     * Runs LoginActivity through its full setup lifecycle, so any state a test needs must be in
     * place before this call.
     */
    private Activity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void firstRunShowsRegistration() {
        Activity activity = start();
        waitUntil("the registration screen", () -> screenText(activity.getWindow().getDecorView()).contains("Registration"));
        assertTrue(screenText(activity.getWindow().getDecorView()).contains("Enter Aadhaar Number"));
    }

    @Test
    public void loggedInUserGetsMpinLogin() {
        // Uses commit, which writes synchronously, so the flag is stored before start() builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("Hasher", Context.MODE_PRIVATE)
                .edit().putString("Logged", "In").commit();
        Activity activity = start();
        waitUntil("the login screen", () -> screenText(activity.getWindow().getDecorView()).contains("Enter your MPIN to login"));
    }

    @Test
    public void newerVersionOnServerAsksToUpgrade() throws Exception {
        stub("version 2");
        try {
            start();
            waitUntil("the upgrade dialog", () -> dialogText().contains("New Version Available"));
            assertTrue(dialogText().contains("EMERGENCY"));
        } finally {
            // Restores "version 1" in finally, so later tests see it even when the wait or the
            // assertion fails.
            stub("version 1");
        }
    }
}
