/*
 * Tests the DD Quota module reached from the home list under Robolectric: a new application
 * through station and date, train, class and berths, ticket details, passengers, photo and OTP,
 * then its list row, its detail and its cancellation. The helpers are meant to run in screen
 * order: search, then train or berths, then fill, then lodge. Each helper waits for the text or
 * spinner adapter that the next step needs. The berth counts offered before and after a lodge or a
 * cancel show that an application takes its berths and a cancel gives them back. The quota test
 * sets the stubbed limit to 0 and back to 5 in a finally block.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Spinner;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** DD Quota: the user's applications, a new one through all its screens, its detail and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DdQuotaTest extends AppRun {

    /**
     * The window's text with one line per text view; the asserts search it for runs of label and
     * value lines.
     */
    static String screen(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /**
     * Compares String.valueOf of each item, so items that are not strings match by their text;
     * returns -1 when the text is absent, which choose waits past.
     */
    static int index(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(spinner.getAdapter().getItem(i))))
                return i;
        return -1;
    }

    /** Picks the choice with this text once the spinner offers it. */
    static void choose(MainActivity main, int spinnerId, String text) {
        // The spinner is found by its id rather than its position among the visible spinners.
        Spinner spinner = main.findViewById(spinnerId);
        // Waits until the adapter exists and offers the text, then selects its index and idles the
        // looper so the selection callback runs.
        waitUntil(text, () -> spinner.getAdapter() != null && index(spinner, text) >= 0);
        spinner.setSelection(index(spinner, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the spinner offers after its placeholder. */
    static List<String> choices(MainActivity main, int spinnerId) {
        Spinner spinner = main.findViewById(spinnerId);
        List<String> choices = new ArrayList<>();
        // Starts at 1 to skip the placeholder, so a class with three berths left gives 1, 2, 3.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++)
            choices.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return choices;
    }

    /** The first day from tomorrow on that is this day of the week (0 = Sunday). */
    static LocalDate next(int day) {
        // The search starts from tomorrow, so today never matches; getValue is 1 for Monday to 7
        // for Sunday, and % 7 turns Sunday into 0, so next(0) is the coming Sunday and next(1) the
        // coming Monday.
        LocalDate date = LocalDate.now().plusDays(1);
        while (date.getDayOfWeek().getValue() % 7 != day)
            date = date.plusDays(1);
        return date;
    }

    /** From the list: + and the station and date, up to the trains that run that day (one of them shown). */
    static void search(MainActivity main, String station, LocalDate date, String shown) {
        // The fab opens the station screen; the date dialog's month is 0-based, hence
        // getMonthValue() - 1.
        GrievanceTest.fab(main);
        choose(main, R.id.station_spn, station);
        click(main, "Date of Journey (tap to choose)");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(main, "Proceed");
        // shown is a train number expected in the result, used only as the sign that the train
        // list has come.
        waitForText(main, shown);
    }

    /** A train of the list and its class, waiting until the berths left are offered. */
    static void train(MainActivity main, String train, String travelClass) {
        click(main, train);
        berths(main, travelClass);
    }

    /** The class, waiting until the berths left in it are offered. */
    static void berths(MainActivity main, String travelClass) {
        choose(main, R.id.spnrClass, travelClass);
        Spinner berths = main.findViewById(R.id.spnrBerth);
        // More than one item means that the berths left for this class have come in addition to
        // the placeholder.
        waitUntil("the berths", () -> berths.getAdapter() != null && berths.getAdapter().getCount() > 1);
        // the spinner may report the class more than once: let every reply fill the berths first
        long end = System.currentTimeMillis() + 500;
        waitUntil("the other replies", () -> System.currentTimeMillis() > end);
    }

    /** The rest of the form after the train and class, up to the photo step; its first step shows the train's route. */
    static void fill(MainActivity main, String berths, String... passengers) {
        // Cuts out of the screen text the From Station and To Station lines with their values:
        // (?s) lets .* cross newlines and the lazy .*? stops after the To Station value, so route
        // holds four lines, which are checked again after the ticket type is chosen.
        String route = screen(main).replaceAll("(?s).*\n(From Station\n.*\nTo Station\n.*?\n).*", "$1");
        choose(main, R.id.spnrBerth, berths);
        // Apply opens a confirming dialog, and its positive button leads on to the ticket fields.
        click(main, "Apply");
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        choose(main, R.id.spnrTicket, "Free Warrant");
        assertTrue(screen(main), screen(main).contains(route));
        type(main, "PNR (XXX-XXXXXXX)", "245-1234567");
        type(main, "Destination Station", "Surat");
        click(main, "Next");
        // Each passenger is given as name, age, gender and relation separated by ", "; every
        // passenger gets its own form ending with Next, and the last Next leads to the photo and
        // OTP step.
        for (String passenger : passengers) {
            String[] p = passenger.split(", ");
            waitForText(main, "Enter Passenger");
            type(main, "Passenger Name", p[0]);
            type(main, "Age", p[1]);
            choose(main, R.id.gender, p[2]);
            choose(main, R.id.relation, p[3]);
            click(main, "Next");
        }
        waitForText(main, "Get OTP");
    }

    /** From the photo step: the OTP and its submit; returns the DD Quota list it goes back to. */
    static MainActivity lodge(MainActivity main) {
        // The mark before the OTP request keeps otpOf to the SMS that this request sent.
        int mark = outputSize();
        String transaction = GrievanceTest.getOtp(main);
        type(main, "6 digit OTP", GrievanceTest.otpOf(transaction, mark));
        click(main, "Submit");
        MainActivity home = GrievanceTest.lodged(main);
        waitForText(home, "Application 7");
        return home;
    }

    @Test
    public void newApplicationIsLodgedAndShowsInTheListAndDetail() throws Exception {
        MainActivity main = loggedIn();
        open(main, "DD Quota");
        // next(1) is a Monday, and New Delhi's trains that day include 12952 but not 12440.
        search(main, "New Delhi", next(1), "12952");
        String trains = screen(main);
        assertTrue(trains, trains.contains("12302 Eastern Capital Express\nNew Delhi to Howrah\nEastern Railway\n"));
        assertTrue(trains, trains.contains("12952 Western Capital Express\nNew Delhi to Mumbai Central\nWestern Railway\n"));
        assertFalse(trains, trains.contains("12440"));

        train(main, "12952 Western Capital Express", "2A");
        assertTrue(screen(main).contains("Train No\n12952\nControlling Authority\nWestern Railway\nFrom Station\nNew Delhi\nTo Station\nMumbai Central\n"));
        // At first, 2A on this train offers six berths.
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), choices(main, R.id.spnrBerth));
        fill(main, "2", "Asha Rao, 34, Female, Spouse", "Kiran Rao, 8, Male, Son");

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ticket.png");
        Files.write(photo.toPath(), GrievanceTest.PNG);
        click(main, "Gallery");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        MainActivity home = lodge(main);
        LocalDate date = next(1);
        String row = screen(home);
        // The row writes the date from its parts without zero padding, e.g. month 3 as 3 not 03,
        // and shows the destination typed in fill, not the train's last station.
        assertTrue(row, row.contains("\n12952 Western Capital Express\n" + date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth()
                + ": New Delhi to Surat\n2A, 2 berth(s), Free Warrant, PNR 245-1234567\n"
                + "Asha Rao, 34, Female, Spouse\nKiran Rao, 8, Male, Son\nPending\n"));

        click(home, "12952 Western Capital Express");
        NetworkImageView ticket = home.findViewById(R.id.photo);
        // the image loader hands its replies on after 100 ms
        waitUntil("the ticket photo", () -> {
            // Each try moves the main looper's clock on by 100 ms so a reply posted with that
            // delay runs; the loop ends once the view has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ticket.getDrawable() != null;
        });
        String detail = screen(home);
        assertTrue(detail, detail.contains("Status\nPending\nTrain No\n12952\nTrain Name\nWestern Capital Express\n"
                + "Controlling Authority\nWestern Railway\nDate of Journey\n"));
        assertTrue(detail, detail.contains("From Station\nNew Delhi\nTo Station\nSurat\nBoarding Station\nNew Delhi\nClass\n2A\n"
                + "No. of Berths\n2\nType of Ticket\nFree Warrant\nPNR\n245-1234567\n"));
    }

    /**
     * Pulls the list down: the gesture ends in the listener the screen registered, called once the
     * spinner's animation is over, which Robolectric does not draw; so the test calls it.
     */
    static void pull(MainActivity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefresh))).onRefresh();
    }

    @Test
    public void cancelHidesTheButtonAndGivesTheBerthsBack() throws Exception {
        MainActivity main = loggedIn();
        open(main, "DD Quota");
        search(main, "New Delhi", next(0), "12440");
        train(main, "12302 Eastern Capital Express", "1A");
        // Before any application, 1A on 12302 offers three berths on a Sunday.
        assertEquals(List.of("1", "2", "3"), choices(main, R.id.spnrBerth));
        fill(main, "1", "Meena Das, 61, Female, Mother");
        MainActivity home = lodge(main);

        int calls = serverCalls();
        pull(home);
        // Waits both for a new request and for the lodged application's Pending row.
        waitUntil("the list again", () -> serverCalls() > calls && screen(home).contains("Pending"));

        search(home, "New Delhi", next(0), "12302");
        train(home, "12302 Eastern Capital Express", "1A");
        // After one berth is lodged, two are left.
        assertEquals(List.of("1", "2"), choices(home, R.id.spnrBerth));
        // Back goes one screen at a time: the class form, then the train list with its two Sunday
        // trains, then the station screen, then the DD Quota list.
        home.onBackPressed();
        waitForText(home, "12302 Eastern Capital Express\nNew Delhi to Howrah\nEastern Railway\n12440");
        assertEquals(2, ((android.widget.ListView) home.findViewById(R.id.list_trains)).getCount());
        home.onBackPressed();
        Spinner stations = home.findViewById(R.id.station_spn);
        waitUntil("the stations", () -> stations.getAdapter() != null);
        home.onBackPressed();

        click(home, "12302 Eastern Capital Express");
        // The cancel asks first; once confirmed, it toasts and hides the cancel button on the open
        // detail.
        click(home, "Cancel Application");
        assertTrue(dialogText().contains("Do you want to cancel this Application...."));
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the cancel", () -> "Your Booking Cancelled...".equals(toast()));
        assertFalse(home.findViewById(R.id.cancel_booking).isShown());

        // The row now reads Application cancelled, and the reopened detail still has no cancel
        // button.
        home.onBackPressed();
        waitForText(home, "Application cancelled");
        click(home, "12302 Eastern Capital Express");
        waitForText(home, "Application ID");
        assertFalse(home.findViewById(R.id.cancel_booking).isShown());
        home.onBackPressed();
        search(home, "New Delhi", next(0), "12302");
        train(home, "12302 Eastern Capital Express", "1A");
        // The cancelled berth is offered again, so three are left once more.
        assertEquals(List.of("1", "2", "3"), choices(home, R.id.spnrBerth));

        // a second one, its detail left before the cancel's reply comes
        fill(home, "1", "Ravi Das, 64, Male, Father");
        MainActivity again = lodge(home);
        click(again, "12302 Eastern Capital Express");
        click(again, "Cancel Application");
        // Only calls to the cancellation endpoint are counted, so the wait after Back ends once
        // that request has been sent, even though the detail screen is gone.
        int cancels = serverCalls("portal.example/app_api/ddQuota/booking_cancellation.php");
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        again.onBackPressed();
        waitUntil("the cancel", () -> serverCalls("portal.example/app_api/ddQuota/booking_cancellation.php") > cancels);
        pull(again);
        // After the pull, the second application also reads cancelled and no Pending row remains.
        waitUntil("the list again", () -> screen(again).contains("Application cancelled") && !screen(again).contains("Pending"));
    }

    @Test
    public void quotaExceededKeepsTheFormShut() throws Exception {
        // With the limit at 0 from the start, the list still loads, but the fab shows the dialog
        // with no further request: calls + 1 counts only the list's call.
        stub("limit ddquota 0");
        try {
            MainActivity main = loggedIn();
            int calls = serverCalls();
            open(main, "DD Quota");
            waitUntil("the list", () -> serverCalls() > calls);
            GrievanceTest.fab(main);
            assertTrue(dialogText(), dialogText().contains("Quota Exceeded\nYou have used up your quota of applications.\nPlease try again"));
            assertEquals(calls + 1, serverCalls());
        } finally {
            stub("limit ddquota 5");
        }
    }

    @Test
    public void eachScreensChecksStopIt() {
        MainActivity main = loggedIn();
        open(main, "DD Quota");
        // the station screen left before its stations come
        main.findViewById(R.id.fab).performClick();
        // Running the transaction at once lets Back leave the station screen before its stations
        // arrive; the later fab opens it again.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        GrievanceTest.fab(main);
        Spinner stations = main.findViewById(R.id.station_spn);
        waitUntil("the stations", () -> stations.getAdapter() != null);
        int calls = serverCalls();
        click(main, "Proceed");
        // A missing station and a missing date are each refused by a toast, and no request is
        // sent.
        assertEquals("Select From Station...", toast());
        choose(main, R.id.station_spn, "New Delhi");
        click(main, "Proceed");
        assertEquals("Select Date...", toast());
        assertEquals(calls, serverCalls());
        main.onBackPressed();

        search(main, "New Delhi", next(0), "12440");
        String trains = screen(main);
        // On a Sunday, 12440 runs and 12952 does not.
        assertTrue(trains, trains.contains("12302") && trains.contains("12440 Sunday Link Express") && !trains.contains("12952"));
        click(main, "12440 Sunday Link Express");
        Spinner berths = main.findViewById(R.id.spnrBerth);
        // The berth spinner gets an adapter before any class is chosen; Apply then asks for a
        // class, and once the class is set, for a number of berths.
        waitUntil("the berths of no class", () -> berths.getAdapter() != null);
        click(main, "Apply");
        assertEquals("Select class", toast());
        berths(main, "2A");
        click(main, "Apply");
        assertEquals("Select no of Berth", toast());
        choose(main, R.id.spnrBerth, "1");
        click(main, "Apply");
        // The negative button closes the dialog and leaves the train's form showing; after the
        // second Apply, the positive button moves on.
        GrievanceTest.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen(main).contains("Controlling Authority\nNorthern Railway\n"));
        click(main, "Apply");
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);

        choose(main, R.id.spnrTicket, "Complete Pers Expense");
        calls = serverCalls();
        click(main, "Next");
        // Only tickets bought on Free Warrant, CV or Form D are accepted, and this dialog says so.
        assertTrue(dialogText(), dialogText().contains("You can apply only for tickets purchased on Free Warrant/CV/Form D"));
        GrievanceTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With the placeholder chosen again, the PNR needs seven digits after the dash, then the
        // destination is checked, then the ticket type, all with no request.
        choose(main, R.id.spnrTicket, "Select Type of Ticket...");
        type(main, "PNR (XXX-XXXXXXX)", "245-12345");
        click(main, "Next");
        assertEquals("Enter Valid PNR number.", toast());
        type(main, "PNR (XXX-XXXXXXX)", "245-1234567");
        click(main, "Next");
        assertEquals("Please enter destination station.", toast());
        type(main, "Destination Station", "Howrah");
        click(main, "Next");
        assertEquals("Select Type of Ticket", toast());
        assertEquals(calls, serverCalls());

        choose(main, R.id.spnrTicket, "CV");
        // Next on the passenger form before its relations and genders have come, then Back
        view(main.getWindow().getDecorView(), android.widget.TextView.class, "Next").performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The passenger form's own Next checks the name first, so it toasts before the gender and
        // relation spinners are filled; Back then returns to the ticket form.
        main.findViewById(R.id.next_button).performClick();
        assertEquals("Please enter Name ", toast());
        main.onBackPressed();
        choose(main, R.id.spnrTicket, "CV");
        click(main, "Next");
        Spinner genders = main.findViewById(R.id.gender);
        waitUntil("the genders", () -> genders.getAdapter() != null && ((Spinner) main.findViewById(R.id.relation)).getAdapter() != null);
        // In each step, Next with the field still empty gives its toast and then the field is
        // typed; after the name and age, the relation is checked before the gender.
        String[][] steps = {{"Passenger Name", "Asha Rao", "Please enter Name "}, {"Age", "34", "Please enter Age "}};
        for (String[] step : steps) {
            click(main, "Next");
            assertEquals(step[2], toast());
            type(main, step[0], step[1]);
        }
        click(main, "Next");
        assertEquals("Please select Relation", toast());
        choose(main, R.id.relation, "Spouse");
        click(main, "Next");
        assertEquals("Please select Gender", toast());
        assertTrue(screen(main).contains("Enter Passenger 1 Details"));
        choose(main, R.id.gender, "Female");
        click(main, "Next");
        // With every field filled, Next leads to the photo step and its Get OTP.
        assertNotNull(view(main.getWindow().getDecorView(), android.widget.TextView.class, "Get OTP"));
    }
}
