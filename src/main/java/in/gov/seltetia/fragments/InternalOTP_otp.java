/*
 * Collects a one-time password, typed by the user or filled in from a local "otp" broadcast, and
 * checks it against the value stored under "otp2" in the "Hasher" preferences. On a match it posts
 * the saved form chosen by the integer mode to the matching server endpoint. onViewCreated reads
 * the mode, wires the buttons and starts the resend countdown. verifyOtp picks the endpoint and
 * hands off to submitForm, which builds the POST body from the default preferences and Hasher
 * values and, when the reply's decrypted id matches, clears the saved form and returns through
 * goToMain. resendOtp clears the stored OTP values and stores the new ones only when the user
 * acknowledges its dialog.
 */
package in.gov.seltetia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.LocalBroadcastManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import unnamed.CryptoUtil;

/**
 * Holds the view references, the current mode and several SharedPreferences handles; submitForm
 * reassigns the handles on every call, so their earlier values do not carry into a submission.
 */
public class InternalOTP_otp extends Fragment {

    private EditText otpInput;
    private Button submitButton;
    private Button mobileButton;
    private Button feedbackButton;
    private SharedPreferences ticketPrefs , defaultPrefs;
    private SharedPreferences.Editor ticketPrefsEditor, defaultPrefsEditor;
    /**
     * Counts resend requests on this fragment instance. startResendCountdown starts a new wait
     * only while this is below 2, so the user gets at most two resends, and the limit message
     * appears after the second one.
     */
    int resendCount = 0;
    /**
     * Label whose layout text gets the transaction id, read from "otp3", appended once when the
     * view is created.
     */
    TextView transactionLabel;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.internal_otp_otp,container,false);
    }
    /**
     * Form selector read from the Hasher key "mode" in onViewCreated. Values 1 to 5 choose the
     * endpoint and the title; with any other value a correct OTP does nothing.
     */
    int mode=0;

    /**
     * submitForm assigns mainPrefs, viewPrefs, ticketPrefs, defaultPrefs and roomPrefs to the same
     * default SharedPreferences, so clearing through any one of them empties the whole default
     * file.
     */
    SharedPreferences mainPrefs;
    SharedPreferences.Editor mainPrefsEditor;
    private SharedPreferences roomPrefs;
    private SharedPreferences.Editor roomPrefsEditor;

    SharedPreferences viewPrefs;
    SharedPreferences.Editor viewPrefsEditor;

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so OTP broadcasts that arrive while the
        // fragment is paused are not delivered to it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(otpReceiver);
    }

    @Override
    public void onResume() {
        // Listens only for local broadcasts with the action "otp" sent through
        // LocalBroadcastManager inside this app.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(otpReceiver, new IntentFilter("otp"));
        super.onResume();
    }
    /**
     * Reads a string from the private "SHARED_PREFERENCE_DATA" file and returns an empty string
     * when the key is absent. The MES complaint form takes some of its fields from here instead of
     * from the default preferences.
     */
    public static String readPref(Context c,String k) {
        return c.getSharedPreferences("SHARED_PREFERENCE_DATA",Context.MODE_PRIVATE).getString(k,"");

    }
    /**
     * Compresses the bitmap at JPEG quality 100 into memory and returns it as Base64 text.
     * Base64.DEFAULT wraps the output into lines, so the posted value contains newlines. A null
     * bitmap throws NullPointerException at compress.
     */
    private String encodeImage(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Always disables and restyles the resend button first. For ct 0 or 1 it then starts a
     * 90-second countdown; for ct 2 or more it shows the limit message and leaves the button
     * disabled.
     */
    private void startResendCountdown(int ct){
        resendButton.setEnabled(false);
        resendButton.setTypeface(null, Typeface.BOLD_ITALIC);
        resendButton.setTextColor(Color.rgb(255,166,166));

        if(ct<2) {
            // Runs 90000 ms in total and ticks every 1000 ms. onTick shows whole seconds through
            // integer division, so 45300 ms left displays as 45s.
            CountDownTimer waitTimer = new CountDownTimer(90000, 1000) {

                public void onTick(long millisUntilFinished) {
                    resendButton.setText("You can resend OTP after : " + millisUntilFinished / 1000 + "s");
                }

                // Only onFinish re-enables the button, so a resend is possible only after the full
                // wait has elapsed.
                public void onFinish() {
                    resendButton.setTextColor(Color.WHITE);
                    resendButton.setTypeface(null, Typeface.NORMAL);
                    resendButton.setText("Click here to resend OTP");
                    resendButton.setEnabled(true);
                }
            }.start();
        }else {
            // The button was disabled above, so once the limit is reached it stays disabled for
            // the life of this view.
            resendButton.setText("Sorry OTP resending limit exceeded.");
        }
    }

    public String getHashValue(String k,String v) {
        // reads a value from the Hasher preferences
        SharedPreferences prefs = getActivity().getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        // Returns v when the key is absent. Most callers pass "", while onViewCreated passes "0"
        // for "mode" so that parsing succeeds on first use.
        return prefs.getString(k,v);
    }

    /**
     * Trims and lowercases both the input and the stored "otp2" before comparing them. On a match
     * it maps mode to an endpoint, a mode number and a form type, then calls submitForm. For
     * example, mode 3 gives the ddQuota endpoint, 16 and form type 3. On a mismatch it shows an
     * alert.
     */
    public void verifyOtp(){
        int modeToSubmit;
        int formTypeToSubmit;
        String url;

        // The length check comes first so that an empty input cannot match an empty stored value.
        // The stored value is empty between resendOtp clearing it and the user confirming the new
        // OTP.
        if(getHashValue("otp2","").trim().length()>0 && getHashValue("otp2","").toLowerCase().trim().equals(otpInput.getText().toString().toLowerCase().trim())){
            // OTP INPUT IF CORRECT
            if(mode==5){
             url = "https://seltetia.gov.in/seltetia_api/feedback/addRecord.php";
             modeToSubmit = 18;
             formTypeToSubmit=5;
            } else if (mode==1){
                url = "https://seltetia.gov.in/seltetia_api/grievance/Grievanceadd_record.php";
                modeToSubmit=15;
                formTypeToSubmit=1;
            } else if(mode==3){
                url = "https://seltetia.gov.in/seltetia_api/ddQuota/ddQuotaLodge.php";
                modeToSubmit=16;
                formTypeToSubmit = mode;
            } else if(mode==2) {
                url = "https://seltetia.gov.in/seltetia_api/mesComplaint/complaintlodge.php";
                modeToSubmit=15;
                formTypeToSubmit = mode;
            } else if(mode==4){
                url = "https://seltetia.gov.in/seltetia_api/guestRoom/addRecord.php";
                modeToSubmit=17;
                formTypeToSubmit = mode;
            } else
                return;

            // spinner and file are passed empty. formTypeToSubmit alone decides which fields are
            // posted and which preferences are cleared after success.
            submitForm(modeToSubmit,"","",formTypeToSubmit,url,getContext());
        }else{
            // IF WRONG

            AlertDialog.Builder builder;
            // The Material alert theme exists only from API 21 on, so older devices fall back to
            // the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            // Dismissing the alert leaves the typed input in place, so the user can correct it and
            // submit again.
            builder.setTitle("Wrong OTP")
                    .setMessage("You have entered and wrong OTP.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

    }

    /**
     * Shows a blocking progress dialog, queues a Volley POST to url and returns at once; the reply
     * is handled asynchronously in the listeners. The body is built in getParams when Volley sends
     * the request, so preference values are read at send time, not when this method is called.
     */
    public void submitForm(final int modee , final String spinner , final String file, final int formTypeFinal, final String url,final Context context){

        // loading preferences
        mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The editors obtained here are used by the success handler to clear the saved form data.
        mainPrefsEditor = mainPrefs.edit();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefsEditor = defaultPrefs.edit();

        viewPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        viewPrefsEditor = viewPrefs.edit();

        ticketPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        ticketPrefsEditor = ticketPrefs.edit();

        roomPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        roomPrefsEditor = roomPrefs.edit();

        // Decryptor obj
        final CryptoUtil cryptoUtil = new CryptoUtil();

        // Create a progress dialog
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("Preparing");
        dialog.setMessage("Please Wait.....");
        // The dialog cannot be dismissed by the user, so every reply and error path has to cancel
        // it or the screen stays blocked.
        dialog.setCancelable(false);
        dialog.show();

        // begin request

        StringRequest stringRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The dialog is cancelled before parsing, so a malformed reply still leaves the
                // screen usable.
                dialog.cancel();
                try {
                    // The reply must be a JSON array whose first object carries "Status", and also
                    // "flag" and "decr" on success or "Message" on rejection. A non-array body or
                    // a missing key throws JSONException, which is caught below.
                    JSONArray jArray = new JSONArray(response);
                    JSONObject jData = jArray.getJSONObject(0);

                    // "Status" must equal "Yes" exactly. Any other value counts as a rejection,
                    // and the server's "Message" is shown.
                    if(jData.getString("Status").equals("Yes") ){
                        Toast.makeText(getContext(), "Successfully Submitted", Toast.LENGTH_SHORT).show();
                        // Clearing "imgURI" keeps the same photo from being attached to the next
                        // submission. getParams attaches an image only when this value is longer
                        // than 9 characters.
                        putHashValue("imgURI","");

                        // get number to decrypt
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        // The numeric "flag" plus 5550000000 becomes a decimal string used as the
                        // key to decrypt "decr". For example, flag "42" gives the key
                        // "5550000042". BigInteger is used so that large flags do not overflow.
                        BigInteger keyNum = new BigInteger(jData.getString("flag")).add(new BigInteger("5550000000"));
                        // the saved form is cleared only when the decrypted ids match
                        try {
                            // Each branch repeats one test: the id decrypted from the stored
                            // "sree" with the key obtained by decrypting "tree" must equal "decr"
                            // decrypted with keyNum. Only then is the form's data cleared.
                            if(formTypeFinal == 3 ){
                                // decrypt
                                if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                        .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum)))){
                                    // Both calls clear the same default preferences file. commit
                                    // writes synchronously, so the data is gone before goToMain
                                    // restarts the activity.
                                    ticketPrefs.edit().clear().commit();
                                    ticketPrefsEditor.clear().commit();
                                }

                            } else if (formTypeFinal==2){
                                // decrypt the correct keys
                                if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                        .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum)))){
                                    //delete entry
                                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    // Only the default preferences are cleared here. The MES
                                    // fields read from "SHARED_PREFERENCE_DATA" through readPref
                                    // are left in place.
                                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                                    editor.clear().commit();
                                    defaultSharedPreferences.edit().clear().commit();
                                }
                            } else if (formTypeFinal==5) {
                                // decrypt the correct keys
                                if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                        .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum)))){
                                    //delete entry
                                    mainPrefs.edit().clear().commit();
                                    // Form types 5 and 1 are handled identically, by clearing the
                                    // default preferences through mainPrefs.
                                    mainPrefsEditor.clear().commit();
                                }
                            }  else if (formTypeFinal==1) {
                                // decrypt the correct keys
                                if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                        .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum)))){
                                    //delete entry
                                    mainPrefs.edit().clear().commit();
                                    mainPrefsEditor.clear().commit();
                                }
                            }
                            // This check stands outside the else-if chain, but no earlier branch
                            // matches 4, so only this block acts for guest-room bookings.
                            if(formTypeFinal == 4){
                                if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                        .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum)))){
                                    // A fresh editor is taken from roomPrefs, which also refers to
                                    // the default preferences, so the same file is cleared.
                                    roomPrefsEditor = roomPrefs.edit();
                                    roomPrefsEditor.clear().commit();
                                    roomPrefs.edit().clear().commit();
                                }
                            }

                            // The comparison is run once more to decide whether to leave the
                            // screen. If it fails, or decryption throws into the empty catch, the
                            // user stays here and the saved form is kept.
                            if(cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")))
                                    .equals(CryptoUtil.decryptWithKey(jData.getString("decr"),String.valueOf(keyNum))))
                                goToMain();

                        }  catch(Exception e){

                        }

                    }else{

                        // On rejection the saved data is kept so the user can retry after reading
                        // the server's message.
                        Toast.makeText(context, jData.getString("Message"),Toast.LENGTH_LONG).show();

                        dialog.cancel();

                    }

                } catch (JSONException e) {
                    // A malformed reply only logs the error and closes the dialog; the user sees
                    // no message and stays on this screen.
                    e.printStackTrace();
                    dialog.cancel();

                }
            }
        }, new Response.ErrorListener() {

            // Network failures, timeouts after the retry and HTTP error statuses all end here.
            // Saved form data and OTP values are left untouched.
            @Override
            public void onErrorResponse(VolleyError error) {
                // On Error

                Toast.makeText(getContext(),error.getMessage()+"Check Internet !",Toast.LENGTH_LONG).show();

                dialog.cancel();
            }
        })
        {
            // Only the block matching formTypeFinal adds form fields. The key, device and image
            // fields further down are added for every form type. Missing preference values are
            // posted as empty strings.
            @Override
            protected Map<String,String> getParams(){
                // Posting params to post url
                Map<String, String> params = new HashMap<String,String>();

                // Feedback form: details text, two spinner choices and the stored image string
                // under the saved_image_path_feedback key, plus the raw "sree", "tree" and "free"
                // Hasher values.
                if(formTypeFinal==5){

                    String details = mainPrefs.getString("details","");
                    String spinner1 = mainPrefs.getString("spinner1","");
                    String spinner2 = mainPrefs.getString("spinner2","");
                    String imageToSubmit = mainPrefs.getString(context.getString(R.string.saved_image_path_feedback),"");

                    params.put("details", details);
                    params.put("spinner1", spinner1);
                    params.put("spinner2", spinner2);
                    params.put("imgcode",imageToSubmit);
                    params.put("Mobile","");

                    //  Login credentials encrypted with keys
                    params.put("first_Value",getHashValue("sree",""));
                    params.put("second_Value",getHashValue("tree",""));
                    params.put("third_Value",getHashValue("free",""));
                }

                // Grievance form: reads the same image key as feedback but posts it as "strImage",
                // with the subject stored under the plain key "subject".
                if(formTypeFinal==1){

                    String grievance_sugg = mainPrefs.getString("grievance_sugg","");
                    String grievance_type = mainPrefs.getString("grievance_type","");
                    String grievance_details = mainPrefs.getString("grievance_details","");
                    String grievance_subject = mainPrefs.getString("subject","");
                    String imageToSubmit = mainPrefs.getString(context.getString(R.string.saved_image_path_feedback),"");

                    params.put("subject", grievance_subject);
                    params.put("details", grievance_details);
                    params.put("griev_sugg", grievance_sugg);
                    params.put("griev_type", grievance_type);
                    params.put("strImage", imageToSubmit);
                    params.put("mobile","");

                    //  Login credentials encrypted with keys
                    params.put("first_Value",getHashValue("sree",""));
                    params.put("second_Value",getHashValue("tree",""));
                    params.put("third_Value",getHashValue("free",""));
                }

                // MES complaint: stn, colony, du_name and maint_agency come from
                // "SHARED_PREFERENCE_DATA" through readPref, while complaint type, complaint text,
                // mobile and upload come from the default preferences.
                if(formTypeFinal==2){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor prefsEditor = prefs.edit();


                    String username = cryptoUtil.decryptWithKey(getHashValue("free",""),CryptoUtil.decrypt(getHashValue("tree","")));
                    String indlId = cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree","")));

                    String stn = readPref(getContext(), getString(R.string.saved_stn_MES));
                    String colony = readPref(getContext(),getString(R.string.saved_colony_MES));
                    String du_name = readPref(getContext(),getString(R.string.saved_du_name_MES));
                    String complaint_type = prefs.getString(getString(R.string.saved_complaint_type_MES),"");
                    String complaint = prefs.getString(getString(R.string.saved_complaint_MES),"");
                    String mobile = prefs.getString(getString(R.string.saved_mobile),"");
                    String maint_agency = readPref(getContext(),getString(R.string.saved_maint_agency_MES));
                    String complaint_upload = prefs.getString(getString(R.string.saved_complaint_upload_MES),"");

                    //  Login credentials encrypted with keys
                    params.put("first_Value",getHashValue("sree",""));
                    params.put("second_Value",getHashValue("tree",""));
                    params.put("third_Value",getHashValue("free",""));

                    params.put("stn",stn);
                    params.put("colony",colony);
                    params.put("du_name",du_name);
                    params.put("complaint_type",complaint_type);
                    params.put("complaint",complaint);
                    params.put("mobile",mobile);
                    params.put("maint_agency",maint_agency);
                    params.put("complaint_upload",complaint_upload);

                }

                // DD quota form: ticket details come from ticketPrefs, plus up to six passengers.
                // It is the only form that also posts decrypted username and indl_id values
                // alongside the raw Hasher values.
                if(formTypeFinal==3){
                    // DDQUOTA STUFF

                    String dt_appln_insert = ticketPrefs.getString("dt_appln_insert","");
                    String train_no = ticketPrefs.getString(getString(R.string.saved_train_no_ddquota),"");
                    String fm_stn = ticketPrefs.getString(getString(R.string.saved_fm_stn_ddquota),"");
                    String to_stn = ticketPrefs.getString(getString(R.string.saved_to_stn_ddquota),"");
                    String cont_auth = ticketPrefs.getString(getString(R.string.saved_cont_auth_ddquota),"");
                    String bd_stn = ticketPrefs.getString(getString(R.string.saved_fm_stn_ddquota),"");
                    String pnr = ticketPrefs.getString(getString(R.string.saved_pnr_ddquota),"");
                    String class_insert = ticketPrefs.getString(getString(R.string.saved_class_insert_ddquota),"");
                    String number_of_berths = ticketPrefs.getString(getString(R.string.saved_number_of_berths_ddquota),"");
                    String ticket_type = ticketPrefs.getString(getString(R.string.saved_ticket_type_ddquota),"");
                    String mobile = ticketPrefs.getString(getString(R.string.saved_mobile_ddquota),"");

                    // Every passenger slot starts empty, so all p1 to p6 parameters are always
                    // posted, blank for unused slots.
                    String p1_name="" , p1_age="" , p1_gender="" , p1_relation="" , p1_a_no="";
                    String p2_name="" , p2_age="" , p2_gender="" , p2_relation="" , p2_a_no="";
                    String p3_name="" , p3_age="" , p3_gender="" , p3_relation="" , p3_a_no="";
                    String p4_name="" , p4_age="" , p4_gender="" , p4_relation="" , p4_a_no="";
                    String p5_name="" , p5_age="" , p5_gender="" , p5_relation="" , p5_a_no="";
                    String p6_name="" , p6_age="" , p6_gender="" , p6_relation="" , p6_a_no="";

                    // If the stored list is empty or malformed, or an entry lacks a key, the
                    // exception is swallowed. Slots filled before the failure keep their values
                    // and the rest stay blank.
                    try{

                        // The passenger list is stored as a JSON object whose "data" array holds
                        // objects with name, age, gender, relation and addhar_no.
                        String jsonString = ticketPrefs.getString(getString(R.string.saved_list_of_passangers_ddquota),"");
                        JSONObject jsonObject = new JSONObject(jsonString);

                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // The switch has cases for indexes 0 to 5 only, so extra entries are
                        // dropped. For example, eight entries fill p1 to p6 and ignore indexes 6
                        // and 7.
                        for(int i = 0;i<jsonArray.length();i++){

                            JSONObject object = jsonArray.getJSONObject(i);

                            switch (i){
                                case 0:
                                    p1_name = object.getString("name");
                                    p1_age = object.getString("age");
                                    p1_gender = object.getString("gender");
                                    p1_relation = object.getString("relation");
                                    p1_a_no = object.getString("addhar_no");

                                    break;
                                case 1:
                                    p2_name = object.getString("name");
                                    p2_age = object.getString("age");
                                    p2_gender = object.getString("gender");
                                    p2_relation = object.getString("relation");
                                    p2_a_no = object.getString("addhar_no");

                                    break;case 2:
                                    p3_name = object.getString("name");
                                    p3_age = object.getString("age");
                                    p3_gender = object.getString("gender");
                                    p3_relation = object.getString("relation");
                                    p3_a_no = object.getString("addhar_no");

                                    break;case 3:
                                    p4_name = object.getString("name");
                                    p4_age = object.getString("age");
                                    p4_gender = object.getString("gender");
                                    p4_relation = object.getString("relation");
                                    p4_a_no = object.getString("addhar_no");

                                    break;case 4:
                                    p5_name = object.getString("name");
                                    p5_age = object.getString("age");
                                    p5_gender = object.getString("gender");
                                    p5_relation = object.getString("relation");
                                    p5_a_no = object.getString("addhar_no");

                                    break;case 5:
                                    p6_name = object.getString("name");
                                    p6_age = object.getString("age");
                                    p6_gender = object.getString("gender");
                                    p6_relation = object.getString("relation");
                                    p6_a_no = object.getString("addhar_no");
                                    break;
                            }

                        }
                    }catch (Exception e){

                    }

                    String ticket_upload = ticketPrefs.getString(getString(R.string.saved_ticket_upload_ddquota),"");

                    params.put("ticket_upload",ticket_upload);

                    //  Login credentials encrypted with keys
                    params.put("username",cryptoUtil.decryptWithKey(getHashValue("free",""),CryptoUtil.decrypt(getHashValue("tree",""))));
                    params.put("indl_id",cryptoUtil.decryptWithKey(getHashValue("sree",""),CryptoUtil.decrypt(getHashValue("tree",""))));
                    // "a_no" is always posted empty for this form; per-passenger values travel as
                    // p1_a_no to p6_a_no.
                    params.put("a_no","");

                    // The travel date is read from the "dt_appln_insert" key and posted as
                    // "travel_dt".
                    params.put("travel_dt",dt_appln_insert);
                    params.put("train_no",train_no);
                    params.put("fm_stn",fm_stn);
                    params.put("to_stn",to_stn);
                    params.put("cont_auth",cont_auth);
                    params.put("bd_stn",bd_stn);
                    params.put("pnr",pnr);
                    params.put("class_insert",class_insert);
                    params.put("number_of_berths",number_of_berths);
                    params.put("type_of_ticket",ticket_type);
                    params.put("p1_name",p1_name);
                    params.put("p1_age",p1_age);
                    params.put("p1_gender",p1_gender);
                    params.put("p1_relation",p1_relation);
                    params.put("p1_a_no",p1_a_no);
                    params.put("p2_name",p2_name);
                    params.put("p2_age",p2_age);
                    params.put("p2_gender",p2_gender);
                    params.put("p2_relation",p2_relation);
                    params.put("p2_a_no",p2_a_no);
                    params.put("p3_name",p3_name);
                    params.put("p3_age",p3_age);
                    params.put("p3_gender",p3_gender);
                    params.put("p3_relation",p3_relation);
                    params.put("p3_a_no",p3_a_no);
                    params.put("p4_name",p4_name);
                    params.put("p4_age",p4_age);
                    params.put("p4_gender",p4_gender);
                    params.put("p4_relation",p4_relation);
                    params.put("p4_a_no",p4_a_no);
                    params.put("p5_name",p5_name);
                    params.put("p5_age",p5_age);
                    params.put("p5_gender",p5_gender);
                    params.put("p5_relation",p5_relation);
                    params.put("p5_a_no",p5_a_no);
                    params.put("p6_name",p6_name);
                    params.put("p6_age",p6_age);
                    params.put("p6_gender",p6_gender);
                    params.put("p6_relation",p6_relation);
                    params.put("p6_a_no",p6_a_no);
                    params.put("mobile",mobile);

                    params.put("first_Value",getHashValue("sree",""));
                    params.put("second_Value",getHashValue("tree",""));
                    params.put("third_Value",getHashValue("free",""));

                }

                // Guest-room booking: values come from the default preferences under plain keys.
                // The mobile number is read through mainPrefs under "Mobile", which is the same
                // file.
                if(formTypeFinal==4){

                    // Reassigns the field itself, so the success handler's roomPrefs.edit() refers
                    // to this same default preferences file.
                    roomPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String fm_date = roomPrefs.getString("fm_date","");
                    String to_date = roomPrefs.getString("to_date","");
                    String cat = roomPrefs.getString("cat","");
                    String stn = roomPrefs.getString("station","");
                    String gr_name = roomPrefs.getString("gr_name1","");
                    String rooms = roomPrefs.getString("rooms","");
                    String addl_input = roomPrefs.getString("details_input","");
                    String p1_name_pass = roomPrefs.getString("p1name_pass","");
                    String p1_relation = roomPrefs.getString("p1_relation","");
                    String mobile = mainPrefs.getString("Mobile","");
                    String cont_auth = roomPrefs.getString("cont_auth","");

                    params.put("cat",cat);
                    params.put("fm_dt",fm_date);
                    params.put("to_date",to_date);
                    params.put("stn",stn);
                    params.put("gr_name",gr_name);
                    params.put("number_of_rooms",rooms);
                    params.put("addl_input",addl_input);
                    params.put("p1_name",p1_name_pass);
                    params.put("p1_relation",p1_relation);
                    params.put("mobile",mobile);
                    params.put("cont_auth",cont_auth);

                    //  Login credentials encrypted with keys
                    params.put("id_upload","");
                    params.put("first_Value",getHashValue("sree",""));
                    params.put("second_Value",getHashValue("tree",""));
                    params.put("third_Value",getHashValue("free",""));
                }

                // Added for every form: the first two elements of generateKeys as zero_Value and
                // negative_Value, the Hasher values "Devak", "Vellanad" and "otpPhone", and the
                // device's ANDROID_ID as positive_Value.
                CryptoUtil cryptoUtil1 = new CryptoUtil();
                String[] keys = cryptoUtil1.generateKeys(context.getApplicationContext());

                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);

                params.put("t1", getHashValue("Devak", ""));
                params.put("t2", getHashValue("Vellanad", ""));
                params.put("otpPhone", getHashValue("otpPhone", ""));

                params.put("positive_Value", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                // An absent or short "imgURI" (9 characters or fewer) skips the image, and no
                // "class_value" is posted.
                if(getHashValue("imgURI","").length()>9){

                    // read the image size first, then decode it scaled down towards 450px
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(getHashValue("imgURI",""), bmpFactoryOptions);

                    // For a 1800x1350 photo the ratios are 4 and 3, and the minimum is 3. The
                    // decoder rounds the sample size down to a power of two, 2, giving 900x675.
                    // Images under 450 pixels on a side give 0, which the decoder treats as 1, so
                    // they decode at full size.
                    int widthRatio = bmpFactoryOptions.outWidth / 450;
                    int heightRatio = bmpFactoryOptions.outHeight / 450;
                    int sampleSize = Math.min(widthRatio, heightRatio);

                    bmpFactoryOptions.inJustDecodeBounds = false;
                    bmpFactoryOptions.inSampleSize = sampleSize;
                    bmpFactoryOptions.inPurgeable = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(getHashValue("imgURI",""), bmpFactoryOptions);

                    // The scaled image is posted as Base64 JPEG under "class_value".
                    params.put("class_value",encodeImage(bitmap));

                }

                return params;
            }
        };

        // A new request queue is created for each submission.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        // 27-second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 27
        // seconds. The POST can reach the server twice, and the error listener may fire only after
        // about 54 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                27000,
                1,
                1.0F));

        requestQueue.add(stringRequest);

    }

    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    public void putHashValue(String k, String v) {
        // writes a value to the Hasher preferences
        SharedPreferences settings = getActivity().getSharedPreferences("Hasher",Context.MODE_PRIVATE);
        settings.edit().putString(k,v).commit();
    }

    /**
     * Starts MainActivity with the current mode as the "Mode" extra, then finishes the host
     * activity so that Back does not return to this screen. It runs after a confirmed submission
     * and when Back is pressed.
     */
    void goToMain(){
        startActivity(new Intent(getContext(), MainActivity.class).putExtra("Mode",mode) );
        getActivity().finish();
    }

    /**
     * Assigned in onViewCreated, which has to run before startResendCountdown because that method
     * uses this button without a null check.
     */
    private Button resendButton;

    /**
     * First clears otp1, otp2 and otp3, so verifyOtp rejects every input until the reply arrives
     * and the user presses OK. It then posts the previous otp_1 and otp_3 together with the device
     * and key fields.
     */
    void resendOtp(String otp_1,String otp_3){

        putHashValue("otp3","");
        putHashValue("otp2","");
        putHashValue("otp1","");

        // Unlike the submit dialog, this one is left cancelable, so the user can dismiss it while
        // the request is still running.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle("Re Sending OTP");
        dialog.setMessage("Please Wait.....");
        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://seltetia.gov.in/seltetia_api/sms/msg.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        dialog.cancel();
                        try{

                            new CryptoUtil();
                            // The reply is decrypted, stripped of newlines and split on "-------".
                            // For example, "A-------B-------C" yields A, B and C. Part 0 becomes
                            // the new "otp2" that verifyOtp compares against, part 1 is shown, and
                            // part 2 becomes "otp3".
                            final String[] receivedText = CryptoUtil.decrypt(response).replace("\n","")
                                    .split("-------");

                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(getContext());
                            }
                            // The new values are written only in the positive-button handler.
                            // Dismissing the dialog any other way leaves otp2 empty, and every OTP
                            // then counts as wrong.
                            builder.setTitle("OTP resent")
                                    .setMessage(receivedText[1])
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            putHashValue("otp3",receivedText[2]);
                                            putHashValue("otp2",receivedText[0]);
                                            // otp_1 is written back unchanged because the reply
                                            // carries no replacement for it.
                                            putHashValue("otp1",otp_1);
                                        }
                                    })
                                    .show();
                        }
                        catch (Exception e){
                            // Decryption errors or a reply with fewer than two parts land here,
                            // and the OTP values stay cleared.
                            Toast.makeText(getContext(),"Something went wrong that all I know",Toast.LENGTH_SHORT).show();
                        }



                    }
                }, new Response.ErrorListener() {

            // On a network error the OTP values also stay cleared until another resend succeeds.
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.cancel();
                Toast.makeText(getContext(),"Something went wrong that all I know",Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Posts the same key and device fields as submitForm, plus the earlier otp1 and otp3
            // values under "t18" and "t7".
            @Override
            protected Map<String,String> getParams(){
                // Posting params to post url
                Map<String, String> params = new HashMap<String,String>();
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] keys = cryptoUtil.generateKeys(getContext());

                params.put("zero_Value",keys[0]);
                params.put("negative_Value",keys[1]);
                params.put("t1", getHashValue("Devak",""));
                params.put("t2", getHashValue("Vellanad",""));
                params.put("positive_Value", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                // These are the values captured before resendOtp cleared them, because the click
                // handler read them from Hasher when it made the call.
                params.put("t18",otp_1);
                params.put("t7",otp_3);

                return params;}
        };

        // No retry policy is set here, so Volley's default timeout and retry count apply.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.add(stringRequest);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An absent key yields 0, while a stored non-numeric value makes parseInt throw
        // NumberFormatException.
        mode = Integer.parseInt(getHashValue("mode","0"));

        // back button
        view.setFocusableInTouchMode(true);
        // The root view takes focus so that its key listener receives the Back key.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press calls goToMain once; returning true
                // consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // go to main Activity
                    goToMain();
                    return true;
                }
                return false;
            }
        });

        transactionLabel = view.findViewById(R.id.tranId);
        // Appends to the layout's text using "otp3" as it is now; a later resend does not refresh
        // the label.
        transactionLabel.setText(transactionLabel.getText()+"\n(Transaction ID : "+getHashValue("otp3","")+")");

        submitButton = view.findViewById(R.id.fill_done);
        mobileButton = view.findViewById(R.id.change_mobile);
        feedbackButton = view.findViewById(R.id.button_raiseNew_feedback);
        resendButton = view.findViewById(R.id.resendOtp);
        otpInput = view.findViewById(R.id.editText);

        viewPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        viewPrefsEditor = viewPrefs.edit();

        // resendCount is still 0 here, so resending is disabled for the first 90 seconds after the
        // screen opens.
        startResendCountdown(resendCount);

        resendButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The OTP values are read before resendOtp clears them. The count rises even if
                // the request fails, so failed attempts still use up the limit.
                resendOtp(getHashValue("otp1",""),getHashValue("otp3",""));
                resendCount++;
                startResendCountdown(resendCount);
            }
        });



        // Uses the same mode numbers as verifyOtp; any other mode leaves the activity title
        // unchanged.
        if(mode==1)
            getActivity().setTitle("New Interaction");
        else if(mode==5)
            getActivity().setTitle("New Feedback");
        else if(mode==3)
            getActivity().setTitle("DD Quota");
        else if(mode==2)
            getActivity().setTitle("New MES Complaint");
        else if(mode==4)
            getActivity().setTitle("Book your Aramgrah");

        // submit button
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyOtp();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces this fragment in main_content without adding it to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new feedback_lv()).commit();
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens internalOTP_mobile_no in place of this fragment, again without a
                // back-stack entry.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new internalOTP_mobile_no()).commit();
            }
        });

        otpInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Once six characters are present, the soft keyboard is hidden. Returning false
                // lets the EditText still handle the key.
                if(otpInput.getText().length()==6){
                    InputMethodManager inputMM = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMM.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                return false;
            }
        });

        // These handles are obtained again in submitForm before the request reads them.
        ticketPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        ticketPrefsEditor = ticketPrefs.edit();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        defaultPrefsEditor = defaultPrefs.edit();


    }

    /**
     * Fills in the OTP from an "otp" broadcast and submits automatically when it matches the
     * stored value.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // A missing intent, missing extras or a missing "message" extra make the broadcast
                // be ignored.
                if (intent != null) {
                    if (intent.getExtras() != null) {
                        // Only digits survive, so a message such as "Code 482 913" becomes
                        // "482913".
                        if(intent.getStringExtra("message")!=null) {

                            // keep only the digits of the received message
                            String otp = intent.getStringExtra("message")
                                    .replaceAll("\\D+", "");

                            // The editText id refers to the same field as otpInput, so the
                            // comparison below reads the text just set. If the view is already
                            // gone, getView() is null and the exception is caught below.
                            EditText otp_et = getView().findViewById(R.id.editText);
                            otp_et.setText(otp);
                            // Submits only when the digits equal the stored "otp2". A message with
                            // no digits gives an empty string, which equals an empty otp2, so
                            // verifyOtp runs and its non-empty check shows the wrong-OTP dialog.
                            if(getHashValue("otp2","").toString().toLowerCase().trim()
                                    .equals(otpInput.getText().toString().toLowerCase().trim()))
                                verifyOtp();

                        }
                    }
                }
            }catch (Exception e){
                // Failures are only logged; the field keeps whatever text was already set.
                e.printStackTrace();
            }
        }
    };

}
