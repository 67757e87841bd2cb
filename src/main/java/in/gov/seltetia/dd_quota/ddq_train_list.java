/*
 * Fetches the trains for the saved source station and day, lists them, and opens ddq_detail_train
 * for the one tapped. onViewCreated hides the add button, looks up the progress overlay and calls
 * loadTrains. loadTrains queues a form-encoded POST whose parameters are built only when Volley
 * asks for them in getParams. The reply, a JSON array of trains, becomes TrainItem objects held in
 * trains and shown through TrainListAdapter. A tap stores the chosen train's number, cont_auth and
 * stations in the default preferences, and passes the item itself to the next screen as a
 * serialized argument.
 */
package in.gov.seltetia.dd_quota;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import unnamed.RequestManager;
import unnamed.CryptoUtil;
import unnamed.TrainListAdapter;
import unnamed.TrainItem;

public class ddq_train_list extends Fragment {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * After a reply is parsed, this holds the "no" field of the last train read.
     */
    int lastTrainNo;
    ListView trainListView;
    /**
     * The same list instance is handed to each new TrainListAdapter.
     */
    List<TrainItem> trains = new ArrayList<>();
    TrainListAdapter trainAdapter;
    /**
     * Progress overlay found through the activity in onViewCreated; it must be set before a reply
     * arrives, since both listeners hide it first.
     */
    RelativeLayout progressLayout;

    public ddq_train_list() {
        // Required empty public constructor
    }

    /**
     * Reads a string from the private "Hasher" preferences file, or returns defaultValue when the
     * key is absent.
     */
    public static String getHashedPref(String key, String defaultValue, Context context) {
        context.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Reads the station and day from the default preferences when called; getParams captures these
     * values, so later changes to the preferences do not affect this request.
     */
    public void loadTrains() {
        trainListView = getActivity().findViewById(R.id.list_trains);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        String fmStn = prefs.getString(getString(R.string.SIGN_FH) , "");
        String destStn = prefs.getString(getString(R.string.dest_stn) , "");
        // day_no_d is an empty string when unset, and is sent unchanged.
        String dayIdMain = prefs.getString("day_no_d" , "");
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://portal.example/api/ddQuota/searchtrain_list.php" ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before the detach check, so the overlay is cleared even when the
                        // fragment has since gone away.
                        progressLayout.setVisibility(View.GONE);
                        if (getContext() == null) return;
                        JSONArray dataArray = null;
                        try {
                            // If the body is not a JSON array, dataArray stays null. The
                            // NullPointerException from length() is then caught by the outer
                            // handler, which shows the generic message.
                            try {
                                dataArray = new JSONArray(response);
                            } catch (JSONException e) {

                            }
                            // An empty array sets no adapter and shows no message.
                            if(dataArray.length() >0){
                                try{
                                    // a view made again (Back) loads the trains again
                                    trains.clear();
                                    // If an element lacks a field, the inner catch ends the loop
                                    // there, and the trains parsed before it are still shown. For
                                    // example, with three trains where the second lacks
                                    // train_name, only the first is listed.
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject object = dataArray.getJSONObject(i);
                                        TrainItem item = new TrainItem();

                                        lastTrainNo=object.getInt("no");
                                        // The train number and the number both get train_no.
                                        item.setTrainNo(object.getString("train_no"));
                                        item.setNumber(object.getString("train_no"));
                                        item.setTrainName(object.getString("train_name"));
                                        item.setFromStation(object.getString("fm_stn"));
                                        item.setToStation(object.getString("to_stn"));
                                        item.setDayId(object.getString("day_id"));
                                        item.setContAuth(object.getString("cont_auth"));
                                        trains.add(item);
                                    }}catch(JSONException js){

                                }
                               // A fresh adapter is made for each reply, over the shared trains
                               // list.
                               trainAdapter = new TrainListAdapter(getActivity(), trains);
                               trainAdapter.notifyDataSetChanged();
                               trainListView.setAdapter(trainAdapter);
                                trainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Stores the tapped train under the keys train_no_d,
                                        // con_auth_d, fm_stn_d and to_stn_d; commit writes them
                                        // before the next screen starts.
                                        editor.putString("train_no_d", ((TrainItem)parent.getItemAtPosition(position)).getTrainNo());
                                        editor.putString("con_auth_d", ((TrainItem)parent.getItemAtPosition(position)).getContAuth());
                                        editor.putString("fm_stn_d", ((TrainItem)parent.getItemAtPosition(position)).getFromStation());
                                        editor.putString("to_stn_d", ((TrainItem)parent.getItemAtPosition(position)).getToStation());
                                        editor.commit();
                                        editor.apply();
                                        TrainItem item = (TrainItem) parent.getItemAtPosition(position);
                                        Fragment fragment = new ddq_detail_train();
                                        Bundle bundle = new Bundle();
                                        // putSerializable only accepts a Serializable, so
                                        // TrainItem must implement it.
                                        bundle.putSerializable("TRAINVIEW",item);
                                        fragment.setArguments(bundle);
                                        // The replace goes on the back stack, so Back returns to
                                        // this list.
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .replace(R.id.main_content, fragment)
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            // This catch covers every other failure in the block, so the overlay
                            // is hidden again and the generic message is shown.
                            progressLayout.setVisibility(View.GONE);
                            Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error shows the same connectivity message.
                        progressLayout.setVisibility(View.GONE);
                        if (getContext() == null) return;
                        Toast.makeText(getContext(),"Check Internet",Toast.LENGTH_LONG).show();
                    }
                }
        ){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                // offset is fixed at 0 here.
                params.put("offset",String.valueOf(0));
                CryptoUtil cryptoUtil = new CryptoUtil();
                // The two generated keys, the two Hasher values and the ANDROID_ID are the same
                // fields the passenger form sends.
                String[] keys = cryptoUtil.generateKeys(getContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                params.put("t1", getHashedPref("Devak", "", getContext()));
                params.put("t2", getHashedPref("Vellanad", "", getContext()));
                params.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                params.put("fm_stn",fmStn);
                params.put("day_id",dayIdMain);
                return params;
            }

        };
        RequestManager.getInstance(getContext()).addToRequestQueue(postRequest);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ddq_train_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are found through the activity; the add button is hidden on this screen.
        FloatingActionButton fab = getActivity().findViewById(R.id.add_passanger);
        progressLayout = getActivity().findViewById(R.id.progressLayout);
        fab.setVisibility(View.GONE);
        // Runs each time the view is made, so the trains are fetched afresh whenever the list is
        // shown.
        loadTrains();
    }

}
