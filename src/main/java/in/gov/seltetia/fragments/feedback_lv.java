/*
 * Shows one of three server-backed lists in a single swipe-to-refresh ListView, choosing feedback,
 * grievance or Aramgrah records by the "module" string in the default preferences. onViewCreated
 * reads that string, sets the title and calls the matching loader. Each loader posts a Volley form
 * request whose parameters mix CryptoUtil keys, the device ANDROID_ID and values from the "Hasher"
 * preferences. It then parses the JSON reply into item objects, binds them through ModuleAdapter
 * and installs the click handler that opens the matching detail screen. The floating button opens
 * a new-entry screen unless a stored limit value blocks it, and pulling down repeats the load for
 * the current module.
 */
package in.gov.seltetia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.gov.seltetia.R;

import android.support.v7.app.AlertDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import unnamed.RequestManager;
import unnamed.CryptoUtil;
import unnamed.GrievanceItem;
import unnamed.ApplicationItem;
import unnamed.ModuleAdapter;
import unnamed.FeedbackItem;

/**
 * A Fragment that also implements OnRefreshListener; its own onRefresh empties the current list
 * before reloading, while the swipe layout is given a separate anonymous listener in
 * onViewCreated.
 */
public class feedback_lv extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Endpoint posted to by loadFeedbacks; the reply must be a JSON object with success and
     * details fields.
     */
    String feedbackListUrl = "https://service.example/api/feedback_api/list_feedback.php";

    String feedbackQuotaUrl = "https://service.example/api/feedback_api/quota.php";

    String grievanceQuotaUrl = "https://service.example/api/grievance/quota.php";


    /**
     * Module name read in onViewCreated from the default preferences. Refresh and the floating
     * button compare it case-insensitively to Grievances, Feedbacks and Aramgrah, so it must be
     * set before either can run. Any other value, including the fallback, matches none, so nothing
     * loads and the button does nothing.
     */
    String module;

    /**
     * Item lists, one per module. Each loader assigns a fresh ArrayList before posting its
     * request, so rows from an earlier load are never mixed into the new one.
     */
    public ArrayList feedbacks;
    public ArrayList grievances;
    public ArrayList aramgrahs;
    /**
     * Found in the host activity's view tree, not this fragment's, and hidden by the loaders once
     * a response arrives.
     */
    RelativeLayout loadingLayout;

    /**
     * Filled in step by loadAramgrah with one application_id and one constant tag per row, so both
     * lists keep the same length. They are cleared only when a reply holds at least one row.
     */
    List applicationIds = new ArrayList();
    List tags = new ArrayList();

    /**
     * Set from each Aramgrah row's no field in turn, so after a load it holds the value from the
     * last row reached.
     */
    int lastNo;
    private int count = 0;

    ListView listView;
    SwipeRefreshLayout refreshLayout;


    /**
     * Reads from the private "Hasher" preferences file, not from the default preferences
     * that hold "module". The fallback is returned when the key is absent.
     */
    public String getPreference(String key, String ret) {
        return getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE)
                .getString(key, ret);
    }

    /**
     * Loads Aramgrah applications starting at the given offset; the callers here pass 0. The reply
     * is expected to be a bare JSON array of row objects.
     */
    private void loadAramgrah(final int offset) {
        aramgrahs = new ArrayList();
        String url = "https://service.example/api/guestRoom/GuestroomActivity.php";

        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers responses on the main thread, so the views can be
                        // changed directly. The overlay and spinner are stopped before parsing,
                        // whatever the outcome.
                        loadingLayout.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        JSONArray jsonArray = null;
                        try {
                            // A reply that isn't a JSON array leaves jsonArray null. The length
                            // call below then throws, and the outer catch shows the Check Internet
                            // toast.
                            try {
                                jsonArray = new JSONArray(response);
                            } catch (JSONException e) {

                            }


                            // An empty array skips everything, so applicationIds, tags and the
                            // rows on screen stay as they were.
                            if (jsonArray.length() > 0) {
                                applicationIds.clear();
                                tags.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject;
                                    // Each row has its own try, so a row missing any key read
                                    // below is skipped and later rows still load.
                                    try {
                                        jsonObject = jsonArray.getJSONObject(i);
                                        // Parsing each array of response String to ApplicationItem Class.
                                        ApplicationItem application = new ApplicationItem();


                                        lastNo = jsonObject.getInt("no");


                                        applicationIds.add(jsonObject.getString("application_id"));
                                        tags.add("nidu");


                                        String application_id =
                                                jsonObject.getString("application_id");
                                        String application_dt = jsonObject.getString("application_dt");

                                        String gr_name = jsonObject.getString("gr_name");

                                        String fm_dt = jsonObject.getString("fm_dt");

                                        String to_dt = jsonObject.getString("to_date");

                                        String status = jsonObject.getString("status");
                                        String remarks = jsonObject.getString("remarks");
                                        String contact = jsonObject.getString("contact");


                                        String cat = jsonObject.getString("cat");
                                        String stn = jsonObject.getString("stn");
                                        String no_of_rooms = jsonObject.getString("number_of_rooms");
                                        String cont_auth = jsonObject.getString("cont_auth");
                                        String contact_number = jsonObject.getString("contact_number");
                                        String p1_name = jsonObject.getString("p1_name");
                                        String p1_relation = jsonObject.getString("p1_relation");
                                        String gambar = jsonObject.getString("gambar");
                                        if (gambar != "") {
                                            gambar = jsonObject.getString("gambar");
                                        } else {
                                            gambar = "";
                                        }


                                        refreshLayout.setRefreshing(false);

                                        // The sixteen strings go to the ApplicationItem
                                        // constructor in this order. Because all of them are
                                        // strings, swapping two would still compile, so the order
                                        // must match the constructor's parameter list.
                                        application = new ApplicationItem(application_id, application_dt
                                                , gr_name, fm_dt, to_dt, status, remarks, contact, cat, stn
                                        ,no_of_rooms,cont_auth,contact_number,p1_name,p1_relation,gambar);

                                        aramgrahs.add(application);

                                        // A new adapter is built and bound after every row, so the
                                        // list grows one row at a time and the last adapter holds
                                        // all parsed rows. The click handler is reinstalled each
                                        // time as well.
                                        ModuleAdapter listAdapter = new ModuleAdapter(getContext(), aramgrahs);
                                        // Binding that List to ListView
                                        listView.setAdapter(listAdapter);
                                        listAdapter.notifyDataSetChanged();
                                        setAramgrahItemClick();
                                    } catch (JSONException e) {
                                    }
                                }


                            }
                        } catch (Exception e) {

                            // Reached for any exception the row loop doesn't swallow, such as a
                            // reply that isn't an array; the inner catch handles only
                            // JSONExceptions from single rows.
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                            refreshLayout.setRefreshing(false);
                        }


                    }
                },
                new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed request the list is left as it was; only the spinner stops
                        // and a long toast is shown.
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                    }
                }) {


            // Volley calls this when it builds the POST body, so the preference and key values are
            // read at send time, not when the request is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters


                params.put("offset", String.valueOf(offset));

                // generateKeys must return at least two entries; the first two are sent as
                // zero_Value and negative_Value.
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                // A missing preference is sent as an empty string, never left out.
                params.put("t1", getPreference("Devak", ""));
                params.put("t2", getPreference("Vellanad", ""));

                // The device's ANDROID_ID goes out as positive_Value; all three loaders send it.
                params.put("positive_Value",
                        (Settings.Secure.getString(getContext().getApplicationContext().
                                getContentResolver(), Settings.Secure.ANDROID_ID)));
                params.put("first_Value", getPreference("sree", ""));
                params.put("second_Value",
                        getPreference("tree", ""));
                params.put("third_Value", getPreference("free", ""));

                return params;
            }

        };

        //Adding our request to the queue
        RequestManager.getInstance(getContext()).addToRequestQueue(request);


    }

    /**
     * Loads grievances from url, sending sree, tree and free as first_Value, second_Value and
     * third_Value. The callers here pass the Devak and Vellanad preferences and the text "0".
     */
    private void loadGrievances(int swt, final String url, final String sree, final String tree,
                                final String free) {

        // A progress dialog is shown while the request is prepared; both callbacks also close it.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle("Preparing");
        dialog.setMessage("Please Wait.....");
        dialog.show();
        grievances = new ArrayList();
        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingLayout.setVisibility(View.GONE);
                        dialog.cancel();
                        refreshLayout.setRefreshing(false);
                        // One try wraps the whole loop. A single row missing a key, or a reply
                        // that isn't a JSON array, abandons the load: no adapter is bound, the
                        // list keeps what it showed before, and only the dialog is closed.
                        try {


                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String no = jsonObject.getString("no");
                                String a_no = jsonObject.getString("a_no");
                                String g_id = jsonObject.getString("g_id");
                                String griev_sugg = jsonObject.getString("griev_sugg");
                                String g_type = jsonObject.getString("g_type");
                                String subject = jsonObject.getString("subject");
                                // The server's tgl field carries the timestamp. It is stored as
                                // the item's datetime and reaches the detail screen under the key
                                // datetime.
                                String datetime = jsonObject.getString("tgl");
                                String details = jsonObject.getString("details");
                                String status_id = jsonObject.getString("status_id");
                                String remarks = jsonObject.getString("remarks");
                                String gambar = jsonObject.getString("gambar");
                                String indl_id = jsonObject.getString("indl_id");


                                // The constructor order differs from the read order, with g_id,
                                // a_no and indl_id first. All arguments are strings, so a
                                // misordering would still compile.
                                GrievanceItem grievance = new GrievanceItem(g_id, a_no, indl_id, griev_sugg, g_type
                                        , subject, datetime, details, status_id, remarks, gambar);

                                grievances.add(grievance);

                            }


                            refreshLayout.setRefreshing(false);
                            dialog.dismiss();

                            // Unlike the Aramgrah loader, the adapter is built once, after the
                            // loop, with all rows.
                            ModuleAdapter listAdapter = new ModuleAdapter(getContext(), grievances);

                            // Binding that List to ListView
                            listView.setAdapter(listAdapter);
                            setGrievanceItemClick();


                        } catch (Exception e) {
                            dialog.dismiss();
                        }


                    }
                },
                new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingLayout.setVisibility(View.GONE);

                        refreshLayout.setRefreshing(false);
                        Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                        dialog.cancel();


                    }
                }) {


            // Unlike the other two loaders, the first three values come from this method's
            // arguments rather than from the Hasher preferences.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters


                params.put("first_Value", sree);
                params.put("second_Value", tree);
                params.put("third_Value", free);
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                // t1 and t2 carry the same Devak and Vellanad preferences that the callers pass as
                // sree and tree, so those values go out twice under different names.
                params.put("t1", getPreference("Devak", ""));
                params.put("t2", getPreference("Vellanad", ""));


                params.put("positive_Value",
                        (Settings.Secure.getString(getContext().getApplicationContext().
                                getContentResolver(), Settings.Secure.ANDROID_ID)));


                return params;
            }

        };
        dialog.dismiss();


        //Adding our request to the queue
        RequestManager.getInstance(getContext()).addToRequestQueue(request);


    }


    /**
     * Loads the user's feedback entries from feedbackListUrl. The reply must be an object whose
     * success field reads true in any letter case and whose details field holds the rows.
     */
    private void loadFeedbacks() {
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setTitle("Preparing");
        pd.setMessage("Please Wait.....");
        pd.show();
        feedbacks = new ArrayList();
        StringRequest request = new StringRequest(Request.Method.POST,
                feedbackListUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loadingLayout.setVisibility(View.GONE);
                        try {
                            // A reply that isn't a JSON object, or that lacks success, goes to the
                            // JSONException catch, which logs the stack trace and closes the
                            // dialog.
                            JSONObject jObj = new JSONObject(response);
                            String success = jObj.getString("success");

                            // Any other success value, such as false, skips the rows and leaves
                            // the list on screen as it was; the dialog is still dismissed below.
                            if (success.equalsIgnoreCase("true")) {

                                // getString on details yields the array's JSON text whether the
                                // server sends a nested array or an array encoded as a string, and
                                // that text is then parsed. Each row is likewise read as text and
                                // parsed again into an object.
                                JSONArray jsonArray = new JSONArray(jObj.getString("details"));

                                for (int i = 0; i < jsonArray.length(); i++) {


                                    // Every raw row is written to the log at error level.
                                    Log.e("Data : ", jsonArray.getString(i));
                                    JSONObject object = new JSONObject(jsonArray.getString(i));

                                    //get the individual values from the row(object).
                                    String f_id = object.getString("f_id");
                                    String date_time = object.getString("date_time");
                                    String f_type = object.getString("f_type");
                                    String f_modules = object.getString("f_modules");
                                    String details = object.getString("details");
                                    String status = object.getString("status");
                                    String remarks = object.getString("remarks");
                                    String fd_fk_id = object.getString("fd_fk_id");

                                    // Each row becomes one FeedbackItem. A missing key in any row
                                    // aborts the whole load through the JSONException catch.
                                    FeedbackItem feedback = new FeedbackItem(f_id, date_time, f_type
                                            , f_modules, details, status, remarks, fd_fk_id);

                                    feedbacks.add(feedback);


                                }

                                refreshLayout.setRefreshing(false);
                                pd.dismiss();

                                ModuleAdapter listAdapter = new ModuleAdapter(getContext(), feedbacks);

                                // Binding that List to ListView
                                listView.setAdapter(listAdapter);
                                setFeedbackItemClick();


                            }

                            // Runs after both the true and the non-true branch, so the dialog
                            // closes whenever the reply parses.
                            pd.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            pd.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Here the dialog, spinner and overlay are all cleared before the short
                        // toast.
                        pd.dismiss();
                        refreshLayout.setRefreshing(false);
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Check Internet !", Toast.LENGTH_SHORT).show();
                    }
                }

                //If there an error, then the user is shown this error message

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters


                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", getPreference("Devak", ""));
                params.put("t2", getPreference("Vellanad", ""));
                params.put("positive_Value",
                        (Settings.Secure.getString(getContext().getApplicationContext().
                                getContentResolver(), Settings.Secure.ANDROID_ID)));
                // The sree, tree and free preferences fill first_Value to third_Value, matching
                // what loadAramgrah sends, but no offset is added.
                params.put("first_Value", getPreference("sree", ""));
                params.put("second_Value", getPreference("tree", ""));
                params.put("third_Value", getPreference("free", ""));

                return params;
            }

        };
        pd.dismiss();


        //Adding our request to the queue
        RequestManager.getInstance(getContext()).addToRequestQueue(request);


    }

    /**
     * Interface callback of this class. It empties the current module's list and then calls that
     * module's loader. The swipe gesture itself goes to the listener set in onViewCreated.
     */
    @Override
    public void onRefresh() {


        // Each module check is a separate if, but the three names differ, so at most one branch
        // runs.
        if (module.equalsIgnoreCase("Grievances")) {
            // Clearing needs the list to exist already, which holds once the matching loader has
            // run from onViewCreated.
            grievances.clear();
            loadGrievances(16, "https://service.example/api/grievance/GrievanceActivity.php"
                    , getPreference("Devak", "")
                    , getPreference("Vellanad", ""), String.valueOf(0));
        }
        if (module.equalsIgnoreCase("Feedbacks")) {
            feedbacks.clear();
            loadFeedbacks();
        }
        if (module.equalsIgnoreCase("Aramgrah")) {
            aramgrahs.clear();
            loadAramgrah(0);
        }

    }


    /**
     * Shows a modal message with one Okay button. An empty title selects the quota message: the
     * title becomes Quota Exceeded, and status is replaced by the stored QuotaLimitMSG preference
     * with each asterisk turned into a line break, so "Limit reached*Try later" shows on two
     * lines.
     */
    public void showQuotaDialog(String title, String status) {
        if (title.length() == 0) {
            title = "Quota Exceeded";
            status = getPreference("QuotaLimitMSG", "").replace("*", "\n");
        }

        AlertDialog dialog1 = new AlertDialog.Builder(getContext()).create();
        dialog1.setTitle(title);
        dialog1.setMessage(status);
        // Not cancelable, so Back or a tap outside won't close it; only Okay does.
        dialog1.setCancelable(false);
        dialog1.setButton(DialogInterface.BUTTON_NEUTRAL, "Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog1.show();
    }


    /**
     * Installs the handler that opens a feedback's detail screen. loadFeedbacks calls it after
     * binding, so the list's items are FeedbackItem objects when the cast runs.
     */
    public void setFeedbackItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedbackItem clickedItem = (FeedbackItem) listView.getItemAtPosition(position);

                // Build the bundle

                Bundle args = new Bundle();

                // String.valueOf turns a null object into the text null, so the detail screen
                // receives every key even when a field is missing.
                args.putString("f_id", String.valueOf(clickedItem.getFeedbackId()));
                args.putString("date_time", String.valueOf(clickedItem.getDateTime()));
                args.putString("f_type", String.valueOf(clickedItem.getFType()));
                args.putString("f_modules", String.valueOf(clickedItem.getRelatedModule()));
                args.putString("details", String.valueOf(clickedItem.getDetails()));
                args.putString("status", String.valueOf(clickedItem.getStatus()));
                args.putString("remarks", String.valueOf(clickedItem.getRemarks()));
                args.putString("attachment", String.valueOf(clickedItem.getAttachment()));


                // The detail screen replaces this list in R.id.main_content. addToBackStack lets Back
                // return to the list.
                Fragment fragmentB = new feedback_detailed_view();
                // Pass data to the next fragment with a Bundle
                fragmentB.setArguments(args);

                // Move to the next fragment
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content, fragmentB)
                        .addToBackStack(null)
                        .commit();

            }
        });
    }

    /**
     * Counterpart for grievances, installed by loadGrievances. The bundle keys repeat the server's
     * JSON keys, except datetime, which was read from tgl.
     */
    public void setGrievanceItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GrievanceItem clickedItem = (GrievanceItem) listView.getItemAtPosition(position);

                // Build the bundle

                Bundle args = new Bundle();

                args.putString("g_id", String.valueOf(clickedItem.getSubmissionId()));
                args.putString("griev_sugg", String.valueOf(clickedItem.getSubmissionType()));
                args.putString("g_type", String.valueOf(clickedItem.getNature()));
                args.putString("subject", String.valueOf(clickedItem.getSubject()));
                args.putString("datetime", String.valueOf(clickedItem.getDatetime()));
                args.putString("details", String.valueOf(clickedItem.getDetails()));
                args.putString("status_id", String.valueOf(clickedItem.getStatusId()));
                args.putString("remarks", String.valueOf(clickedItem.getRemarks()));
                args.putString("gambar", String.valueOf(clickedItem.getGambar()));


                Fragment fragmentB = new grievance_detailed_view();
                // Pass data to the next fragment with a Bundle
                fragmentB.setArguments(args);

                // Move to the next fragment
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content, fragmentB)
                        .addToBackStack(null)
                        .commit();

            }
        });
    }

    /**
     * Counterpart for Aramgrah applications, installed after each parsed row by loadAramgrah. All
     * sixteen item fields are passed under the same keys the server used.
     */
    public void setAramgrahItemClick() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApplicationItem clickedItem = (ApplicationItem) listView.getItemAtPosition(position);

                // Build the bundle

                Bundle args = new Bundle();

                args.putString("application_id", String.valueOf(clickedItem.getApplicationId()));
                args.putString("application_dt", String.valueOf(clickedItem.getApplicationDate()));
                args.putString("gr_name", String.valueOf(clickedItem.getGrName()));
                args.putString("fm_dt", String.valueOf(clickedItem.getFromDate()));
                args.putString("to_date", String.valueOf(clickedItem.getToDate()));
                args.putString("status", String.valueOf(clickedItem.getStatus()));
                args.putString("remarks", String.valueOf(clickedItem.getRemarks()));
                args.putString("contact", String.valueOf(clickedItem.getContact()));
                args.putString("cat", String.valueOf(clickedItem.getCat()));
                args.putString("stn", String.valueOf(clickedItem.getStn()));
                args.putString("number_of_rooms", String.valueOf(clickedItem.getNumberOfRooms()));
                args.putString("cont_auth", String.valueOf(clickedItem.getContAuth()));
                args.putString("contact_number", String.valueOf(clickedItem.getContactNumber()));
                args.putString("p1_name", String.valueOf(clickedItem.getP1Name()));
                args.putString("p1_relation", String.valueOf(clickedItem.getP1Relation()));
                args.putString("gambar", String.valueOf(clickedItem.getGambar()));


                Fragment fragmentB = new aramgrah_detailed_view();
                // Pass data to the next fragment with a Bundle
                fragmentB.setArguments(args);

                // Move to the next fragment
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_content, fragmentB)
                        .addToBackStack(null)
                        .commit();

            }
        });
    }

    /**
     * The same layout serves all three modules; only the bound adapter differs.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_feedback_lv_aramgrah, container, false);
    }

    /**
     * Wires the views, starts the first load and sets the handlers. listView and refreshLayout
     * must be found before a loader runs, because its callbacks use them. module must be read
     * before the button and refresh listeners can compare it.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.listView);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);


        // loadingLayout and the floating button belong to the host activity's layout, so they are
        // looked up through getActivity() rather than through this fragment's view.
        loadingLayout
                = getActivity().findViewById(R.id.loadingLayout);


        // Which module this list is for.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The fallback string matches no module, so with no stored module no load starts and the
        // title is left unchanged.
        module = prefs.getString("module", "defaultStringIfNothingFound");
        if (module.equalsIgnoreCase("Grievances")) {
            loadGrievances(16, "https://service.example/api/grievance/GrievanceActivity.php",
                    getPreference("Devak", ""), getPreference("Vellanad", ""),
                    String.valueOf(0));
            getActivity().setTitle("My Interactions with COAS");
        }
        if (module.equalsIgnoreCase("Feedbacks")) {
            loadFeedbacks();
            getActivity().setTitle("My Feedbacks");
        }
        if (module.equalsIgnoreCase("Aramgrah")) {

            loadAramgrah(
                    0);
            getActivity().setTitle("My Aramgrah Applications");
        }

        // The button is made visible each time this list appears; what it opens depends on module.
        FloatingActionButton fab =
                getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (module.equalsIgnoreCase("Feedbacks")) {

                    // A stored feLimit of ten or more characters counts as over quota: the quota
                    // dialog is shown and the new-entry screen isn't opened. An absent preference
                    // reads as empty and lets the user through, and so does a nine-character
                    // value.
                    String pref = getPreference("feLimit", "");
                    if (pref.length() > 9) {
                        showQuotaDialog("", "");
                        return;
                    }

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_content, new
                                    feedback_new_entry())
                            .addToBackStack(null)
                            .commit();
                }
                if (module.equalsIgnoreCase("Grievances")) {


                    // Same length test for grievances, using grLimit.
                    String pref =
                            getPreference("grLimit", "");
                    if (pref.length() > 9) {
                        showQuotaDialog("", "");
                        return;
                    }
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_content, new
                                    grievance_new_entry())
                            .addToBackStack(null)
                            .commit();


                }
                if (module.equalsIgnoreCase("Aramgrah")) {

                    // Same test for Aramgrah, using arLimit; here the button opens aramgrah_one.
                    String pref =
                            getPreference("arLimit", "");
                    if (pref.length() > 9) {
                        showQuotaDialog("", "");
                        return;
                    }
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_content, new
                                    aramgrah_one())
                            .addToBackStack(null)
                            .commit();


                }


            }
        });

        // This listener is set on the swipe layout here. The grievance and Aramgrah lists need no
        // clear because their loaders replace them themselves.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (module.equalsIgnoreCase("Grievances")) {
                    loadGrievances(16, "https://service.example/api/grievance/GrievanceActivity.php"
                            , getPreference("Devak", "")
                            , getPreference("Vellanad", ""), String.valueOf(0));
                }
                if (module.equalsIgnoreCase("Feedbacks")) {
                    feedbacks.clear();
                    loadFeedbacks();
                }
                if (module.equalsIgnoreCase("Aramgrah")) {
                    loadAramgrah(0);
                }
            }
        });
    }
}
