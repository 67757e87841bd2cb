/*
 * Collects a new MES complaint. Once the view exists, it fills name, phone and location from the
 * SHARED_PREFERENCE_DATA store and restores a saved description from the default preferences. It
 * then posts values from CryptoUtil, the "Hasher" store and the device ANDROID_ID to fetch
 * complaint types for the spinner. The proceed button saves the chosen type and text as a draft
 * and checks them; if they pass, it stores mode "2" in "Hasher" and swaps in
 * image_camera_Activity. initViews must run first, because the request callbacks and
 * submitComplaint use the views and editor it assigns.
 */
package in.gov.seltetia.mes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;
import in.gov.seltetia.fragments.image_camera_Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import unnamed.CryptoUtil;

public class mes_apply_00 extends Fragment {

    /**
     * Complaint type spinner; once types load, position 0 holds the prompt text that
     * submitComplaint compares against.
     */
    private Spinner c_sp;
    private EditText c_et;
    private ArrayAdapter c_adapter;
    /**
     * Loading panel shown while the type request is in flight; both the response and the error
     * callback hide it again.
     */
    RelativeLayout rl;
    /**
     * Default app preferences and their editor, assigned in initViews; submitComplaint writes the
     * draft type and description through this editor, so it depends on initViews having run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private TextView tx1, ph, loc;

    public mes_apply_00() {
    }


    /**
     * Reads a value from the SHARED_PREFERENCE_DATA preferences
     */
    public static String getPreference(Context context, String tag) {
        // A missing key gives an empty string, so an unsaved username, phone or location shows as
        // blank text rather than failing.
        SharedPreferences settings = context.getSharedPreferences("SHARED_PREFERENCE_DATA", Context.MODE_PRIVATE);
        return settings.getString(tag, "");
    }
    /**
     * Reads from the "Hasher" store, returning the stored string or defaultvalue when the tag is
     * absent; fetchComplaintTypes calls it for "Devak" and "Vellanad" with an empty default.
     */
    public static String getHashedValue(String tag, String defaultvalue, Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences map = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return map.getString(tag, defaultvalue);
    }

    void initViews(){
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        getActivity().setTitle("New MES Complaint");
        toolbar.setTitle("New MES Complaint");
        fab.setVisibility(View.GONE);

        // Set Shared Preference
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();

        rl = getActivity().findViewById(R.id.loadingPanel);
        c_sp = getActivity().findViewById(R.id.c_spinner);
        tx1 = getActivity().findViewById(R.id.txt_username_mes);
        ph = getActivity().findViewById(R.id.txt_phoneNumber);
        loc = getActivity().findViewById(R.id.txt_location);
        c_et =  getActivity().findViewById(R.id.mes_complaint);
        // The three field keys come from string resources; the description below is restored from
        // the default preferences, where submitComplaint saves it on every proceed tap, so text
        // typed before a failed check is shown again the next time this screen is built.
        tx1.setText(getPreference(getContext(),getString(R.string.username)));
        ph.setText(getPreference(getContext(),getString(R.string.phone)));
        loc.setText(getPreference(getContext(),getString(R.string.location)));
        c_et.setText(prefs.getString(getString(R.string.complaint_description),""));
        editor.commit();

        // Runs after rl and c_sp are assigned, since the callbacks of this request use both
        // fields.
        fetchComplaintTypes();

        //Proceed button for next action
        Button proceed =getActivity().findViewById(R.id.action_proceed);
        proceed.setOnClickListener(
                new Button.OnClickListener(){

                    public void onClick(View view)
                    {
                        submitComplaint();
                    }
                }
        );
    }
    /**
     * Writes with commit, which is synchronous, so "mode" is stored before submitComplaint
     * replaces this fragment.
     */
    public void saveHashedValue(String tag, String value, Context context) {
        SharedPreferences map = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        map.edit().putString(tag, value).commit();
    }

    void fetchComplaintTypes(){
        // The panel stays visible until one of the two callbacks below hides it.
        rl.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();
        CryptoUtil cu=new CryptoUtil();
        // Only the first two entries of the array from CryptoUtil.generateKeys are sent, so the
        // array needs at least two.
        String keyString[]= cu.generateKeys(getContext().getApplicationContext());
        try {
            params.put("zero_Value",keyString[0]);
            params.put("negative_Value",keyString[1]);
            params.put("t1", getHashedValue("Devak", "", getContext()));
            params.put("t2",getHashedValue("Vellanad","", getContext()));
            // The device's ANDROID_ID as read from Settings.Secure is sent as positive_Value.
            params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
        }catch(JSONException e){}
        // With a non-null JSON body Volley sends this as a POST carrying params as the request
        // body.
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest("https://service.example/app_api/mesComplaint/complaintType.php?pipe=72", params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before the context check, so the panel clears even when a
                        // detached fragment then drops the result, having no context for a toast
                        // or adapter.
                        rl.setVisibility(View.GONE);
                        if (getContext() == null) return;

                        try {
                            // Any success value other than "true" (in any letter case) counts as
                            // failure; a missing key throws and reaches the catch, which shows the
                            // same toast.
                            if (response.getString("success").equalsIgnoreCase("true")) {
                                JSONArray types = response.getJSONArray("type");
                                List<String> categories = new ArrayList<String>();
                                // The prompt sits at index 0 and each type at i+1; e.g. types
                                // [{"type":"Water"},{"type":"Power"}] give ["Select your complaint
                                // type","Water","Power"].
                                categories.add(0,"Select your complaint type");
                                for (int i=0; i < types.length(); i++) {
                                    JSONObject arrayGroup = types.getJSONObject(i);
                                    arrayGroup.getString("type");
                                    categories.add(i+1,types.getJSONObject(i).getString("type"));
                                }
                                // Setting a new adapter leaves the spinner on position 0, the
                                // prompt, so the user must pick a type before proceeding.
                                c_adapter=new ArrayAdapter<String>(getContext(),R.layout.spinner_layout , categories);
                                c_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                c_sp.setAdapter(c_adapter);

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
                // The guard keeps a detached fragment from building a toast; the panel is hidden
                // either way.
                if (getContext() != null)
                    Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                rl.setVisibility(View.GONE);
            }
        });
        // Adding request to request queue
        ApplicationController.getInstance().addToRequestQueue(jsonObjectReq);
    }

    void submitComplaint(){
        // Before the types arrive the spinner has no item, which counts as the prompt.
        String c_type = c_sp.getSelectedItem() == null ? "Select your complaint type" : c_sp.getSelectedItem().toString().trim();
        String comp_descp = c_et.getText().toString().trim();
        // The draft is saved before validation, so a rejected type or text still persists in the
        // default preferences.
        editor.putString(getString(R.string.complaint_type), c_type);
        editor.putString(getString(R.string.complaint_description), comp_descp);
        editor.apply();
        editor.commit();
        // Checks run in order and only the first failure is shown: prompt still selected, then
        // empty text after trimming, then length; e.g. 501 characters after trimming fails only
        // the third check, while exactly 500 passes.
        if(c_type.contentEquals("Select your complaint type")){
            Toast.makeText(getContext(), "Select your complaint type", Toast.LENGTH_LONG).show();
        }else if(comp_descp.contentEquals("")){
            Toast.makeText(getContext(), "Type your complaint", Toast.LENGTH_LONG).show();
        }else if(comp_descp.length()>500){
            Toast.makeText(getContext(), "Maximum length should be 500 character", Toast.LENGTH_LONG).show();
        }else{

            saveHashedValue("mode", "2", getContext());

            image_camera_Activity fragment = new image_camera_Activity();
            FragmentTransaction FT =getActivity().getSupportFragmentManager().beginTransaction();
            // Replaced without addToBackStack, so Back does not return to this form; the draft
            // remains in preferences.
            FT.replace(R.id.main_content,fragment).commit();
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.mes_apply_00,container, false);
        return view;
        }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews finds its widgets through getActivity(), so it is called once the fragment's
        // view exists rather than in onCreateView.
        initViews();
    }
}
