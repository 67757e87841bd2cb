/*
 * Runs the OTP step. The typed OTP is encrypted under a key cut from a fresh random token and
 * posted with that token and the stored id1 and id2. On a "Yes" reply, the client decrypts the OTP
 * again and compares it with the reply's decr field, decrypted under flag plus a fixed offset.
 * Only equal values move on to change_mpin_01. setupOtpScreen, run from onViewCreated, creates
 * gen1 and tokenSuffix, which both the request body and the reply check read.
 */
package in.gov.seltetia.changeMPIN_SQ;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.RequestManager;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class change_mpin_00 extends Fragment {
    /**
     * 32-digit random token sent in plain as second_Value; regenerated every time the view is
     * created.
     */
    String gen1;
    private EditText otpField;
    /**
     * Digits 4 to 19 of gen1. They key the OTP and freak1/freak2 in the request, and are used
     * again to decrypt the OTP when the reply arrives.
     */
    String tokenSuffix;

    /**
     * Shows a progress dialog until Volley answers through either listener, then queues a POST
     * whose fields are assembled in getParams at send time.
     */
    private void submitOtpRequest(int mode, String url, final String firstValue, final String secondValue) {
        final ProgressDialog progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setTitle("Preparing");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                progressDialog.cancel();
                JSONArray responseArray = null;
                try {
                    responseArray = new JSONArray(result);
                } catch (JSONException e1) {
                }
                if (responseArray == null) {
                    return;
                }
                try {
                    JSONObject response = responseArray.getJSONObject(0);
                    if (response.getString("Status").equals("Yes")) {
                        Toast.makeText(change_mpin_00.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        BigInteger bigInteger = new BigInteger(response.getString("flag")).add(new BigInteger("5550100000"));
                        try {
                            // Decrypting firstValue with tokenSuffix recovers the OTP the user
                            // typed. The flow advances only if it equals decr decrypted under the
                            // derived key; for example, flag "7" gives key 5550100007. A mismatch
                            // or an exception returns with only the success Toast shown.
                            if (CryptoUtil.decryptWithKey(firstValue, change_mpin_00.this.tokenSuffix).equals(CryptoUtil.decryptWithKey(response.getString("decr"), String.valueOf(bigInteger)))) {
                                change_mpin_00.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new change_mpin_01()).addToBackStack(null).commit();
                                return;
                            }
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    }
                    // Reached only when Status is not "Yes".
                    Toast.makeText(change_mpin_00.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e3) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(change_mpin_00.this.getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("first_Value", firstValue);
                params.put("second_Value", secondValue);
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] generateKeys = CryptoUtil.generateKeys(change_mpin_00.this.getContext());
                params.put("zero_Value", generateKeys[0]);
                params.put("negative_Value", generateKeys[1]);
                params.put("t1", change_mpin_00.this.getStoredValue("Amber", ""));
                params.put("t2", change_mpin_00.this.getStoredValue("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(change_mpin_00.this.getContext().getApplicationContext().getContentResolver(), "android_id"));
                // The id1 and id2 stored by change_mapin are encrypted under the same tokenSuffix
                // as the OTP. They are empty strings if that step never stored them.
                params.put("freak1", CryptoUtil.encryptWithKey(change_mpin_00.this.getStoredValue("id1", ""), change_mpin_00.this.tokenSuffix));
                params.put("freak2", CryptoUtil.encryptWithKey(change_mpin_00.this.getStoredValue("id2", ""), change_mpin_00.this.tokenSuffix));
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    public String getStoredValue(String str, String str2) {
        return getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(str, str2);
    }

    void setupOtpScreen() {
        this.otpField = getActivity().findViewById(R.id.otpField);
        // two random 16-digit numbers form the 32-digit token; part of it keys the OTP encryption
        Random random = new SecureRandom();
        // The first digit is nextInt(9)+1, so 1 to 9, and fifteen more digits are 0 to 9. Each
        // number therefore has exactly 16 digits and no leading zero, well below the 19 digits of
        // Long.MAX_VALUE.
        long lng1 = ((long) random.nextInt(9)) + 1;
        int i = 0;
        for (int j = 0; j < 15; j++) {
            lng1 = (lng1 * 10) + ((long) random.nextInt(10));
        }
        long lng2 = ((long) random.nextInt(9)) + 1;
        while (i < 15) {
            lng2 = (lng2 * 10) + ((long) random.nextInt(10));
            i++;
        }
        // Two 16-digit strings always give 32 characters, so substring(4, 20) never goes out of
        // range. It yields the last 12 digits of lng1 followed by the first 4 of lng2.
        this.gen1 = String.valueOf(lng1) + String.valueOf(lng2);
        this.tokenSuffix = this.gen1.substring(4, 20);
        this.otpField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // The keyboard hides once six characters are entered; a field with no focused view
                // would throw here.
                if (s.length() == 6) {
                    ((InputMethodManager) change_mpin_00.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(change_mpin_00.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        ((Button) getActivity().findViewById(R.id.Verifybtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                change_mpin_00.this.verifyOtp();
            }
        });
    }

    public void verifyOtp() {
        String otp = this.otpField.getText().toString().trim();
        // Rejects empty input and anything under 4 characters. Longer values, including ones over
        // 6, are sent as typed.
        if (otp.equalsIgnoreCase("") || otp.length() < 4) {
            Toast.makeText(getContext(), "Invalid OTP.", Toast.LENGTH_LONG).show();
            return;
        }
        CryptoUtil cryptoUtil = new CryptoUtil();
        // The server receives the OTP only in encrypted form, alongside the full gen1 from which
        // the key was cut.
        submitOtpRequest(0, "https://seltetia.gov.in/seltetia_api/credential_activity/OtpActivity.php", CryptoUtil.encryptWithKey(otp, this.tokenSuffix), this.gen1);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mpin_change_00, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupOtpScreen();
    }

    public void resendotp(View view) {
    }
}
