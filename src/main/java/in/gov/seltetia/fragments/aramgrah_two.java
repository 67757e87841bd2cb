/*
 * Shows a pull-to-refresh list of guest rooms for the station and category saved in the default
 * preferences, and hands the tapped room on to the next screen. fetchGuestRooms posts those
 * filters to the backend, together with keys from CryptoUtil, two values from the "Hasher"
 * preferences and the device ANDROID_ID. Its callback rebuilds roomList from the JSON array reply
 * and notifies the adapter that feeds the ListView. onViewCreated wires up preferences, views and
 * adapter, then starts the fetch. On a tap it copies the row into fragment arguments, saves its
 * cont_auth value to preferences and swaps in aramgrah_three.
 */
package in.gov.seltetia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.FeedItem;
import unnamed.ItemListAdapter;
import unnamed.RequestManager;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class aramgrah_two extends Fragment {

    //List of Titles and Id
    ListView listView;
    /**
     * Backing data for the adapter; the response callback clears and refills it, and a click
     * position indexes straight into it.
     */
    List<FeedItem> roomList = new ArrayList<>();
    ItemListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    int offset;
    private int maxOffset = 0;
    //storing values in shared preference
    private SharedPreferences prefs;
    /**
     * Editor on the default preferences, used only on item click to persist the chosen room's
     * cont_auth value.
     */
    private SharedPreferences.Editor editor;
    /**
     * Scratch fields overwritten for each parsed row, so after a response they hold the last row's
     * values; cat is shadowed by a local in fetchGuestRooms and has to be written as
     * aramgrah_two.this.cat.
     */
    String guestRoomNo;
    String grName;
    String cat;
    String contact;
    String contAuth;
    String contactNumber;

    public aramgrah_two() {
    }

    /**
     * Reads from the private "Hasher" preferences file, not the default one, and returns
     * defaultValue when the key is absent.
     */
    public static String getHasherValue(String key, String defaultValue, Context context) {
        context = context.getApplicationContext();
        SharedPreferences confirmPrefs = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return confirmPrefs.getString(key, defaultValue);

    }


    /**
     * Queues one asynchronous POST; swipeRefresh and prefs must already be assigned because both
     * are used before the request is queued, and the offset argument is captured by getParams as
     * the paging value.
     */
    private void fetchGuestRooms(final int offset) {

        //set refreshing to be true
        swipeRefresh.setRefreshing(true);

        // Missing station or category keys fall back to empty strings, which are still sent.
        final String stn = prefs.getString("station", "");
        final String cat = prefs.getString("cat","");

        // Both callbacks stop the refresh spinner and show "Check Internet" on failure; in
        // onResponse any exception, not only network trouble, leads to that toast.
        StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/api/guestRoom/Guestroomsearchlist.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        //set refreshing to be false
                        swipeRefresh.setRefreshing(false);


                        JSONArray jsonArray = null;
                        try {
                            // If the body is not a JSON array the parse error is swallowed and
                            // jsonArray stays null, so the length check below throws and the outer
                            // catch shows the toast.
                            try {
                                jsonArray = new JSONArray(response);

                            } catch (JSONException e) {

                            }

                            // An empty array leaves roomList and the screen unchanged; only a
                            // non-empty reply replaces the old rows.
                            if (jsonArray.length() > 0) {
                                //Delete previous elements in array
                                roomList.clear();
                                //set values
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A row missing any of the six fields throws on getString and
                                    // is skipped, while the remaining rows are still added.
                                    try {

                                        JSONObject roomsObj = jsonArray.getJSONObject(i);
                                        FeedItem roomItem = new FeedItem();

                                        guestRoomNo = roomsObj.getString("no");
                                        grName = roomsObj.getString("gr_name");
                                        aramgrah_two.this.cat = roomsObj.getString("cat");
                                        contact = roomsObj.getString("contact");
                                        contAuth = roomsObj.getString("cont_auth");
                                        contactNumber = roomsObj.getString("contact_number");

                                        roomItem.setTitle(grName);
                                        roomItem.setSubtitle(aramgrah_two.this.cat);
                                        roomItem.setDate(contact);
                                        roomItem.setStatus(contAuth);
                                        roomItem.setRemark(contactNumber);
                                        // The room number becomes the item id, which the click
                                        // handler later passes on under "no".
                                        roomItem.setId(guestRoomNo);


                                        // add the guest room to the list
                                        roomList.add(roomItem);

                                        if (aramgrah_two.this.offset > maxOffset) {
                                            maxOffset = aramgrah_two.this.offset;
                                        }


                                    } catch (JSONException e) {
                                    }

                                    // notify the adapter of changes in the data source
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            swipeRefresh.setRefreshing(false);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                            swipeRefresh.setRefreshing(false);
                            Toast toast = Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG);
                            toast.show();
                    }
                }) {
            // Volley calls getParams when it encodes the POST body, so keys, Hasher values and the
            // device id are read when the request is sent, not when it is built.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                //pass values to php
                params.put("offset", String.valueOf(offset));
                params.put("stn", stn);
                params.put("cat", cat);
                // generate keys
                CryptoUtil cryptoUtil = new CryptoUtil();
                // Indices 0 and 1 are read, so the returned array needs at least two entries.
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                // put keys
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                // take values from secondary hasher
                String t1 = getHasherValue("Devak","",getContext());
                String t2 = getHasherValue("Vellanad","",getContext());

                params.put("t1",t1);
                params.put("t2",t2);

                // The per-device ANDROID_ID is sent as positive_Value.
                String u_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                params.put("positive_Value",u_id);

                return params;
            }
        };

        // add the request to the request manager
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_layout, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Changing the heading
        getActivity().setTitle("Select your Guest House");
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // prefs and swipeRefresh must be assigned before the first fetchGuestRooms call, which
        // reads both at once; the adapter is only used once a response is handled.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        //calling the functions that are mentioned above
        fetchGuestRooms(0);
        //Linking listviews
        listView = view.findViewById(R.id.list);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        // The adapter is built over roomList, the same list the callbacks clear and refill before
        // notifying it.
        adapter = new ItemListAdapter(getActivity(), roomList);
        listView.setAdapter(adapter);
        //refresh
        swipeRefresh.post(new Runnable() {

            @Override
            public void run() {
                // Posted to run once the view is attached, this clears the list and requests
                // offset 0 again, so a second first-page request follows the one above.
                swipeRefresh.setRefreshing(true);
                roomList.clear();
                adapter.notifyDataSetChanged();
                fetchGuestRooms(0);


            }
        });


        //set listener for item list in listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as an index into roomList.
                FeedItem item = roomList.get(position);
                //bundle values

                Bundle bundle = new Bundle();
                // Bundle keys follow the JSON field names except the category, which goes under
                // cat1.
                bundle.putString("no", item.getId());
                bundle.putString("gr_name", item.getTitle());
                bundle.putString("cat1", item.getSubtitle());
                bundle.putString("contact", item.getDate());
                bundle.putString("cont_auth", item.getStatus());
                // Besides going into the bundle, the authority value is committed synchronously to
                // the default preferences just below, where it stays after this fragment is gone.
                bundle.putString("contact_number", item.getRemark());
                //putting the values
                editor.putString("cont_auth", item.getStatus());
                //comitting the values to the shared prefernce
                editor.commit();
                // The arguments travel with the new fragment; replacing main_content and adding to
                // the back stack lets Back return to this list.
                Fragment fragment2 = new aramgrah_three();
                fragment2.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment2).addToBackStack(null).commit();
            }
        });
    }

}
