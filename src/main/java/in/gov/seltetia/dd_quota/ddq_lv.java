/*
 * Lists the user's quota bookings, fetched from a server and reloaded by pulling down the list.
 * When the view is created it sets the titles, shows the feedback button and loads the bookings.
 * The feedback button shows a quota dialog when the stored "ddLimit" value is longer than nine
 * characters, and opens the station form otherwise. loadBookings posts device and stored values,
 * turns each returned entry into a BookingDetails and binds them to the list; tapping a row opens
 * a detail fragment with that booking in its arguments.
 */
package in.gov.seltetia.dd_quota;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v7.app.AlertDialog;
import unnamed.BookingDetails;
import unnamed.CryptoUtil;
import unnamed.BookingArrayAdapter;
import unnamed.FeedbackItem;
import unnamed.TrainListAdapter;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A pull on swipeRefresh reaches an anonymous listener set in onViewCreated, and this class's
 * onRefresh does the same thing; both call loadBookings.
 */
public class ddq_lv  extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    SwipeRefreshLayout swipeRefresh;
    RelativeLayout progressLayout;
    final ArrayList<BookingDetails> bookings=new ArrayList<>();

    /**
     * Reads the "Hasher" private preferences through getContext(), so it may only run while the
     * fragment is attached; when detached, getContext() returns null and the lookup throws.
     */
    public String getHasherString(String key, String defaultValue){
        Context context = getContext();
        getContext();
        SharedPreferences preferences = context.getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        return preferences.getString(key,defaultValue);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ddq_lv, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // The progress view, toolbar and feedback button belong to the activity, while swipeRefresh
       // comes from this fragment's own view.
       progressLayout = getActivity().findViewById(R.id.progressLayout);
        getActivity().setTitle("DD Quota");
        Toolbar my_toolbar=getActivity().findViewById(R.id.my_toolbar);
        my_toolbar.setTitle("DD Quota");
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        FloatingActionButton feedback_fab = getActivity().findViewById(R.id.feedback_fab);
        feedback_fab.setVisibility(View.VISIBLE);
        feedback_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored value of ten or more characters shows the quota dialog. A missing key
                // gives the default "", of length 0, so the station form opens instead.
                String ddLimit=getHasherString("ddLimit","");
                if(ddLimit.length()>9) {
                    showQuotaDialog("","");
                }
                else {
                    Fragment stationForm = new ddq_fm_stn();
                    // The form replaces this list in main_content and goes on the back stack, so
                    // back returns here and rebuilds the view, which loads the bookings again.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content,stationForm).addToBackStack(null).commit();
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBookings();
            }


        });

        // onViewCreated runs each time the view is rebuilt, including a return from the back
        // stack, so each return fetches the list anew.
        loadBookings();
    }
    @Override
    public void onRefresh() {
        loadBookings();
    }

    /**
     * An empty title selects the default texts: the title "Quota Exceeded" and the "QuotaLimitMSG"
     * preference, with each '*' turned into a line break, so "a*b" shows as two lines. A non-empty
     * title keeps both arguments as given.
     */
    public void showQuotaDialog(String overline,String message){
        if(overline.length()==0){
            overline="Quota Exceeded";
            message=(getHasherString("QuotaLimitMSG",""));
            message=message.replace("*","\n");
        }

        AlertDialog quota_dialog= new AlertDialog.Builder(getContext()).create();
        quota_dialog.setTitle(overline);
        quota_dialog.setMessage(message);
        // Back presses and outside touches do not close the dialog; only the Okay button dismisses
        // it.
        quota_dialog.setCancelable(false);
        quota_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        quota_dialog.show();
    }
    void openBookingDetails(BookingDetails q){
        Fragment detail =new ddq_detail();
        Bundle b=new Bundle();
        // The booking travels to the detail fragment as a Serializable argument under
        // "DDQUOTA_BOOK_DETAILS", and the detail is pushed onto the back stack.
        b.putSerializable("DDQUOTA_BOOK_DETAILS",q);
        detail.setArguments(b);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content,detail).addToBackStack(null).commit();
    }


    public void loadBookings(){
        // Both lists are new on each call and the adapter is rebuilt from them, so a refresh
        // replaces the shown rows rather than adding to them.
        final ArrayList feedbackListItems = new ArrayList();
        final ArrayList<BookingDetails> bookings = new ArrayList<BookingDetails>();

        // The body carries the same fields as the station form's request, plus the "sree", "tree"
        // and "free" entries of the "Hasher" preferences.
        final JSONObject secret = new JSONObject();
        CryptoUtil crypt = new CryptoUtil();
        String[] strings = crypt.generateKeys(getContext().getApplicationContext());
        try{
            secret.put("zero_Value",strings[0]);
            secret.put("negative_Value",strings[1]);
            secret.put("t1",getHasherString("Devak",""));
            secret.put("t2",getHasherString("Vellanad",""));
            secret.put("positive_Value",  Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            secret.put("first_Value",  getHasherString("sree",""));
            secret.put("second_Value",getHasherString("tree",""));
            secret.put("third_Value",getHasherString("free",""));


        }
        catch (JSONException e) {

        }
        // The body is non-null, so Volley sends a POST, and the listeners run once the shared
        // queue completes it.
        JsonObjectRequest request = new JsonObjectRequest(
                "https://service.example/quota_api/ddQuota/DdquotaActivity.php?pipe=72",
                secret, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress view is hidden before the detached-screen check, so it clears even
                // when nothing is shown.
                progressLayout.setVisibility(View.GONE);
                // a list whose screen is gone (left, or under the next one) has nothing to show
                if (getView() == null) return;
                if(response != null){
                    try{
                        String status = response.getString("success");
                        // Any status other than "true" leaves the current list in place.
                        if(status.equalsIgnoreCase("true")){

                            // An empty "details" array skips the loop and binds an empty list.
                            JSONArray bookings_data = response.getJSONArray("details");

                            for (int i = 0; i < bookings_data.length(); i++) {
                                JSONObject booking_json=bookings_data.getJSONObject(i);

                                BookingDetails b = new BookingDetails();
                                // getString throws when a key is missing, which abandons the whole
                                // loop; the catch below then hides the progress view and the
                                // refresh spinner and shows the generic message.
                                b.setApplicationId(booking_json.getString("application_id"));
                                b.setTrainNo(booking_json.getString("train_no"));
                                b.setTrainName(booking_json.getString("train_name"));
                                b.setApplicationDate(booking_json.getString("application_dt"));
                                b.setContAuth(booking_json.getString("cont_auth"));
                                b.setPnr(booking_json.getString("pnr"));
                                b.setTravelClass(booking_json.getString("class"));

                                b.setNumberOfBerths(booking_json.getString("number_of_berths"));
                                b.setFmStn(booking_json.getString("fm_stn"));
                                b.setToStn(booking_json.getString("to_stn"));
                                b.setBdStn(booking_json.getString("bd_stn"));
                                b.setTypeOfTicket(booking_json.getString("type_of_ticket"));
                                b.setTravelDt(booking_json.getString("travel_dt"));

                                b.setStatus(booking_json.getString("status"));
                                b.setMobile(booking_json.getString("mobile"));

                                b.setContact(booking_json.getString("contact_number"));
                                b.setEmail(booking_json.getString("email"));


                                b.setP1Name(booking_json.getString("p1_name"));
                                b.setP2Name(booking_json.getString("p2_name"));
                                b.setP3Name(booking_json.getString("p3_name"));
                                b.setP4Name(booking_json.getString("p4_name"));
                                b.setP5Name(booking_json.getString("p5_name"));
                                b.setP6Name(booking_json.getString("p6_name"));

                                b.setP1Age(booking_json.getString("p1_age"));
                                b.setP2Age(booking_json.getString("p2_age"));
                                b.setP3Age(booking_json.getString("p3_age"));
                                b.setP4Age(booking_json.getString("p4_age"));
                                b.setP5Age(booking_json.getString("p5_age"));
                                b.setP6Age(booking_json.getString("p6_age"));

                                b.setP1Gender(booking_json.getString("p1_gender"));
                                b.setP2Gender(booking_json.getString("p2_gender"));
                                b.setP3Gender(booking_json.getString("p3_gender"));
                                b.setP4Gender(booking_json.getString("p4_gender"));
                                b.setP5Gender(booking_json.getString("p5_gender"));
                                b.setP6Gender(booking_json.getString("p6_gender"));

                                b.setP1Relation(booking_json.getString("p1_relation"));
                                b.setP2Relation(booking_json.getString("p2_relation"));
                                b.setP3Relation(booking_json.getString("p3_relation"));
                                b.setP4Relation(booking_json.getString("p4_relation"));
                                b.setP5Relation(booking_json.getString("p5_relation"));
                                b.setP6Relation(booking_json.getString("p6_relation"));

                                b.setP1ANo(booking_json.getString("p1_a_no"));
                                b.setP2ANo(booking_json.getString("p2_a_no"));
                                b.setP3ANo(booking_json.getString("p3_a_no"));
                                b.setP4ANo(booking_json.getString("p4_a_no"));
                                b.setP5ANo(booking_json.getString("p5_a_no"));
                                b.setP6ANo(booking_json.getString("p6_a_no"));
                                b.setRemark(booking_json.getString("remarks"));
                                b.setPhotoUrl(booking_json.getString("ticket_upload"));


                                // Bookings keep the server's order, so list position i maps to
                                // entry i of "details".
                                bookings.add(b);
                                FeedbackItem f1 = new FeedbackItem();
                                feedbackListItems.add(bookings);

                            }
                            // Stops the pull-to-refresh indicator once every entry has been
                            // parsed.
                            swipeRefresh.setRefreshing(false);
                            TrainListAdapter myAdapter = new TrainListAdapter(getContext(), feedbackListItems);

                            final ListView listView = getActivity().findViewById(R.id.myFeedbackListViews);
                            listView.setAdapter(myAdapter);


                            swipeRefresh.setRefreshing(false);

                            // This adapter replaces the one set just above, so the rows shown come
                            // from bookings, drawn with the feedback_item_dd layout.
                            BookingArrayAdapter adapter = new BookingArrayAdapter(getContext(), R.layout.feedback_item_dd, bookings);
                            listView.setAdapter(adapter);


                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> availableAdapter, View cellView, int position, long id) {
                                    BookingDetails listBooking = (BookingDetails) listView.getItemAtPosition(position);
                                    // The adapter's item at the tapped position is the
                                    // BookingDetails at that index in bookings, and that object is
                                    // passed on to the detail screen.
                                    BookingDetails booking = (BookingDetails) availableAdapter.getItemAtPosition(position);
                                    openBookingDetails(booking);

                                }
                            });
                        } else {
                            // A status other than "true" stops the refresh indicator and keeps the
                            // earlier rows on screen.
                            swipeRefresh.setRefreshing(false);
                            Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e) {
                        progressLayout.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getContext(),"Something went wrong!",Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress view and the refresh indicator are cleared before the context
                // check, so a failed request never leaves them showing, even after the fragment
                // has been detached.
                progressLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                if (getContext() == null) return;
                Toast.makeText(getContext(),"Check Internet",Toast.LENGTH_LONG).show();

            }
        });
        ApplicationController.getInstance().addToRequestQueue(request);
    }

}
