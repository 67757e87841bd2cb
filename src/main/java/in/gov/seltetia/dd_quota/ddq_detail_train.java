/*
 * Shows one train's details and guides the user through picking a class and a berth count, then
 * stores the picks and moves on to the next form step. onViewCreated calls initViews, which fills
 * the text views from the TrainItem argument and calls loadClasses. A successful class reply
 * attaches the class listener. Each class choice requests the berth count, and a successful berth
 * reply wires the submit button. The request bodies take their route fields from
 * default-preference keys such as "train_no_d", not from the TrainItem on screen. prefs and
 * editor, set in initViews, are shared by every later step.
 */
package in.gov.seltetia.dd_quota;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.TrainItem;
import com.android.volley.toolbox.JsonObjectRequest;
import unnamed.Logger;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * The views, spinners and preferences are assigned in initViews or in later callbacks, so the
 * other methods rely on onViewCreated having run first.
 */
public class ddq_detail_train extends Fragment {

    Button submitButton;
    RelativeLayout loadingLayout;
    ImageLoader requestQueue = ApplicationController.getInstance().getImageLoader();
    /**
     * These views also hold the train details: saveAndProceed reads four of them back instead of
     * using the TrainItem.
     */
    TextView trainNoView, contAuthView, dayView, fromStationView, toStationView;
    private SharedPreferences prefs;
    /**
     * Editor over the default preferences; the keys it writes are read by ddq_fill_0 on the next
     * screen.
     */
    private SharedPreferences.Editor editor;

    /**
     * Reads from the private "Hasher" preference file, not the default one, and returns defaultValue when
     * the key is absent. The callers pass "", so a missing value is sent as an empty string.
     */
    public static String getHasherValue(String key, String defaultValue, Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Every view is looked up through the activity, not through this fragment's own view, so these
     * ids must be reachable from the activity's hierarchy when this runs.
     */
    void initViews() {
        loadingLayout = getActivity().findViewById(R.id.loadingLayout);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();

        classSpinner = getActivity().findViewById(R.id.spnrClass);
        berthSpinner = getActivity().findViewById(R.id.spnrBerth);

        trainNoView = getActivity().findViewById(R.id.tv_train_no);
        contAuthView = getActivity().findViewById(R.id.tv_cont_auth);
        fromStationView = getActivity().findViewById(R.id.tv_fm_stn);
        toStationView = getActivity().findViewById(R.id.tv_to_sn);
        dayView = getActivity().findViewById(R.id.tv_day);

        // getArguments() must not be null. Without a TrainItem under "TRAINVIEW" the fields
        // stay blank and no class request is made.
        TrainItem train = (TrainItem) getArguments().getSerializable("TRAINVIEW");
        if (train != null) {
            trainNoView.setText(train.getTrainNo());
            contAuthView.setText(train.getContAuth());
            fromStationView.setText(train.getFromStation());
            toStationView.setText(train.getToStation());
            dayView.setText(train.getDayId());

            loadClasses();
        }
    }

    /**
     * Reached from the confirm dialog's "I Agree" button. Writes the train number, authority, day,
     * from-station, class and berth count under string-resource keys; the to-station is not
     * written here. The transaction replaces main_content and goes on the back stack, so Back
     * returns to this screen.
     */
    void saveAndProceed(String selectedClass, String selectedBerth) {
        editor.putString(getString(R.string.train_no_dd), trainNoView.getText().toString().trim());
        editor.putString(getString(R.string.con_auth_dd), contAuthView.getText().toString().trim());
        editor.putString(getString(R.string.day_no_dd), dayView.getText().toString().trim());
        editor.putString(getString(R.string.fm_stn_dd), fromStationView.getText().toString().trim());
        editor.putString(getString(R.string.class_dd), selectedClass);
        editor.putString(getString(R.string.seat_dd), selectedBerth);
        editor.apply();
        editor.commit();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ddq_fill_0 fillForm = new ddq_fill_0();
        fragmentTransaction.replace(R.id.main_content, fillForm).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ddq_detail_train, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The floating button belongs to the activity, so it stays hidden after this screen is
        // left unless other code shows it again.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        initViews();
    }

    private ArrayAdapter classAdapter;
    private Spinner classSpinner;

    /**
     * Posts the device and key fields plus five route values. If "success" is "true" in any letter
     * case, each "class_cat" entry's "class" value is listed under a placeholder. Any other
     * "success" value leaves the spinner unchanged and shows nothing. A missing key or a malformed
     * entry lands in the catch and shows a toast.
     */
    void loadClasses() {
        final String trainNoString = prefs.getString("train_no_d", "");
        final String conAuthString = prefs.getString("con_auth_d", "");
        final String dayNoString = prefs.getString("day_no_d", "");
        final String fmStnString = prefs.getString("fm_stn_d", "");
        final String toStnString = prefs.getString("to_stn_d", "");


        JSONObject jsonBody = new JSONObject();
        CryptoUtil cryptoUtil = new CryptoUtil();
        // sKeys must hold at least two entries; indexes 0 and 1 become the first two body fields.
        String[] sKeys = cryptoUtil.generateKeys(getContext().getApplicationContext());
        try {
            jsonBody.put("zero_Value", sKeys[0]);
            jsonBody.put("negative_Value", sKeys[1]);
            jsonBody.put("t1", getHasherValue("Devak", "", getContext()));
            jsonBody.put("t2", getHasherValue("Vellanad", "", getContext()));

            String android_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            jsonBody.put("positive_Value", android_id);

            jsonBody.put("train_id", trainNoString);
            jsonBody.put("cont_mco", conAuthString);
            jsonBody.put("day_id", dayNoString);
            jsonBody.put("fm_stn", fmStnString);
            jsonBody.put("to_stn", toStnString);
        } catch (JSONException ignored) {
        }

        String url = "https://portal.example/portal_api/ddQuota/class_select.php?pipe=72";

        // Because the body is non-null, Volley sends this as a POST with the JSON as its body, and
        // the reply must parse as a JSON object.
        JsonObjectRequest request = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Callbacks can arrive after the fragment is detached; getContext() is then null
                // and the reply is dropped.
                if (getContext() == null) return;
                try {
                    if (response.getString("success").equalsIgnoreCase("true")) {
                        JSONArray msgArray = response.getJSONArray("class_cat");
                        ArrayList<String> classTypes = new ArrayList<>();
                        // The placeholder sits at index 0, and setupSubmitButton compares against
                        // its exact text, so the two must change together. Example: entries "X"
                        // and "Y" give ["Select class...", "X", "Y"].
                        classTypes.add(0, "Select class...");
                        for (int i = 0; i < msgArray.length(); i++) {
                            JSONObject c = msgArray.getJSONObject(i);
                            String jsonClassType = c.getString("class");
                            classTypes.add(i + 1, msgArray.getJSONObject(i).getString("class"));
                        }
                        classAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, classTypes);
                        classAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
                        classSpinner.setAdapter(classAdapter);

                        // The listener is attached only once an adapter exists. It does not skip
                        // position 0, so choosing the placeholder also sends a seat request with
                        // that text as the class.
                        setClassSelectionListener();
                    }
                } catch (JSONException exception) {
                    Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This request shows no loading overlay, so there is none to hide here.
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                Logger.logError("dddddError: ", error.getMessage());
            }
        });
        ApplicationController.getInstance().addToRequestQueue(request);
    }

    private ArrayAdapter berthAdapter;
    private Spinner berthSpinner;

    /**
     * Each class choice sends a second request with the same fields plus the chosen class, then
     * rebuilds the berth spinner from the reply. Quick successive choices each send their own
     * request, and whichever reply is handled last sets the berth list.
     */
    void setClassSelectionListener() {
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                final String trainNoString = prefs.getString("train_no_d", "");
                final String conAuthString = prefs.getString("con_auth_d", "");
                final String dayNoString = prefs.getString("day_no_d", "");
                final String fmStnString = prefs.getString("fm_stn_d", "");
                final String toStnString = prefs.getString("to_stn_d", "");

                final String selectedClass = classSpinner.getSelectedItem().toString().trim();

                // The overlay is hidden again in the success and error callbacks.
                loadingLayout.setVisibility(View.VISIBLE);

                JSONObject jsonBody = new JSONObject();
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] sKeys = cryptoUtil.generateKeys(getContext().getApplicationContext());
                try {
                    jsonBody.put("zero_Value", sKeys[0]);
                    jsonBody.put("negative_Value", sKeys[1]);
                    jsonBody.put("t1", getHasherValue("Devak", "", getContext()));
                    jsonBody.put("t2", getHasherValue("Vellanad", "", getContext()));

                    String android_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    jsonBody.put("positive_Value", android_id);

                    jsonBody.put("train_id", trainNoString);
                    jsonBody.put("cont_mco", conAuthString);
                    jsonBody.put("day_id", dayNoString);
                    jsonBody.put("fm_stn", fmStnString);
                    jsonBody.put("to_stn", toStnString);
                    jsonBody.put("class", selectedClass);
                } catch (JSONException ignored) {
                }

                String url = "https://portal.example/portal_api/ddQuota/seat_select.php?pipe=72";

                JsonObjectRequest request = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before the context check, so the overlay does not stay up when
                        // the fragment has already been detached.
                        loadingLayout.setVisibility(View.GONE);
                        if (getContext() == null) return;
                        try {
                            if (response.getString("success").equalsIgnoreCase("true")) {
                                // The berth reply reuses the "class_cat" key; only the "dd_quota"
                                // integer of its first entry is read.
                                JSONArray msgArray = response.getJSONArray("class_cat");
                                ArrayList<String> berth = new ArrayList<>();
                                berth.add(0, "Select no of Berth...");

                                int len = 0;
                                // Worked example: a dd_quota of 3 gives the placeholder, "1", "2"
                                // and "3". A dd_quota of 9 stops at "6" because of the break at 7.
                                // An empty array, 0 or a negative count leaves only the
                                // placeholder, which the submit check then rejects.
                                if(msgArray.length() > 0) {
                                    len = msgArray.getJSONObject(0).getInt("dd_quota");
                                }

                                // Offer one entry per available berth, at most six
                                for (int i = 1; i <= len; i++) {
                                    if(i == 7) break;
                                    berth.add(i, String.valueOf(i));
                                }
                                berthAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, berth);
                                berthAdapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
                                berthSpinner.setAdapter(berthAdapter);

                                // Runs after every successful berth reply. Each call sets a new
                                // click listener on the same button, replacing the previous one.
                                setupSubmitButton();
                            }
                        } catch (JSONException exception) {
                            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingLayout.setVisibility(View.GONE);
                        if (getContext() == null) return;
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                });
                ApplicationController.getInstance().addToRequestQueue(request);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Until this runs, the button has no listener from this class. Both spinners must be off their
     * placeholders; then a terms dialog opens, and only "I Agree" proceeds, using the values read
     * at click time.
     */
    void setupSubmitButton() {
        submitButton = getActivity().findViewById(R.id.btnApplyForm);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception in this handler is swallowed by the empty catch, so the click then
                // has no visible effect.
                try {
                    final String selectedClass = classSpinner.getSelectedItem().toString().trim();
                    final String selectedBerth = berthSpinner.getSelectedItem().toString().trim();
                    // These checks ignore case but otherwise need the exact texts added at index 0
                    // of each list.
                    if (selectedClass.equalsIgnoreCase("Select class...")) {
                        Toast.makeText(getContext(), "Select class", Toast.LENGTH_SHORT).show();
                    } else if (selectedBerth.equalsIgnoreCase("Select no of Berth...")) {
                        Toast.makeText(getContext(), "Select no of Berth", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons; "No" and any other dismissal
                                // leave the screen as it is.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        saveAndProceed(selectedClass, selectedBerth);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Terms & Conditions");
                        builder.setMessage("I hereby state that information provided by me in the form is legally correct as per records. I understand that this form is treated as normal application for DDQ, as through any other means. I understand that DDQ will be allotted as per existing rules. I understand that incase of medical and operational exigencies allotment of seats can be withdrawn. \n" + "I also hereby certify that passengers for which application is submitted are my legal dependants").setPositiveButton("I Agree", confirmListener).setNegativeButton("No", confirmListener).show();
                    }
                } catch (Exception ignored) {

                }
            }
        });
    }
}
