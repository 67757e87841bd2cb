/*
 * Shows a form where the user picks a departure station and a travel date, then moves on to the
 * train list. When the view is created it hides the activity's feedback button and calls
 * loadStations. loadStations wires a date picker limited to today through 30 days ahead and posts
 * a request to the station service. A successful reply fills the station spinner and only then
 * wires the proceed button. Values go into default shared preferences through one shared editor:
 * the date listener only stages them, and the proceed click commits everything before it checks
 * the choices and navigates.
 */
package in.gov.seltetia.dd_quota;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import unnamed.SubmissionTypeHolder;
import com.android.volley.VolleyError;

public class ddq_fm_stn extends Fragment{

    private SharedPreferences prefs;
    /**
     * Shared by the date listener, which only stages values, and the proceed handler, whose commit
     * writes them all to storage.
     */
    private SharedPreferences.Editor editor;

    ImageLoader requestQueue = ApplicationController.getInstance().getImageLoader();
    TextView dateField;

    private ArrayAdapter stationAdapter;

    /**
     * One SubmissionTypeHolder per station name from the last successful reply, kept in reply
     * order; it is cleared before each refill so a repeated load does not duplicate entries.
     */
    private ArrayList<SubmissionTypeHolder> stations = new ArrayList<>();
    private Spinner stationSpinner;

    RelativeLayout progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ddq_fm_stn,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FloatingActionButton feedback_fab = getActivity().findViewById(R.id.feedback_fab);
        // The button belongs to the host activity and stays hidden while this form shows; the
        // bookings list makes it visible again in its own onViewCreated.
        feedback_fab.setVisibility(View.GONE);

        loadStations();
    }

    public void loadStations(){
        // Every widget here is looked up on the activity, not on this fragment's view, so this
        // must run after the layout is attached, as it does from onViewCreated.
        progressLayout=getActivity().findViewById(R.id.progressLayout);


        stationSpinner=getActivity().findViewById(R.id.station_spn);

        prefs= PreferenceManager.getDefaultSharedPreferences(getContext());
        editor=prefs.edit();

        dateField=(EditText)getActivity().findViewById(R.id.DateField);
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar= Calendar.getInstance();

                int year=calendar.get(Calendar.YEAR);
                int month=calendar.get(Calendar.MONTH);
                int day=calendar.get(Calendar.DAY_OF_MONTH);

                // The dialog opens on today's date and reports through dateSetListener, which is
                // assigned further down in loadStations, before any click can reach this handler.
                DatePickerDialog datePickerDialog=new DatePickerDialog(getContext(),
                        android.R.style.Theme_DeviceDefault_Light, dateSetListener, year, month, day);

                //set min date as the start of the current day
                Date now = calendar.getTime();
                long nowMillis = now.getTime();
                // Epoch milliseconds with the zone's offset added, modulo one day (86,400,000), give
                // the time since the last local midnight. For example, 90,000,000 in UTC leaves
                // 3,600,000, so the minimum becomes 86,400,000.
                long sinceMidnight = (nowMillis + calendar.getTimeZone().getOffset(nowMillis)) % (24 * 60 * 60 * 1000L);
                datePickerDialog.getDatePicker().setMinDate(nowMillis-sinceMidnight);

                // calendar still holds the current time, so adding 30 days and subtracting the
                // same sinceMidnight moves the upper bound back to the start of that later day;
                // with sinceMidnight at 3,600,000 both bounds move back one hour.
                calendar.add(Calendar.DATE,30); //max date is 30 days ahead
                Date maxDate=calendar.getTime();

                datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime()-sinceMidnight);

                datePickerDialog.show();
            }
        });
        dateSetListener=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {


                // A fresh Calendar, set to the picked day at midnight, is used only to find that
                // day's weekday.
                Calendar calendar = Calendar.getInstance();

                calendar.set(year,month,day,0,0,0);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives the 0 to 6 range
                // that dayOfWeekCode accepts; a Tuesday, 3, becomes "2".
                String day_no_d= dayOfWeekCode(calendar.get(Calendar.DAY_OF_WEEK)-1);

                // The picker's month is zero-based, hence month+1, and neither string is
                // zero-padded: day 7 with month index 0 gives "7-1-" followed by the year for
                // display, and the year followed by "-1-7" for the insert form.
                String dt_appln = String.valueOf(day)+"-"+String.valueOf(month+1)+"-"+String.valueOf(year);
                String dt_appln_insert = String.valueOf(year)+"-"+String.valueOf(month+1)+"-"+String.valueOf(day);
                // These puts are not committed here; they are written only when the proceed button
                // calls commit, so picking a date and leaving the form never saves them.
                editor.putString("day_no_d",day_no_d);
                editor.putString("dt_appln",dt_appln);
                editor.putString("dt_appln_insert",dt_appln_insert);
                dateField.setText(dt_appln);
            }
        };



        // The request body holds the first two values from generateKeys, the "Devak" and
        // "Vellanad" entries of the "Hasher" preferences (empty when absent), and the device's
        // ANDROID_ID.
        JSONObject secret = new JSONObject();
        CryptoUtil crypt = new CryptoUtil();
        String[] strings = crypt.generateKeys(getContext().getApplicationContext());
        // If a put throws JSONException, the catch ignores it and the request still goes out with
        // only the fields added before the failure.
        try{
            secret.put("zero_Value",strings[0]);
            secret.put("negative_Value",strings[1]);
            secret.put("t1",getHasherString("Devak","",getContext()));
            secret.put("t2",getHasherString("Vellanad","",getContext()));
            secret.put("positive_Value",  Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        }
        catch (JSONException e) {
        }
        // Because the body is non-null, Volley's JsonObjectRequest sends it as a POST.
        JsonObjectRequest request = new JsonObjectRequest(
            "https://service.example/quota_api/ddQuota/getFmstn.php?pipe=72",
                secret, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress view is hidden first, so it clears even when the fragment has been
                // detached and the next line returns.
                progressLayout.setVisibility(View.GONE);
                if (getContext() == null) return;
                if(response != null){
                    try{
                        String status = response.getString("success");
                        if(status.equalsIgnoreCase("true")){
                            try {
                                stations.clear();
                            }catch (Exception e)
                            {
                            }
                            JSONArray data = response.getJSONArray("fm_stn");
                            // This local list of names shadows the field, and the placeholder at
                            // index 0 pushes every station down by one, so a reply with three
                            // stations fills four spinner entries.
                            ArrayList<String> stations = new ArrayList<String>();
                            stations.add(0,"Select From Station...");
                            for (int i = 0; i < data.length(); i++){
                                // ddq_fm_stn.this reaches the field list, which gets one holder
                                // per name in the same order as the spinner entries after the
                                // placeholder.
                                ddq_fm_stn.this.stations.add(new SubmissionTypeHolder(data.getJSONObject(i).getString("fm_stn")));
                                stations.add(i+1,data.getJSONObject(i).getString("fm_stn"));
                            }
                            stationAdapter = new ArrayAdapter<String>(getContext(),
                                    R.layout.support_simple_spinner_dropdown_item,stations);

                            stationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // After the adapter is set, the placeholder is the selected entry, and
                            // setupSubmitButton treats it as no station chosen.
                            stationSpinner.setAdapter(stationAdapter);

                            String frm_date=dateField.getText().toString().trim();
                            String frm_sta=stationSpinner.getSelectedItem().toString().trim();

                                // The proceed button gets its click handler only here, after a
                                // successful load, so the spinner it reads already has an adapter
                                // and a selection.
                                setupSubmitButton();



                        }else if(status.equalsIgnoreCase("false")){
                            Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                        }
                        else{
                            Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                progressLayout.setVisibility(View.GONE);
            }
        });

        // The request joins the application-wide Volley queue, and one of the two listeners above
        // runs when it completes.
        ApplicationController.getInstance().addToRequestQueue(request);
    }
    /**
     * On a click, the station and date are written and committed before they are checked, together
     * with the strings the date listener staged. The placeholder check comes first, then the
     * empty-date check, and only when both pass is the train list shown, with this form kept on
     * the back stack.
     */
    public  void setupSubmitButton(){
        Button proceed=getActivity().findViewById(R.id.btn_proceed);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = dateField.getText().toString().trim();
                String station = stationSpinner.getSelectedItem().toString().trim();


                editor.putString(getString(R.string.train_name),station);
                editor.putString(getString(R.string.dt_appn),date);
                editor.commit();

                Fragment trainList = new ddq_train_list();
                if(station.contentEquals("Select From Station...")){

                    Toast.makeText(getContext(),"Select From Station...",Toast.LENGTH_LONG).show();
                }
                else {
                    if(date.equalsIgnoreCase("")){
                        Toast.makeText(getContext(),"Select Date...",Toast.LENGTH_LONG).show();
                    }
                    else
                        {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content,trainList).addToBackStack(null).commit();
                    }
                }

            }
        });
    }
    /**
     * Returns the string stored under key in the app's private "Hasher" preferences, or
     * defaultValue when the key is absent; the caller supplies the context.
     */
    public static String getHasherString(String key, String defaultValue, Context context)
    {
        context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        return preferences.getString(key,defaultValue);
    }
    // maps a zero-based day of week (0 = Sunday) to its code
    private String dayOfWeekCode(int dayOfWeek) {
        // Any argument outside 0 to 6 leaves this empty string as the result.
        String dow="";
        Log.e("Fragment","dayOfWeek : "+dayOfWeek);
        if (dayOfWeek == 0) {
            dow = "0";
        } else if (dayOfWeek == 1) {
            dow = "1";
        } else if (dayOfWeek == 2) {
            dow = "2";
        }  else if (dayOfWeek == 3) {
            dow = "3";
        } else if (dayOfWeek == 4) {
            dow = "4";
        } else if (dayOfWeek == 5) {
            dow = "5";
        }
        else if (dayOfWeek == 6) {
            dow = "6";
        }
        return dow;
    }
    /**
     * Assigned in loadStations after the date field's click handler is set; that handler reads it
     * only when a click builds the dialog, by which time it holds the listener.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
}
