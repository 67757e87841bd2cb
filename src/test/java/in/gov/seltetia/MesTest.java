/*
 * Exercises the My MES Complaints side of MainActivity: the home details a complaint needs, a new
 * complaint with a gallery photo and an OTP, the list and detail screens, the feedback, and the
 * server's quota. Spinners are filled from server replies, so select waits until the wanted item
 * is listed before choosing it. The steps shared with GrievanceTest (fab, getOtp, otpOf, lodged
 * and its PNG bytes) are reused here. firstComplaint chains chooseHome, complaintUpToOtp and the
 * OTP submit into a new user's first lodged complaint. Tests that change the server's stub put it
 * back in a finally block.
 */
package in.gov.seltetia;

import static in.gov.seltetia.GrievanceTest.fab;
import static in.gov.seltetia.GrievanceTest.getOtp;
import static in.gov.seltetia.GrievanceTest.lodged;
import static in.gov.seltetia.GrievanceTest.otpOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My MES Complaints: the home details, a new complaint with its photo and OTP, the feedback on it. */
@RunWith(RobolectricTestRunner.class)
public class MesTest extends AppRun {

    /**
     * The scan compares each adapter item's toString with the text.
     */
    static int indexOf(Spinner spinner, String text) {
        // The null check sits in the loop condition, so an adapter not yet set gives -1 instead of
        // throwing.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            if (text.equals(spinner.getAdapter().getItem(i).toString()))
                return i;
        // Callers test for a result above 0, so an item at position 0 never counts as found.
        return -1;
    }

    /** Picks the choice, once the server's list holds it (as a tap does: its listener hears it once). */
    static void select(Activity activity, int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The wait comes first because the items arrive with a server reply; choosing before then
        // would find no match.
        waitUntil(text, () -> indexOf(spinner, text) > 0);
        // The selection is made without animation, as a single change.
        spinner.setSelection(indexOf(spinner, text), false);
        // Idling the main looper lets the spinner's listener run before the caller goes on; the
        // next spinner's items can depend on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseHome(Activity activity, String station, String colony, String house) {
        // The order is station, then colony, then house: each later spinner's items follow from
        // the choice above it.
        select(activity, R.id.stationSpinner, station);
        select(activity, R.id.colonySpinner, colony);
        select(activity, R.id.houseSpinner, house);
    }

    /** The new-complaint form filled, and its photo step; returns the OTP screen's transaction. */
    static String complaintUpToOtp(MainActivity main, String type, String text) throws Exception {
        // The complaint type comes from the server's list, so select waits for it.
        select(main, R.id.c_spinner, type);
        type(main, "Your complaint (up to 500 characters)", text);
        click(main, "Proceed");
        // The photo file is written from GrievanceTest.PNG into the cache directory, so its file
        // Uri can be returned as the gallery's result.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "leak.png");
        Files.write(photo.toPath(), GrievanceTest.PNG);
        click(main, "Gallery");
        // Gallery starts an activity for a result; its intent is fetched so the result goes back
        // to that same request.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The result carries the photo's Uri as its data, as a gallery app's would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return getOtp(main);
    }

    /** A new user's first complaint, which asks for the home first; returns the list it shows in. */
    static MainActivity firstComplaint(String text) throws Exception {
        MainActivity main = loggedIn();
        open(main, "My MES Complaints");
        // With no home saved yet, the fab opens the Home Details dialog before the form.
        fab(main);
        waitForText(main, " Home Details");
        chooseHome(main, "Pune", "Kirkee Colony", "Qtr 22/C");
        click(main, "OK");
        waitForText(main, "New MES Complaint");
        // The form shows the house just chosen.
        assertTrue(screenText(main.getWindow().getDecorView()).contains("House\nQtr 22/C\n"));
        // The mark comes before the photo step, whose request returns the transaction, so otpOf
        // finds this complaint's OTP.
        int mark = outputSize();
        String transaction = complaintUpToOtp(main, "Sanitation", text);
        type(main, "6 digit OTP", otpOf(transaction, mark));
        click(main, "Submit");
        // lodged returns the screen shown after the submit, where the list is then awaited.
        MainActivity home = lodged(main);
        waitForText(home, text);
        return home;
    }

    @Test
    public void firstComplaintAsksForTheHomeAndShowsInTheListWithItsPhoto() throws Exception {
        MainActivity home = firstComplaint("The drain behind the kitchen is blocked.");
        String row = screenText(home.getWindow().getDecorView());
        // The row's lines, in order: a MES/ number, Received, the type, the text, the house, the
        // station, then a date starting with four digits.
        assertTrue(row, row.matches("(?s).*MES/\\d+\nReceived\nSanitation\nThe drain behind the kitchen is blocked.\nQtr 22/C\nPune\n\\d{4}-.*"));

        // pull to refresh asks the server again
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The refresh listener is read from the private mListener field by reflection, so a
        // refresh can be started without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, so the wait can see it switched off once the reply is
        // handled.
        swipe.setRefreshing(true);
        // Calls are counted before the refresh, so a new one proves the list was asked for again.
        int calls = serverCalls();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("the list again", () -> serverCalls() > calls && !swipe.isRefreshing());

        click(home, "The drain behind the kitchen is blocked.");
        // Volley's ImageLoader hands out its replies 100 ms later
        waitUntil("the photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) home.findViewById(R.id.c_photo)).getDrawable() != null;
        });
        // The detail screen lists the home, the complaint and the agency as label and value lines.
        String detail = screenText(home.getWindow().getDecorView());
        assertTrue(detail, detail.contains("House\nQtr 22/C\nColony\nKirkee Colony\nStation\nPune\n"));
        assertTrue(detail, detail.contains("Type\nSanitation\nStatus\nReceived\nMES status\nPending\nComplaint\nThe drain behind the kitchen is blocked.\n"
                + "Maintenance agency\nGE (South) Pune\nAgency contact\n020-26331518\nWork order\n-\n"));
        assertTrue(detail, detail.contains("You have not given feedback on this complaint yet.\nFeedback\n"));

        // feedback sent, and the screen left before the server's thanks: the complaint shows it
        click(home, "Feedback");
        type(home, "Your feedback on the work", "Cleared.");
        select(home, R.id.c_spinner, "Good");
        // Only this endpoint's calls are counted, so other requests cannot end the wait.
        String submit = "service.example/app_api/mesComplaint/submit_Feedback.php";
        int before = serverCalls(submit);
        home.findViewById(R.id.action_submit).performClick();
        // The wait ends once the request is counted, so the two Back presses come before the
        // server's thanks is handled.
        waitOffLooper("the feedback", () -> serverCalls(submit) > before);
        // Two Back presses leave the feedback form and the detail, returning to the list.
        home.onBackPressed();
        home.onBackPressed();
        click(home, "The drain behind the kitchen is blocked.");
        // The reopened detail shows the feedback text once it has been stored.
        waitForText(home, "Cleared.");
    }

    @Test
    public void homeDetailsAreCheckedAndSavedThenTheFormChecksItsFields() {
        MainActivity main = loggedIn();
        open(main, "Home Details");
        Spinner stations = main.findViewById(R.id.stationSpinner);
        // The stations come with a server reply, so OK is tapped only once they are listed.
        waitUntil("the stations", () -> indexOf(stations, "Pune") > 0);
        click(main, "OK");
        // OK with no station picked is refused on screen.
        assertEquals("Select station", toast());
        chooseHome(main, "Delhi Cantt", "Sadar Bazar Colony", "Qtr 12/A");
        // another station and colony, with the first colony's house still chosen: the server refuses it
        select(main, R.id.stationSpinner, "Pune");
        Spinner colonies = main.findViewById(R.id.colonySpinner);
        waitUntil("Pune's colonies", () -> indexOf(colonies, "Wanowrie Lines") > 0);
        // Unlike select, nothing idles the main looper here before OK is performed.
        colonies.setSelection(indexOf(colonies, "Wanowrie Lines"), false);
        main.findViewById(R.id.okBtn).performClick();
        // The server's refusal arrives as a generic toast.
        waitUntil("the refusal", () -> toast().equals("Something went wrong!"));
        select(main, R.id.houseSpinner, "Qtr 7");
        // the screen left before the server's check comes back: the app goes on
        main.findViewById(R.id.okBtn).performClick();
        // Back leaves Home Details right after OK, before the reply.
        main.onBackPressed();
        open(main, "Home Details");
        chooseHome(main, "Pune", "Wanowrie Lines", "Qtr 7");
        click(main, "OK");
        // Both the toast and the finishing screen are awaited, since they follow the server's
        // reply.
        waitUntil("the saved home", () -> toast().equals("House Name updated Successfully") && main.isFinishing());

        // Saving starts a new MainActivity; it is built from that started intent and used from
        // here on.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the form, then the list it goes back to, left before their replies
        open(home, "My MES Complaints");
        home.findViewById(R.id.fab).performClick();
        // The form fragment is added at once, so its views exist before the Back presses.
        home.getSupportFragmentManager().executePendingTransactions();
        home.onBackPressed();
        home.onBackPressed();
        // Proceed tapped before the complaint types arrive
        open(home, "My MES Complaints");
        home.findViewById(R.id.fab).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // Proceed is performed by id straight after the form opens, before any idle lets the
        // complaint types load.
        home.findViewById(R.id.action_proceed).performClick();
        assertEquals("Select your complaint type", toast());
        waitForText(home, "New MES Complaint");
        // The form shows the house saved above.
        assertTrue(screenText(home.getWindow().getDecorView()).contains("House\nQtr 7\n"));
        Spinner types = home.findViewById(R.id.c_spinner);
        waitUntil("the types", () -> indexOf(types, "Electrical") > 0);
        // Calls are counted once the types are loaded; each refusal below must leave the count
        // unchanged.
        int calls = serverCalls();
        click(home, "Proceed");
        assertEquals("Select your complaint type", toast());
        select(home, R.id.c_spinner, "Electrical");
        click(home, "Proceed");
        assertEquals("Type your complaint", toast());
        // 501 characters is one past the limit; 500 is accepted.
        type(home, "Your complaint (up to 500 characters)", "x".repeat(501));
        click(home, "Proceed");
        assertEquals("Maximum length should be 500 character", toast());
        assertEquals(calls, serverCalls());
        type(home, "Your complaint (up to 500 characters)", "x".repeat(500));
        click(home, "Proceed");
        // A valid form goes on to the OTP step.
        waitForText(home, "Get OTP");
    }

    @Test
    public void feedbackIsTakenOnceAndShowsOnTheComplaint() throws Exception {
        MainActivity home = firstComplaint("The geyser does not heat.");
        click(home, "The geyser does not heat.");
        click(home, "Feedback");
        Spinner ratings = home.findViewById(R.id.c_spinner);
        // The ratings come from the server, so Submit is tried only once they are listed.
        waitUntil("the ratings", () -> indexOf(ratings, "Good") > 0);
        String submit = "service.example/app_api/mesComplaint/submit_Feedback.php";
        // Only the feedback endpoint's calls are counted, so the screen's own checks can be proved
        // to send nothing.
        int calls = serverCalls(submit);
        click(home, "Submit");
        // With no feedback text, Submit is refused first.
        assertEquals("Please type your feedback ", toast());
        type(home, "Your feedback on the work", "Fixed in a day.");
        click(home, "Submit");
        // With text but no rating, Submit is refused next.
        assertEquals("Please select Rating", toast());
        assertEquals(calls, serverCalls(submit));
        select(home, R.id.c_spinner, "Good");
        click(home, "Submit");
        // The thanks comes with the server's reply.
        waitUntil("the thanks", () -> toast().equals("Thanks for your feedback"));

        click(home, "The geyser does not heat.");
        waitForText(home, "Fixed in a day.");
        String detail = screenText(home.getWindow().getDecorView());
        // The detail now shows the feedback, a date starting with four digits, the rating and a
        // remark naming the agency.
        assertTrue(detail, detail.matches("(?s).*Your feedback\nFeedback\nFixed in a day.\nGiven on\n\\d{4}-[^\n]*\nRating\nGood\nRemarks\nSent to GE \\(South\\) Pune\n.*"));
        // Giving feedback leaves the complaint's own status unchanged.
        assertTrue(detail, detail.contains("Status\nReceived\nMES status\nPending\n"));
        assertFalse(detail.contains("You have not given feedback"));

        // Back to the detail as it was before the feedback: the server takes no second one
        home.onBackPressed();
        home.onBackPressed();
        click(home, "Feedback");
        waitUntil("the ratings", () -> indexOf(home.findViewById(R.id.c_spinner), "Poor") > 0);
        type(home, "Your feedback on the work", "Again.");
        select(home, R.id.c_spinner, "Poor");
        // Toasts and submit calls are both counted before the second Submit: the server is called,
        // but no new toast may appear.
        int toasts = ShadowToast.shownToastCount();
        int before = serverCalls(submit);
        click(home, "Submit");
        waitUntil("the second feedback", () -> serverCalls(submit) > before);
        // The list and its row are opened again, so the detail is read after the second submit.
        open(home, "My MES Complaints");
        click(home, "The geyser does not heat.");
        waitForText(home, "Rating\nGood\n");
        // The stored feedback is still the first one, with its Good rating, and the second text is
        // absent.
        assertFalse(screenText(home.getWindow().getDecorView()).contains("Again."));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void quotaStopsTheLodgeAndThenNewComplaints() throws Exception {
        String mpin = randomDigits(6);
        // A new user is registered here, so its home and complaint start from nothing.
        MainActivity main = (MainActivity) login(register(randomDigits(12), "user" + randomDigits(6), mpin), mpin);
        open(main, "Home Details");
        chooseHome(main, "Delhi Cantt", "Dhaula Kuan Enclave", "Flat 3/101");
        click(main, "OK");
        // Saving the home finishes this screen and starts a new MainActivity, built from that
        // intent next.
        waitUntil("the saved home", main::isFinishing);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        open(home, "My MES Complaints");
        fab(home);
        // The mark comes before the photo step, so otpOf finds this complaint's OTP.
        int mark = outputSize();
        String transaction = complaintUpToOtp(home, "Carpentry", "The front door does not shut.");
        // The quota is set to 0 only after the OTP is requested, so the refusal comes at lodging;
        // the finally block restores a limit of 5 for other tests.
        stub("limit mes 0");
        try {
            type(home, "6 digit OTP", otpOf(transaction, mark));
            click(home, "Submit");
            waitUntil("the refusal", () -> toast().equals("You have reached your limit of 0 MES complaints"));
            // The form stays open after the refusal.
            assertFalse(home.isFinishing());

            // the next login's version check tells the app
            MainActivity again = (MainActivity) login(startApp("Enter your MPIN to login"), mpin);
            open(again, "My MES Complaints");
            fab(again);
            waitUntil("the quota dialog", () -> dialogText().contains("Quota Exceeded"));
            // The dialog's message tells the user to try again.
            assertTrue(dialogText().contains("You have used up your quota of applications.\nPlease try again"));
        } finally {
            stub("limit mes 5");
        }
    }
}
