/*
 * Drives the grievance (My Interactions) and feedback (My Feedbacks) flows under Robolectric. Each
 * flow opens the module, presses +, fills the form, optionally attaches a photo, requests an OTP,
 * enters it and then checks the lodged item in the list and its detail screen. OTPs are never
 * guessed: the server output size is recorded before the request, and the six-digit code is read
 * from the server line for the transaction ID shown on screen. The helpers are meant to run in
 * order (form steps, getOtp, otpOf with the earlier mark, then lodged), because each one waits on
 * the screen the previous one leaves. One test lowers the server's quotas and restores them
 * afterwards.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** My Interactions and My Feedbacks, their forms, and the photo and OTP step that lodges them. */
@RunWith(RobolectricTestRunner.class)
public class GrievanceTest extends AppRun {
    /**
     * Image bytes written to a cache file and returned as the gallery pick in the photo test; the
     * test only needs the preview to become visible once they are read.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Waits for the + button to be shown before clicking it, then runs the main looper's pending
     * work so that whatever the click opens is on screen when the caller goes on.
     */
    static void fab(MainActivity main) {
        waitUntil("the + button", () -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a DialogInterface BUTTON_* constant; it only reaches the newest dialog, so a dialog
     * lying under another has to be kept by reference.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first choice the server offers in each spinner of the form. */
    static void chooseFirst(Activity activity) {
        List<Spinner> found = visible(activity.getWindow().getDecorView(), Spinner.class);
        for (Spinner spinner : found) {
            // More than one entry is required because index 0 holds a prompt rather than a choice;
            // selecting 1 picks the first real choice.
            waitUntil("the choices", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
            spinner.setSelection(1);
        }
        // Idling lets the spinners' selection listeners run before the form is filled further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the photo step: asks for the OTP; returns the transaction ID the OTP screen shows. */
    static String getOtp(MainActivity main) {
        click(main, "Get OTP");
        waitForText(main, "Transaction ID");
        // (?s) lets .* span the newlines of the whole screen text, and the group keeps the digits
        // between "Transaction ID : " and ")", so "(Transaction ID : 4711)" gives "4711"; if
        // nothing matches, replaceAll returns the screen text unchanged.
        return screenText(main.getWindow().getDecorView()).replaceAll("(?s).*Transaction ID : (\\d+)\\).*", "$1");
    }

    /** The newest OTP the server sent for a transaction, after its first "after" lines. */
    static String otpOf(String transaction, int after) {
        // Skipping the first "after" lines keeps an older OTP for the same transaction out; the
        // pattern keeps six digits between ": " and a space, so "for transaction 4711: 123456 is"
        // yields "123456".
        return serverLine("the OTP of " + transaction, l -> l.contains("for transaction " + transaction + ": "), after)
                .replaceAll(".*: (\\d{6}) .*", "$1");
    }

    /** The home screen the lodged form returns to, with its module's list open. */
    static MainActivity lodged(MainActivity main) {
        // Waits for both the success toast and the form activity finishing. The intent the form
        // started is then built into a fresh MainActivity through setup (create, start, resume),
        // since Robolectric only records started activities.
        waitUntil("the lodge reply", () -> "Successfully Submitted".equals(toast()) && main.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** My Feedbacks, + and a filled form, up to the photo step. */
    static void feedbackForm(MainActivity main, String details) {
        open(main, "My Feedbacks");
        fab(main);
        chooseFirst(main);
        type(main, "Your feedback", details);
        click(main, "Submit");
        // Stops at the photo step, leaving the caller to attach a photo or ask for the OTP.
        waitForText(main, "Get OTP");
    }

    /** Under native graphics, as the program's start draws its screenshot. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void grievanceWithAPhotoIsLodgedAndShowsInMyInteractions() throws Exception {
        MainActivity main = loggedIn();
        open(main, "My Interactions");
        waitForText(main, "My Interactions with COAS");
        fab(main);
        // The + button first opens a warning dialog, and its positive button has to be pressed
        // before the form can be used.
        waitUntil("the warning", () -> dialogText().contains("Your submission will directly go to Chief of Army Staff Sectt."));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        chooseFirst(main);
        type(main, "Subject", "Leave pay pending");
        type(main, "Details (up to 500 characters)", "My leave encashment of March is not paid.");
        click(main, "Submit");

        // The file must really exist, because the gallery result carries only a file Uri that the
        // app reads back.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pay_slip.png");
        Files.write(photo.toPath(), PNG);
        click(main, "Gallery");
        // Robolectric records the gallery request instead of launching it; the test checks that it
        // is a GET_CONTENT pick and answers it with the file's Uri, as a user's choice would.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil("the photo", () -> main.findViewById(R.id.photo_preview).getVisibility() == View.VISIBLE);

        // The mark is taken just before the OTP request, so otpOf looks only at server lines
        // printed after it.
        int mark = outputSize();
        String transaction = getOtp(main);
        type(main, "6 digit OTP", otpOf(transaction, mark));
        click(main, "Submit");

        MainActivity home = lodged(main);
        waitForText(home, "Leave pay pending");
        String row = screenText(home.getWindow().getDecorView());
        // The row lists label and value lines in order, ending with the Received status.
        assertTrue(row, row.contains("Grievance\nNature\nPay and allowances\nSubject\nLeave pay pending\nStatus\nReceived"));
        click(home, "Leave pay pending");
        // image_iv becomes visible on the detail screen only once the stored photo has loaded.
        waitUntil("the photo", () -> home.findViewById(R.id.image_iv).getVisibility() == View.VISIBLE);
        String detail = screenText(home.getWindow().getDecorView());
        assertTrue(detail, detail.contains("Submission Type\nGrievance\nNature\nPay and allowances\n"));
        assertTrue(detail.contains("My leave encashment of March is not paid."));
    }

    @Test
    public void grievanceWithoutAPhotoAsksForNoPicture() {
        MainActivity main = loggedIn();
        open(main, "My Interactions");
        fab(main);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        chooseFirst(main);
        type(main, "Subject", "Canteen card");
        type(main, "Details (up to 500 characters)", "My canteen card is not renewed.");
        click(main, "Submit");
        int mark = outputSize();
        String transaction = getOtp(main);
        type(main, "6 digit OTP", otpOf(transaction, mark));
        click(main, "Submit");

        MainActivity home = lodged(main);
        // Picture-endpoint calls are counted after lodging, so only requests made by opening the
        // detail can change the count.
        int pictures = serverCalls("portal.example/app_api/image_crawl/pic.php");
        click(home, "Canteen card");
        waitForText(home, "My canteen card is not renewed.");
        // Half a second of wall time gives any picture request time to leave; an unchanged count
        // and a hidden image view show that a photo-less grievance fetches no picture.
        long settled = System.currentTimeMillis() + 500;
        waitUntil("a picture's request", () -> System.currentTimeMillis() > settled);
        assertEquals(pictures, serverCalls("portal.example/app_api/image_crawl/pic.php"));
        assertEquals(View.GONE, home.findViewById(R.id.image).getVisibility());
    }

    /** An SMS-DELIVER PDU (UCS-2 text) from a number. */
    static byte[] pdu(String from, String text) {
        // Built in this order: an empty service-centre address, the first octet, the sender
        // address, the protocol id, the coding scheme, a seven-octet timestamp, the user-data
        // length, then the text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A length of 0 means no service-centre address follows.
        pdu.write(0);
        // First octet: message type bits 00 (deliver) with 0x04 set (no more messages to send).
        pdu.write(4);
        // The address length counts digits, not octets, so "9800012345" gives 10.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per octet with the low nibble first, so "98" becomes 8<<4|9 =
        // 0x89; an odd last digit is paired with the filler nibble 15.
        for (int i = 0; i < from.length(); i += 2)
            pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15) << 4 | from.charAt(i) - '0');
        pdu.write(0);
        // Coding scheme 8 selects UCS-2, which matches the UTF-16BE body below.
        pdu.write(8);
        pdu.writeBytes(new byte[]{0x42, 0x10, 0x51, 0x01, 0x03, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts octets, two per character: a six-digit code plus " is your
        // OTP for your feedback" is 36 characters, so 72.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    @Test
    public void feedbackWithACameraPhotoIsLodgedByTheOtpSms() {
        MainActivity main = loggedIn();
        feedbackForm(main, "The inbox takes long to open.");
        click(main, "Camera");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera result hands its picture back as a Bitmap in the "data" extra.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        int mark = outputSize();
        // The OTP is read from the server but never typed; it only goes into the SMS below.
        String otp = otpOf(getOtp(main), mark);

        // No Submit click follows this broadcast, so the lodge awaited next has to come from the
        // app reading the code out of the message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("9800012345", otp + " is your OTP for your feedback")}).putExtra("format", "3gpp"));
        MainActivity home = lodged(main);
        waitForText(home, "Suggestion");
        String row = screenText(home.getWindow().getDecorView());
        // Feedback rows show the related module and the type rather than a subject.
        assertTrue(row, row.contains("Related Module\nMy Interactions\nType\nSuggestion\nStatus\nReceived"));
        click(home, "Suggestion");
        waitUntil("the photo", () -> home.findViewById(R.id.photo_view).getVisibility() == View.VISIBLE);
        assertTrue(screenText(home.getWindow().getDecorView()).contains("Details\nThe inbox takes long to open.\n"));
    }

    @Test
    public void wrongOtpIsRefusedAndResendIsLimitedToTwo() {
        MainActivity main = loggedIn();
        feedbackForm(main, "Resend check");
        int mark = outputSize();
        String transaction = getOtp(main);
        String first = otpOf(transaction, mark);
        int calls = serverCalls();
        // Types a code that is certain to differ from the real one: 000000, or 111111 if 000000 is
        // the real code.
        type(main, "6 digit OTP", first.equals("000000") ? "111111" : "000000");
        click(main, "Submit");
        waitUntil("the refusal", () -> dialogText().contains("You have entered and wrong OTP."));
        // The unchanged call count shows the wrong code was refused without a server request.
        assertEquals(calls, serverCalls());

        String latest = first;
        // Two resends are performed; before each one the looper clock moves on 91 seconds, and the
        // new code is read after its mark.
        for (int resend = 1; resend <= 2; resend++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            mark = outputSize();
            click(main, "Click here to resend OTP");
            waitUntil("the new OTP", () -> dialogText().contains("An OTP has been sent to your registered mobile"));
            // until its dialog is closed the new OTP is not stored: an empty field is no match
            AlertDialog resent = (AlertDialog) ShadowDialog.getLatestDialog();
            type(main, "6 digit OTP", "");
            click(main, "Submit");
            waitUntil("the refusal", () -> dialogText().contains("Wrong OTP"));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // The saved reference is needed here: after the refusal dialog closes, getLatestDialog
            // would not reliably return the resend dialog.
            resent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            latest = otpOf(transaction, mark);
        }
        TextView resendButton = main.findViewById(R.id.resendOtp);
        // After a further 91 seconds the link shows the limit text and is disabled, instead of
        // offering a third resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals("Sorry OTP resending limit exceeded.", resendButton.getText().toString());
        assertFalse(resendButton.isEnabled());

        // The first code is tried only when a resend changed it; it must then be refused, so only
        // the newest code counts.
        if (!latest.equals(first)) {
            type(main, "6 digit OTP", first);
            click(main, "Submit");
            waitUntil("the refusal", () -> dialogText().contains("Wrong OTP"));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // The newest code lodges the feedback.
        type(main, "6 digit OTP", latest);
        click(main, "Submit");
        waitForText(lodged(main), "My Feedbacks");
    }

    @Test
    public void changeMobileSendsTheOtpToTheNewNumber() {
        MainActivity main = loggedIn();
        feedbackForm(main, "Mobile check");
        // The OTP screen has to be open for the change-number link to be there.
        getOtp(main);
        click(main, "Change Mobile Number");
        // Five digits are rejected locally with a toast, and no request is made.
        type(main, "10 digit mobile number", "12345");
        int calls = serverCalls();
        click(main, "Get OTP");
        assertEquals("Enter a valid 10 digit mobile number", toast());
        assertEquals(calls, serverCalls());

        type(main, "10 digit mobile number", "9812345678");
        int mark = outputSize();
        String transaction = getOtp(main);
        // The SMS line for the new transaction names the number it was sent to, which shows the
        // OTP follows the changed number.
        String sms = serverLine("the SMS", l -> l.contains("for transaction " + transaction + ": "), mark);
        assertTrue(sms, sms.startsWith("SMS to 9812345678 "));
        type(main, "6 digit OTP", otpOf(transaction, mark));
        click(main, "Submit");
        waitForText(lodged(main), "My Feedbacks");
    }

    @Test
    public void quotaStopsTheFormAndTheLodge() throws Exception {
        // Sets the grievance limit to 0; the finally block puts back 3 and 5, so the change does
        // not outlast this test even when an assertion fails.
        stub("limit grievance 0");
        try {
            MainActivity main = loggedIn();
            int before = serverCalls();
            open(main, "My Interactions");
            fab(main);
            // The rising call count shows the quota dialog came from a server reply, not from a
            // local check.
            waitUntil("the quota dialog", () -> dialogText().contains("Quota Exceeded") && serverCalls() > before);
            assertTrue(dialogText().contains("You have used up your quota of applications.\nPlease try again"));

            // Back leaves the refused grievance before the feedback form is tried.
            main.onBackPressed();
            feedbackForm(main, "Over the limit");
            int mark = outputSize();
            String transaction = getOtp(main);
            // The feedback limit drops to 0 only after the OTP is issued, so the refusal has to
            // come from the lodge request itself.
            stub("limit feedback 0");
            type(main, "6 digit OTP", otpOf(transaction, mark));
            click(main, "Submit");
            waitUntil("the refusal", () -> toast().equals("You have reached your limit of 0 feedbacks"));
            // A refused lodge keeps the form open instead of returning home.
            assertFalse(main.isFinishing());
        } finally {
            stub("limit grievance 3");
            stub("limit feedback 5");
        }
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        MainActivity main = loggedIn();
        open(main, "My Interactions");
        // Submit before the choices have come: no reply is delivered while the looper waits
        main.findViewById(R.id.fab).performClick();
        // Runs the fragment transaction at once without idling the looper, so the spinners'
        // replies are still undelivered when Submit is pressed.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.submit_button).performClick();
        assertEquals("Select Submission Type...", toast());
        // Closes the warning dialog the + button opened, since fab was not used here.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        List<Spinner> found = visible(main.getWindow().getDecorView(), Spinner.class);
        // Waits only for both adapters to exist; with index 0 still selected, Submit gets the same
        // toast.
        waitUntil("the choices", () -> found.get(1).getAdapter() != null && found.get(0).getAdapter() != null);
        int calls = serverCalls();
        click(main, "Submit");
        assertEquals("Select Submission Type...", toast());
        chooseFirst(main);
        click(main, "Submit");
        assertEquals("Please enter the Subject", toast());
        type(main, "Subject", "Long");
        // 501 characters, one over the limit stated in the field's hint.
        type(main, "Details (up to 500 characters)", "x".repeat(501));
        click(main, "Submit");
        assertEquals("Maximum length should be 500 character", toast());
        // None of these form checks sent a request.
        assertEquals(calls, serverCalls());

        // Back to the list, which reloads, and (once its request has left) back home
        int before = serverCalls();
        main.onBackPressed();
        waitUntil("the list's request", () -> serverCalls() > before);
        main.onBackPressed();
        open(main, "My Feedbacks");
        // Submit, then Back once the form's requests have left, before their replies are delivered
        int sent = serverCalls() + 2;
        main.findViewById(R.id.fab).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.submit_b).performClick();
        assertEquals("Select feedback type !", toast());
        // waitOffLooper waits without running the main looper, so the replies stay undelivered
        // until after Back.
        waitOffLooper("the form's requests", () -> serverCalls() >= sent);
        main.onBackPressed();
        // Half a second of wall time lets the replies arrive after their form has gone; + must
        // still open a working form afterwards.
        long settled = System.currentTimeMillis() + 500;
        waitUntil("the replies", () -> System.currentTimeMillis() > settled);
        fab(main);
        chooseFirst(main);
        calls = serverCalls();
        click(main, "Submit");
        assertEquals("Please enter details.", toast());
        assertEquals(calls, serverCalls());
    }
}
