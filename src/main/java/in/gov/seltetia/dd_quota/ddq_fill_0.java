/*
 * Second form step: shows the train, class and berth chosen earlier, takes a PNR and a destination
 * station, and loads ticket types from the server. onViewCreated hides the floating button and
 * calls initViews. initViews fills the read-only views from default preferences, installs the PNR
 * formatter and calls loadTicketTypes. Only a successful ticket-type reply wires the Next button.
 * Next stores the entries under string-resource keys and, if they pass its checks, replaces this
 * screen with ddq_passangers. prefs and editor, set in initViews, are shared by these steps.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import unnamed.SubmissionTypeHolder;

public class ddq_fill_0 extends Fragment {

    /**
     * One holder is appended per ticket type on each successful load, and the list is not cleared
     * here.
     */
    private ArrayList<SubmissionTypeHolder> ticketTypes = new ArrayList<>();
    private ArrayAdapter ticketAdapter;
    private Spinner ticketSpinner;
    /**
     * classView and berthView, bound to tv_train_d and tv_cont_auth_d, show the stored class and
     * berth count.
     */
    private TextView applnDateView, trainNoView, fromStationView, toStationView, classView, berthView;
    private EditText pnrEdit, destEdit;

    RelativeLayout loadingLayout;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Reads from the private "Hasher" preference file and returns defaultValue when the key is absent.
     */
    public static String getHasherValue(String key, String defaultValue, Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Views are looked up through the activity. The preference reads below show values only after
     * ddq_detail_train.saveAndProceed has written them.
     */
    void initViews() {
        loadingLayout = getActivity().findViewById(R.id.loadingLayout);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        ticketSpinner = getActivity().findViewById(R.id.spnrTicket);

        trainNoView = getActivity().findViewById(R.id.tv_train_no_d);
        fromStationView = getActivity().findViewById(R.id.tv_fm_stn_d);
        toStationView = getActivity().findViewById(R.id.tv_to_stn);
        applnDateView = getActivity().findViewById(R.id.tv_dt_appl);
        fromStationView = getActivity().findViewById(R.id.tv_fm_stn_d);
        pnrEdit = getActivity().findViewById(R.id.edtPNR);
        destEdit = getActivity().findViewById(R.id.edtDestStn);
        classView = getActivity().findViewById(R.id.tv_train_d);
        berthView = getActivity().findViewById(R.id.tv_cont_auth_d);

        // Read under the same string-resource keys that ddq_detail_train writes; a missing value
        // shows as "". "to_stn_d" and "dt_appln" are plain keys that this class does not write.
        trainNoView.setText(prefs.getString(getString(R.string.train_no_dd), ""));
        fromStationView.setText(prefs.getString(getString(R.string.fm_stn_dd), ""));
        toStationView.setText(prefs.getString("to_stn_d", ""));
        classView.setText(prefs.getString(getString(R.string.class_dd), ""));
        berthView.setText(prefs.getString(getString(R.string.seat_dd), ""));
        applnDateView.setText(prefs.getString("dt_appln", ""));

        editor.commit();

        // Inserts a dash after the first three PNR digits and hides the keyboard once the PNR is complete
        pnrEdit.addTextChangedListener(new TextWatcher() {
            // Length before each edit, so afterTextChanged can tell typing from deleting.
            int previousTextLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String previousString = pnrEdit.getText().toString();
                previousTextLength = previousString.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.length();
                // Typing the third character grows the length from 2 to 3, so "123" becomes "123-"
                // with the cursor at 4. The setText call re-enters this watcher with lengths 3 and
                // 4, which match neither check. Deleting the dash drops the length from 4 to 3, so
                // no dash is re-added and the user can edit past it.
                if (previousTextLength < textLength && textLength == 3) {
                    String previousString = pnrEdit.getText().toString();
                    pnrEdit.setText(previousString + "-");
                    pnrEdit.setSelection(textLength + 1);
                }
                // 11 characters means three before the dash, the dash and seven after it. That is
                // also the minimum length the Next button accepts. Whenever the text is that long
                // after an edit, the soft keyboard is hidden.
                if (textLength == 11) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });

        loadTicketTypes();
    }

    /**
     * Sends only the device and key fields, with no route data. Each "type_ticket" entry's "type"
     * is listed under a placeholder. Unlike the class request in ddq_detail_train, a "success"
     * other than "true" shows a toast here.
     */
    public void loadTicketTypes() {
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
        } catch (JSONException ignored) {
        }

        String url = "https://portal.example/portal_api/ddQuota/getTicketType.php?pipe=72";

        JsonObjectRequest request = new JsonObjectRequest(url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This fragment never shows the overlay itself; hiding it here clears one left
                // visible by an earlier screen.
                loadingLayout.setVisibility(View.GONE);
                if (getContext() == null) return;
                try {
                    if (response.getString("success").equalsIgnoreCase("true")) {
                        JSONArray msgArray = response.getJSONArray("type_ticket");
                        ArrayList<String> ticketStrings = new ArrayList<>();
                        ticketStrings.add(0, "Select Type of Ticket...");
                        for (int i = 0; i < msgArray.length(); i++) {
                            ticketTypes.add(new SubmissionTypeHolder(msgArray.getJSONObject(i).getString("type")));
                            ticketStrings.add(i + 1, msgArray.getJSONObject(i).getString("type"));
                        }
                        ticketAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, ticketStrings);
                        ticketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ticketSpinner.setAdapter(ticketAdapter);

                        // The Next button gets its listener only here, so after a failed load it
                        // keeps whatever listener it had before.
                        setupSubmitButton();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception exception) {
                    // Catches any exception, not just JSON ones, and puts its message before the
                    // toast text.
                    Toast.makeText(getContext(), exception.getMessage() + "Something went wrong!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
            }
        });
        ApplicationController.getInstance().addToRequestQueue(request);
    }

    /**
     * On every click the three entries are written to preferences first, even when a later check
     * stops the user. The checks run in order: the "Complete Pers Expense" type opens a notice,
     * then PNR length, then a blank destination, then the ticket placeholder. Only a click that
     * passes all of them moves on.
     */
    void setupSubmitButton() {
        Button btnNext = getActivity().findViewById(R.id.btnTickProceedNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never null once the adapter is set, because the placeholder is always its first
                // item.
                final String selectedTicketString = ticketSpinner.getSelectedItem().toString().trim();

                editor.putString(getString(R.string.pnr_dd), pnrEdit.getText().toString().trim());
                editor.putString(getString(R.string.destination_station_dd), destEdit.getText().toString().trim());
                editor.putString(getString(R.string.ticket_type_dd), selectedTicketString);
                editor.apply();
                editor.commit();
                // A new fragment is made on each click but is used only in the branch that
                // proceeds.
                ddq_passangers ddq_passanger = new ddq_passangers();


                // Compared, ignoring case, against the server-supplied type text. A match stops
                // here even when the PNR and destination are valid.
                if (selectedTicketString.equalsIgnoreCase("Complete Pers Expense")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Online DD Quota application for tickets completely paid by user is under development. You can apply only for tickets purchased on Free Warrant/CV/Form D");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog msgAlert = builder.create();
                    msgAlert.show();
                }

                else if (pnrEdit.length() < 11) {
                    Toast.makeText(getContext(), "Enter Valid PNR number.", Toast.LENGTH_LONG).show();
                } else if (destEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getContext(), "Please enter destination station.", Toast.LENGTH_LONG).show();
                } else if (!selectedTicketString.equalsIgnoreCase("Select Type of Ticket...")) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, ddq_passanger).addToBackStack(null).commit();
                } else {
                    Toast.makeText(getContext(), "Select Type of Ticket", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ddq_no_ticket_0, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The floating button is an activity view, and it is hidden again here as in the previous
        // step.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        initViews();
    }
}
