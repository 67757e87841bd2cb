/*
 * Tests the messaging features (contacts, chats, broadcast lists, the inbox and the Notification
 * sync service) against the server, with other users played by Peer objects that post straight to
 * the messaging API over HTTPS. Each peer is registered through the app and then the device's
 * preferences are cleared, so the test's own user, from loggedIn, must come after all peers.
 * Screens the app starts are taken by next and built with controllers kept in SCREENS, so close
 * can run them down. The looper helpers move the emulated clock so posted work runs, and stored
 * reads the app's message store with SQL.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import in.gov.seltetia.Activities.MessagingActivity;
import in.gov.seltetia.services.Notification;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import unnamed.Contact;
import unnamed.CryptoUtil;
import unnamed.MessageDatabase;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppRun {
    /**
     * The base of every endpoint a Peer posts to.
     */
    static final String MSG_API = "https://messaging.example/app_api/v1.2/msg_api/";

    /** Another user, registered through the app, who then acts by HTTPS calls of its own. */
    static class Peer {
        /**
         * The name the app registered for this user; tests type it, search for it and decrypt it.
         */
        String username;
        /**
         * t1 and key are copied from the Hasher preferences after registration and sent as t1 and
         * t2 with every request.
         */
        String t1;
        /**
         * key also encrypts and decrypts texts, so a Peer can only read what was encrypted with
         * its own key.
         */
        String key;

        String enc(String text) {
            // Usernames, aliases and texts go to the server encrypted with this user's key.
            return CryptoUtil.encryptWithKey(text, key);
        }

        String dec(String text) {
            // Rows the server returns hold texts encrypted the same way.
            return CryptoUtil.decryptWithKey(text, key);
        }

        /** Posts first, second, third and fifth value to a messaging endpoint as this user. */
        JSONObject post(String endpoint, String first, String second, String third, String fifth) throws Exception {
            // Names and values alternate, so the loop below steps by two.
            String[] fields = {"first_Value", first, "second_Value", second, "third_Value", third, "fifth_Value", fifth, "t1", t1, "t2", key};
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2)
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            HttpsURLConnection connection = (HttpsURLConnection) new URL(MSG_API + endpoint).openConnection();
            // Setting doOutput and writing a body makes the request a POST of the form.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.substring(1).getBytes(StandardCharsets.UTF_8));
            }
            // The whole reply is parsed as one JSON object; an error status makes getInputStream
            // throw, which fails the test.
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }

        void say(String to, String text) throws Exception {
            // say and chat post to the same endpoint and differ in their second and fifth values.
            assertEquals("Sent", post("chat.php", enc(to), enc(text), "d1503s", "shambho").getString("message"));
        }

        /** The texts of this user's chat with another, oldest first. */
        String chat(String with) throws Exception {
            StringBuilder texts = new StringBuilder();
            // The reply's data array lists the messages, oldest first.
            JSONArray rows = post("chat.php", enc(with), "0", "d1503s", "wizard").getJSONArray("data");
            for (int i = 0; i < rows.length(); i++)
                texts.append(rows.getJSONObject(i).getString("flag")).append(':').append(dec(rows.getJSONObject(i).getString("msg"))).append('\n');
            return texts.toString();
        }
    }

    /**
     * Set only by startSync, so stopSync does nothing in tests that never start the service.
     */
    Notification service;

    static SharedPreferences prefs() {
        // The app keeps its user state in these preferences; peers and self read them here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Hasher", Context.MODE_PRIVATE);
    }

    /** Registers another user on this device, then clears the device for the next one. */
    static Peer peer() {
        Peer peer = new Peer();
        // peer plus six random digits; alias relies on this length.
        peer.username = "peer" + randomDigits(6);
        // Registering through the app fills the preferences with this user's t1 and key.
        register(randomDigits(12), peer.username, randomDigits(6));
        peer.t1 = prefs().getString("Indigo", "");
        peer.key = prefs().getString("Vellanad", "");
        // Clearing after the copy lets the next register start from a blank device.
        prefs().edit().clear().commit();
        return peer;
    }

    /** The logged-in user, for the requests of its own that set up a test. */
    static Peer self() {
        Peer self = new Peer();
        // key is read before username, because the stored username is decrypted with it.
        self.key = prefs().getString("Vellanad", "");
        self.t1 = prefs().getString("Indigo", "");
        // The username is stored encrypted under the key free.
        self.username = self.dec(prefs().getString("free", ""));
        return self;
    }

    /** The rows the app's message store gives for the query, a line each, fields split by "|". */
    static String stored(String sql) {
        StringBuilder rows = new StringBuilder();
        // A new MessageDatabase helper is opened for each query; try-with-resources closes the
        // cursor.
        try (Cursor cursor = new MessageDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    /** The sync service, as the system creates it after LoginActivity starts it. */
    void startSync() {
        // Built by Robolectric and kept, so the test can call its methods and stopSync can reset
        // it.
        service = Robolectric.setupService(Notification.class);
    }

    @After
    public void stopSync() {
        // Only a test that started the service has one to reset.
        if (service != null) {
            // with no key stored, a new mode cancels the timer and starts none
            prefs().edit().remove("tree").commit();
            service.setSyncMode("default");
            // the next test's screens reach no service of this one
            Notification.appListener = null;
            Notification.chatListener = null;
            Notification.inboxListener = null;
        }
    }

    /** Runs the main looper's clock on, a second at a time, until the condition holds. */
    static void tickUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // The posted delays of the app and the service come due only as the clock is moved on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    static String screen(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The user comes back to the home screen from another screen. */
    static void backTo(MainActivity main) {
        // Pause then resume runs MainActivity's onResume as a real return would; tests call this
        // after a form closes, before looking for its result in the list.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Idling runs the work the resume posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messaging screen the app started last. */
    static MessagingActivity next() {
        Intent intent;
        do {
            // Started intents are recorded on the application, so this finds screens started from
            // any activity or service.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !MessagingActivity.class.getName().equals(intent.getComponent().getClassName()));
        assertTrue("a messaging screen was started", intent != null);
        // setup runs create, start and resume, so the screen shows as after a real start.
        ActivityController<MessagingActivity> screen = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
        // The controller is kept so close can finish the lifecycle later.
        SCREENS.put(screen.get(), screen);
        return screen.get();
    }

    /**
     * Keyed by the built activity; entries leave only through close.
     */
    static final Map<Activity, ActivityController<MessagingActivity>> SCREENS = new HashMap<>();

    /** The user leaves the screen. */
    static void close(MessagingActivity screen) {
        // remove returns the controller, so a screen not built by next has none and this throws.
        SCREENS.remove(screen).pause().stop().destroy();
    }

    /** The position of the row of the list that shows the text. */
    static int row(ListView list, String text) {
        // The wait needs the row laid out among the visible children, not just present in the
        // adapter.
        waitUntil("a row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (screenText(list.getChildAt(i)).contains(text))
                    return true;
            return false;
        });
        // The wait above saw the text in one of the children, so this search ends at that child.
        for (int i = 0; ; i++)
            if (screenText(list.getChildAt(i)).contains(text))
                return list.getFirstVisiblePosition() + i;
    }

    /** The unread count an Inbox row shows, or "". */
    static String unread(ListView chats, String name) {
        // Subtracting the first visible position turns the adapter position back into a child
        // index: row 5 with 3 first visible is child 2.
        View badge = chats.getChildAt(row(chats, name) - chats.getFirstVisiblePosition()).findViewById(R.id.inbox_unread);
        // A hidden badge means no unread messages, given as the empty string.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    static void tapRow(ListView list, String text) {
        int position = row(list, text);
        // The child view, its adapter position and its id reach the list's item-click listener as
        // a tap would.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // Idling runs what the listener posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the item of the context menu that opens. */
    static void menuOnRow(ListView list, String text, String item) {
        int position = row(list, text);
        // Robolectric shows the row's context menu as an AlertDialog whose adapter holds the
        // MenuItems.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(menu).getAdapter();
        // Every item with the title is clicked; if none has it, nothing happens and the failure
        // shows in a later step.
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString()))
                shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void search(View root, String query) {
        SearchView search = root.findViewById(R.id.search_view);
        // The query is not submitted, so only the query-text listener hears it, as when typing.
        search.setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(String text) {
        // Polls, since most toasts here follow a server reply.
        waitUntil("the toast " + text, () -> text.equals(toast()));
    }

    @Test
    public void contactsAreAddedEditedSearchedAndDeleted() {
        Peer bob = peer();
        MainActivity main = loggedIn();
        View view = open(main, "Contacts").getView();
        // A new user starts with no contacts.
        assertTrue(screenText(view).contains("No contacts"));

        click(main, "Add Contact");
        MessagingActivity form = next();
        assertEquals("Add Contact", form.getTitle().toString());
        // Seven characters are enough for the field to ask the server for suggestions.
        type(form, "Username", bob.username.substring(0, 7));
        AutoCompleteTextView username = form.findViewById(R.id.cdForm_txt_userName);
        // The suggestions arrive with a server reply, so the adapter is polled until it has items.
        waitUntil("the suggestions", () -> username.getAdapter() != null && username.getAdapter().getCount() > 0);
        assertEquals(bob.username, username.getAdapter().getItem(0));
        username.setListSelection(0);
        // Choosing the first suggestion fills the field with the full username, as a tap on the
        // drop-down would.
        username.performCompletion();
        assertEquals(bob.username, username.getText().toString());
        type(form, "Alias", "Bob");
        click(form, "Save");
        // Saving closes the form once the server has replied.
        waitUntil("the form to close", form::isFinishing);
        assertEquals("Saved", toast());

        backTo(main);
        ListView list = view.findViewById(R.id.list_item_ct);
        // Edit opens a new form with the stored username filled in.
        menuOnRow(list, "Bob", "Edit");
        MessagingActivity edit = next();
        assertEquals("Edit Contact", edit.getTitle().toString());
        assertEquals(bob.username, ((TextView) edit.findViewById(R.id.cdForm_txt_userName)).getText().toString());
        type(edit, "Alias", "Bobby");
        click(edit, "Save");
        waitUntil("the form to close", edit::isFinishing);
        assertEquals("Saved", toast());
        // a contact stored on this device earlier, listed before Bobby
        new MessageDatabase(RuntimeEnvironment.getApplication()).insertContact(self().enc("amy"), self().enc("Amy"), "1");
        backTo(main);
        // row times out unless Bobby is listed after the return.
        row(list, "Bobby");

        view.findViewById(R.id.search_icon).performClick();
        // A query that matches nothing shows the empty-list text.
        search(view, "zz");
        waitUntil("no match", () -> screenText(view).contains("No contacts"));
        // The search ignores case: BOB finds Bobby.
        search(view, "BOB");
        row(list, "Bobby");

        // Delete on a row found by a search deletes that row
        menuOnRow(list, "Bobby", "Delete");
        waitForToast("Deleted");
        waitUntil("Bobby gone", () -> !screenText(view).contains("Bobby"));
        menuOnRow(list, "Amy", "Delete");
        // With both contacts deleted, the empty-list text comes back.
        waitUntil("the empty list", () -> screenText(view).contains("No contacts"));
    }

    @Test
    public void chatOpensFromTheInboxSendsReceivesAndMarksRead() throws Exception {
        Peer bob = peer();
        // a new install: the service is created before the user has a key, and syncs once the home screen shows
        startSync();
        MainActivity main = loggedIn();
        Peer me = self();
        View inbox = open(main, "Inbox").getView();
        ListView chats = inbox.findViewById(R.id.inbox_list);
        // the open Inbox gets a new message through the service's next sync
        nextSync();
        bob.say(me.username, "Hello from Bob");
        tickUntil("the chat in the inbox", () -> screenText(inbox).contains(bob.username + "\n"));
        // One unread message shows as 1 on Bob's row.
        assertEquals("1", unread(chats, bob.username));

        // Tapping the chat in the Inbox opens its messaging screen, titled with Bob's username.
        tapRow(chats, bob.username);
        MessagingActivity chat = next();
        assertEquals(bob.username, chat.getTitle().toString());
        tickUntil("Bob's message", () -> screen(chat).contains("Hello from Bob"));
        type(chat, "Type a message", "Hi Bob");
        chat.findViewById(R.id.a_chat_btn_send).performClick();
        tickUntil("the sent message", () -> screen(chat).contains("Hi Bob"));
        waitForToast("Sent");
        // From Bob's side the chat reads S for his message and R for the reply, oldest first.
        assertEquals("S:Hello from Bob\nR:Hi Bob\n", bob.chat(me.username));

        bob.say(me.username, "How are you?");
        tickUntil("Bob's second message", () -> screen(chat).contains("How are you?"));
        // With the chat open, a new received message is stored with its read time at once: no R
        // row keeps an empty or null read time.
        assertEquals("0", stored("SELECT count(*) FROM inbox WHERE mflag='R' AND read_dt_time IN ('', 'null')").trim());
        // Reading the messages clears the badge on Bob's Inbox row.
        tickUntil("the unread count gone", () -> unread(chats, bob.username).isEmpty());
    }

    /** Adds contacts to the logged-in user's account as its own requests would. */
    static void addContacts(Peer me, Peer... others) throws Exception {
        // These go to the server only; the device sees them once a screen fetches its contacts.
        for (Peer other : others)
            assertEquals("true", me.post("contacts.php", "add", me.enc(other.username), me.enc(alias(other)), "").getString("1D3C"));
    }

    static String alias(Peer peer) {
        // substring(7) keeps the last three digits: peer123456 gives Peer456.
        return "Peer" + peer.username.substring(7);
    }

    @Test
    public void oneMessageGoesToEachSelectedContact() throws Exception {
        Peer bob = peer();
        Peer carol = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob, carol);

        View inbox = open(main, "Inbox").getView();
        inbox.findViewById(R.id.new_contact_button).performClick();
        MessagingActivity select = next();
        assertEquals("Select Contact", select.getTitle().toString());
        click(select, "Done");
        // Done with nothing ticked is refused.
        assertEquals("Please select any user", toast());
        click(select, alias(bob));
        click(select, alias(carol));
        click(select, "Done");
        MessagingActivity write = next();
        // The selection's order is not fixed, so either order of the two aliases is accepted.
        assertTrue(screen(write).matches("(?s)To: (" + alias(bob) + "; " + alias(carol) + "|" + alias(carol) + "; " + alias(bob) + ");\n.*"));
        type(write, "Message", "Meeting at noon");
        click(write, "Send");
        // Send finishes the screen at once; the sent toast comes after the server's reply.
        assertTrue(write.isFinishing());
        waitForToast("Sent to 2 contact(s)");
        // Each peer gets the message once, in its own chat with this user.
        assertEquals("R:Meeting at noon\n", bob.chat(me.username));
        assertEquals("R:Meeting at noon\n", carol.chat(me.username));
    }

    /** Contacts of the logged-in user's, which the Contacts list fetches from the server. */
    static void contactsOf(MainActivity main, Peer... others) throws Exception {
        addContacts(self(), others);
        View contacts = open(main, "Contacts").getView();
        // The Contacts screen fetches the server's contacts; the wait is on the last peer's alias.
        waitUntil("the contacts", () -> screenText(contacts).contains(alias(others[others.length - 1])));
        // Back leaves Contacts, so the caller opens its own screen next.
        main.onBackPressed();
    }

    /** Ticks the rows with these texts and presses Done. */
    static void pick(Activity activity, String... texts) {
        // Each row is found and tapped by its visible text.
        for (String text : texts)
            click(activity, text);
        click(activity, "Done");
    }

    @Test
    public void broadcastListIsMadeRenamedFilledUsedSearchedAndDeleted() throws Exception {
        Peer bob = peer();
        Peer carol = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob, carol);
        View lists = open(main, "Broadcast").getView();
        ListView list = lists.findViewById(R.id.list_item);
        // A new user starts with no broadcast lists.
        assertTrue(screenText(lists).contains("No broadcast lists"));

        click(main, "New List");
        MessagingActivity add = next();
        assertEquals("Add Broadcast List", add.getTitle().toString());
        type(add, "List name", "Team");
        click(add, "Save");
        // Saving closes the form once the server has replied.
        waitUntil("the form to close", add::isFinishing);
        assertEquals("Saved", toast());
        backTo(main);
        menuOnRow(list, "Team", "Rename");
        MessagingActivity rename = next();
        assertEquals("Edit Broadcast List", rename.getTitle().toString());
        type(rename, "New list name", "Crew");
        click(rename, "Save");
        waitUntil("the form to close", rename::isFinishing);
        backTo(main);

        tapRow(list, "Crew");
        // Tapping an empty list starts two screens: the first is skipped, the second is the
        // add-members screen.
        next();
        assertEquals("Empty user list, Please add users", toast());
        MessagingActivity members = next();
        assertEquals("Add user to :Crew", members.getTitle().toString());
        pick(members, alias(bob), alias(carol));
        waitUntil("the members added", members::isFinishing);
        // The toast counts the members the server added.
        assertEquals("2 member(s) added", toast());
        // After adding, another screen is started; its remove-user menu item opens the removal
        // screen.
        shadowOf(next()).clickMenuItem(R.id.action_removeUser);
        MessagingActivity remove = next();
        assertEquals("Remove user from :Crew", remove.getTitle().toString());
        pick(remove, alias(carol));
        waitUntil("the member removed", remove::isFinishing);
        assertEquals("1 member(s) removed", toast());

        // After the removal, the list's chat is started, titled with the list's name.
        MessagingActivity chat = next();
        assertEquals("Crew", chat.getTitle().toString());
        type(chat, "Type a message", "Shift starts at six");
        chat.findViewById(R.id.a_chat_btn_send).performClick();
        tickUntil("the broadcast in the list's chat", () -> screen(chat).contains("Shift starts at six"));
        // The send reaches the one member left.
        waitForToast("Sent to 1 member(s)");
        assertEquals("R:Shift starts at six\n", bob.chat(me.username));
        // Carol was removed before the send, so her chat with this user is empty.
        assertEquals("", carol.chat(me.username));
        chat.finish();

        backTo(main);
        lists.findViewById(R.id.search_icon).performClick();
        // The list's old name no longer matches.
        search(lists, "team");
        waitUntil("no list found", () -> screenText(lists).contains("No broadcast lists"));
        // Two letters of the new name, in another case, still find it.
        search(lists, "CR");
        menuOnRow(list, "Crew", "Delete");
        waitForToast("Deleted");
        // Deleting the only list brings back the empty-list text.
        waitUntil("the list gone", () -> screenText(lists).contains("No broadcast lists"));
    }

    @Test
    public void inboxListsChatsFindsOneAddsItsSenderAndOpensTheNotifications() throws Exception {
        Peer bob = peer();
        Peer carol = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        bob.say(me.username, "Hi, this is Bob");
        carol.say(me.username, "Carol here");
        carol.say(me.username, "Call me back");
        startSync();
        // The first sync runs with no screen open: all three messages are stored before the Inbox
        // opens.
        waitUntil("the first sync", () -> stored("SELECT count(*) FROM inbox").trim().equals("3"));
        View inbox = open(main, "Inbox").getView();
        ListView chats = inbox.findViewById(R.id.inbox_list);
        tickUntil("both chats", () -> screenText(inbox).contains(bob.username) && screenText(inbox).contains(carol.username));
        // Unread counts are per sender: one from Bob, two from Carol.
        assertEquals("1", unread(chats, bob.username));
        assertEquals("2", unread(chats, carol.username));
        // Carol's row shows a full date and time of her newest message.
        assertTrue(screenText(chats.getChildAt(row(chats, carol.username))).matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        // the notifications bar: the time of the newest alert
        assertTrue(screenText(inbox).contains("SELTETIA Notifications\n2026-12-02 17:45:00"));

        inbox.findViewById(R.id.toggle_search).performClick();
        ((SearchView) inbox.findViewById(R.id.inbox_searchview)).setQuery(carol.username.substring(4), false);
        // substring(4) drops the peer prefix, so the query is Carol's six digits, which leaves her
        // chat alone.
        tickUntil("Carol's chat alone", () -> !screenText(inbox).contains(bob.username));
        // The notifications bar is hidden while searching.
        assertFalse(screenText(inbox).contains("SELTETIA Notifications"));
        // Closing the search brings back both chats.
        inbox.findViewById(R.id.toggle_search).performClick();
        tickUntil("both chats again", () -> screenText(inbox).contains(bob.username));

        menuOnRow(chats, bob.username, "Add to contacts");
        MessagingActivity form = next();
        // The form opened from the Inbox carries the sender's username.
        assertEquals(bob.username, ((TextView) form.findViewById(R.id.cdForm_txt_userName)).getText().toString());
        // The username field cannot take focus, so the user can change only the alias.
        assertFalse(form.findViewById(R.id.cdForm_txt_userName).isFocusable());
        type(form, "Alias", "Bobby");
        click(form, "Save");
        waitUntil("the form to close", form::isFinishing);
        // Once saved, the Inbox row shows the alias in place of the username.
        tickUntil("the sender's alias", () -> screenText(inbox).contains("Bobby") && !screenText(inbox).contains(bob.username));
        menuOnRow(chats, "Bobby", "Add to contacts");
        // Bob is now a contact, so the same item is refused with a toast.
        assertEquals(bob.username + " already exists in contacts", toast());

        inbox.findViewById(R.id.notification_bar).performClick();
        MessagingActivity feed = next();
        assertEquals("SELTETIA Notifications", feed.getTitle().toString());
        // The feed shows both the alerts and the info messages.
        tickUntil("the alerts and the info", () -> screen(feed).contains("Heavy rain is expected") && screen(feed).contains("The signal cabin")
                && screen(feed).contains("The staff canteen opens"));
        // Once the feed has shown them, no info_msg row is left active.
        assertEquals("0", stored("SELECT count(*) FROM info_msg WHERE is_active=1").trim());
    }

    /** Waits for the sync service's next request to the server. */
    static void nextSync() {
        // The mark is taken now, so only a sync made from this moment on ends the wait.
        serverLine("a sync", line -> line.equals("call portal.example/mobile_api/v1.2/msg_api/sync.php"), outputSize());
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<android.app.Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void syncStoresAlertsAndMessagesNotifiesAndFollowsTheChatScreens() throws Exception {
        Peer bob = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        // created, the service syncs at once: it stores the alerts and the info and posts the info
        startSync();
        // The service's first sync posts exactly one notification, the info one.
        waitUntil("the info notification", () -> notifications().size() == 1);
        android.app.Notification info = notifications().get(0);
        assertEquals("SELTETIA Info Dissemination", shadowOf(info).getContentTitle().toString());
        assertTrue(shadowOf(info).getBigText().toString().contains("The staff canteen opens at 7"));
        // Two alerts and one info message are stored, all active.
        assertEquals("alert|1|1\nalert|2|1\ninfo|1|1\n", stored("SELECT type, info_id, is_active FROM info_msg ORDER BY type, info_id"));

        // opening a chat screen sets the default mode, which syncs at once
        bob.say(me.username, "Ping");
        open(main, "Inbox").getView().findViewById(R.id.notification_bar).performClick();
        MessagingActivity feed = next();
        // Once the chat screen's sync has stored Ping, the first notification is the
        // unread-messages one.
        waitUntil("the unread notification", () -> "Notification".equals(String.valueOf(shadowOf(notifications().get(0)).getContentTitle())));
        assertEquals("You have unread message(s) \n \n", shadowOf(notifications().get(0)).getContentText().toString());
        // Ping is stored as received with an empty read time: the feed screen does not mark it
        // read.
        assertEquals("R|", stored("SELECT mflag, read_dt_time FROM inbox").trim());
        // Messages are kept encrypted in the store.
        assertEquals("Ping", me.dec(stored("SELECT msg FROM inbox").trim()));

        // closing it sets the inbox mode: a sync every 2 seconds, without notifications
        close(feed);
        // Cancelling every notification first means any one posted later would show.
        manager().cancelAll();
        bob.say(me.username, "Pong");
        // Each nextSync waits for one more sync; the count check shows Pong was stored, and the
        // last wait proves a later sync passed without a notification.
        nextSync();
        nextSync();
        waitUntil("Pong stored", () -> stored("SELECT count(*) FROM inbox").trim().equals("2"));
        nextSync();
        assertTrue(notifications().isEmpty());

        // stopped by the system, it syncs no more and no screen reaches it
        service.onDestroy();
        assertEquals(null, Notification.getChatListener());
        // A second's pause lets a request already under way finish before counting.
        Thread.sleep(1000);
        int syncs = serverCalls("portal.example/mobile_api/v1.2/msg_api/sync.php");
        // Four seconds spans two of the inbox mode's 2-second intervals, so a running timer would
        // have added calls.
        Thread.sleep(4000);
        assertEquals(syncs, serverCalls("portal.example/mobile_api/v1.2/msg_api/sync.php"));
    }

    @Test
    public void contactFormRefusesDuplicatesYourselfAndUnknownUsers() throws Exception {
        Peer bob = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob);
        open(main, "Contacts");
        click(main, "Add Contact");
        MessagingActivity form = next();
        click(form, "Save");
        // Each empty field is refused in turn: the username first, then the alias.
        assertEquals("Enter Username", toast());
        type(form, "Username", bob.username);
        click(form, "Save");
        assertEquals("Enter Alias", toast());
        type(form, "Alias", "Robert");
        click(form, "Save");
        // Bob is already a contact, added by contactsOf.
        assertEquals("Username " + bob.username + " Already exists", toast());
        type(form, "Username", "ghost");
        type(form, "Alias", alias(bob));
        // The server's check of the typed username shows this toast without a Save.
        waitForToast("Invalid username!,Please enter a valid username");
        click(form, "Save");
        // The alias check refuses a duplicate on Save even with an invalid username.
        assertEquals("Alias " + alias(bob) + " Already exists", toast());
        type(form, "Username", me.username);
        type(form, "Alias", "Me");
        click(form, "Save");
        // The user's own username is refused too.
        assertEquals("Username " + me.username + " is you", toast());
        // None of these refusals closes the form.
        assertFalse(form.isFinishing());

        // a short username gets no suggestions: it is checked when the alias field gets the focus
        EditText username = form.findViewById(R.id.cdForm_txt_userName);
        // Toasts are counted first, so the wait can see a new one for the same text.
        int shown = ShadowToast.shownToastCount();
        username.setText("ghost");
        username.requestFocus();
        form.findViewById(R.id.cdForm_txt_userAlias).requestFocus();
        waitUntil("the username's check", () -> ShadowToast.shownToastCount() > shown);
        waitForToast("Invalid username!,Please enter a valid username");
        // The refused username is shown in red.
        assertEquals(Color.RED, username.getCurrentTextColor());
        // saving it anyway: the server refuses it and nothing is stored
        type(form, "Alias", "Ghost");
        click(form, "Save");
        waitUntil("the form to close", form::isFinishing);
        // The form closes and the server's refusal comes as a toast.
        assertEquals("No user is named ghost", toast());
        // Only Bob's contact is stored.
        assertEquals("1", stored("SELECT count(*) FROM my_contacts").trim());
    }

    @Test
    public void readTimesAndRepliesComeWithTheSyncAndTheOpenChatMarksRead() throws Exception {
        Peer bob = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob);
        startSync();
        ListView contacts = open(main, "Contacts").getView().findViewById(R.id.list_item_ct);
        tapRow(contacts, alias(bob));
        MessagingActivity chat = next();
        assertEquals(alias(bob), chat.getTitle().toString());
        type(chat, "Type a message", "Are you on duty today?");
        chat.findViewById(R.id.a_chat_btn_send).performClick();
        tickUntil("the sent message", () -> screen(chat).contains("Are you on duty today?"));
        // The chat is closed before Bob reads, so the read time and the reply reach the device
        // through the sync, not through the open screen.
        close(chat);

        // Bob opens his chat, which reads the message, and answers it
        bob.post("chat.php", bob.enc(me.username), "", "d1503s", "");
        bob.say(me.username, "Yes, till six");
        // The read time on the sent message and the reply row arrive with later syncs, so both are
        // polled for.
        waitUntil("the read time and the reply", () -> !stored("SELECT read_dt_time FROM inbox WHERE mflag='S'").trim().isEmpty()
                && !stored("SELECT * FROM msg_reply").isEmpty());
        String sent = stored("SELECT sqlmsg_id FROM inbox WHERE mflag='S'").trim();
        String reply = stored("SELECT sqlmsg_id FROM inbox WHERE mflag='R'").trim();
        // msg_reply links the sent message's id to the reply's id.
        assertEquals(sent + "|" + reply, stored("SELECT sqlmsg_id, reply_id FROM msg_reply").trim());
        // The reply's text is stored encrypted, as inbox messages are.
        assertEquals("Yes, till six", me.dec(stored("SELECT msg FROM msg_reply").trim()));
        // a received message counts unread until its chat is open; a sent one never does
        assertEquals(1, new MessageDatabase(RuntimeEnvironment.getApplication()).getUnreadCount());

        tapRow(contacts, alias(bob));
        MessagingActivity again = next();
        tickUntil("the reply", () -> screen(again).contains("Yes, till six"));
        assertEquals(0, new MessageDatabase(RuntimeEnvironment.getApplication()).getUnreadCount());
        // Opening the chat turns its one unread message into one read.
        assertEquals(1, new MessageDatabase(RuntimeEnvironment.getApplication()).countRead());
    }

    @Test
    public void membersFollowARenamedListAndOnlyNonMembersCanBeAdded() throws Exception {
        Peer bob = peer();
        Peer carol = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob, carol);
        // a list with Bob, made on another device
        assertEquals("true", me.post("broadcast.php", "add", me.enc("Team"), "", "").getString("1D3C"));
        assertEquals("true", me.post("broadcast.php", "enforce", me.enc(bob.username), me.enc("Team"), "").getString("1D3C"));
        View lists = open(main, "Broadcast").getView();
        ListView list = lists.findViewById(R.id.list_item);
        tapRow(list, "Team");
        // A list with members opens its chat; the add-user item there opens the selection screen.
        shadowOf(next()).clickMenuItem(R.id.action_addUser);
        MessagingActivity add = next();
        assertTrue(screen(add).contains(alias(carol)));
        // Only non-members are offered: Carol but not Bob.
        assertFalse(screen(add).contains(alias(bob)));
        // Cancel leaves the selection unchanged.
        click(add, "Cancel");

        menuOnRow(list, "Team", "Rename");
        MessagingActivity rename = next();
        type(rename, "New list name", "Crew");
        click(rename, "Save");
        waitUntil("the form to close", rename::isFinishing);
        backTo(main);
        // a new list of the old name has no members
        click(main, "New List");
        MessagingActivity made = next();
        type(made, "List name", "Team");
        click(made, "Save");
        waitUntil("the form to close", made::isFinishing);
        backTo(main);
        tapRow(list, "Team");
        next();
        // The new list is empty, so its tap starts the add-members screen with this toast.
        assertEquals("Empty user list, Please add users", toast());
        assertEquals("Add user to :Team", next().getTitle().toString());
        // the renamed list keeps its members: its chat opens, with no call to add some
        tapRow(list, "Crew");
        assertEquals("Crew", next().getTitle().toString());
        // No further screen was started, so no add-members screen follows.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a second list of the same name is refused
        click(main, "New List");
        MessagingActivity twice = next();
        type(twice, "List name", "Crew");
        click(twice, "Save");
        waitUntil("the form to close", twice::isFinishing);
        // The form still closes, and the refusal comes as a toast after the server's reply.
        assertEquals("You have a list named Crew", toast());

        // Delete on a row found by a search deletes that row
        lists.findViewById(R.id.search_icon).performClick();
        search(lists, "team");
        menuOnRow(list, "Team", "Delete");
        waitForToast("Deleted");
        waitUntil("Team gone", () -> !screenText(lists).contains("Team"));
        // The other list stays.
        assertTrue(screenText(lists).contains("Crew"));
    }

    @Test
    public void aChatOpenedBeforeTheSyncServiceStartsShowsNewMessagesAfterAPause() throws Exception {
        Peer bob = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        contactsOf(main, bob);
        ListView contacts = open(main, "Contacts").getView().findViewById(R.id.list_item_ct);
        tapRow(contacts, alias(bob));
        MessagingActivity chat = next();
        // the user leaves the chat for a moment and comes back to it
        SCREENS.get(chat).pause();
        // Two seconds of clock pass while the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SCREENS.get(chat).resume();
        bob.say(me.username, "Still there?");
        // The message shows once the clock is moved on, though this test never starts the sync
        // service.
        tickUntil("Bob's message", () -> screen(chat).contains("Still there?"));
    }

    /** Ticks every row of the screen's list, scrolling each into view, then scrolls back up and presses Done. */
    static void pickAll(MessagingActivity screen) {
        ListView rows = screen.findViewById(R.id.bcl_user_list);
        // getCount counts every adapter row, while only the rows in view are children that click
        // can find.
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is scrolled into view before its name is clicked.
            rows.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The name clicked is the row's Contact name.
            click(screen, ((Contact) rows.getItemAtPosition(i)).getName());
        }
        // Scrolling back to the top before Done leaves every ticked row in the list's state, with
        // the first rows in view again.
        rows.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, "Done");
    }

    @Test
    public void selectScreensShowFetchedContactsAndTakeCheckedRowsScrolledOutOfView() throws Exception {
        Peer bob = peer();
        MainActivity main = loggedIn();
        Peer me = self();
        // Bob is a contact on the server that this device has not fetched yet; twelve more are stored here
        addContacts(me, bob);
        MessageDatabase store = new MessageDatabase(RuntimeEnvironment.getApplication());
        for (int i = 10; i < 22; i++)
            store.insertContact(me.enc("friend" + i), me.enc("Friend " + i), "1");

        open(main, "Inbox").getView().findViewById(R.id.new_contact_button).performClick();
        MessagingActivity select = next();
        ListView rows = select.findViewById(R.id.bcl_user_list);
        // Thirteen rows: twelve stored here and Bob fetched from the server.
        waitUntil("Bob in the list", () -> rows.getCount() == 13);
        // Fewer children than rows shows some rows start out of view.
        assertTrue(rows.getChildCount() < 13);
        pickAll(select);
        String to = screen(next());
        // Every contact ticked, in view or not, is on the To line.
        assertTrue(to.contains(" " + alias(bob) + ";"));
        for (int i = 10; i < 22; i++)
            assertTrue(to.contains(" Friend " + i + ";"));

        assertEquals("true", me.post("broadcast.php", "add", me.enc("Team"), "", "").getString("1D3C"));
        tapRow(open(main, "Broadcast").getView().findViewById(R.id.list_item), "Team");
        next();
        MessagingActivity members = next();
        pickAll(members);
        waitUntil("the members added", members::isFinishing);
        assertEquals("1 member(s) added", toast());
        // bcl_members holds thirteen rows after the pick.
        assertEquals("13", stored("SELECT count(*) FROM bcl_members").trim());
    }

    @Test
    public void contactsAndBroadcastListsOpenOnALowDensityScreen() {
        MainActivity main = loggedIn();
        // The density is set before the screens open, so their layouts are built at 0.75.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(0.75f);
        assertTrue(screenText(open(main, "Contacts").getView()).contains("No contacts"));
        assertTrue(screenText(open(main, "Broadcast").getView()).contains("No broadcast lists"));
    }
}
