/*
 * Runs several screens chosen by the "page" intent extra: one-to-one chat, contact picking, the
 * contact add/edit form, a multi-recipient composer, the broadcast list form, broadcast chat and
 * broadcast member picking. Every network call goes through sendRequest, which posts a form and
 * then handles the reply according to an integer action code, usually by writing rows to
 * MessageDatabase, updating views, showing a toast or finishing. The chat screens poll once a
 * second: each tick passes the last stored message id to the server and redraws the list from the
 * database, so the lists show only what is stored locally. Usernames, aliases, message text and
 * list names go through encrypt and decrypt, which need the key that onCreate reads before any
 * screen is built. Fields such as contacts, messages, chatAdapter and contactInput are shared by
 * the screen builders and the reply handler.
 */
package in.gov.seltetia.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.R;
import in.gov.seltetia.services.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import unnamed.CryptoUtil;
import unnamed.FeedAdapter;
import unnamed.ContactAdapter;
import unnamed.SyncCallbacks;
import unnamed.MessageDatabase;
import unnamed.AppUtils;
import unnamed.Contact;
import unnamed.FeedRow;

public class MessagingActivity extends AppCompatActivity {

    /**
     * Local store that every screen reads from and every successful reply writes to; created once
     * in onCreate.
     */
    MessageDatabase database;
    /**
     * Chat listener taken from the Notification service; it may be null, so each use is guarded.
     */
    SyncCallbacks.ChatCallback presence;
    Context context;
    /**
     * chatId is the value of the "variable" extra, which is a contact username on chat pages and a
     * broadcast list name on broadcast pages. It stays in its encrypted form and is decrypted only
     * for display.
     */
    String page,username,alias,chatId,matter="";
    ListView listView;
    Button actionButton;
    LinearLayout bottomLayout;
    RecyclerView chatList;
    EditText messageInput;
    ImageView sendButton;
    /**
     * Backing list handed to FeedAdapter. It is refilled in place with clear and addAll so the
     * adapter keeps reading the same list object.
     */
    ArrayList<FeedRow> messages;
    FeedAdapter chatAdapter;
    Handler handler;
    TextView emptyView;
    AutoCompleteTextView contactInput;
    /**
     * Suggestion strings from the last action 27 reply; cleared when a suggestion is picked.
     */
    List usernames;
    ArrayAdapter contactAdapter;
    CryptoUtil cipher;
    /**
     * Filled lazily on the first sendRequest and reused by every later call.
     */
    RequestQueue requestQueue;
    ArrayList<Contact> contacts;
    ContactAdapter contactListAdapter;
    ImageView searchToggle;
    SearchView searchView;
    RecyclerView recycler;
    /**
     * The key stays in its stored form; encrypt and decrypt unwrap it with CryptoUtil.decrypt on
     * every call.
     */
    private String key;
    /**
     * True from the moment a request is queued until its reply or error arrives. It is shared by
     * all action codes, so any pending request makes the chat poll skip its network call for that
     * tick.
     */
    Boolean loading = false;
    boolean ready = false;
    /**
     * Set in onPause and cleared in onResume; the chat poll reads it to decide whether to post its
     * next tick.
     */
    private boolean paused = false;
    // set when a tick finds the screen paused and posts no next one; onResume starts the poll again
    private boolean pollStopped = false;
    /**
     * While the search field is open, the first tap on the submit button closes the search and
     * clears the filter instead of submitting.
     */
    private boolean searchVisible = false;

    /**
     * Closes the screen; onDestroy then drops pending handler callbacks and clears chat mode.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Returning true marks the up navigation as handled once the screen is closed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Posts first, second, third and fifth as first_Value, second_Value, third_Value and
     * fifth_Value, along with values read from preferences, the generated key pair and the device
     * id. The reply is handled by the branch whose number matches action; the branches are
     * independent ifs, so at most one runs. A code with no branch only clears loading. Callers
     * pass values that are already encrypted wherever the server expects ciphertext.
     */
    private void sendRequest(final int action, String url, final String first, final String second, final String third, final String fifth) {

        // Set before queuing so that a chat poll tick running in the meantime sees the request in
        // flight.
        loading = true;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so the early returns in the branches below still let
                        // polling resume.
                        loading = false;
                        if (response == null) return;

                        // Inbox sync from the chat poll. A "false" success flag means no rows. A
                        // missing key throws JSONException, which stops the loop, but rows
                        // inserted before that stay in the database.
                        if (action == 20) {
                            try {
                                JSONObject object = new JSONObject(response);

                                if( object.getString("success").equalsIgnoreCase("false") ){
                                    return;
                                }

                                // The array is read as a string and parsed again; getString gives
                                // the JSON text of an array value, so this works whether the
                                // server nests it as an array or as a string.
                                JSONArray array = new JSONArray(object.getString("data"));

                                for (int i = 0; i < array.length(); i++) {
                                    // Each element is turned into text and parsed again, so it
                                    // must be a JSON object or an object encoded as a string.
                                    JSONObject obj = new JSONObject(array.get(i).toString());
                                    database.insertInboxMessage(
                                            obj.getString("msg_id"),
                                            obj.getString("sender"),
                                            obj.getString("msg"),
                                            obj.getString("flag"),
                                            obj.getString("created_by"),
                                            obj.getString("sent_at"),
                                            obj.getString("exp_dt"),
                                            obj.getString("read_dt_tm")
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (action == 21) {
                            // Shown when the reply has no "message" key.
                            String success = "Failed to sent";
                            try {
                                JSONObject object = new JSONObject(response);
                                success = object.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The input is cleared even when the reply could not be parsed, so a
                            // message that failed to send is not kept for retry.
                            messageInput.setText("");
                            Toast.makeText(context,  success , Toast.LENGTH_SHORT).show();
                        }

                        // Fetched contacts are written to the database, and the displayed list is
                        // filled again from it in loadContacts.
                        if (action == 22) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // A "false" value here ends handling with no database change, so
                                // the list keeps whatever loadContacts showed earlier.
                                if (jsonObject.getString("1D3F").equalsIgnoreCase("false")) {
                                    return;
                                }

                                JSONArray array = new JSONArray(jsonObject.getString("7D8E"));
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject contact = new JSONObject(array.get(i).toString());

                                    // Each contact is stored with its three fields as the server
                                    // sent them.
                                    database.insertContact(
                                            contact.getString("first"),
                                            contact.getString("second"),
                                            contact.getString("third")
                                    );
                                }
                                // The reply arrives after showContactSelect has created contacts
                                // and its adapter, so this refill is reflected on screen through
                                // notifyDataSetChanged.
                                loadContacts();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reply to the multi-recipient send. The composer finishes right after
                        // queuing the request, so this toast is the only result the user sees.
                        if (action == 24) {
                            try {
                                JSONObject object = new JSONObject(response);
                                String success = object.getString("message");
                                Toast.makeText(context,  success , Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reply to adding a contact. On a "false" flag the server text is shown;
                        // otherwise the contact is stored with "1" as its third field. Both paths
                        // finish the form.
                        if (action == 25) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else {
                                    // second and third are the encrypted username and alias that
                                    // addContact passed in.
                                    database.insertContact(second , third , "1");
                                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (action == 26) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false"))
                                {
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else
                                {
                                    // "Saved" is shown only when the local update reports success,
                                    // but the form closes either way.
                                    if(database.updateContactAlias(second , third))
                                        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Username suggestions for the add form. A fresh list and adapter are
                        // built for each reply, and threshold 1 with showDropDown opens the list
                        // at once.
                        if (action == 27) {
                            try {
                                usernames = new ArrayList<>();
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray array = new JSONArray(jsonObject.getString("7D8C"));

                                for (int i = 0; i < array.length(); i++) {
                                    usernames.add(array.getString(i));
                                }

                                contactAdapter = new ArrayAdapter(context, R.layout.contact_spinner_layout, usernames);
                                contactInput.setThreshold(1);
                                contactInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                contactInput.setAdapter(contactAdapter);
                                contactInput.showDropDown();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (action == 30) {
                            try {
                                JSONObject object = new JSONObject(response);

                                if (object.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  object.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // The new list is stored with the value of the "free"
                                    // preference, the same value that showContactForm decrypts and
                                    // treats as the current user.
                                    database.insertBroadcastList(second, AppUtils.getPreference("free", "", context));
                                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (action == 31) {
                            try {
                                JSONObject object = new JSONObject(response);

                                if (object.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  object.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // second is the old encrypted name and third the new one, as
                                    // sent by editBroadcast.
                                    database.renameBroadcastList(second, third);
                                    Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reply to adding broadcast members. second is the comma-joined username
                        // list built in showBroadcastUsers and third is the list id.
                        if (action == 32) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {

                                    // The split pattern also trims spaces around commas: "a, b ,c"
                                    // gives ["a", "b", "c"].
                                    List<String> list = Arrays.asList(second.split("\\s*,\\s*"));

                                    for (int i = 0; i < list.size(); i++) {
                                        database.insertGroupMember(third, list.get(i).toString(), AppUtils.getPreference("free", "", context), "");
                                    }
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();

                                    //reload activity
                                    Intent i = new Intent(context, MessagingActivity.class);
                                    i.putExtra("variable" , third);
                                    i.putExtra("page" , "broadcast_chat");
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);

                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Mirrors action 32 but removes each listed member from the local group
                        // before reopening the broadcast chat.
                        if (action == 33) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {

                                    List<String> list = Arrays.asList(second.split("\\s*,\\s*"));

                                    for (int i = 0; i < list.size(); i++) {
                                        database.removeGroupMember(third, list.get(i).toString());
                                    }
                                    Toast.makeText(context,  jsonObject.getString("D57C") , Toast.LENGTH_SHORT).show();

                                    //reload
                                    Intent i = new Intent(context, MessagingActivity.class);
                                    i.putExtra("variable" , third);
                                    i.putExtra("page" , "broadcast_chat");
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);

                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reply to a broadcast push. loadMessages redraws only from the database,
                        // so the pushed message appears once the broadcast poll has stored it.
                        if (action == 34) {
                            try {
                                JSONObject object = new JSONObject(response);

                                if (object.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  object.getString("D57C") , Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    loadMessages(chatId);
                                    messageInput.setText("");
                                    Toast.makeText(context,  object.getString("D57C") , Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Broadcast message sync, sent by showBroadcastChat and by every
                        // startPolling tick. A "false" flag returns quietly.
                        if (action == 36) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false")) return;


                                JSONArray array = new JSONArray(jsonObject.getString("7D8C"));
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = new JSONObject(array.get(i).toString());

                                    database.insertGroupMessage(
                                            obj.getString("bcl_msg_id"),
                                            obj.getString("bcl_name"),
                                            obj.getString("sender"),
                                            obj.getString("msg"),
                                            obj.getString("sent_at")
                                    );
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reply to the short-username check triggered when the alias field gains
                        // focus: red text marks a name the server rejected, and black is restored
                        // otherwise.
                        if (action == 40) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("1D3C").equalsIgnoreCase("false")) {
                                    Toast.makeText(context,  "Invalid username!,Please enter a valid username" , Toast.LENGTH_LONG).show();
                                    contactInput.setTextColor(Color.RED);
                                }
                                else {
                                    contactInput.setTextColor(Color.BLACK);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Any network or HTTP failure lands here; loading is cleared so that polling
                    // goes on with the next tick.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "Check Internet" , Toast.LENGTH_SHORT).show();
                        loading = false;
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("first_Value", first);
                params.put("second_Value", second);
                params.put("third_Value", third);
                params.put("forth_Value", AppUtils.getPreference("tree", "", context));
                params.put("fifth_Value", fifth);
                params.put("final_Value", AppUtils.getPreference("free", "", context));
                params.put("default_Value", AppUtils.getPreference("sree", "", context));

                // A new CryptoUtil and a new key pair are made for each request; generateKeys must
                // return at least two entries.
                CryptoUtil util = new CryptoUtil();
                String[] keys = util.generateKeys(context);
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", AppUtils.getPreference("Devak", "", context) );
                params.put("t2", AppUtils.getPreference("Vellanad", "", context) );

                // The device's ANDROID_ID is sent with every request as positive_Value.
                String android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                params.put("positive_Value", android_id);

                return params;
            }

        };

        // The shared queue from RequestManager is fetched only once per activity instance.
        if(requestQueue == null) requestQueue = RequestManager.getQueue(context);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialization runs before super.onCreate, so AppUtils is set up before any view or
        // preference access below.
        AppUtils.initialize();
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        page = getIntent().getStringExtra("page");
        context = this;
        // Read before any screen method runs, because every encrypt and decrypt call depends on
        // it.
        key = AppUtils.getPreference("tree", "", context);
        database = new MessageDatabase(context);

        handler = new Handler();
        // chatId and matter can be null when the intent lacks them; showContactForm checks matter
        // for null, while the other screens use chatId as given.
        chatId = getIntent().getStringExtra("variable");
        matter = getIntent().getStringExtra("matter");
        // May be null if the sync service has not registered its listener yet; onDestroy tries to
        // fetch it again.
        presence = Notification.getChatListener();

        // Each page name selects one screen builder; the names are all different, so exactly one
        // builder runs for a known page and none for an unknown one.
        if (page.equalsIgnoreCase("chat")) {
            showChat();
        }

        if (page.equalsIgnoreCase("contact_select")) {
            showContactSelect("Select" , "Chat");
        }

        if (page.equalsIgnoreCase("contact_add")) {
            showContactForm("add");
        }

        if (page.equalsIgnoreCase("contact_edit")) {
            showContactForm("edit");
        }

        if (page.equalsIgnoreCase("multi-chat")) {
            showMultiChat(getIntent().getStringArrayListExtra("data"));
        }

        if (page.equalsIgnoreCase("update_bcl")) {
            showBroadcastForm(getIntent().getStringExtra("action"));
        }

        if (page.equalsIgnoreCase("broadcast_chat")) {
            showBroadcastChat();
        }

        if (page.equalsIgnoreCase("user_select")) {
            showBroadcastUsers(getIntent().getStringExtra("action"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the broadcast chat has a menu, offering to add or remove list members.
        if(page.equalsIgnoreCase("broadcast_chat")) {
            getMenuInflater().inflate(R.menu.menu_broadcast, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels the broadcast poll, which runs on this handler. The one-to-one chat poll uses
        // its own Handler and ends through the paused flag that onPause sets.
        handler.removeCallbacksAndMessages(null);
        // Fetched again in case the service started after onCreate, so the active chat is still
        // cleared.
        if (presence == null) {
            presence = Notification.getChatListener();
        }
        if (presence != null) {
            presence.switchChatMode(false, "");
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i = null;

        switch (item.getItemId()) {

            // Opens member picking for the current list in add mode and closes this chat; the
            // picker reopens the chat once the server accepts the change.
            case R.id.action_addUser:
                i = new Intent(this,MessagingActivity.class);
                i.putExtra("page" , "user_select");
                i.putExtra("action" , "adduser");
                i.putExtra("variable" , chatId);
                startActivity(i);

                finish();
                return true;

            // Same as adding, but the picker lists current members so they can be removed.
            case R.id.action_removeUser:
                i = new Intent(this,MessagingActivity.class);
                i.putExtra("page" , "user_select");
                i.putExtra("action" , "removeuser");
                i.putExtra("variable" , chatId);
                startActivity(i);

                finish();
                return true;

            case android.R.id.home:
                // up arrow closes this screen
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the contact form. mode is "add" or "edit"; only add mode attaches the username
     * suggestion watcher, and only edit mode fills and locks both fields from the database.
     */
    public void showContactForm(final String mode) {
        setTitle("Add Contact");
        setContentView(R.layout.create_contact);

        contactInput = this.findViewById(R.id.cdForm_txt_userName);
        final EditText aliasInput = this.findViewById(R.id.cdForm_txt_userAlias);

        // A form opened from the inbox is prefilled with the sender's decrypted username, and the
        // field is locked so only the alias can be entered.
        if (matter != null)
        if (matter.equalsIgnoreCase("from_inbox")) {
            contactInput.setText(decrypt(chatId));
            contactInput.setFocusable(false);
        }

        if (mode.equalsIgnoreCase("edit")) {
            setTitle("Edit Contact");

            contactInput.setText(decrypt(chatId));
            contactInput.setFocusable(false);
            // getAlias takes the encrypted username and returns the encrypted alias, which is
            // decrypted for display.
            aliasInput.setText(decrypt(database.getAlias(chatId)));
        }

        if (mode.equalsIgnoreCase("add")) {
            contactInput.addTextChangedListener(new TextWatcher() {
                String previousText = "";

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Suggestions are fetched only after more than five characters and only when
                    // the text differs, ignoring case, from the last query. Typing "abcdef" then
                    // "abcdefg" sends two requests, while changing "abcdef" to "ABCDEF" sends
                    // none. The typed text is sent unencrypted.
                    if (s.length() > 5) {
                        if (!previousText.equalsIgnoreCase(s.toString()) ) {
                            sendRequest(27, "https://messaging.example/app_api/v1.2/msg_api/contacts.php",
                                    "fetch",
                                    s.toString(),
                                    "",
                                    "");
                            contactInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            previousText = s.toString();
                        }
                    }
                }
            });
        }

        aliasInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // when the alias field gains focus, short usernames are checked with the server
                    String username = contactInput.getText().toString();
                    // Names of one to five characters are checked with action 40. Longer names
                    // take the suggestion path instead, and an empty field sends nothing.
                    if (username.length() > 0 && username.length() <= 5) {
                        sendRequest(40, "https://messaging.example/app_api/v1.2/msg_api/contacts.php",
                                "check",
                                encrypt(username),
                                "",
                                "");
                    }
                }
            }
        });

        Button save = this.findViewById(R.id.addCdForm_btn_submit);
        Button cancel = this.findViewById(R.id.addCdForm_btn_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contactInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Raising the threshold keeps the dropdown from reopening when setText below
                // filters the adapter again.
                contactInput.setThreshold(Integer.MAX_VALUE);

                String username = contactAdapter.getItem(position).toString();
                usernames.clear();

                // A height of 0 hides the popup until the next action 27 reply sets it back to
                // WRAP_CONTENT.
                contactInput.setDropDownHeight(0);

                contactInput.setText(username);
                // Moving focus to the alias runs the short-username check above for names of five
                // characters or fewer.
                aliasInput.requestFocus();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure is the only message shown; a form that
                // passes every check sends its request and returns without a toast.
                String message = "";

                // Stored in the activity fields before validation, so they keep the last submitted
                // values even when validation fails.
                username = contactInput.getText().toString().trim();
                alias = aliasInput.getText().toString().trim();

                if( username.equalsIgnoreCase("") ){
                    message = "Enter Username";
                }
                else if( alias.equalsIgnoreCase("") ){
                    message = "Enter Alias";
                }
                else if (mode.equalsIgnoreCase("add") && database.contactExists( encrypt(username) ) ) {
                    message = "Username " + username + " Already exists";
                }
                else if (database.contactExists( encrypt(alias) ) ) {
                    message = "Alias " + alias + " Already exists";
                }
                else if (username.equalsIgnoreCase(decrypt(AppUtils.getPreference("free", "", context))) ) {
                    message = "Username " + username + " is you";
                }
                else {
                    if(mode.equalsIgnoreCase("add")) {
                        addContact( encrypt(username) , encrypt(alias) );
                    }
                    if(mode.equalsIgnoreCase("edit")) {
                        editContact( encrypt(username) , encrypt(alias) );
                    }
                    return;
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects username and alias already encrypted; the action 25 reply stores the contact and
     * closes the form.
     */
    public void addContact(String username, String alias) {
        sendRequest(25, "https://messaging.example/app_api/v1.2/msg_api/contacts.php",
                "add",
                username,
                alias,
                "");
    }

    /**
     * Expects encrypted values like addContact; the action 26 reply updates the stored alias and
     * closes the form.
     */
    public void editContact(String username, String alias) {
        sendRequest(26, "https://messaging.example/app_api/v1.2/msg_api/contacts.php",
                "edit" ,
                username,
                alias,
                "");
    }

    /**
     * Builds the contact picker. Only action "Select" with target "Chat" leads anywhere: it opens
     * the multi-recipient composer with the usernames of the checked contacts.
     */
    public void showContactSelect(final String action, final String target) {

        setTitle("Select Contact");
        setContentView(R.layout.select_contact);

        // The server refresh is queued first, but the list below is shown at once from the
        // database; the action 22 reply stores contacts and refills it.
        sendRequest(22, "https://messaging.example/app_api/v1.2/msg_api/contacts.php",
                "get",
                "",
                "",
                "");

        actionButton = this.findViewById(R.id.add_bcl_button);
        listView = this.findViewById(R.id.bcl_user_list);

        searchToggle = this.findViewById(R.id.search_toggle);
        searchToggle.setVisibility(View.VISIBLE);

        searchView = this.findViewById(R.id.searchView_contacts);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A quarter of the screen width in pixels, passed to dpToPx as a dp value when the search
        // field opens: a 1080-pixel-wide screen gives 270.
        final int width = displaymetrics.widthPixels / 4;

        bottomLayout = this.findViewById(R.id.panel_bottom_contactSelect);

        actionButton.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);

        emptyView = this.findViewById(R.id.txt_no_contacts);
        listView.setEmptyView(emptyView);

        // The adapter below holds this same list object, which is why loadContacts refills it in
        // place instead of replacing it.
        contacts = new ArrayList<>();

        loadContacts();

        contactListAdapter = new ContactAdapter(context, contacts);
        listView.setAdapter(contactListAdapter);

        Button submit = this.findViewById(R.id.select_contact_done);
        Button cancel = this.findViewById(R.id.select_contact_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns when the list view was never found in the layout.
                if (listView == null) return;

                if (searchVisible) {
                    contactListAdapter.getFilter().filter("");
                    contactListAdapter.notifyDataSetChanged();
                    searchVisible = false;
                    searchView.setVisibility(View.GONE);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));
                } else {

                    ArrayList<String> list = new ArrayList<String>();

                    for (int i = 0; i < contacts.size(); i++)
                    {
                        // The username of each checked contact is what gets passed on as the
                        // selected user, rows scrolled out of view included.
                        if ( contacts.get(i).isChecked() ) {

                            list.add( contacts.get(i).getUsername());
                        }
                    }

                    // At least one contact must be checked before the composer opens.
                    if (list.isEmpty()) {
                        Toast.makeText(context, "Please select any user", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (action.equalsIgnoreCase("select") && target.equalsIgnoreCase("Chat")) {
                        Intent i = new Intent(context, MessagingActivity.class);
                        // The usernames are passed as stored; showMultiChat looks up their aliases
                        // with those same values.
                        i.putStringArrayListExtra("data" , list);
                        i.putExtra(chatId, "null");
                        i.putExtra("page", "multi-chat");
                        startActivity(i);
                        finish();
                    }
                }
            }
        });


        searchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the search field with a slide animation, opening it with focus and the
                // keyboard ready for typing.
                if (searchVisible == false) {
                    searchVisible = true;
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setMaxWidth(AppUtils.dpToPx(context, width));
                    searchView.startAnimation(AppUtils.loadAnimation("right_to_left"));
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocus();
                } else {
                    searchVisible = false;
                    searchView.setVisibility(View.GONE);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves SearchView's default handling of the text change in
                // place.
                if (contactListAdapter != null)
                    contactListAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * Refills contacts from the database and sorts them by username with String.compareTo, which
     * is case-sensitive: "Bob" comes before "alice" because uppercase letters have lower code
     * points.
     */
    public void loadContacts() {
        contacts.clear();
        contacts.addAll( database.getSelectContacts() );
        Collections.sort(contacts, new ContactNameComparator());

        // The adapter is still null on the first call from showContactSelect; later calls from the
        // action 22 reply reach it.
        if(contactListAdapter != null )
            contactListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the composer for the usernames chosen in the contact picker and shows their decrypted
     * aliases, each followed by "; ".
     */
    public void showMultiChat(ArrayList<String> chat) {

        final ArrayList<String> users =  chat;


        setTitle("New Message");
        setContentView(R.layout.create_member);

        final TextView membersView = this.findViewById(R.id.xmembers);
        final EditText messageField = this.findViewById(R.id.xmsg_send);

        Button send = this.findViewById(R.id.xsend_complete);
        Button cancel = this.findViewById(R.id.xsend_cancel);

        for (int i = 0; i < users.size(); i++) {

            String data = decrypt(users.get(i).toString())+"-";

            membersView.append(" "+decrypt(database.getAlias(users.get(i).toString()))+";");
        }

        // List.toString gives the bracketed form, so ["u1", "u2"] becomes "[u1, u2]"; that whole
        // string is encrypted and sent as first_Value with fifth set to "multi".
        final String nextPage = encrypt((users.toString()));

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( messageField.getText().toString().equalsIgnoreCase("") ){
                    Toast.makeText(context,  "Please enter something" , Toast.LENGTH_SHORT).show();
                }
                else if(users.size() == 0) {
                    Toast.makeText(context,  "Missing users" , Toast.LENGTH_SHORT).show();
                }
                else {
                    // Only the text is encrypted here; the recipients were encrypted once when the
                    // composer was built.
                    String message = encrypt(messageField.getText().toString());
                    sendRequest(24, "https://messaging.example/app_api/v1.2/msg_api/chat.php",
                            nextPage,
                            message,
                            "",
                            "multi");
                     messageField.setText("");
                     // The screen closes right after queuing, so the action 24 reply only shows a
                     // toast.
                     finish();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The stored key is decrypted on every call and then used to decrypt data; encrypt below uses
     * the same unwrapped key.
     */
    public String decrypt(String data) {
        return CryptoUtil.decryptWithKey(data, CryptoUtil.decrypt(key));
    }

    public String encrypt(String data) {
        return CryptoUtil.encryptWithKey(data, CryptoUtil.decrypt(key));
    }

    /**
     * A raw Comparator that casts both arguments to Contact, so it throws ClassCastException if
     * given anything else; it orders by username only.
     */
    public class ContactNameComparator implements Comparator
    {
        public int compareContacts(Contact a, Contact b)
        {
            return a.getUsername().compareTo(b.getUsername());
        }

        @Override
        public int compare(Object a, Object b)
        {
            return compareContacts((Contact) a, (Contact) b);
        }
    }

    /**
     * Rebuilds the chat from the database on every poll tick. The notifications chat id, matched
     * by its decrypted name ignoring case, clears active alerts and shows info messages; any other
     * chat is marked read up to now and loads its own messages.
     */
    public void refreshMessages() {
        messages.clear();
        if( decrypt(chatId).equalsIgnoreCase("SELTETIA Notifications") ){
            database.clearActiveAlerts();
            messages.addAll(database.getInfoMessages());
        } else {
            database.markRead( chatId, AppUtils.now() );
            messages.addAll(database.getMessages(chatId));
        }
        // Null on the very first tick, because showChat starts polling before it creates the
        // adapter.
        if (chatAdapter != null) chatAdapter.refresh();
    }

    /**
     * Runs the first tick synchronously on the caller, then reposts itself every 1000 ms. In
     * showChat this happens before chatAdapter is created, which is why refreshMessages checks the
     * adapter for null. Once a tick finds paused set, no further tick is posted until onResume
     * starts the poll again.
     */
    public void startMessagePolling() {
        // Bound to the looper of the calling thread, so ticks run on the main thread when started
        // from showChat or onResume.
        final Handler pollHandler = new Handler();
        new Runnable() {
            public void run() {
                try
                {
                    // The request is skipped while any request is pending, but the redraw below
                    // still runs, so the screen keeps showing what is stored.
                    if(!loading) {
                        int lastSyncMessageId = database.getLastMessageId(chatId);
                        // chatId goes as first_Value and the last stored message id as
                        // second_Value; the action 20 reply inserts the returned rows.
                        sendRequest(20, "https://messaging.example/app_api/v1.2/msg_api/chat.php", chatId, "" + lastSyncMessageId, "d1503s", "wizard");
                    }
                    refreshMessages(); //show messages in UI
                }
                catch (Exception e)
                {
                    // the next tick tries again
                }
                finally
                {
                    // Only a tick that finds paused set stops the loop and records that, so
                    // onResume knows to start a new one.
                    if(!paused) pollHandler.postDelayed(this, 1000);
                    else pollStopped = true;
                }
            }
        }.run();
    }

    @Override
    protected void onPause() {
        // The next chat poll tick will see this and stop scheduling itself.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        // Restarts only a loop that actually stopped. If the screen resumes within a second of
        // pausing, the queued tick still runs, sees paused cleared and goes on, so no second loop
        // starts.
        if (pollStopped) {
            pollStopped = false;
            startMessagePolling();
        }
        super.onResume();
    }

    /**
     * Sets up the one-to-one chat: the title is the contact's decrypted alias, messages come from
     * the poll, and a sent message is cleared from the input by the action 21 reply.
     */
    public void showChat() {
        setTitle( decrypt(database.getAlias(chatId)) );
        setContentView(R.layout.activity_chat);

        final LinearLayoutManager llm = new LinearLayoutManager(context);
        // Reverse layout puts item 0 at the bottom, so the list fills upward from the input bar.
        llm.setReverseLayout(true);

        chatList = this.findViewById(R.id.cardList_chat);
        chatList.setLayoutManager(llm);

        messageInput = this.findViewById(R.id.a_chat_txt_message);
        sendButton = this.findViewById(R.id.a_chat_btn_send);

        messages = new ArrayList<>();

        startMessagePolling();
        chatAdapter = new FeedAdapter(messages, context);
        chatList.setAdapter(chatAdapter); //messages with UI

        sendRequest(52, "https://messaging.example/app_api/v1.2/msg_api/chat.php",
                chatId,
                "",
                "d1503s",
                "");

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageInput.getText().toString();
                // Empty text is rejected; text made only of spaces is still sent.
                if (text.equalsIgnoreCase("")) {
                    Toast.makeText(context, "Please Enter something", Toast.LENGTH_SHORT).show();
                } else {
                    // The message is encrypted before sending; it appears in the list once a later
                    // poll tick stores it from the server.
                    sendRequest(21, "https://messaging.example/app_api/v1.2/msg_api/chat.php",
                            chatId,
                            encrypt(text),
                            "d1503s",
                            "shambho");
                }
            }
        });

        // Marks this chat as the active one in the presence listener, and onDestroy clears it
        // again. The listener obtained in onCreate is null while the sync service has not started.
        if (presence != null)
            presence.switchChatMode(true, chatId);
    }

    /**
     * Builds the broadcast list form. "add" sends only a name; "edit" shows the current decrypted
     * name locked and reveals a second field for the new name.
     */
    public void showBroadcastForm(final String mode) {

        setTitle("Edit Broadcast List");

        if (mode.equalsIgnoreCase("add")) {
            setTitle("Add Broadcast List");
        }

        setContentView(R.layout.create_bcl);
        final EditText bclName = this.findViewById(R.id.newBclName);
        final EditText newBclName = this.findViewById(R.id.editBclName);
        final TextView newBclNameHint = this.findViewById(R.id.editBclName_Hint);

        if (mode.equalsIgnoreCase("edit")) {
            bclName.setText(decrypt(chatId));
            bclName.setEnabled(false);

            newBclName.setVisibility(View.VISIBLE);
            newBclNameHint.setVisibility(View.VISIBLE);
        }

        Button save = this.findViewById(R.id.addBclForm_btn_submit);
        Button cancel = this.findViewById(R.id.addBclForm_btn_cancel);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is not trimmed, so only a truly empty field is rejected.
                String name = bclName.getText().toString();

                if( name.equalsIgnoreCase("") ){
                    Toast.makeText(context, "Please enter BCL Name", Toast.LENGTH_SHORT).show();
                } else{
                    if(mode.equalsIgnoreCase("add")) {
                        addBroadcast(encrypt(name));
                    }
                    if(mode.equalsIgnoreCase("edit")) {
                        String newName = newBclName.getText().toString();
                        // In edit mode both names are encrypted and sent as the old and new values
                        // for action 31.
                        if( newName.equalsIgnoreCase("") ) {
                            Toast.makeText(context, "Please enter New BCL Name", Toast.LENGTH_SHORT).show();
                        }
                       else {
                           editBroadcast(encrypt(name), encrypt(newName));
                       }
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Expects an encrypted name; the action 30 reply stores the list locally and closes the form.
     */
    public void addBroadcast(String broadcast) {
        sendRequest(30, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                "add",
                broadcast,
                "",
                "");
    }

    /**
     * Expects encrypted names; the action 31 reply renames the local list and closes the form.
     */
    public void editBroadcast(String broadcast, String newBroadcast) {
        sendRequest(31, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                "edit",
                broadcast,
                newBroadcast,
                "");
    }

    /**
     * Creates the list on first use and otherwise refills it in place, so an adapter already bound
     * to messages sees the new rows.
     */
    public void loadMessages(String id) {
        if (messages == null)
            messages = new ArrayList<>();
        else
            messages.clear();

        messages.addAll(database.getBroadcastMessages(id));
        if (chatAdapter != null) chatAdapter.refresh();
    }

    // each tick syncs the broadcast list and schedules the next one
    private void startPolling() {
        // Runs on the shared handler, which onDestroy clears. Unlike the chat poll it does not
        // check loading or paused, so a request goes out every second until the activity is
        // destroyed.
        handler.postDelayed(new Runnable() {
            public void run() {
                int lastSyncMessageId = database.getLastBroadcastMsgId(chatId);
                sendRequest(36, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                        "xZdF9032",
                        "" + lastSyncMessageId,
                        chatId,
                        "");
                // Each tick schedules the next one and redraws at once, so rows from this tick's
                // reply appear on the following redraw, about a second later.
                startPolling();
            }
        }, 1000);
        // Redraws from the database right away on every call, the first call included, before the
        // delayed request has been sent.
        loadMessages(chatId);
    }

    /**
     * Sets up a broadcast list chat. It syncs once right away, shows stored messages and then
     * relies on startPolling for new ones.
     */
    public void showBroadcastChat() {
        setTitle(decrypt(chatId));
        setContentView(R.layout.activity_chat);
        // a broadcast list without members sends the user to add some
        final int size = database.getGroupMemberNames(chatId).size();
        // A list with no members opens member picking in add mode.
        if( size <= 0 ) {
            Toast.makeText(context, "Empty user list, Please add users", Toast.LENGTH_SHORT).show();

            Intent i = new Intent(this,MessagingActivity.class);
            i.putExtra("page" , "user_select");
            i.putExtra("action" , "adduser");
            i.putExtra("variable" , chatId);
            startActivity(i);
            finish();
        }

        recycler = this.findViewById(R.id.cardList_chat);
        final LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setReverseLayout(true);

        recycler.setLayoutManager(llm);
        messageInput = this.findViewById(R.id.a_chat_txt_message);
        ImageView send = this.findViewById(R.id.a_chat_btn_send);

        int lastSyncMessageId = database.getLastBroadcastMsgId(chatId);
        // The first sync is sent here, because startPolling's first tick comes only after one
        // second.
        sendRequest(36, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                "xZdF9032",
                "" + lastSyncMessageId,
                chatId,
                "");

        messages = new ArrayList<>();

        loadMessages(chatId);
        chatAdapter = new FeedAdapter(messages, context);

        recycler.setAdapter(chatAdapter);
        startPolling();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageInput.getText().toString();
                if (message.equalsIgnoreCase("")) {
                    Toast.makeText(context, "Please enter message", Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the encrypted text with the list id as third_Value; the action 34
                    // reply clears the input and redraws.
                    sendRequest(34, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                            "push",
                            encrypt(message),
                            chatId,
                            "");
                }
            }
        });

    }

    /**
     * Builds member picking for a broadcast list. "adduser" offers stored contacts that are not
     * yet members, and "removeuser" offers current members; every row starts unchecked.
     */
    public void showBroadcastUsers(final String mode) {
        if (mode.equalsIgnoreCase("adduser")) {
            setTitle("Add user to :" + decrypt(chatId));
        }

        if (mode.equalsIgnoreCase("removeuser")) {
            setTitle("Remove user from :" + decrypt(chatId));
        }

        setContentView(R.layout.select_contact);

        final SwipeRefreshLayout refreshLayout = this.findViewById(R.id.contact_list);
        listView = this.findViewById(R.id.bcl_user_list);
        listView.setEmptyView(this.findViewById(R.id.txt_no_contacts));
        LinearLayout bottomPanel = this.findViewById(R.id.panel_bottom_contactSelect);
        Button submit = this.findViewById(R.id.select_contact_done);
        Button cancel = this.findViewById(R.id.select_contact_cancel);

        searchToggle = this.findViewById(R.id.search_toggle);
        searchToggle.setVisibility(View.VISIBLE);

        searchView = this.findViewById(R.id.searchView_contacts);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int width = displaymetrics.widthPixels / 4;

        bottomPanel.setVisibility(View.VISIBLE);
        contacts = new ArrayList<>();

       if (mode.equalsIgnoreCase("adduser")) {
           ArrayList<String> contactList = database.getContactNames();
            ArrayList<String> usersInGroup = database.getGroupMembers(chatId);
            // List.remove(Object) removes the first equal entry: contacts [a, b, c] with members
            // [b, x] leaves [a, c], and x changes nothing.
            for (int i = 0; i < usersInGroup.size(); i++)
                contactList.remove(usersInGroup.get(i));

            for (int i = 0; i < contactList.size(); i++) {
                String username = contactList.get(i).toString();
                String alias = decrypt(database.getAlias(username));

                // Each row carries the stored username for the request and the decrypted alias for
                // display.
                Contact contact = new Contact("select", username, alias, "", false);
                contacts.add(contact);
            }
        }

        if (mode.equalsIgnoreCase("removeuser")) {
            contacts.clear();
            ArrayList<String> usersInGroup = database.getGroupMembers(chatId);

            for (int i = 0; i < usersInGroup.size(); i++) {
                String username = usersInGroup.get(i).toString();
                String alias = decrypt(database.getAlias(username));

                Contact contact = new Contact("select", username, alias, "", false);
                contacts.add(contact);
            }
        }

        contactListAdapter = new ContactAdapter(context , contacts);

        listView.setAdapter(contactListAdapter);
        contactListAdapter.notifyDataSetChanged();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guards against a click before the list has been built.
                if (contacts == null) return;

                //fetch users from select contact view
                if (searchVisible) {
                    contactListAdapter.getFilter().filter("");
                    contactListAdapter.notifyDataSetChanged();
                    searchVisible = false;
                    searchView.setVisibility(View.GONE);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));
                } else {

                    ArrayList<String> selected = new ArrayList<String>();
                    Log.e("MessagingActivity", "" + listView.getCount());
                    for (int i = 0; i < contacts.size(); i++) {
                        if (contacts.get(i).isChecked()) {
                            selected.add(contacts.get(i).getUsername());
                        }
                    }

                    if (selected.isEmpty()) {
                        Toast.makeText(context, "Please select any user ", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Usernames are joined with plain commas, for example ["a", "b"] becomes
                    // "a,b"; the action 32 and 33 replies split this same string to update local
                    // membership.
                    String member = TextUtils.join(",", selected);

                    // The list id goes as third_Value; on success the reply reopens the broadcast
                    // chat.
                    if (mode.equalsIgnoreCase("adduser")) {
                        sendRequest(32, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                                "enforce",
                                member,
                                chatId,
                                "");
                    }

                    if (mode.equalsIgnoreCase("removeuser")) {
                        sendRequest(33, "https://messaging.example/app_api/v1.2/msg_api/broadcast.php",
                                "refacter",
                                member,
                                chatId,
                                "");
                    }
                }
            }
        });

        searchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as in the contact picker, using the quarter-width value computed
                // above.
                if (searchVisible == false) {
                    searchVisible = true;
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setMaxWidth(AppUtils.dpToPx(context, width));
                    searchView.startAnimation(AppUtils.loadAnimation("right_to_left"));
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocus();
                } else {
                    searchVisible = false;
                    searchView.setVisibility(View.GONE);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering changes only the rows shown; checked state stays in contacts, so
                // submit sees every checked row.
                if (contactListAdapter != null)
                    contactListAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }
}
