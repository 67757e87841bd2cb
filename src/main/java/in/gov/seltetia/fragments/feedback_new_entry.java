/*
 * Builds the new-feedback form: two spinners filled from two POST endpoints and a free-text field,
 * which are checked when the user submits. Each load first resets its list to a placeholder item
 * and then appends one entry per server record when the reply arrives. The submit check rejects
 * that same placeholder text, so the two strings must stay in step. A valid submission is written
 * to shared preferences, and the form is replaced by image_camera_Activity; the back button goes
 * to feedback_lv. When the view is created, values saved by an earlier submission are read back.
 */
package in.gov.seltetia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import unnamed.RequestManager;
import unnamed.CryptoUtil;

public class feedback_new_entry extends Fragment {

    /**
     * Both endpoints get a POST with the same form fields. Only the JSON key that holds the list
     * differs: "question1" here and "question2" for modules.
     */
    String feedbackTypeUrl = "https://portal.example/app_api/feedback_api/spinner1.php";
    String moduleUrl = "https://portal.example/app_api/feedback_api/spinner2.php";

    /**
     * Backing lists for the two spinners. Index 0 holds the placeholder that submitFeedback
     * rejects, and the adapters wrap these same list objects.
     */
    List<String> feedbackTypes = new ArrayList<>();
    List<String> moduleList = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * Both loads share this field, and whichever reply arrives last reassigns it. Each spinner
     * keeps the adapter it was given, so this field only points at the most recent one.
     */
    private ArrayAdapter adapter;
    Spinner feedbackTypeSpinner;
    Spinner moduleSpinner;
    EditText detailsInput;
    Button submitButton,backButton;

    /**
     * submitFeedback fills these from the widgets; onViewCreated fills them from the values the
     * last submission saved.
     */
    String selectedType;
    String selectedModule;
    String details;

    public feedback_new_entry() {
        // Required empty public constructor
    }


    /**
     * Runs synchronously only up to queuing the request, so the list holds just the placeholder
     * until the reply is parsed. Example: a reply
     * {"success":"true","question1":"[{\"f_type\":\"A\"}]"} gives ["Select feedback type...",
     * "A"].
     */
    private void loadFeedbackTypes() {
        feedbackTypes.clear();
        feedbackTypes.add(0, "Select feedback type...");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, feedbackTypeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getContext() == null) return; // the form was left before the reply came
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any value other than "true" (case ignored) leaves the spinner without an
                    // adapter. Its selection then stays null, and submitFeedback asks the user to
                    // pick a type.
                    if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                        // "question1" carries the array as a string, and each element is read as
                        // text and parsed again, so both the array and its items are decoded from
                        // strings.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("question1"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject feedbackType = new JSONObject(jsonArray.getString(i));
                            String type = feedbackType.getString("f_type");
                            feedbackTypes.add(type);
                        }
                        // The adapter is built only after the loop, so the spinner shows the full
                        // list at once. feedbackTypeSpinner is assigned in onViewCreated after
                        // this request is queued, and it is used here only once the reply comes.
                        adapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, feedbackTypes);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        feedbackTypeSpinner.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the spinner keeps no adapter, just as
                    // when success is not "true".
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                // onViewCreated creates the dialog before either load starts, so it is non-null
                // here.
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Check Internet !", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the POST body, so the fragment must still have
                // a context then. The fields are two values from CryptoUtil.generateKeys, the
                // "Devak" and "Vellanad" entries of the "Hasher" preferences (empty string when
                // absent), and the device's ANDROID_ID.
                Map<String, String> params = new HashMap<>();
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", getStoredValue("Devak", ""));
                params.put("t2", getStoredValue("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        RequestManager.getQueue(getContext()).add(stringRequest);
    }

    /**
     * Mirrors loadFeedbackTypes for the module spinner, reading the "module" field of each record
     * under "question2". Its placeholder "Select a module..." must match the text that
     * submitFeedback rejects.
     */
    private void loadModules() {
        moduleList.clear();
        moduleList.add(0, "Select a module...");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, moduleUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getContext() == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("question2"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject module = new JSONObject(jsonArray.getString(i));
                            String name = module.getString("module");
                            moduleList.add(name);
                        }
                        adapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, moduleList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        moduleSpinner.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                progressDialog.dismiss();
                Toast.makeText(getContext(),"Check Internet !",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // The same form fields as the feedback-type request, so the server receives
                // identical values on both calls.
                Map<String, String> params = new HashMap<>();
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", getStoredValue("Devak", ""));
                params.put("t2", getStoredValue("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        RequestManager.getQueue(getContext()).add(stringRequest);
    }

    /**
     * Reads the private "Hasher" preferences file, the same file storeValue writes. It goes
     * through getContext(), so the fragment must be attached.
     */
    public String getStoredValue(String key, String defaultValue) {
        return getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public void submitFeedback() {
        // All three inputs are read first and then checked in order: type, module, details. Only
        // the first failing check shows its toast, so a missing type hides any problem with the
        // module or the details.
        selectedType = (String) feedbackTypeSpinner.getSelectedItem();
        selectedModule = (String) moduleSpinner.getSelectedItem();
        // The text is trimmed, so input made only of spaces counts as empty below.
        details = detailsInput.getText().toString().trim();
        // A spinner whose load failed or has not answered yet has no adapter and no selected item
        if (selectedType == null || selectedType.equalsIgnoreCase("Select feedback type...")) {
            Toast.makeText(getContext(), "Select feedback type !", Toast.LENGTH_SHORT).show();
            return;
        } else if (selectedModule == null || selectedModule.equalsIgnoreCase("Select a module...")) {
            Toast.makeText(getContext(), "Select a module...", Toast.LENGTH_SHORT).show();
            return;
        } else if (details.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Please enter details.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // "mode" goes to the "Hasher" file with commit, which writes synchronously before the
            // fragment switch. The form values go to the default preferences with apply, and
            // onViewCreated reads them back when this form is created again.
            storeValue("mode", "5", getContext());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("spinner1", selectedType);
            editor.putString("spinner2", selectedModule);
            editor.putString("details", details);
            editor.apply();
            image_camera_Activity ldf = new image_camera_Activity();
            // This transaction is not added to the back stack, unlike the one behind the back
            // button.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, ldf).commit();
        }
    }

    /**
     * commit writes synchronously, and its boolean result is ignored. The context comes from the
     * caller rather than from the fragment.
     */
    public void storeValue(String key, String value, Context context ) {
        context.getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().putString(key, value).commit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_new_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before the loads are queued, because both error listeners dismiss it.
        progressDialog = new ProgressDialog(getContext());

        // Load feedback types and modules from the server
        loadFeedbackTypes();
        loadModules();

        // These fields are assigned after both requests are queued; the reply listeners read the
        // spinners only when a reply arrives.
        feedbackTypeSpinner = view.findViewById(R.id.spinner1);
        moduleSpinner = view.findViewById(R.id.spinner2);
        detailsInput = view.findViewById(R.id.editText);
        submitButton = view.findViewById(R.id.submit_b);
        backButton = view.findViewById(R.id.back_b);

        // Hides the activity's shared floating button on this form; grievance_detailed_view makes
        // it visible again.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
                // Runs after submitFeedback whether or not validation passed, so the keyboard
                // closes on every tap.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback_lv ldf = new feedback_lv();
                // Added to the back stack, so Back from the list returns to this form.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, ldf).addToBackStack(null).commit();
            }
        });

        getActivity().setTitle("New Feedback");

        // Reads what the last successful submitFeedback saved; if nothing was saved, each value is
        // the empty string.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        details = preferences.getString("details", "");
        selectedType = preferences.getString("spinner1", "");
        selectedModule = preferences.getString("spinner2", "");

        if (details != "") {
            feedbackTypes.add(0,selectedType);
        }
        if (selectedType != "") {
            moduleList.add(0,selectedModule);
        }
        if (selectedModule != "") {
            detailsInput.setText(details);
        }
    }
}
