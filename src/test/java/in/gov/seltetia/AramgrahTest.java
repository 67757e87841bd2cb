/*
 * Drives the guest-room module under Robolectric, starting from a logged-in home screen. The
 * static helpers run in the order the screens come: search fills and submits the first page, book
 * picks a guest house and fills the booking, and pullToRefresh reloads the list. After book, the
 * tests take the photo and OTP steps through GrievanceTest's helpers. Server requests and SMS are
 * read from output written after a mark that outputSize returns just before the action. The quota
 * test lowers the stubbed limit to 0 and sets it back to 5 in a finally block.
 */
package in.gov.seltetia;

import static in.gov.seltetia.GrievanceTest.clickDialog;
import static in.gov.seltetia.GrievanceTest.fab;
import static in.gov.seltetia.GrievanceTest.getOtp;
import static in.gov.seltetia.GrievanceTest.lodged;
import static in.gov.seltetia.GrievanceTest.otpOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My Aramgrah Applications and a new guest-room application, from the home screen's list. */
@RunWith(RobolectricTestRunner.class)
public class AramgrahTest extends AppRun {
    /**
     * The module's row in the home list and also the title of its list screen; the tests both
     * click this text and wait for it.
     */
    static final String LIST = "My Aramgrah Applications";

    /** Picks the choice with this text in the index-th spinner of the screen. */
    static void choose(Activity activity, int index, String choice) {
        // index counts the spinners of the whole window in the order visible returns them; search
        // passes 0 for the station and 1 for the category.
        Spinner spinner = visible(activity.getWindow().getDecorView(), Spinner.class).get(index);
        // The adapter may be null or hold only its prompt while the choices load, so the loop is
        // retried; the lambda returns true only after it has set the selection.
        waitUntil(choice, () -> {
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
                if (spinner.getAdapter().getItem(i).equals(choice)) {
                    spinner.setSelection(i);
                    return true;
                }
            return false;
        });
        // Idling the main looper lets the spinner's selection callback run before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The choices of the index-th spinner, prompt first. */
    static List<Object> choices(Activity activity, int index) {
        // Unlike choose, this does not wait, so whatever fills the spinner must already have
        // happened; item 0 is the prompt, as the expected list in formChecksSendNothing shows.
        Spinner spinner = visible(activity.getWindow().getDecorView(), Spinner.class).get(index);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            list.add(spinner.getAdapter().getItem(i));
        return list;
    }

    /**
     * Opens the dialog by the field's text; LocalDate months run from 1 to 12 and the dialog's
     * from 0 to 11, so March is passed as 2; the positive button confirms.
     */
    static void pickDate(Activity activity, String field, LocalDate date) {
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** From the home screen: the first page filled and searched. */
    static void search(MainActivity main, String station, String category, LocalDate from, LocalDate to) {
        click(main, LIST);
        fab(main);
        waitForText(main, "Book your Aramgrah");
        // The station is chosen before the category, and choose waits each time until its spinner
        // offers the text.
        choose(main, 0, station);
        choose(main, 1, category);
        pickDate(main, "From date", from);
        pickDate(main, "To date", to);
        // This click only starts the search; callers then wait for a guest house's name.
        click(main, "Search Guest Houses");
    }

    /** From the guest-house list: the house picked, the booking filled, up to the photo step. */
    static void book(MainActivity main, String house, String rooms) {
        // Fields are found by their hint text; the guest details are fixed, and the first test
        // checks them on the detail screen.
        click(main, house);
        type(main, "Number of rooms", rooms);
        type(main, "Name of the guest", "Meera Rao");
        type(main, "Relation of the guest", "Mother");
        type(main, "10 digit mobile number", "9876543210");
        click(main, "Submit");
        // Get OTP appearing means the form was accepted and the photo and OTP step is showing.
        waitForText(main, "Get OTP");
    }

    /**
     * The layout keeps its refresh listener in the private field mListener; reading it by
     * reflection and calling onRefresh does what a finished pull gesture would.
     */
    static void pullToRefresh(MainActivity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void applicationIsLodgedAndShowsInTheListAndItsDetail() throws Exception {
        MainActivity main = loggedIn();
        // the same user's list on another screen, empty before the application
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // serverLine searches only the output written after this mark, so the list request must
        // follow the opening of the list on the second screen.
        int mark = outputSize();
        open(other, LIST);
        waitForText(other, LIST);
        serverLine("the list", l -> l.equals("call service.example/api/guestRoom/GuestroomActivity.php"), mark);

        // The stay starts three days from today and ends two days after that, e.g. from the 10th
        // to the 12th; the new row and its detail are later found by the from date's ISO text.
        LocalDate from = LocalDate.now().plusDays(3), to = from.plusDays(2);
        search(main, "Delhi Cantt", "Officers", from, to);
        waitForText(main, "Transit Suites Delhi Cantt");
        String houses = screenText(main.getWindow().getDecorView());
        // Only Delhi Cantt houses of the Officers category are listed, which shows that the search
        // sent both the station and the category.
        assertTrue(houses, houses.contains("Aramgrah Delhi Cantt Officers' Wing\nOfficers\nStation HQ Delhi Cantt\n"));
        assertFalse(houses, houses.contains("Family Rooms") || houses.contains("Pune"));

        book(main, "Transit Suites Delhi Cantt", "2");
        // The PNG written to the cache directory becomes the gallery's result: the intent started
        // for a result is answered with RESULT_OK and the file's URI.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "id_card.png");
        Files.write(photo.toPath(), GrievanceTest.PNG);
        click(main, "Gallery");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The mark is taken again just before the OTP request, so serverLine and otpOf read only
        // the SMS that this request produced, matched by its transaction id.
        mark = outputSize();
        String transaction = getOtp(main);
        assertTrue(serverLine("the SMS", l -> l.contains(transaction), mark).endsWith("for your guest room application"));
        type(main, "6 digit OTP", otpOf(transaction, mark));
        click(main, "Submit");

        MainActivity home = lodged(main);
        waitForText(home, LIST);
        waitForText(home, from.toString());
        String row = screenText(home.getWindow().getDecorView());
        // The new application shows status Received and the room count typed in book.
        assertTrue(row, row.contains("From Date\n" + from + "\nTo Date\n" + to + "\nNo of Guestrooms\n2\nStatus\nReceived"));
        click(home, from.toString());
        // The detail text is read only once the photo view turns visible.
        waitUntil("the photo", () -> home.findViewById(R.id.image_iv).getVisibility() == View.VISIBLE);
        String detail = screenText(home.getWindow().getDecorView());
        assertTrue(detail, detail.contains("Guest House\nTransit Suites Delhi Cantt\nStation\nDelhi Cantt\nCategory\nOfficers\n"));
        assertTrue(detail, detail.contains("Guest\nMeera Rao\nRelation\nMother\nContact\nCaretaker, Transit Suites\n"));

        // The second screen was opened before the application was lodged; after the pull it shows
        // the new row and its spinner has stopped.
        pullToRefresh(other);
        waitForText(other, from.toString());
        SwipeRefreshLayout refresh = other.findViewById(R.id.swipe_refresh_layout);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void quotaStopsTheLodgeAndThenTheNewApplication() throws Exception {
        String mpin = randomDigits(6);
        // A newly registered user with a random 12-digit number and a 6-digit MPIN, logged in with
        // that MPIN.
        MainActivity main = (MainActivity) login(register(randomDigits(12), "user" + randomDigits(6), mpin), mpin);
        search(main, "Pune", "Officers", LocalDate.now(), LocalDate.now());
        book(main, "Aramgrah Pune Officers' Wing", "1");
        int mark = outputSize();
        String transaction = getOtp(main);
        // The limit drops to 0 only after the OTP is requested, so the refusal comes on Submit;
        // finally sets it back to 5 even when an assertion fails.
        stub("limit aramgrah 0");
        try {
            type(main, "6 digit OTP", otpOf(transaction, mark));
            click(main, "Submit");
            waitUntil("the refusal", () -> toast().equals("You have reached your limit of 0 guest room applications"));
            assertFalse(main.isFinishing());

            // the next login learns of the limit
            MainActivity again = (MainActivity) login(startApp("Enter your MPIN to login"), mpin);
            int before = serverCalls();
            click(again, LIST);
            fab(again);
            waitUntil("the quota dialog", () -> dialogText().contains("Quota Exceeded") && serverCalls() > before);
            assertFalse(screenText(again.getWindow().getDecorView()).contains("Search Guest Houses"));
        } finally {
            stub("limit aramgrah 5");
        }
    }

    @Test
    public void formChecksSendNothing() {
        MainActivity main = loggedIn();
        click(main, LIST);
        fab(main);
        choose(main, 0, "Lucknow");
        assertEquals(List.of("Select Category...", "Officers"), choices(main, 1));
        // Each check below is answered by a toast before anything is sent, and the unchanged
        // serverCalls count after the checks proves it.
        int calls = serverCalls();
        click(main, "Search Guest Houses");
        assertEquals("Select Category...", toast());
        choose(main, 1, "Officers");
        pickDate(main, "From date", LocalDate.now().plusDays(5));
        click(main, "Search Guest Houses");
        assertEquals("Select the from and to dates", toast());
        // A to date one day before the from date is refused; equal dates are accepted later.
        pickDate(main, "To date", LocalDate.now().plusDays(4));
        click(main, "Search Guest Houses");
        assertEquals("The to date cannot be before the from date", toast());
        assertEquals(calls, serverCalls());

        pickDate(main, "To date", LocalDate.now().plusDays(5));
        click(main, "Search Guest Houses");
        click(main, "Aramgrah Lucknow");
        waitForText(main, "Controlling Authority : Station HQ Lucknow");
        calls = serverCalls();
        // Zero rooms counts as no number, and a five-digit mobile number is refused.
        type(main, "Number of rooms", "0");
        click(main, "Submit");
        assertEquals("Enter the number of rooms", toast());
        type(main, "Number of rooms", "1");
        type(main, "Name of the guest", "Arun");
        type(main, "Relation of the guest", "Brother");
        type(main, "10 digit mobile number", "12345");
        click(main, "Submit");
        assertEquals("Enter a valid 10 digit mobile number", toast());
        assertEquals(calls, serverCalls());

        // Back returns page by page: the guest houses, then the first page
        int searches = serverCalls("backend.example/api/guestRoom/Guestroomsearchlist.php");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        waitForText(main, "Select your Guest House");
        // the list asks twice; it is left only when both replies are in, as a user would
        waitUntil("both searches", () -> serverCalls("backend.example/api/guestRoom/Guestroomsearchlist.php") >= searches + 2);
        // This wait only lets 500 ms pass; the count above shows that both requests were sent, not
        // that their replies came.
        long settled = System.currentTimeMillis() + 500;
        waitUntil("their replies", () -> System.currentTimeMillis() > settled);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        waitForText(main, "Search Guest Houses");
        // After the second Back, the first page shows again and the guest-house list is gone.
        assertFalse(screenText(main.getWindow().getDecorView()).contains("Aramgrah Lucknow"));
    }
}
