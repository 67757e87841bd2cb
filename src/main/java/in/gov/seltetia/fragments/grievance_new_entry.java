/*
 * Runs a form where the user picks a submission type and a nature from two server-supplied lists,
 * types a subject and details, and then moves on to the camera screen. onViewCreated binds the
 * views, restores the draft subject and details from default shared preferences, and fires two
 * requestOptions calls. Their encrypted replies fill the two spinners and report a monthly count
 * that may open the limit dialog. submitGrievance saves the draft on every tap, validates the
 * choices and text in a fixed order, and on success sets "mode" in the "Hasher" preferences before
 * swapping in the camera fragment. Both request callbacks share the option lists and the last
 * reported count held in the fields.
 */
package in.gov.seltetia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.gov.seltetia.R;
import unnamed.CryptoUtil;
import unnamed.NatureHolder;
import unnamed.RequestManager;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import unnamed.SubmissionTypeHolder;
import com.android.volley.VolleyError;

public class grievance_new_entry extends Fragment {
    /**
     * Options from the last submission-type reply, without the prompt, so spinner position p
     * matches index p-1 here.
     */
    private ArrayList<SubmissionTypeHolder> submissionTypes = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * Same for natures, filled from the "g_type" field of each row.
     */
    private ArrayList<NatureHolder> natures = new ArrayList<>();
    String subject,details,date,submissionType,nature;
    private ArrayAdapter submissionAdapter;
    private ArrayAdapter natureAdapter;
    /**
     * Last "prev" value parsed from either reply; both callbacks write it, and only the
     * submission-type callback acts on it.
     */
    int prevCount=0;
    Spinner submissionSpinner, natureSpinner;
    private EditText subjectInput, detailsInput;
    Button submitButton, feedbackButton;
    /**
     * Posts one option request and fills the spinner that first_Value selects: "0" for submission
     * types, "1" for natures. A local progress dialog stays up until a reply or an error arrives.
     * Both calls in this file pass an empty second_Value.
     */
    private void requestOptions(final int quIndex, final String url, final String first_Value, final String second_Value) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle("Preparing");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();

        // Volley hands onResponse the raw body, which is decrypted before any JSON parsing.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                CryptoUtil cryptoUtil = new CryptoUtil();
                data = CryptoUtil.decrypt(data);
                JSONObject reply = null;
                JSONArray results = null;
                try {
                    reply = new JSONObject(data);
                    // If "prev" is missing or the body isn't JSON, the JSONException is swallowed
                    // and prevCount keeps its old value. With unparseable data reply stays null, and
                    // the outer catch swallows the failure, so the spinner keeps no adapter.
                    prevCount = Integer.parseInt(reply.getString("prev"));
                    if(prevCount>2 && first_Value.equals("0")){
                        // A "prev" of 3 or more opens the limit dialog, once: both replies carry
                        // "prev", and only the submission-type one shows it. With these arguments the
                        // empty-label positive button restarts the activity's intent and the "Ok"
                        // negative button calls System.exit(0).
                        showConfirmDialog("Limit Exceeded","You can only submit 3 grievances per month. You have already submitted 3 grievances on this month.","","Ok");
                    }
                } catch (JSONException e) {
                }

                // Reached whether or not JSON parsing succeeded, so a malformed body still closes
                // the dialog.
                progressDialog.cancel();

                try {
                    if (first_Value.equals("0")) {
                        ArrayList<String> list = new ArrayList<>();
                        try {
                            // The "rows" value is read as text and then parsed again as an array.
                            results = new JSONArray(reply.getString("rows"));
                        } catch (JSONException e) {
                        }
                        String  sampleData="Select Submission Type...";
                        submissionTypes.clear();
                        // The prompt goes first, every row shifts one place down
                        for(int j=0;j<=results.length();j++){
                            // Worked example: rows [A, B]. At j=0 the prompt is added and A
                            // stored; at j=1 A is added and B stored; at j=2 B is added and the
                            // loop breaks. The list is [prompt, A, B] and submissionTypes is [A,
                            // B].
                            list.add(j, sampleData);
                            if (j == results.length()) {
                                break;
                            }
                            JSONObject resp = results.getJSONObject(j);
                            submissionTypes.add(new SubmissionTypeHolder(resp.getString("g_s")));
                            sampleData = resp.getString("g_s");
                        }

                         // A new adapter replaces any earlier one, so a repeated request rebuilds
                         // the list rather than appending to it.
                         submissionAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text, list);
                        submissionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        submissionSpinner.setAdapter(submissionAdapter);
                    } else if (first_Value.equals("1")) {
                        ArrayList<String> list = new ArrayList<>();

                        try {
                            results = new JSONArray(reply.getString("rows"));
                        } catch (JSONException e) {
                        }
                        String  sampleData="Select Nature...";
                        natures.clear();
                        // Same prompt-first walk as the submission list, reading "g_type" from
                        // each row.
                        for(int j=0;j<=results.length();j++){
                            list.add(j, sampleData);
                            if (j == results.length()) {
                                break;
                            }
                            JSONObject resp = results.getJSONObject(j);
                            natures.add(new NatureHolder(resp.getString("g_type")));
                            sampleData = resp.getString("g_type");
                        }
                        natureAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text, list);
                        natureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        natureSpinner.setAdapter(natureAdapter);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error ends here; the spinners keep whatever adapter they
                // had, which is none on the first load.
                Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("first_Value", first_Value);
                params.put("second_Value", second_Value);
                // A missing preference entry is sent as an empty string.
                params.put("in1", getPref("tree",""));
                params.put("in2", getPref("sree",""));
                CryptoUtil cryptoUtil = new CryptoUtil();
                // Only the first two entries of the generated key array are sent.
                String keys[]=CryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1",getPref("Devak",""));
                params.put("t2",getPref("Vellanad",""));
                // The device's ANDROID_ID is sent as well.
                params.put("positive_Value",Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }
    /**
     * Reads the app-private "Hasher" file, not the default preferences that hold the draft.
     */
    public String getPref (String tag,String defValue){
        SharedPreferences preferences = getContext().getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        return preferences.getString(tag,defValue);
    }
    public void submitGrievance(){
        subject = subjectInput.getText().toString().trim();
        details = detailsInput.getText().toString().trim();
        // Local-time timestamp in yyyy-MM-dd HH:mm:ss form, stored with the draft.
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        //Check for spinner input here; a spinner whose options have not loaded reads as its prompt
        submissionType = submissionSpinner.getSelectedItem() == null ? "Select Submission Type..." : submissionSpinner.getSelectedItem().toString().trim();
        nature = natureSpinner.getSelectedItem() == null ? "Select Nature..." : natureSpinner.getSelectedItem().toString().trim();

        // The draft is saved before validation, so the text survives a failed check or leaving the
        // screen; onViewCreated reads these same keys back.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("grievance_details",details).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("grievance_date",date).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("grievance_sugg",submissionType).apply();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("grievance_type",nature).apply();
          PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("subject",subject).apply();

        subject = ((EditText) getView().findViewById(R.id.subject)).getText().toString().trim();
        details = ((EditText) getView().findViewById(R.id.details)).getText().toString().trim();
        // These prompt strings must match the ones put at index 0 in requestOptions, and those read
        // above for a spinner without options, exactly, or a prompt would pass validation as a
        // real choice.
        if (submissionType.contentEquals("Select Submission Type...")) {
            Toast.makeText(getContext(), "Select Submission Type...", Toast.LENGTH_SHORT).show();
        } else if (nature.contentEquals("Select Nature...")) {
            Toast.makeText(getContext(), "Select Nature...", Toast.LENGTH_SHORT).show();
        } else if (subject.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Please enter the Subject", Toast.LENGTH_SHORT).show();
        }
else if ((details.length())<1){
            Toast.makeText(getContext(), "Minimum length should be 1 character", Toast.LENGTH_SHORT).show();
        }

        else if(details.length()>500){
            Toast.makeText(getContext(), "Maximum length should be 500 character", Toast.LENGTH_SHORT).show();
        }
        else{
            // commit writes synchronously, so "mode" is stored before the transaction below runs.
            savePref("mode","1",getContext());
            // Unlike the feedback button, this replace adds no back stack entry.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new image_camera_Activity())
                    .commit();

        }
    }
    public void savePref (String tag,String value,Context context){
        SharedPreferences preferences = context.getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        preferences.edit().putString(tag,value).commit();
    }
    /**
     * The neg argument labels the positive button, which restarts the activity's own intent. The
     * pos argument labels the negative button, which ends the process with System.exit(0).
     */
    public void showConfirmDialog(String title,String message,String neg, String pos){
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(neg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getActivity().getIntent();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(pos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_grievance_new_entry, viewGroup, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        submissionSpinner = rootView.findViewById(R.id.submis_type_spinner);
        natureSpinner = rootView.findViewById(R.id.nature_spinner);
        subjectInput = rootView.findViewById(R.id.subject);
        detailsInput = rootView.findViewById(R.id.details);
        submitButton = rootView.findViewById(R.id.submit_button);
        feedbackButton = rootView.findViewById(R.id.feedback_button);
        getActivity().setTitle("New Interaction");
        // Draft values written by submitGrievance. Type and nature are read into fields, but only
        // subject and details are put back into views.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        subject = sharedPreferences.getString("subject","");
        details = sharedPreferences.getString("grievance_details","");
        submissionType = sharedPreferences.getString("grievance_sugg","");
        nature = sharedPreferences.getString("grievance_type","");

        if (subject !=""){
             subjectInput.setText(subject);

        }
        if (details!=""){
            detailsInput.setText(details);
        }
        ((FloatingActionButton) getActivity().findViewById(R.id.fab)).setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGrievance();
                // The keyboard is hidden after submitGrievance returns, whether it showed a toast
                // or replaced the screen.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added to the back stack, so Back returns to this form.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, new feedback_lv())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Both requests go to the same endpoint at once, each with its own progress dialog, and
        // their replies may arrive in either order. first_Value tells the server and the callback
        // which list is wanted.
        requestOptions(13, "https://portal.example/api/grievance/Grievanceadd1_suggestion_type.php", "0", "");
        requestOptions(14, "https://portal.example/api/grievance/Grievanceadd1_suggestion_type.php", "1", "");

        // Shown on each view creation while the option requests are still loading.
        new AlertDialog.Builder(getContext())
                .setTitle("Are you sure?")
                .setMessage("Your submission will directly go to Chief of Army Staff Sectt.")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do; the dialog just closes
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves for the feedback list with this form kept on the back
                        // stack.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, new feedback_lv())
                                .addToBackStack(null)
                                .commit();

                    }
                })
                .show();

    }
}
