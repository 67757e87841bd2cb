/*
 * Lists the broadcast lists kept in a local MessageDatabase, sorted by name, and lets the user
 * open, add, edit, delete and search them. All server calls go through sendRequest. It posts a
 * form to broadcast.php through RequestManager. For code 22 the handler copies the returned lists
 * and their members into the store. For code 23 it removes one list locally. refreshItems reloads
 * the shared items list from the store, sorts it, and notifies the adapter that was built over
 * that list. onResume and swipe-to-refresh both queue a fetch and redraw at once from the store,
 * and the response redraws again when it arrives.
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

import unnamed.BroadcastItem;
import unnamed.CryptoUtil;
import unnamed.AppUtils;
import unnamed.MessageDatabase;
import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.SearchableAdapter;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class Broadcast extends Fragment {


    Button addButton;
    ListView listView;
    private String authToken;
    Context context;
    SearchableAdapter adapter;
    /**
     * Created in onViewCreated and then only cleared and refilled by refreshItems, so the adapter
     * built over it keeps seeing the current rows.
     */
    ArrayList<BroadcastItem> items;
    // the row the context menu acts on, taken at the long-press, before the search is cleared
    BroadcastItem pressedItem;
    TextView emptyView;
    SwipeRefreshLayout refreshLayout;
    ImageView searchIcon;
    SearchView searchView;
    /**
     * Shared by hideSearch and the search icon's click handler to decide whether to show or hide
     * the search field.
     */
    boolean searchVisible = false;
    MessageDatabase messageStore;

    /**
     * Queues a POST to link and returns at once. Code 22 fetches and stores lists. Code 23 deletes
     * the list named by second_Value. The redraw at the end of the listener runs for any non-null
     * response.
     */
    private void sendRequest(final int requestCode, String link, final String first_Value, final String second_Value, final String third_Value, final String fifth_Value)
    {
        StringRequest request = new StringRequest(Request.Method.POST,link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body is dropped before any branch, so nothing is redrawn.
                        if(response == null)return;
                        if(requestCode == 22)
                        {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A "false" value under "1D3F" returns from the listener early,
                                // skipping both redraws, so the list keeps what the store already
                                // held.
                                if(object.getString("1D3F").equalsIgnoreCase("false"))return;

                                // Both fields are JSON carried as strings: "7D8E" is an array of
                                // group keys, and "4EDF" is an object mapping each key to a
                                // string-encoded member array.
                                JSONArray groups = new JSONArray(object.getString("7D8E"));
                                JSONObject members = new JSONObject(object.getString("4EDF"));
                                for(int i=0;i<groups.length();i++)
                                {
                                    // Each group is stored with the "free" preference value, and
                                    // its members are stored under the same group key below.
                                    messageStore.insertBroadcastList(groups.getString(i),AppUtils.getPreference("free", "", context));

                                    // If a group key has no entry in the members object, getString
                                    // throws, the loop stops, and groups already inserted stay in
                                    // the store.
                                    JSONArray memberList = new JSONArray(members.getString(groups.getString(i)));

                                    for(int j=0;j<memberList.length();j++)
                                    {
                                        JSONObject member = new JSONObject(memberList.getString(j));
                                        // Fields "11" and "22" of each member object are passed
                                        // around the group key and the "free" preference value.
                                        messageStore.insertGroupMember(groups.getString(i),member.getString("11"),AppUtils.getPreference("free", "", context),member.getString("22"));
                                    }

                                }
                            } catch (JSONException e) {
                                // After a parse failure, execution still reaches refreshItems, so
                                // anything inserted before the failure is shown.
                                e.printStackTrace();
                            }
                            refreshItems();
                        }

                        if(requestCode == 23)
                        {
                            try {
                                JSONObject object = new JSONObject(response);
                                // A "false" flag only shows the text from "D57C". The local delete
                                // below runs either way.
                                if(object.getString("1D3C").equalsIgnoreCase("false"))
                                {
                                    Toast.makeText(context,object.getString("D57C"),Toast.LENGTH_SHORT).show();
                                }

                                // Because of the short-circuit &&, member rows are deleted only
                                // when deleteBroadcastList returns true, and the toast needs both
                                // calls to succeed.
                                if(messageStore.deleteBroadcastList(second_Value)&&messageStore.deleteGroupMembers(second_Value))Toast.makeText(context,"Deleted",Toast.LENGTH_SHORT).show();
                                // Calling onResume queues a fresh code-22 fetch and redraws from
                                // the store.
                                onResume();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // This runs after either branch, so for code 22 the list is redrawn a
                        // second time.
                        refreshItems();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure only shows a toast, and the list stays as last loaded
                        // from the store.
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
                // generateKeys must return at least two entries. The first goes to "zero_Value"
                // and the second to "negative_Value".
                String keys [] = CryptoUtil.generateKeys(context);
                myMap.put("zero_Value",keys[0]);myMap.put("negative_Value",keys[1]);

                myMap.put("t1", AppUtils.getPreference("Devak", "", context));
                myMap.put("t2", AppUtils.getPreference("Vellanad", "", context));
                String androidId = Settings.Secure.getString(Broadcast.this.context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                myMap.put("positive_Value",androidId);

                return myMap;
            }
        };
        // The response and error listeners run later on the main thread, so callers that redraw
        // right after this see only stored data.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An application context cannot start activities in an existing task, so the click
        // handlers below add FLAG_ACTIVITY_NEW_TASK.
        context = MainActivity.getInstance().getApplicationContext();
        authToken = AppUtils.getPreference("tree", "", context);
        // One store per fragment, shared by the response handlers and refreshItems.
        messageStore = new MessageDatabase(context);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_broadcast_list, container, false);
    }

    @Override
    public void onResume()
    {
        setHasOptionsMenu(true);
        // onResume follows onViewCreated, so items already exists when refreshItems runs here.
        sendRequest(22, "https://api.example/app_api/v1.2/msg_api/broadcast.php", "get", "", "", "");
        refreshItems();
        super.onResume();
    }

    /**
     * Clearing the query fires onQueryTextChange with an empty string, which resets the adapter
     * filter to show every row.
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
        addButton = v.findViewById(R.id.fabbutton);
        listView = v.findViewById(R.id.list_item);
        addButton.setVisibility(View.VISIBLE);
        emptyView = v.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        searchIcon = v.findViewById(R.id.search_icon);
        searchView = v.findViewById(R.id.search_view);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels; //width of the screen
        // Half the screen width in dp, used as the search field's max width: 1080 px at 3.0 gives
        // 540 / 3 = 180, and 720 px at 1.5 gives 360 / 1.5 = 240.
        int dp = (int) ((width / 2) / displaymetrics.density);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        listView.setLayoutParams(params);
        // Registering the list lets a long-press open the context menu once onItemLongClick
        // returns false.
        registerForContextMenu(listView);
        items = new ArrayList<>();

        refreshLayout = v.findViewById(R.id.swipe);
        // The adapter does not exist yet at this point, so refreshItems only fills items and skips
        // the notify.
        refreshItems();
        adapter = new SearchableAdapter(context, items);
        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {

                sendRequest(22, "https://api.example/app_api/v1.2/msg_api/broadcast.php", "get", "", "", "");
                refreshItems();
                // The spinner stops at once, before the queued request has returned.
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        adapter.notifyDataSetChanged();
                        TextView groupId = view.findViewById(R.id.broadcast_list_group_id);
                        TextView textView = view.findViewById(R.id.broadcast_list_group_name);
                        Intent i = new Intent(context, MessagingActivity.class);
                        // The row's displayed group name is passed as "variable" with page
                        // "broadcast_chat".
                        i.putExtra("variable",  textView.getText().toString());
                        i.putExtra("page", "broadcast_chat");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        hideSearch();
                    }
                });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, MessagingActivity.class);
                // The string "null" marks that no list is being edited, and the "action" extra is
                // "add".
                i.putExtra("variable", "null");
                i.putExtra("page", "update_bcl");
                i.putExtra("action", "add");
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
                        pressedItem = (BroadcastItem) adapter.getItem(position);
                        hideSearch();
                        // Returning false leaves the long-press unconsumed so the registered
                        // context menu still opens.
                        return false;
                    }
                });

        searchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!searchVisible)
                {
                    searchVisible = true;
                    searchView.setVisibility(View.VISIBLE);
                    // dp is captured from onViewCreated, so the width is fixed at the screen size
                    // measured when the view was created.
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

                // Returning false lets SearchView apply its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filter.filter runs asynchronously, and the adapter updates when the filter
                // results are published.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is cleared and menu_broadcast_list2 is added only for the list view. Any other
        // view gets only the header title.
        menu.clear();
        menu.setHeaderTitle("Select Option");
        int id = v.getId();

        switch (id)
        {
            case R.id.list_item:
                MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(R.menu.menu_broadcast_list2, menu);
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When this fragment is not visible it returns false, so the context item can go on to
        // another fragment.
        if(!this.getUserVisibleHint())
        {
            return false;
        }

        BroadcastItem cItem = pressedItem;
        // The item's getAddress value identifies the list for both delete and edit.
        String broadcastName = cItem.getAddress();
        Intent intent = new Intent(context, MessagingActivity.class);
        switch (item.getItemId()) {
            case R.id.Leave_group_broadcast:
                // Local removal waits for the code-23 response. Until then the row stays visible.
                sendRequest(23,"https://api.example/app_api/v1.2/msg_api/broadcast.php", "delete", broadcastName, "", "");
            return true;
            case R.id.Edit_group_broadcast:
                intent.putExtra("variable",  broadcastName);
                intent.putExtra("page", "update_bcl");
                intent.putExtra("action", "edit");
                // This uses the fragment's own startActivity, so it needs no NEW_TASK flag.
                startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Orders lists by getName. This is a raw Comparator, so any element that is not a
     * BroadcastItem throws ClassCastException.
     */
    public class BroadcastComparator implements Comparator {
        /**
         * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because 'Z' (90) is
         * less than 'a' (97). A null name throws NullPointerException.
         */
        public int compareItems(BroadcastItem a, BroadcastItem b)
        {
            return a.getName().compareTo(b.getName());
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareItems((BroadcastItem) arg0, (BroadcastItem) arg1);
        }
    }

    /**
     * Relies on onViewCreated having created items. It reloads every list from the store, so
     * deleted lists disappear without any separate removal step.
     */
    public void refreshItems()
    {
        items.clear();
        items.addAll(messageStore.getBroadcastLists());

        // Collections.sort is stable, so lists with equal names keep the order the store returned
        // them in.
        Collections.sort(items, new BroadcastComparator());
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }
}
