/*
 * Shows the user's complaints as a list fetched with a Volley POST, and starts the detail,
 * set-home or new-complaint screens by replacing the host's main_content container. onViewCreated
 * sets up the toolbar, the floating button and the swipe gesture, then calls loadComplaints, which
 * calls fetchComplaints. The request's callbacks use the loadingLayout and refreshLayout fields
 * that onViewCreated assigns, so a fetch must follow view creation. Values in the "Hasher"
 * preferences are read when the call is made and again when the request body is built.
 */
package in.gov.seltetia.mes;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v7.app.AlertDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import unnamed.RequestManager;
import unnamed.CryptoUtil;
import unnamed.ComplaintAdapter;
import unnamed.Complaint;
import in.gov.seltetia.R;

public class mes_lv extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in onViewCreated; refreshLayout is found in this fragment's own view, while
     * loadingLayout is the host activity's shared overlay.
     */
    SwipeRefreshLayout refreshLayout;
    RelativeLayout loadingLayout;
    /**
     * Reads the "SHARED_PREFERENCE_DATA" file, which differs from the "Hasher" file that
     * readHasherValue reads; being static, it needs a caller-supplied Context.
     */
    public static String readSharedPreference(Context context, String key) {
        // A missing key returns "".
        return context.getSharedPreferences("SHARED_PREFERENCE_DATA", Context.MODE_PRIVATE).getString(key, "");
    }
    /**
     * The three string arguments become first_Value, second_Value and third_Value in the POST
     * body. A success reply fills the list; a Volley error shows a toast.
     */
    private void fetchComplaints(int i, String url, final String hasherValue1, final String hasherValue2, final String hasherValue3) {
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Overlay and spinner are cleared before any check, so they stop whatever happens
                // to the reply below.
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // A list left before its reply (detached, or under another screen) shows nothing.
                if (!isAdded()) return;
                JSONObject result = null;
                // A reply that is not valid JSON leaves result null, so the callback ends with no
                // list and no message.
                try {
                    result = new JSONObject(response);
                } catch (JSONException e) {
                }
                if (result != null) {
                    try {
                        // The check ignores case, so "TRUE" also counts. A missing "success" key
                        // throws and lands in the catch below, which hides the loading overlay and
                        // shows a toast.
                        if (result.getString("success").equalsIgnoreCase("true")) {
                            JSONArray records = result.getJSONArray("details");
                            ArrayList<Complaint> arraylist = new ArrayList<Complaint>();
                            // getString throws when any field is absent. One incomplete record
                            // therefore ends parsing, and no list is shown, because the adapter is
                            // set only after the loop; the catch below shows a toast.
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject jsonObject = records.getJSONObject(i);
                                Complaint complaint = new Complaint();
                                complaint.setComplaintId(jsonObject.getString("complaint_ID"));
                                complaint.setComplaintDate(jsonObject.getString("complaint_Date"));
                                complaint.setStation(jsonObject.getString("station"));
                                complaint.setColony(jsonObject.getString("colony"));
                                complaint.setHouseNo(jsonObject.getString("house_No"));
                                complaint.setComplaintType(jsonObject.getString("complaint_Type"));
                                complaint.setComplaint(jsonObject.getString("complaint"));
                                complaint.setFdFkId(jsonObject.getString("fd_fk_id"));
                                complaint.setComplaintNumber(jsonObject.getString("complaint_Number"));
                                complaint.setApplicationStatus(jsonObject.getString("complaint_Application_Status"));
                                complaint.setConcernedGe(jsonObject.getString("concerned_GE"));
                                complaint.setAgencyContactNo(jsonObject.getString("maint_Agency_Contact_No"));
                                complaint.setWorkId(jsonObject.getString("mES_Work_ID"));
                                complaint.setWorkDate(jsonObject.getString("mES_Work_Date"));
                                complaint.setWorkDoneByMes(jsonObject.getString("work_Done_by_MES"));
                                complaint.setComplaintStatus(jsonObject.getString("mES_Complaint_Status"));
                                complaint.setWorkResponse(jsonObject.getString("mES_Work_Response"));
                                complaint.setFeedbackId(jsonObject.getString("user_Feedback_ID"));
                                complaint.setFeedbackDate(jsonObject.getString("feedback_Date"));
                                complaint.setFeedback(jsonObject.getString("feedback"));
                                complaint.setFeedbackRating(jsonObject.getString("feedback_Rating"));
                                complaint.setFeedbackComments(jsonObject.getString("feedback_Comments"));
                                arraylist.add(complaint);
                            }
                            refreshLayout.setRefreshing(false);
                            // getContext() is non-null here because isAdded() was checked before
                            // parsing.
                            ComplaintAdapter complaintAdapter = new ComplaintAdapter(getContext(), R.layout.mes_rv_row, arraylist);
                            // The fragment is added (checked above), so getActivity() returns the
                            // host and the list is this fragment's.
                            ListView listView = getActivity().findViewById(R.id.listView);
                            listView.setAdapter(complaintAdapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Complaint dObject = (Complaint) parent.getItemAtPosition(position);
                                    dObject.getWorkResponse();
                                    Complaint details = (Complaint) parent.getItemAtPosition(position);
                                    // Open the detail screen for the tapped complaint
                                    Fragment fragment = new mes_detail();
                                    Bundle bundle = new Bundle();
                                    // putSerializable takes a Serializable, so Complaint must
                                    // implement it for this line to compile; the tapped row
                                    // travels under the key "FEEDBACK_DETAILS".
                                    bundle.putSerializable("FEEDBACK_DETAILS", (Complaint) parent.getItemAtPosition(position));
                                    fragment.setArguments(bundle);
                                    // With addToBackStack, Back pops the detail screen and
                                    // recreates this list's view; onViewCreated then runs again
                                    // and repeats the fetch.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
                                }
                            });
                        } else if (!result.getString("success").equalsIgnoreCase("false")) {
                        }
                    } catch (Exception e) {
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The overlay is hidden even when the fragment has gone, but the toast needs an
                // attached context, hence the isAdded check after it.
                loadingLayout.setVisibility(View.GONE);
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
            }
        }) {
            // POST parameters sent with the request
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so these reads happen later than
                // fetchComplaints; t1 and t2 re-read the same "Devak" and "Vellanad" keys that
                // loadComplaints passed as the first two values.
                Map<String, String> params = new HashMap<String, String>();
                params.put("first_Value", hasherValue1);
                params.put("second_Value", hasherValue2);
                params.put("third_Value", hasherValue3);
                new CryptoUtil();
                // Only the first two entries of the returned array are sent, as zero_Value and
                // negative_Value; an array shorter than two would throw here.
                String[] keysArr = CryptoUtil.generateKeys(getContext());
                params.put("zero_Value", keysArr[0]);
                params.put("negative_Value", keysArr[1]);
                params.put("t1", readHasherValue("Devak", ""));
                params.put("t2", readHasherValue("Vellanad", ""));
                // Settings.Secure.ANDROID_ID is the device identifier that Android exposes to the
                // app.
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }
    /**
     * Reads the "Hasher" preferences file, returning defaultValue when the key is missing;
     * getContext() must be non-null, so call it only while the fragment is attached.
     */
    public String readHasherValue(String whichValue, String defaultValue) {
        Context context = getContext();
        getContext();
        return context.getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(whichValue, defaultValue);
    }
    /**
     * Swipe refreshes reach the anonymous listener registered in onViewCreated, which calls
     * loadComplaints; this method is not the one attached to refreshLayout.
     */
    @Override
    public void onRefresh() {
    }
    public void showAlertDialog(String title, String message) {
        // An empty title means the quota dialog with the stored message
        if (title.length() == 0) {
            title = "Quota Exceeded";
            message = readHasherValue("QuotaLimitMSG", "");
            message = message.replace("*", "\n");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // With cancellation off, tapping outside or pressing Back does not close the dialog; only
        // the neutral "Okay" button dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Okay",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    void loadComplaints() {
        String url = "https://service.example/app_api/mesComplaint/MES_Activity.php";
        // The third value is always "0"; the first two come from the "Hasher" keys "Devak" and
        // "Vellanad", empty when unset.
        fetchComplaints(17, url, readHasherValue("Devak", ""), readHasherValue("Vellanad", ""), String.valueOf(0));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mes_lv, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The overlay, toolbar and floating button belong to the activity's layout, not this
        // fragment's view, so they are shared with other screens in the same activity.
        loadingLayout = getActivity().findViewById(R.id.layout_loading_common);
        getActivity().setTitle("My MES Complaints");
        Toolbar toolbar = getActivity().findViewById(R.id.custom_toolbar);
        toolbar.setTitle("My MES Complaints");
        refreshLayout = view.findViewById(R.id.swipe_container);
        FloatingActionButton floatingActionButton = getActivity().findViewById(R.id.fab);
        // The button is made visible here, because other screens in the activity may have hidden
        // it.
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appTag = readSharedPreference(getContext(), getString(R.string.app_tag));
                String meLimit = readHasherValue("meLimit", "");
                // The quota check comes before the home check. Example: a stored meLimit of 10 or
                // more characters opens the quota dialog, while an empty or unset value (length 0)
                // falls through to the next branch.
                if (meLimit.length() > 9) {
                    showAlertDialog("", "");
                } else if (appTag.equalsIgnoreCase("")) {
                    // No home set yet: ask for it first
                    Fragment fragment = new mes_set_home();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Mode", 9);
                    fragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
                } else {
                    // Only when the quota check passes and a home is stored does the button open
                    // mes_apply_00; back-stacking it lets Back return to this list.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new mes_apply_00()).addToBackStack(null).commit();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComplaints();
            }
        });
        // Runs each time the view is created, so the list is fetched on first display and again
        // after returning from any back-stacked screen.
        loadComplaints();
    }
}
