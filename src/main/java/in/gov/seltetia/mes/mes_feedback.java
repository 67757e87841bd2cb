/*
 * Lets the user rate a complaint and send feedback. loadRatings, called from onViewCreated, binds
 * the spinner and text box and posts the CryptoUtil, "Hasher" and ANDROID_ID values to fetch
 * rating options; it wires the submit button only after a successful reply. That button checks the
 * text and rating, then submitFeedback sends a form POST that adds the complaint id, action id and
 * agency that mes_detail stored in the default preferences. A reply of "Thanks" shows a toast and
 * replaces this screen with mes_lv; any other reply is ignored.
 */
package in.gov.seltetia.mes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import unnamed.CryptoUtil;

public class mes_feedback extends Fragment {


    /**
     * Holds "Rating..." at index 0 followed by the rating strings from the server.
     */
    private ArrayAdapter c_adapter;
    private Spinner ra_spin;
    private EditText fd;
    /**
     * Default preferences, assigned in loadRatings; getParams reads the complaint keys from them,
     * which works because the submit button is only wired after loadRatings has run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Returns the "Hasher" value for the tag, or defaultvalue when the tag is unset, just as the
     * copy in mes_apply_00 does.
     */
    public static String getHashedValue(String tag, String defaultvalue, Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences map = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return map.getString(tag, defaultvalue);
    }

    private void submitFeedback(final String url) {
        // A POST StringRequest sends the map from getParams as a form-encoded body and passes the
        // raw response text to the listener.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getContext() == null) return;
                // Only an exact "Thanks" after trimming counts as success; any other text leaves
                // the form as it is with no message.
                if(response.trim().equals("Thanks")){
                    Toast toast = Toast.makeText(getContext(),"Thanks for your feedback",Toast.LENGTH_LONG);
                    toast.show();
                    mes_lv fragment = new mes_lv();
                    FragmentTransaction FT =getActivity().getSupportFragmentManager().beginTransaction();
                    // No back stack entry is added, so Back does not return to the submitted form.
                    FT.replace(R.id.main_content,fragment).commit();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                // The toast joins the Volley error message (printed as "null" when it has none),
                // "Check Internet" and the request URL.
                Toast toast = Toast.makeText(getContext(),error.getMessage()+"Check Internet"+url,Toast.LENGTH_LONG);
                toast.show();
            }
        }) {
            // Volley calls this when it builds the body at send time, so the text box and spinner
            // are read as they are then, not as they were when the button was tapped.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                CryptoUtil cu=new CryptoUtil();
                String keyString[]= cu.generateKeys(getContext());

                params.put("zero_Value",keyString[0]);
                params.put("negative_Value",keyString[1]);
                params.put("t1", getHashedValue("Devak", "", getContext()));
                params.put("t2",getHashedValue("Vellanad","", getContext()));
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));


                // Each key that mes_detail.openFeedback has not stored is sent as an empty string.
                String comp_id = prefs.getString("Complaint_id","");
                String fdb = fd.getText().toString().trim();
                String rats = ra_spin.getSelectedItem().toString().trim();
                String at_id = prefs.getString("mes_action_id","");
                String to_agency = prefs.getString("mes_agency","");

                params.put("complaint_id", comp_id);
                params.put("feedback", fdb);
                params.put("rating", rats);
                params.put("action_id", at_id);
                params.put("maint_agency", to_agency);
                return params;
            }
        };
        // Adding request to request queue

        int socketTimeout = 27000;
        // DefaultRetryPolicy adds the current timeout times the multiplier on each retry, so the
        // first try waits 27000 ms and the single retry 54000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0F);

        // Uses the ApplicationController queue that loadRatings uses, not a new one per submit.
        strReq.setRetryPolicy(policy);
        ApplicationController.getInstance().addToRequestQueue(strReq);
    }


    void loadRatings(){
        // Preferences and views are bound here, before the request, because the submit handler and
        // getParams both depend on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        ra_spin = getActivity().findViewById(R.id.c_spinner);
        fd =getActivity().findViewById(R.id.mes_feedback);
        JSONObject params = new JSONObject();
        CryptoUtil cu=new CryptoUtil();
        String keyString[]= cu.generateKeys(getContext().getApplicationContext());
        try {
            params.put("zero_Value",keyString[0]);
            params.put("negative_Value",keyString[1]);
            params.put("t1", getHashedValue("Devak", "", getContext()));
            params.put("t2",getHashedValue("Vellanad","", getContext()));
            params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
        }catch(JSONException e){}
        // Sent as a POST with a JSON body because params is non-null.
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest("https://service.example/app_api/mesComplaint/getrating.php?pipe=72", params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getContext() == null) return;

                        try {
                            // A success value other than "true" (in any case) or a missing key
                            // gives the failure toast, and the submit button is then left without
                            // a listener.
                            if (response.getString("success").equalsIgnoreCase("true")) {
                                JSONArray ratings = response.getJSONArray("rating");
                                List<String> categories = new ArrayList<String>();
                                // The prompt takes index 0 and each rating goes to i+1; e.g.
                                // ratings [{"rating":"Good"},{"rating":"Poor"}] give
                                // ["Rating...","Good","Poor"], with the prompt selected.
                                categories.add(0,"Rating...");
                                for (int i=0; i < ratings.length(); i++) {
                                    JSONObject arrayGroup = ratings.getJSONObject(i);
                                    arrayGroup.getString("rating");
                                    categories.add(i+1,ratings.getJSONObject(i).getString("rating"));
                                }
                                c_adapter=new ArrayAdapter<String>(getContext(),R.layout.spinner_layout , categories);
                                c_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                ra_spin.setAdapter(c_adapter);

                                // The click listener is attached only here, so taps before a
                                // successful rating load do nothing.
                                Button proceed =getActivity().findViewById(R.id.action_submit);
                                proceed.setOnClickListener(
                                        new Button.OnClickListener(){

                                            public void onClick(View view)
                                            {
                                                String fds = fd.getText().toString().trim();
                                                String ras = ra_spin.getSelectedItem().toString().trim();
                                                // Empty feedback is checked before the rating, so
                                                // when both are missing only the feedback toast
                                                // appears.
                                                if(fds.equalsIgnoreCase("")){
                                                    Toast.makeText(getContext(), "Please type your feedback ", Toast.LENGTH_LONG).show();
                                                }else if(ras.equalsIgnoreCase("Rating...")){
                                                    Toast.makeText(getContext(), "Please select Rating", Toast.LENGTH_LONG).show();
                                                }else {
                                                    submitFeedback("https://service.example/app_api/mesComplaint/submit_Feedback.php");
                                                }
                                            }
                                        }
                                );

                            } else {
                                Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        });
        // Adding request to request queue
        ApplicationController.getInstance().addToRequestQueue(jsonObjectReq);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.mes_feedback,container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Starts the rating load as soon as the view exists; loadRatings finds its views through
        // the activity.
        loadRatings();
    }
}
