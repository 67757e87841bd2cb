/*
 * Shows a paged timeline of information posts from a remote service, plus an agency picker that
 * opens a per-agency view. fetchList sends each request as a POST form on a shared Volley queue,
 * and its op code picks how the reply is read: 19 replaces the list through populateList, 109
 * appends one 20-item page, 20 takes a bare array, and 119 fills the agency dropdown. Each row's
 * text fields arrive encrypted and are decrypted with the key stored under the "tree" preference.
 * The adapter gets this fragment as both its StringPairCallback, routed by onPair, and its
 * LoadMoreListener, whose loadMore advances currentOffset for the next page.
 */
package in.gov.seltetia.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import in.gov.seltetia.Activities.InfoActivity;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.CryptoUtil;
import com.android.volley.toolbox.ImageLoader;
import unnamed.InfoAdapter;
import unnamed.InfoItem;
import unnamed.LoadMoreListener;
import android.support.v4.content.ContextCompat;
import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import unnamed.BitmapCache;
import unnamed.StringPairCallback;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class InfoDissemination extends Fragment implements StringPairCallback, LoadMoreListener {

    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Rows of the first page, rebuilt by every populateList call that receives data.
     */
    ArrayList infoItems;
    /**
     * Rows of the latest appended page, handed to the adapter while the server still has more.
     */
    ArrayList<InfoItem> parsedItems;
    AutoCompleteTextView agencySearch;
    /**
     * Dropdown entries for the agency search; index 0 is a placeholder and decrypted names follow
     * it.
     */
    ArrayList agencyNames;
    /**
     * currentOffset is the start of the last page requested, in steps of 20; totalCount is the
     * server's total, compared against it to end paging.
     */
    int currentOffset = 0, totalCount = 0;
    boolean searchVisible = false;
    ImageView searchToggle;
    SwipeRefreshLayout refreshLayout;
    boolean isReady = false, isLoadingPage = false;
    private MainActivity mainActivity;
    ImageLoader requestHelper;
    InfoAdapter infoAdapter;
    Context appContext;
    /**
     * Set to this fragment in the constructor.
     */
    StringPairCallback listener;

    /**
     * Reads the activity singleton at construction, so MainActivity must already exist; appContext
     * is then used for intents, preferences and the request queue.
     */
    public InfoDissemination(){

        mainActivity = MainActivity.getInstance();
        appContext = mainActivity.getApplicationContext();
        listener = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paints the hosting container white before this layout goes in.
        container.setBackgroundColor(Color.WHITE);
        return inflater.inflate(R.layout.fragment_info_dissemination, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.information_swipe_screen);

        searchToggle = view.findViewById(R.id.toggle_search);

        recyclerView = view.findViewById(R.id.information_recycler_view);
        agencySearch = view.findViewById(R.id.inbox_searchview);

        recyclerView.setHasFixedSize(true);
        // Rows stack vertically; the scroll listener below casts the layout manager back to this
        // type.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A null array resets the offset and fetches the first page again, which replaces
                // the adapter when the reply arrives.
                populateList(null);
            }
        });
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        progressBar = view.findViewById(R.id.progressBar);

        searchToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!searchVisible) {
                    searchVisible = true;
                    agencySearch.setVisibility(View.VISIBLE);
                    agencySearch.startAnimation(AppUtils.loadAnimation("right_to_left"));
                    agencySearch.requestFocus();
                    // Opening the search fetches the agency names with op code 119, sending "true"
                    // as the second value.
                    fetchList(119,"https://service.example/api/v1.2/info_api/info_list_all.php",
                            "","true","");

                }
                else {
                    // Closing drops the loaded names and clears the typed text.
                    if (agencyNames != null) {
                        agencyNames.clear();
                    }
                    searchVisible = false;
                    agencySearch.setText("");
                    agencySearch.setVisibility(View.GONE);
                    agencySearch.startAnimation(AppUtils.loadAnimation("left_to_right"));
                }

            }
        });

        agencySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an entry closes the search and opens the info screen for that agency
                // name with action "agency".
                searchVisible = false;
                agencySearch.setText("");
                agencySearch.setVisibility(View.GONE);
                String agency = parent.getItemAtPosition(position).toString();
                Intent intent = new Intent(appContext, InfoActivity.class);
                intent.putExtra("id", agency);
                intent.putExtra("action","agency");
                startActivity(intent);
            }
        });

        // Loads the first page from offset 0.
        fetchList(19,"https://service.example/api/v1.2/info_api/info_list_all.php","","","0");

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // near the end of the list while scrolling down
                if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() == (infoAdapter.getItemCount() - 2)) {
                    // With 20 rows the call fires when row 18 becomes the last visible one, one
                    // before the end.
                    infoAdapter.loadMore();
                }
            }
        });
        populateList(null);

        getActivity().setTitle("Information Timeline");
    }

    /**
     * Handles adapter callbacks by action: "post" opens one post, "agency" opens that agency's
     * posts, "permission" asks for external storage write access with request code 555, and any
     * other action refetches the first page. Only the first two reach the end, where the event
     * travels in the "action" extra.
     */
    @Override
    public void onPair(String action, String id){

        Intent intent;
        String event;
        switch (action){

            case "post"  :

                intent = new Intent(appContext, InfoActivity.class);
                intent.putExtra("id",id);
                event = "single";
                break;

            case "agency"  :

                intent = new Intent(appContext, InfoActivity.class);
                intent.putExtra("id",id);
                event = "agency";
                break;

            case "permission"  :

                if (ContextCompat.checkSelfPermission( getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

                    ActivityCompat.requestPermissions( getActivity() ,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            555 );
                }

                // Returns without starting an activity whether or not the permission was already
                // granted.
                return;

            default  :

                // Sends an empty offset here rather than "0".
                fetchList(19,"https://service.example/api/v1.2/info_api/info_list_all.php","","","");
                return;
        }
        intent.putExtra("action",event);
        startActivity(intent);
    }

    /**
     * A null array means no data yet, so it only starts an op 19 fetch whose reply calls back here
     * with the parsed array. Each row is an array read by index: 2 description, 3 title, 4 agency,
     * 5 date, 6 image URL and 8 attachment are decrypted, while 7 (the flag) and 9 (the post id)
     * are taken as sent.
     */
    public void populateList(final JSONArray resultArray) {

        CryptoUtil cryptoUtil = new CryptoUtil();
        // Reset for every fresh first page, so the next loadMore asks for offset 20.
        currentOffset = 0;
        String decoderKey = readPref("tree", "");
        decoderKey = cryptoUtil.decrypt(decoderKey);

        if (resultArray == null){
            fetchList(19,"https://service.example/api/v1.2/info_api/info_list_all.php","","","0");
            return;
        }

        // The refresh spinner stops once a response has been parsed; a failed request stops it
        // in the error path.
        refreshLayout.setRefreshing(false);

        infoItems = new ArrayList<>();

        for (int counter = 0; counter < resultArray.length() ; counter++) {

            try {
                JSONArray list = resultArray.getJSONArray(counter);

                InfoItem infoCard = new InfoItem();
                infoCard.setTitle(cryptoUtil.decryptWithKey(list.getString(3), decoderKey));
                infoCard.setImageUrl(cryptoUtil.decryptWithKey(list.getString(6), decoderKey));
                infoCard.setAgency( cryptoUtil.decryptWithKey(list.getString(4), decoderKey));
                infoCard.setDescription( cryptoUtil.decryptWithKey(list.getString(2), decoderKey));
                infoCard.setDate(cryptoUtil.decryptWithKey(list.getString(5), decoderKey));
                infoCard.setPostId(list.getString(9));
                infoCard.setAttachment(cryptoUtil.decryptWithKey(list.getString(8), decoderKey));

                String flag = list.getString(7);
                // Only the text "true", in any letter case, flags a post; other values leave the
                // item's default.
                if (flag.equalsIgnoreCase("true")) {

                    infoCard.setFlagged(true);
                }
                infoItems.add(infoCard);
            } catch (JSONException e) {
                // A row that fails to parse is only logged; the other rows still load.
                e.printStackTrace();
            }
        }

        // An empty reply keeps the old adapter and its rows on screen.
        if(infoItems.size() > 0)    {
            // A new adapter each time, with the current requestHelper and this fragment for both
            // callbacks; more data is assumed until a page says otherwise.
            infoAdapter = new InfoAdapter(appContext, infoItems,requestHelper,this, this);
            infoAdapter.setMoreDataAvailable(true);
            recyclerView.setAdapter(infoAdapter);
            infoAdapter.notifyDataChanged();
        }

    }

    /**
     * The offset advances before the request, e.g. 0 to 20 to 40. isLoadingPage hides the
     * full-screen progress bar and is cleared when the op code 109 response or its failure is
     * handled.
     */
    @Override
    public void loadMore(){
        currentOffset = currentOffset + 20;
        isLoadingPage = true;
        fetchList(109,"https://service.example/api/v1.2/info_api/info_list_all.php","","",""+currentOffset);
    }

    /**
     * val1, val2 and val3 are sent as the first, second and third values; opCode is captured by
     * the listeners and decides how the reply is handled, so one method serves all four requests.
     */
    private void fetchList(final int opCode, String url , final String val1, final String val2, final String val3) {

        // During a page load the full-screen progress bar stays hidden so it does not cover the
        // list.
        if (!isLoadingPage){
            progressBar.setVisibility(View.VISIBLE);
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Every reply hides the progress bar before parsing, even one that later fails.
                progressBar.setVisibility(View.GONE);
                CryptoUtil cryptoUtil = new CryptoUtil();
                String decrypter = readPref("tree", "");
                decrypter = cryptoUtil.decrypt(decrypter);
                String tmpString;

                try {
                    if (opCode == 19) {

                        JSONObject resultObject = new JSONObject(response);
                        JSONArray resultArray = new JSONArray(resultObject.getString("8fEdC"));
                        // A non-numeric total throws and falls to the outer catch, which releases
                        // the refresh.
                        totalCount = Integer.parseInt(resultObject.getString("8fAdF"));

                        populateList(resultArray);
                    }

                    if (opCode == 109) {

                        JSONObject resultObject = new JSONObject(response);
                        JSONArray resultArray = new JSONArray(resultObject.getString("8fEdC"));
                        totalCount = Integer.parseInt(resultObject.getString("8fAdF"));

                        cryptoUtil = new CryptoUtil();
                        String decoderKey = readPref("tree", "");
                        decoderKey = cryptoUtil.decrypt(decoderKey);
                        parsedItems = new ArrayList<>();

                        for (int counter = 0; counter < resultArray.length() ; counter++) {

                            try {
                                // Each element is re-parsed from its text, with the same index
                                // layout as populateList.
                                JSONArray list = new JSONArray(resultArray.get(counter).toString());

                                InfoItem infoCard = new InfoItem();
                                infoCard.setTitle( cryptoUtil.decryptWithKey(list.getString(3), decoderKey));
                                infoCard.setImageUrl(cryptoUtil.decryptWithKey(list.getString(6), decoderKey));
                                infoCard.setAgency( cryptoUtil.decryptWithKey(list.getString(4), decoderKey));
                                infoCard.setDescription( cryptoUtil.decryptWithKey(list.getString(2), decoderKey));
                                infoCard.setDate(cryptoUtil.decryptWithKey(list.getString(5), decoderKey));
                                infoCard.setPostId(list.getString(9));
                                infoCard.setAttachment(cryptoUtil.decryptWithKey(list.getString(8), decoderKey));

                                String flag = list.getString(7);

                                if (flag.equalsIgnoreCase("true")) {

                                    infoCard.setFlagged(true);
                                }
                                parsedItems.add(infoCard);
                            }

                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        infoAdapter.setLoading(false);
                        isLoadingPage = false;
                        // A page is kept only while the total exceeds its offset, e.g. with 45
                        // posts the pages at 20 and 40 are appended, and the request at 60 ends
                        // paging with a toast and its rows dropped.
                        if (totalCount > currentOffset){
                            infoAdapter.addItems(parsedItems);
                            infoAdapter.setMoreDataAvailable(true);
                        }

                        else {
                            infoAdapter.setMoreDataAvailable(false);
                            Toast.makeText(appContext, "No more data", Toast.LENGTH_SHORT).show();
                        }

                    }

                    // This op code expects the whole reply to be a bare array.
                    if (opCode == 20) {
                        JSONArray result_array = new JSONArray(response);
                        populateList(result_array);
                    }

                    if (opCode == 119)
                    {
                        try {
                            JSONObject resultObject = new JSONObject(response);
                            // A "false" success field ends handling quietly, leaving the dropdown
                            // as it was.
                            if (resultObject.getString("success").equalsIgnoreCase("false")) {
                                return;
                            }
                            JSONArray resultArray = new JSONArray(resultObject.getString("data"));

                            agencyNames = new ArrayList<String>();
                            // Names start at index 1, after this placeholder.
                            agencyNames.add(0,"Select Agency...");

                            for (int j = 0; j < resultArray.length(); j++) {
                                try {
                                    // Each name is decrypted with the tree key; the dropdown
                                    // adapter is rebuilt and shown after every name, so it ends up
                                    // holding the full list.
                                    tmpString = cryptoUtil.decryptWithKey(resultArray.getString(j), decrypter);
                                    agencyNames.add( j + 1, tmpString);

                                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(appContext,
                                            R.layout.agency_list_item,
                                            agencyNames);

                                    // A single typed character is enough to filter the dropdown.
                                    agencySearch.setThreshold(1);
                                    agencySearch.setAdapter(stringArrayAdapter);
                                    agencySearch.showDropDown();

                                } catch (Exception e) {
                                }

                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                    // An unreadable reply releases the refresh and the page like a failed request.
                    refreshLayout.setRefreshing(false);
                    if (opCode == 109) {
                        currentOffset = currentOffset - 20;
                        infoAdapter.setLoading(false);
                        isLoadingPage = false;
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed page steps the offset back and releases the loading state, so
                // scrolling asks for the same page again.
                Toast.makeText(appContext, "Check Internet", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                if (opCode == 109) {
                    currentOffset = currentOffset - 20;
                    infoAdapter.setLoading(false);
                    isLoadingPage = false;
                }
            }
        }) {

            // Builds the form body: the three values, the tree preference as stored rather than
            // decrypted, two values from CryptoUtil.generateKeys, the "Devak" and "Vellanad"
            // preferences as t1 and t2, and the device's ANDROID_ID.
            @Override
            protected Map<String, String > getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("first_Value", val1);
                params.put("second_Value", val2);
                params.put("third_Value", val3);

                String tree = readPref("tree", "");
                params.put("final_Value", tree);

                CryptoUtil cryptoUtil = new CryptoUtil();
                // Indexes 0 and 1 are read, so generateKeys must return at least two entries.
                String[] decodedCredentials = cryptoUtil.generateKeys(appContext);
                params.put("zero_Value", decodedCredentials[0]);
                params.put("negative_Value", decodedCredentials[1]);

                params.put("t1", readPref("Devak",""));
                params.put("t2", readPref("Vellanad",""));

                String android_id = Settings.Secure.getString(appContext.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                params.put("positive_Value",android_id);

                return params;
            }
        };

        // Each fetch goes on the app's shared queue and replaces requestHelper. An adapter keeps
        // the requestHelper that was current when populateList built it.
        RequestQueue requestQueue = RequestManager.getQueue(appContext);
        requestQueue.add(request);
        requestHelper = new ImageLoader( requestQueue, new BitmapCache() );

    }

    /**
     * Reads from the private "Hasher" preferences file and returns defValue when the key is
     * absent; every request and decrypt in this class gets the tree key here.
     */
    public String readPref(String key, String defValue) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("Hasher",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defValue);
    }
}
