/*
 * Collects passenger details one form at a time until the count stored in the default preferences
 * is reached, then saves them all and moves on to image_camera_Activity. When the view is made,
 * initViews binds the fields, prefills name and age from saved preferences, and starts two POST
 * requests whose replies fill the relation and gender spinners. Each spinner gets a placeholder
 * choice at its head. Each tap of the next button runs submitPassenger, which checks the four
 * inputs, appends one JSON object to passengerList and advances passengerIndex. When
 * passengerIndex reaches passengerTotal, the list is wrapped under "data" and written to the
 * default preferences, and "mode" is set to "3" in the "Hasher" file.
 */
package in.gov.seltetia.dd_quota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;
import in.gov.seltetia.fragments.image_camera_Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import unnamed.CryptoUtil;

public class ddq_passangers extends Fragment {
    /**
     * Wrapper written to preferences once every passenger is in; it holds only passengerList under
     * the key "data".
     */
    private JSONObject passengerData = new JSONObject();
    /**
     * One JSON object per accepted passenger, kept in the order they were entered.
     */
    private JSONArray passengerList = new JSONArray();
    private Spinner relationSpinner, genderSpinner;
    private EditText nameField, ageField;
    private ArrayAdapter genderAdapter, relationAdapter;
    /**
     * Zero-based count of passengers accepted so far; the title shows this value plus one.
     */
    private int passengerIndex =0;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Number of passengers to collect, parsed in initViews from the default preference keyed by
     * R.string.dest_stn.
     */
    private int passengerTotal;
    public ddq_passangers() {
        // Required empty public constructor
    }

    /**
     * Reads a string from the private preferences file named "Hasher", returning defaultValue when
     * the key is absent; storeHashedPref writes to the same file.
     */
    public static String getHashedPref(String key, String defaultValue, Context context) {
        context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Every widget is looked up through the activity, so this must run after the fragment's view
     * exists; onViewCreated calls it as its last step.
     */
    void initViews() {
        getActivity().setTitle("Enter Passenger " + (passengerIndex + 1) + " Details");
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        relationSpinner = getActivity().findViewById(R.id.relation);
        genderSpinner = getActivity().findViewById(R.id.gender);
        nameField = getActivity().findViewById(R.id.passenger_name);
        ageField = getActivity().findViewById(R.id.passenger_age);
        ageField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hide the keyboard once two digits of age are entered
                    if(ageField.getText().length()==2){
                        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                // Returning false lets the EditText still handle the key, so typed digits are not
                // swallowed.
                return false;
            }
        });
        // Name and age are prefilled from the default preferences, and are empty when those keys
        // are unset.
        nameField.setText(prefs.getString(getString(R.string.FROM_DATE),""));
        ageField.setText(prefs.getString(getString(R.string.SIGN_AGE),""));
        // Both loads only queue requests and return at once, so the spinners stay empty until each
        // reply is handled on the main thread.
        loadRelations();
        loadGenders();
        setupNextButton();
        // The stored value must be a decimal integer; Integer.parseInt throws
        // NumberFormatException for an empty or non-numeric string, and nothing here catches it.
        passengerTotal = Integer.parseInt( prefs.getString(getString(R.string.dest_stn),""));
    }
    /**
     * Writes with commit, which is synchronous, so the value is stored before the method returns.
     */
    public void storeHashedPref(String key, String value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).commit();
    }
    /**
     * Sends a POST, since Volley's JsonObjectRequest uses POST when a body is given. The body
     * carries the first two strings from CryptoUtil.generateKeys, the "Devak" and "Vellanad"
     * values from the Hasher file, and the device's ANDROID_ID. The reply fills relationSpinner.
     */
    public void loadRelations() {
        JSONObject postObject = new JSONObject();
        CryptoUtil cryptoUtil = new CryptoUtil();
        // keys must hold at least two entries, or keys[1] throws ArrayIndexOutOfBoundsException.
        String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
        try {
            postObject.put("zero_Value", keys[0]);
            postObject.put("negative_Value", keys[1]);
            postObject.put("t1",  getHashedPref("Devak", "", getContext()));
            postObject.put("t2",  getHashedPref("Vellanad", "", getContext()));
            postObject.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
        }
        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest("https://portal.example/api/ddQuota/getRelation.php?pipe=72",
                postObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply can arrive after the fragment is detached; getContext is then null and
                // nothing is touched.
                if (getContext() == null) return;
                try {
                    // getString turns the value into text, so both a JSON true and the string
                    // "true" pass; a missing key throws JSONException and lands in the catch
                    // below.
                    if (response.getString("success").equalsIgnoreCase("true")) {
                        JSONArray dataArray = response.getJSONArray("relation");
                        String temp= "";
                        ArrayList<String> relations = new ArrayList<String>();
                        // The placeholder sits at index 0 so that setSelection(0) in
                        // submitPassenger returns to it; its text must match the string
                        // submitPassenger compares against.
                        relations.add(0, "Select Relation...");
                        for (int i = 0; i < dataArray.length(); i++) {
                            temp = dataArray.getJSONObject(i).getString("relation");
                            // Each server entry moves down one place; for example, a reply with
                            // two relations fills indexes 1 and 2.
                            relations.add(i + 1, dataArray.getJSONObject(i).getString("relation"));
                        }
                        relationAdapter = new ArrayAdapter(getContext(),
                                R.layout.support_simple_spinner_dropdown_item, relations);

                        // The closed spinner uses the support layout, while the open list shows
                        // single-choice rows.
                        relationAdapter.setDropDownViewResource(android.R.layout
                                .select_dialog_singlechoice);
                        relationSpinner.setAdapter(relationAdapter);
                    } else {
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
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
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest);

    }
    /**
     * Uses the same request body and reply handling as loadRelations, but against getGender.php
     * and the "gender" array, and fills genderSpinner.
     */
    public void loadGenders() {
        JSONObject postObject = new JSONObject();
        CryptoUtil cryptoUtil = new CryptoUtil();
        String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
        try {
            postObject.put("zero_Value", keys[0]);
            postObject.put("negative_Value", keys[1]);
            postObject.put("t1",  getHashedPref("Devak", "", getContext()));
            postObject.put("t2",  getHashedPref("Vellanad", "", getContext()));
            postObject.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
        }
        com.android.volley.toolbox.JsonObjectRequest jsObjRequest = new com.android.volley.toolbox.JsonObjectRequest("https://portal.example/api/ddQuota/getGender.php?pipe=72",
                postObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getContext() == null) return;
                try {
                    if (response.getString("success").equalsIgnoreCase("true")) {
                        JSONArray dataArray = response.getJSONArray("gender");
                        String temp= "";
                        ArrayList<String> gender = new ArrayList<String>();
                        // Must equal the "Select Gender..." text checked in submitPassenger.
                        gender.add(0, "Select Gender...");
                        for (int i = 0; i < dataArray.length(); i++) {
                            temp = dataArray.getJSONObject(i).getString("gender");
                            gender.add(i + 1, dataArray.getJSONObject(i).getString("gender"));
                        }
                        genderAdapter = new ArrayAdapter(getContext(),
                                R.layout.support_simple_spinner_dropdown_item, gender);
                        genderAdapter.setDropDownViewResource(android.R.layout
                                .select_dialog_singlechoice);
                        genderSpinner.setAdapter(genderAdapter);
                    } else {
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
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
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest);

    }

    void setupNextButton() {
        // next_button is found through the activity; each click submits the form as it stands.
        Button nextButton = getActivity().findViewById(R.id.next_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPassenger();
            }
        });
    }

    /**
     * Checks name, age, relation and gender in that order and shows only the first problem found;
     * a passenger is stored only when all four pass.
     */
    void submitPassenger() {
        // Name and age are trimmed first, so input made only of spaces counts as empty.
        String name = nameField.getText().toString().trim();
        String age = ageField.getText().toString().trim();
        // a spinner whose choices have not come yet counts as not chosen
        String relation = relationSpinner.getSelectedItem() == null ? "Select Relation..." : relationSpinner.getSelectedItem().toString().trim();
        String gender = genderSpinner.getSelectedItem() == null ? "Select Gender..." : genderSpinner.getSelectedItem().toString().trim();
        if (name.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Please enter Name ", Toast.LENGTH_LONG).show();
        } else if (age.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Please enter Age ", Toast.LENGTH_LONG).show();
        } else if (relation.equalsIgnoreCase("Select Relation...")) {
            Toast.makeText(getContext(), "Please select Relation", Toast.LENGTH_LONG).show();
        } else if (gender.equalsIgnoreCase("Select Gender...")) {
            Toast.makeText(getContext(), "Please select Gender", Toast.LENGTH_LONG).show();
        }else{
            try{
                JSONObject object = new JSONObject();
                object.put("name",name);
                object.put("age",age);
                // addhar_no is always sent empty from this form.
                object.put("addhar_no","");
                object.put("relation",relation);
                object.put("gender",gender);
                passengerList.put(object);
                // Clearing both fields and resetting both spinners to their placeholders readies
                // the form for the next passenger.
                nameField.setText("");
                ageField.setText("");
                relationSpinner.setSelection(0);
                genderSpinner.setSelection(0);
                passengerIndex +=1;
                // Example with passengerTotal 2: the first valid submit makes passengerIndex 1 and
                // the title "Enter Passenger 2 Details"; the second makes it 2, which matches the
                // total, so the list is saved and the screen is replaced.
                if(passengerIndex == passengerTotal)
                {
                    passengerData.put("data",passengerList);
                    // Stored as the JSON text {"data":[...]} under the default-preference key
                    // named by R.string.FROM_STTN.
                    editor.putString(getString(R.string.FROM_STTN), passengerData.toString());
                    editor.apply();
                    editor.commit();
                    storeHashedPref("mode","3",getContext());
                    // The replace is not added to the back stack, so Back does not return to this
                    // form.
                    image_camera_Activity nextFrag= new image_camera_Activity();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_content, nextFrag)
                            .commit();
                }
                // Shows the next one-based passenger number, taken from the index just advanced.
                getActivity().setTitle("Enter Passenger " + (passengerIndex + 1) + " Details");
            }
            catch(Exception e){

            }


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ddq_passangers, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides any soft keyboard that is open when the form appears.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The activity's add_passanger button is hidden while this form is shown, and nothing here
        // shows it again.
        FloatingActionButton fab = getActivity().findViewById(R.id.add_passanger);
        fab.setVisibility(View.GONE);
        initViews();
    }

}
