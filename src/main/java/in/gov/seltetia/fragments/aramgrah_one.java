/*
 * Loads station and category pairs from the server into an ordered map, fills the station spinner
 * from the map's keys, and rebuilds the category spinner whenever a station is picked. The two
 * date fields open a date picker that starts at today. search validates the choices and dates,
 * saves them with a synchronous commit, and pushes aramgrah_two into main_content on the back
 * stack. Index 0 of each spinner is a prompt, which is how search tells that nothing has been
 * chosen.
 */
package in.gov.seltetia.fragments;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.RequestManager;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

/**
 * The first page of a new guest-room application, opened by feedback_lv's + button on the
 * Aramgrah list: a station and category of the guest houses the server has, and the from and to
 * dates. They go to the default preferences ("station" and "cat" for aramgrah_two's search,
 * "fm_date" and "to_date" for the lodge), then aramgrah_two lists the matching guest houses.
 */
public class aramgrah_one extends Fragment {

    Spinner stationSpinner, catSpinner;
    EditText fromDate, toDate;
    // the categories of the guest houses at each station
    Map<String, List<String>> categories = new LinkedHashMap<>();

    public aramgrah_one() {
    }

    /** Loads the station and category of every guest house: a bare JSON array of stn, cat. */
    private void loadStations() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/api/guestRoom/Guestroomstationlist.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // Cleared first, so a later load replaces the previous stations
                            // instead of appending to them.
                            categories.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject row = jsonArray.getJSONObject(i);
                                // Example: the rows {stn A, cat X}, {stn B, cat Y} and {stn A, cat
                                // Z} give A→[X, Z] and B→[Y].
                                if (!categories.containsKey(row.getString("stn")))
                                    categories.put(row.getString("stn"), new ArrayList<String>());
                                categories.get(row.getString("stn")).add(row.getString("cat"));
                            }
                            // The adapter is only set after the whole array parses.
                            stationSpinner.setAdapter(choices("Select Station...", categories.keySet()));
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it sends the request, so the keys and the device's
                // ANDROID_ID are read at send time, not when the request is built.
                String[] keys = CryptoUtil.generateKeys(getContext().getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", aramgrah_two.getHasherValue("Devak", "", getContext()));
                params.put("t2", aramgrah_two.getHasherValue("Vellanad", "", getContext()));
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /** The prompt at index 0, then the choices. */
    private ArrayAdapter<String> choices(String prompt, Collection<String> values) {
        // The prompt goes into a copy, so the caller's collection, such as a list held in
        // categories, is not modified.
        List<String> list = new ArrayList<>(values);
        list.add(0, prompt);
        return new ArrayAdapter<>(getContext(), R.layout.spinner_text, list);
    }

    /** A date from today on, as yyyy-MM-dd, into the field. */
    private void pickDate(final EditText field) {
        // One Calendar supplies both the dialog's starting date and its minimum, so no day before
        // today can be picked.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is 0-based, hence the +1. Example: month index 0 and day 5
                // give "-01-05" after the four-digit year. The fixed widths keep the strings in
                // date order.
                field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.show();
    }

    private void search() {
        String from = fromDate.getText().toString();
        String to = toDate.getText().toString();
        // Position 0 is the prompt, so any position below 1 means nothing real is chosen; an empty
        // spinner reports -1.
        if (stationSpinner.getSelectedItemPosition() < 1) {
            Toast.makeText(getContext(), "Select Station...", Toast.LENGTH_SHORT).show();
        } else if (catSpinner.getSelectedItemPosition() < 1) {
            Toast.makeText(getContext(), "Select Category...", Toast.LENGTH_SHORT).show();
        } else if (from.isEmpty() || to.isEmpty()) {
            Toast.makeText(getContext(), "Select the from and to dates", Toast.LENGTH_SHORT).show();
        } else if (to.compareTo(from) < 0) {
            Toast.makeText(getContext(), "The to date cannot be before the from date", Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("station", stationSpinner.getSelectedItem().toString());
            editor.putString("cat", catSpinner.getSelectedItem().toString());
            editor.putString("fm_date", from);
            editor.putString("to_date", to);
            // commit writes synchronously, before the transaction below opens aramgrah_two.
            editor.commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new aramgrah_two())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aramgrah_one, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Book your Aramgrah");
        // Through MainActivity's findViewById this resolves to the activity's shared floating
        // button, which is hidden while this page shows.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        stationSpinner = view.findViewById(R.id.station_spinner);
        catSpinner = view.findViewById(R.id.cat_spinner);
        fromDate = view.findViewById(R.id.fm_date);
        toDate = view.findViewById(R.id.to_date);
        // Until a station is picked, the category spinner holds only its prompt, so search's
        // category check fails.
        catSpinner.setAdapter(choices("Select Category...", new ArrayList<String>()));
        // the categories offered are those of the chosen station's guest houses
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // For the prompt row, the lookup by the prompt text finds no list unless a station
                // has that exact name, so only the category prompt is offered.
                List<String> cats = categories.get(parent.getItemAtPosition(position).toString());
                catSpinner.setAdapter(choices("Select Category...", cats == null ? new ArrayList<String>() : cats));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(fromDate);
            }
        });
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(toDate);
            }
        });
        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Runs on every view creation, so coming back to this page reloads the stations from the
        // server.
        loadStations();
    }
}
