/*
 * Runs the final step of the flow. The user enters the current, new and confirm MPIN. The current
 * and new MPINs are hashed with a fixed suffix and posted with the stored Amber and Vellanad
 * values. A "Yes" reply is accepted only if its decr field, decrypted under flag plus a fixed
 * offset, equals the stored Amber decrypted with Vellanad. Then LoginActivity starts and the host
 * activity finishes. Any other Status shows the server message and stays here.
 */
package in.gov.seltetia.changeMPIN_SQ;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import in.gov.seltetia.LoginActivity;
import in.gov.seltetia.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.RequestManager;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class change_mpin_01 extends Fragment {
    private EditText confirmMpinField;
    private EditText currentMpinField;
    private EditText newMpinField;

    /**
     * Hashes str followed by str2 with SHA-256 and returns 64 lowercase hex characters,
     * zero-padding each byte to two digits. The output equals change_mapin.sha256Hex(str + str2)
     * for the same text; unlike that caller, nothing here upper-cases it.
     */
    public static String sha256Concat(String str, String str2) {
        try {
            byte[] bytes = str.concat(str2).getBytes("UTF-8");
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(bytes);
            byte[] digest = instance.digest();
            StringBuffer hexBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String part = Integer.toHexString(digest[i] & 255);
                if (part.length() == 1) {
                    hexBuffer.append('0');
                }
                hexBuffer.append(part);
            }
            return hexBuffer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * encryptedId and idKey carry the stored Amber and Vellanad, sent as first_Value and
     * second_Value. The two MPIN hashes go as third_Value and fourth_Value. The dialog stays up
     * until either listener cancels it.
     */
    private void submitMpinChange(int mode, String url, final String encryptedId, final String idKey, final String firstValue, final String secondValue) {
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
                        Toast.makeText(change_mpin_01.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                        CryptoUtil cryptoUtil = new CryptoUtil();
                        BigInteger bigInteger = new BigInteger(response.getString("flag")).add(new BigInteger("5550100000"));
                        try {
                            // The reply's decr, decrypted with flag plus the offset, must equal
                            // the stored Amber decrypted with the stored Vellanad. If either side
                            // throws or they differ, the handler returns after the success Toast
                            // and stays on this screen.
                            if (CryptoUtil.decryptWithKey(response.getString("decr"), String.valueOf(bigInteger)).equals(CryptoUtil.decryptWithKey(change_mpin_01.this.getStoredValue("Amber", ""), change_mpin_01.this.getStoredValue("Vellanad", "")))) {
                                change_mpin_01.this.startActivity(new Intent(change_mpin_01.this.getContext(), LoginActivity.class));
                                // Finishing the host activity after starting LoginActivity closes
                                // this flow together with its fragment back stack.
                                change_mpin_01.this.getActivity().finish();
                                return;
                            }
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    }
                    // Reached only when Status is not "Yes", so a rejected change keeps the user
                    // on this form.
                    Toast.makeText(change_mpin_01.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e3) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(change_mpin_01.this.getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                CryptoUtil cryptoUtil = new CryptoUtil();
                String[] generateKeys = CryptoUtil.generateKeys(change_mpin_01.this.getContext().getApplicationContext());
                params.put("zero_Value", generateKeys[0]);
                params.put("negative_Value", generateKeys[1]);
                // t1 and t2 repeat the same two stored values already sent as first_Value and
                // second_Value.
                params.put("t1", change_mpin_01.this.getStoredValue("Amber", ""));
                params.put("t2", change_mpin_01.this.getStoredValue("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(change_mpin_01.this.getContext().getApplicationContext().getContentResolver(), "android_id"));
                params.put("first_Value", encryptedId);
                params.put("second_Value", idKey);
                params.put("third_Value", firstValue);
                params.put("fourth_Value", secondValue);
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Binds the three MPIN fields and the verify button. Each field gets an identical watcher that
     * hides the keyboard at six characters and throws if no view is focused at that moment.
     */
    void bindViews() {
        this.currentMpinField = getActivity().findViewById(R.id.currentMpin);
        this.newMpinField = getActivity().findViewById(R.id.newMpin);
        this.confirmMpinField = getActivity().findViewById(R.id.cnfrmMpin);
        this.currentMpinField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    ((InputMethodManager) change_mpin_01.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(change_mpin_01.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        this.newMpinField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    ((InputMethodManager) change_mpin_01.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(change_mpin_01.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        this.confirmMpinField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    ((InputMethodManager) change_mpin_01.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(change_mpin_01.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        ((Button) getActivity().findViewById(R.id.Verifybtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                change_mpin_01.this.validateAndSubmit();
            }
        });
    }

    public String getStoredValue(String str, String str2) {
        return getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(str, str2);
    }

    void validateAndSubmit() {
        // newMpin and currentMpin are looked up again by id on the activity; they resolve to the
        // same views bound in bindViews.
        String newMpin = ((EditText) getActivity().findViewById(R.id.newMpin)).getText().toString().trim();
        String conformMpin = this.confirmMpinField.getText().toString().trim();
        String currentMpin = ((EditText) getActivity().findViewById(R.id.currentMpin)).getText().toString().trim();
        // The first failing check wins, in this order: new MPIN empty, new MPIN under 6
        // characters, current MPIN under 6, confirm empty, then new must equal confirm. Lengths
        // over 6 are not rejected, so a matching "1234567" in both fields passes.
        if (newMpin.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "New MPIN should not be empty", Toast.LENGTH_LONG).show();
        } else if (newMpin.length() < 6) {
            Toast.makeText(getContext(), "Inavlid MPIN. MPIN lenght should be 6 digit", Toast.LENGTH_LONG).show();
        } else if (currentMpin.length() < 6) {
            Toast.makeText(getContext(), "Inavlid current MPIN. MPIN lenght should be 6 digit", Toast.LENGTH_LONG).show();
        } else if (conformMpin.equalsIgnoreCase("") || conformMpin.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "Conform MPIN should not be empty", Toast.LENGTH_LONG).show();
        } else if (newMpin.equalsIgnoreCase(conformMpin)) {
            // Both MPINs use the same suffix that change_mapin appends to the number, so a current
            // MPIN "123456" is sent as sha256Concat("123456", " - 9234"). The confirm value itself
            // is never sent.
            submitMpinChange(5, "https://seltetia.gov.in/seltetia_api/credential_activity/SMPINreset.php", getStoredValue("Amber", ""), getStoredValue("Vellanad", ""), sha256Concat(currentMpin, " - 9234"), sha256Concat(newMpin, " - 9234"));
        } else {
            Toast.makeText(getContext(), "MPIN and Conform MPIN should be same", Toast.LENGTH_LONG).show();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mpin_change_01, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation so that the ids looked up on the activity resolve to this layout's
        // fields.
        bindViews();
    }
}
