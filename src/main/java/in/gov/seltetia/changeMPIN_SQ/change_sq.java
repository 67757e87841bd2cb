/*
 * Lets the user pick two different security questions, answer them and confirm with the MPIN, then
 * sends the result to the server. After the view is created, initViews binds the views and starts
 * loadQuestions, which fills both spinners from one decrypted list and only then wires the submit
 * button to validateAndSubmit. validateAndSubmit checks the fields and hands hashed values to
 * submitAnswers. submitAnswers posts them and, on a matching reply, writes a login flag. All calls
 * share the "Hasher" preferences file through readPreference and savePreference, and every request
 * carries the same set of device and stored fields.
 */
package in.gov.seltetia.changeMPIN_SQ;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import in.gov.seltetia.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.QuestionItem;
import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

/**
 * The spinner listeners, the two request callbacks and validateAndSubmit all talk to each other
 * only through the fields below.
 */
public class change_sq extends Fragment {
    private Spinner spinQuest1, spinQuest2;
    /**
     * An empty string means "nothing chosen or typed yet", and validateAndSubmit rejects that
     * state; the question ids are set only by the spinner listeners.
     */
    private String questionId1 = "", answer1 = "", questionId2 = "", answer2 = "";
    private EditText etAnsr1, etAnsr2;
    /**
     * Each list is kept parallel to the label list given to its spinner, so a spinner position
     * indexes straight into the matching list.
     */
    private ArrayList<QuestionItem> itemArrayList1 = new ArrayList<>();
    private ArrayList<QuestionItem> itemArrayList2 = new ArrayList<>();
    private ArrayAdapter adapter1, adapter2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_change__sq, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        FloatingActionButton fabUserProfile = getActivity().findViewById(R.id.fab_user);
        // Hides the activity-level profile button while this screen is shown; ddq_detail makes the
        // same button visible again.
        fabUserProfile.setVisibility(View.GONE);
    }

    void initViews() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        getActivity().setTitle("Change Security Question");
        toolbar.setTitle("Change Security Question");
        spinQuest1 = getActivity().findViewById(R.id.spin_quest_1);
        spinQuest2 = getActivity().findViewById(R.id.spin_quest_2);
        etAnsr1 = getActivity().findViewById(R.id.et_ansr_1);
        etAnsr2 = getActivity().findViewById(R.id.et_ansr_2);
        // Turns the selected position into a question id by reading the item at the same index in
        // itemArrayList1; this relies on loadQuestions adding labels and items in the same order.
        spinQuest1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                QuestionItem question = itemArrayList1.get(position);
                questionId1 = question.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinQuest2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                QuestionItem question = itemArrayList2.get(position);
                questionId2 = question.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Both spinners are filled from this single request; the two empty strings go out as the
        // first_Value and second_Value form fields.
        loadQuestions(12, "https://portal.example/app_api/credential_activity/SecurityActivity_SSecurityquest_list.php", "", "");
    }

    /**
     * Shows a blocking progress dialog, POSTs the form built in getParams, then decrypts the reply
     * and parses it as a JSON array of objects with "quest_id" and "quest". Each object becomes
     * one label and one QuestionItem for each spinner.
     */
    private void loadQuestions(int method, String url, String first_Value, String second_Value) {
        final ProgressDialog loading = new ProgressDialog(getContext());
        loading.setTitle("Preparing");
        loading.setMessage("Please Wait.....");
        loading.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        CryptoUtil aes = new CryptoUtil();
                        // The dialog is cancelled before parsing, so it closes even when the parse
                        // below fails.
                        loading.cancel();
                        try {
                            ArrayList<String> listSpinner = new ArrayList<String>();
                            ArrayList<String> listSpinner2 = new ArrayList<String>();
                            // Clearing first keeps a second load from appending duplicates behind
                            // the old rows.
                            itemArrayList1.clear();
                            itemArrayList2.clear();
                            JSONArray jArray = null;
                            try {
                                // A JSONException here leaves jArray null, so the length call in
                                // the loop throws and the outer catch shows the busy toast.
                                // Decrypt failures of any other exception type also reach that
                                // outer catch.
                                response = CryptoUtil.decrypt(response);
                                jArray = new JSONArray(response);
                            } catch (JSONException ex) {
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                // For a row {"quest_id":"4","quest":"Q"}, index i in both spinners
                                // shows "Q" and maps to id "4".
                                listSpinner.add(jObject.getString("quest"));
                                QuestionItem question1 = new QuestionItem(jObject.getString("quest_id"), jObject.getString("quest"));
                                itemArrayList1.add(question1);
                                listSpinner2.add(jObject.getString("quest"));
                                QuestionItem question2 = new QuestionItem(jObject.getString("quest_id"), jObject.getString("quest"));
                                itemArrayList2.add(question2);
                                // The adapters are set again on every pass, so after the last row
                                // each spinner shows every label read.
                                adapter1 = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, listSpinner);
                                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinQuest1.setAdapter(adapter1);
                                adapter2 = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, listSpinner2);
                                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinQuest2.setAdapter(adapter2);

                                // The submit listener is attached only inside the loop, so an
                                // empty array leaves the button without this handler.
                                Button btnSubmit = getActivity().findViewById(R.id.btn_submit);
                                btnSubmit.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        validateAndSubmit();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getContext(), "Server is busy. Try again Later.", Toast.LENGTH_LONG).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error the dialog closes silently and the spinners keep
                        // whatever they held before.
                        loading.cancel();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("first_Value", first_Value);
                params.put("second_Value", second_Value);
                CryptoUtil aes = new CryptoUtil();
                // Fresh keys from CryptoUtil.generateKeys are taken for each request, and the
                // first two entries are sent as zero_Value and negative_Value.
                String[] pre_login_keys = CryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", pre_login_keys[0]);
                params.put("negative_Value", pre_login_keys[1]);
                String t1 = readPreference("Devak", "");
                String t2 = readPreference("Vellanad", "");
                params.put("t1", t1);
                params.put("t2", t2);
                // The platform ANDROID_ID identifies the device to the server as positive_Value.
                String android_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                params.put("positive_Value", android_id);
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Reads both answers and the MPIN field, stops at the first failing check with a toast, and
     * otherwise sends hashed answers and MPIN through submitAnswers.
     */
    void validateAndSubmit() {
        answer1 = etAnsr1.getText().toString().trim();
        answer2 = etAnsr2.getText().toString().trim();
        EditText edittextMPIN = getActivity().findViewById(R.id.et_mpin);
        String mpin = edittextMPIN.getText().toString().trim();

        // Checks run in order: first question 1, then question 2, then whether the two are the
        // same. If both spinners hold id "3" with answers filled, only the "should not be same"
        // toast appears.
        if (answer1.equalsIgnoreCase("") || questionId1.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Select question1 and type its answer", Toast.LENGTH_LONG).show();

        } else if (answer2.equalsIgnoreCase("") || questionId2.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Select question2 and type its answer", Toast.LENGTH_LONG).show();

        } else if (questionId2.equalsIgnoreCase(questionId1)) {
            Toast.makeText(getContext(), "Both security question should not be same!", Toast.LENGTH_LONG).show();

        } else {
            CryptoUtil aes = new CryptoUtil();
            // Each answer is passed to change_mpin_01.sha256Concat together with the value
            // CryptoUtil.decryptWithKey derives from the "Devak" and "Vellanad" preferences. The
            // MPIN is passed with a fixed suffix instead, and the raw stored values go as the
            // first two fields.
            submitAnswers(6, "https://portal.example/app_api/credential_activity/SSecurityquest.php",
                    readPreference("Devak", ""),
                    readPreference("Vellanad", ""),
                    questionId1,
                    questionId2,
                    change_mpin_01.sha256Concat(answer1, CryptoUtil.decryptWithKey(readPreference("Devak", ""), readPreference("Vellanad", ""))),
                    change_mpin_01.sha256Concat(answer2, CryptoUtil.decryptWithKey(readPreference("Devak", ""), readPreference("Vellanad", ""))),
                    change_mpin_01.sha256Concat(mpin, " - 9234"));
        }
    }

    /**
     * Posts the seven values plus the shared device and key fields, then reads a plain JSON array
     * reply; unlike loadQuestions, the reply is not decrypted.
     */
    private void submitAnswers(int method, String url, String first_Value, String second_Value,
                               String third_Value, String fourth_Value, String fifth_Value, String sixth_Value, String seventh_Value) {
        final ProgressDialog loading = new ProgressDialog(getContext());
        loading.setTitle("Preparing");
        loading.setMessage("Please Wait.....");
        loading.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading.cancel();
                        JSONArray jArray = null;
                        try {
                            jArray = new JSONArray(response);
                        } catch (JSONException ex) {
                        }
                        // An unparseable reply ends the callback without any message; the dialog
                        // is already closed.
                        if (jArray == null) {
                            return;
                        }
                        try {
                            // Only the first object of the array is read.
                            JSONObject jObject = jArray.getJSONObject(0);
                            if (jObject.getString("Status").equals("Yes")) {
                                Toast.makeText(getContext(), jObject.getString("Message"), Toast.LENGTH_LONG).show();
                                CryptoUtil aes = new CryptoUtil();
                                // "flag" must be decimal integer text for BigInteger to accept it;
                                // the resulting number serves as the key for "decr".
                                BigInteger stackId = new BigInteger(jObject.getString("flag"));
                                // flag plus a fixed offset is the key for "decr"
                                String flag = String.valueOf(stackId.add(new BigInteger("0000000000")));
                                try {
                                    // The server's "decr" value is compared with the value
                                    // decrypted from the two stored preferences. Only an exact
                                    // match writes Logged=In, and any failure here leaves that
                                    // preference unchanged.
                                    String decr = aes.decryptWithKey(jObject.getString("decr"), flag);
                                    String uMPIN = aes.decryptWithKey(readPreference("Devak", ""), readPreference("Vellanad", ""));
                                    if (decr.equals(uMPIN)) {
                                        savePreference("Logged", "In");
                                    }
                                } catch (Exception ex) {
                                }
                            } else {
                                // Any Status other than exactly "Yes" shows the server's Message
                                // and changes nothing locally.
                                Toast.makeText(getContext(), jObject.getString("Message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ex) {
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The toast is shown before the dialog is closed; both run on every
                        // network failure.
                        Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                        loading.cancel();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("first_Value", first_Value);
                params.put("second_Value", second_Value);
                params.put("third_Value", third_Value);
                params.put("fourth_Value", fourth_Value);
                params.put("fifth_Value", fifth_Value);
                params.put("sixth_Value", sixth_Value);
                params.put("seventh_Value", seventh_Value);
                CryptoUtil aes = new CryptoUtil();
                String[] pre_login_keys = CryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", pre_login_keys[0]);
                params.put("negative_Value", pre_login_keys[1]);

                String t1 = readPreference("Devak", "");
                String t2 = readPreference("Vellanad", "");
                params.put("t1", t1);
                params.put("t2", t2);
                String android_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                params.put("positive_Value", android_id);
                return params;
            }
        };

        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * The second argument is the default returned when the key is absent; all reads go to the
     * private "Hasher" file.
     */
    public String readPreference(String preferenceName, String parameterName) {
        SharedPreferences prefs;
        prefs = getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return prefs.getString(preferenceName, parameterName);
    }

    public void savePreference(String preferenceName, String parameterName) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(preferenceName, parameterName);
        // commit writes synchronously before returning; its boolean result is not checked.
        editor.commit();
    }
}
