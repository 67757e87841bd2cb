/*
 * Lists the contacts kept in a local MessageDatabase, sorted by name, and lets the user open a
 * chat, add, edit, delete or search them. sendRequest posts a form to contacts.php. For code 22
 * each returned contact is inserted into the store and the list is redrawn. For code 23 the
 * contact is deleted locally by username. The server fetch runs when the view is created and on
 * swipe. onResume only reloads from the store. A long-press records pressedItem, which the
 * context-item handler then acts on.
 */
package in.gov.seltetia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.Activities.MessagingActivity;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Contact;
import unnamed.ContactAdapter;
import unnamed.CryptoUtil;
import unnamed.MessageDatabase;
import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class Contacts extends Fragment {



    Context context;
    Button addButton;
    ListView listView;
    private String authToken;
    /**
     * Hidden right after the first fetch is queued, not when its response arrives.
     */
    LinearLayout loadingLayout;
    ContactAdapter adapter;
    /**
     * Created in onViewCreated and refilled in place by refreshItems, so the adapter built over it
     * sees each reload.
     */
    ArrayList<Contact> items;
    // the row the context menu acts on, taken at the long-press, before the search is cleared
    Contact pressedItem;
    TextView emptyView;
    SwipeRefreshLayout refreshLayout;
    ImageView searchIcon;
    SearchView searchView;
    boolean searchVisible = false;
    CryptoUtil requestHelper;
    MessageDatabase messageStore;


    /**
     * Posts one request to link. requestCode 22 fetches and stores contacts, and 23 deletes the
     * contact whose username is second_Value.
     */
    private void sendRequest(final int requestCode, String link, final String first_Value, final String second_Value, final String third_Value, final String fifth_Value)
    {
        StringRequest request = new StringRequest(Request.Method.POST,link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body ends the listener with no redraw.
                        if(response == null)return;
                        if(requestCode == 22)
                        {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A "false" value under "1D3F" ends the listener before any insert
                                // or redraw.
                                if(object.getString("1D3F").equalsIgnoreCase("false"))return;

                                // "7D8E" holds a string-encoded array. Each element is turned to
                                // text and parsed again, so elements may be JSON objects or JSON
                                // strings.
                                JSONArray contacts = new JSONArray(object.getString("7D8E"));
                                for(int i=0;i<contacts.length();i++)
                                {
                                    JSONObject contact = new JSONObject(contacts.get(i).toString());

                                    // Fields "first", "second" and "third" are passed to
                                    // insertContact in that order.
                                    messageStore.insertContact(contact.getString("first"),contact.getString("second"),contact.getString("third"));
                                }
                                // Reached only when every contact parsed. A failure part-way
                                // leaves earlier inserts in the store but unshown until the next
                                // reload.
                                refreshItems();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(requestCode == 23)
                        {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A "false" flag only shows the text from "D57C". The local delete
                                // still runs.
                                if(object.getString("1D3C").equalsIgnoreCase("false"))
                                {
                                    Toast.makeText(context,object.getString("D57C"),Toast.LENGTH_SHORT).show();
                                }

                                // second_Value is the username passed by the Delete_contact menu
                                // item.
                                if(messageStore.deleteContact(second_Value))Toast.makeText(context,"Deleted",Toast.LENGTH_SHORT).show();
                                // Here onResume only reloads from the store, so the deleted
                                // contact drops out of the list.
                                onResume();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only shows a toast, and stored contacts stay as they
                        // are.
                        Toast.makeText(context,"Check Internet",Toast.LENGTH_LONG).show();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> myMap = new HashMap<String, String>();
                myMap.put("first_Value", first_Value);
                myMap.put("second_Value", second_Value);
                myMap.put("third_Value", third_Value);
                myMap.put("forth_Value", AppUtils.getPreference("tree", "", context));
                myMap.put("fifth_Value", fifth_Value);
                myMap.put("final_Value", AppUtils.getPreference("free", "", context));

                new CryptoUtil();
                // generateKeys must return at least two entries, which fill "zero_Value" and
                // "negative_Value".
                String keys [] = CryptoUtil.generateKeys(context);
                myMap.put("zero_Value",keys[0]);myMap.put("negative_Value",keys[1]);

                myMap.put("t1", AppUtils.getPreference("Devak", "", context));
                myMap.put("t2", AppUtils.getPreference("Vellanad", "", context));
                String androidId = Settings.Secure.getString(Contacts.this.context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                myMap.put("positive_Value",androidId);
                return myMap;
            }
        };
        RequestManager.getInstance(context).addToRequestQueue(request);

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The application context needs FLAG_ACTIVITY_NEW_TASK to start activities, which the
        // click handlers set.
        context = MainActivity.getInstance().getApplicationContext();
        authToken = AppUtils.getPreference("tree", "", context);
        requestHelper = new CryptoUtil();
        messageStore = new MessageDatabase(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    @Override
    public void onResume()
    {
        // No fetch happens here. Fresh server data comes only from onViewCreated and
        // swipe-to-refresh.
        refreshItems();
        super.onResume();
    }

    /**
     * Clearing the query triggers onQueryTextChange with an empty string, so the filter is reset.
     */
    public void hideSearch()
    {
        if(searchVisible)
        {
            searchVisible = false;
            searchView.setVisibility(View.GONE);
            searchView.setQuery("",false);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        addButton = v.findViewById(R.id.fabbutton_ct);
        listView = v.findViewById(R.id.list_item_ct);
        loadingLayout = v.findViewById(R.id.loading_layout);
        addButton.setVisibility(View.VISIBLE);

        // Volley delivers the response on the main thread after onViewCreated returns, so items is
        // created by the time the code-22 handler calls refreshItems.
        sendRequest(22, "https://api.example/app_api/v1.2/msg_api/contacts.php", "get", "", "", "");
        loadingLayout.setVisibility(View.GONE);
        emptyView = v.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        listView.setLayoutParams(params);
        registerForContextMenu(listView);

        searchIcon = v.findViewById(R.id.search_icon);
        searchIcon.setVisibility(View.VISIBLE);
        searchView = v.findViewById(R.id.search_view);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels; //width of the screen
        // Half the screen width in dp: 1080 px at 3.0 gives 540 / 3 = 180, and 720 px at 1.5
        // gives 360 / 1.5 = 240.
        int dp = (int) ((width / 2) / displaymetrics.density);

        items = new ArrayList<>();
        // The adapter is still null here, so this only fills and sorts items.
        refreshItems();

        adapter = new ContactAdapter(context, items);
        listView.setAdapter(adapter);

        refreshLayout = v.findViewById(R.id.swipe_ct);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh() {
                        sendRequest(22, "https://api.example/app_api/v1.2/msg_api/contacts.php", "get", "", "", "");
                        refreshItems();
                        // The spinner stops immediately, not when the request completes.
                        refreshLayout.setRefreshing(false);
                    }
                }
        );

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        adapter.notifyDataSetChanged();
                        TextView textView = view.findViewById(R.id.list_view_name);
                        TextView phoneView = view.findViewById(R.id.list_view_phone_no);
                        Intent i = new Intent(context, MessagingActivity.class);
                        // Opening a chat passes the displayed name, while editing and deleting use
                        // the username.
                        i.putExtra("variable",  textView.getText().toString());
                        i.putExtra("page", "chat");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        hideSearch();
                    }
                }

        );

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, MessagingActivity.class);
                // The string "null" signals that no existing contact is involved for page
                // "contact_add".
                i.putExtra("variable", "null");
                i.putExtra("page", "contact_add");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                hideSearch();

            }
        });

        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        adapter.setSelectedView(view);
                        pressedItem = (Contact) adapter.getItem(position);
                        hideSearch();
                        // Returning false lets the long-press go on to open the registered context
                        // menu.
                        return false;
                    }
                });

        searchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!searchVisible)//if invisible
                {
                    searchVisible = true;
                    searchView.setVisibility(View.VISIBLE);
                    // dp was measured once in onViewCreated, so the field width is half the screen
                    // at that moment.
                    searchView.setMaxWidth(AppUtils.dpToPx(context,dp));
                    searchView.startAnimation(AppUtils.loadAnimation("right_to_left"));
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocus();
                }
                else
                {
                    searchVisible = false;
                    searchView.setVisibility(View.GONE);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));
                }

            }
        });

        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter runs asynchronously, and the adapter's rows change when its results
                // are published.
                adapter.getFilter().filter(newText);
                adapter.onFilterChanged();
                return false;
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();
        menu.setHeaderTitle("Select Option");
        int id = v.getId();

        switch (id)
        {
            case R.id.list_item_ct:
                MenuInflater inflater = new MenuInflater(context);
                // Only the list view gets menu_listview. Other views get just the cleared menu
                // with its header.
                inflater.inflate(R.menu.menu_listview, menu);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false when hidden lets the selection reach another fragment instead of acting
        // on this one.
        if(!this.getUserVisibleHint())
        {
            return false;
        }
        Contact cItem = pressedItem;
        String name = cItem.getName();
        String username = cItem.getUsername();
        Intent intent = new Intent(context, MessagingActivity.class);
        switch (item.getItemId()) {
            case R.id.Delete_contact:
                // Contacts are deleted by username, both on the server and in deleteContact.
                sendRequest(23, "https://api.example/app_api/v1.2/msg_api/contacts.php", "delete", username, "", "");
                return true;
            case R.id.Edit_contact:
                // The username is passed as "variable" with page "contact_edit", using the
                // fragment's own startActivity.
                intent.putExtra("variable",  username);
                intent.putExtra("page", "contact_edit");
                startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }
    /**
     * Orders contacts by getName through a raw Comparator, so a non-Contact element throws
     * ClassCastException. The comparison is case-sensitive: "Bob" sorts before "alice" because 'B'
     * (66) is less than 'a' (97).
     */
    public class ContactsComparator implements Comparator {
        public int compareItems(Contact a, Contact b)
        {
            return a.getName().compareTo(b.getName());
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareItems((Contact) arg0, (Contact) arg1);
        }
    }

    /**
     * Rebuilds items wholly from getAllContacts, so inserts and deletes in the store show up here
     * without separate list edits.
     */
    public void refreshItems()
    {
        items.clear();
        items.addAll(messageStore.getAllContacts());
        // Sorting and adapter notification run for an empty store too, so the last deleted contact
        // leaves the list.
        if(items.size()>=0)
        {
            Collections.sort(items, new ContactsComparator());

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


}
