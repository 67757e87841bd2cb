/*
 * Runs the first screen of the change-MPIN or change-security-question flow. The user ticks a
 * terms box and types a number in the aadhaar field. That number, plus a fixed suffix, is hashed
 * and compared with the hash stored under "Hasher". Only on a match is a POST queued through
 * RequestManager. The reply is a JSON array whose first object carries Status, Message, flag and
 * other fields. Status "Yes" stores id1 and id2 and swaps in change_mpin_00, while "Logged"
 * rewrites several stored entries that later steps read back.
 */
package in.gov.seltetia.changeMPIN_SQ;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public class change_mapin extends Fragment {
    /**
     * Must be ticked before validateAndSubmit sends anything; it is checked before the number
     * itself.
     */
    private CheckBox termsCheckBox;
    private EditText aadhaarField;
    private Activity activity;

    public static String sha256Hex(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(str.getBytes("UTF-8"));
            StringBuffer hexBuffer = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                String part = Integer.toHexString(hash[i] & 255);
                // Integer.toHexString drops leading zeros, so a byte such as 0x0A becomes "a";
                // padding it to "0a" keeps the result at exactly 64 characters for a 32-byte
                // digest.
                if (part.length() == 1) {
                    hexBuffer.append('0');
                }
                hexBuffer.append(part);
            }
            return hexBuffer.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest or the UTF-8 encoding surface as an unchecked
            // RuntimeException, so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a blocking progress dialog, then queues a POST whose form body is built only when
     * Volley calls getParams. Both the success and error listeners cancel the dialog, so it stays
     * up until the network answers. firstValue and secondValue are captured as finals because the
     * anonymous classes read them later, on the response thread.
     */
    private void submitAuthRequest(int mode, String url, final String firstValue, final String secondValue) {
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
                } catch (JSONException e) {
                }
                // A body that does not parse as a JSON array leaves responseArray null, and the
                // handler returns with the dialog already closed and no message shown.
                if (responseArray == null) {
                    return;
                }
                try {
                    JSONObject response = responseArray.getJSONObject(0);
                    // Both "Yes" and "Logged" show the server Message before storing anything. Any
                    // other Status goes to the else branch, which shows the Message but stores
                    // nothing.
                    if (response.getString("Status").equals("Yes") || response.getString("Status").equals("Logged")) {
                        Toast.makeText(change_mapin.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                        CryptoUtil crypto = new CryptoUtil();
                        // key material: the server's flag plus a fixed offset
                        BigInteger bigInteger = new BigInteger(response.getString("flag")).add(new BigInteger("5550100000"));
                        // An exception anywhere in this block ends the handler after the Toast, so
                        // entries written before the failure stay written and later ones are
                        // skipped.
                        try {
                            if (response.getString("Status").equals("Yes")) {
                                // id1 and id2 must be stored before change_mpin_00 is shown,
                                // because that fragment reads them back and sends them encrypted
                                // as freak1 and freak2.
                                change_mapin.this.putStoredValue("id1", response.getString("id1"));
                                change_mapin.this.putStoredValue("id2", response.getString("id2"));
                                // Replacing main_content and adding to the back stack lets Back
                                // return to this screen.
                                change_mapin.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new change_mpin_00()).addToBackStack(null).commit();
                            }
                            if (response.getString("Status").equals("Logged")) {
                                // Amber and Vellanad are sent as t1 and t2 by every request in
                                // this flow. change_mpin_01 later decrypts Amber with Vellanad to
                                // check the final reply. Vellanad holds the derived key as a
                                // decimal string; for example, flag "12" stores 5550100012.
                                change_mapin.this.putStoredValue("Cobalt", response.getString("decr"));
                                change_mapin.this.putStoredValue("Amber", response.getString("decr2"));
                                change_mapin.this.putStoredValue("Vellanad", String.valueOf(bigInteger));
                                change_mapin.this.putStoredValue("Logged", "In");
                                change_mapin.this.putStoredValue("free", response.getString("decr1"));
                                change_mapin.this.putStoredValue("sree", response.getString("decr2"));
                                change_mapin.this.putStoredValue("tree", CryptoUtil.encrypt(String.valueOf(bigInteger)));
                                Intent intent = new Intent(change_mapin.this.getContext(), LoginActivity.class);
                                // Hasher is replaced with secondValue only when decr, decrypted
                                // under the derived key, equals that same hash. validateAndSubmit
                                // compares new input against this entry on the next attempt.
                                if (secondValue.equals(CryptoUtil.decryptWithKey(response.getString("decr"), String.valueOf(bigInteger)))) {
                                    change_mapin.this.putStoredValue("Hasher", secondValue);
                                }
                            }
                        } catch (Exception e2) {
                        }
                    } else {
                        Toast.makeText(change_mapin.this.getContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e3) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(change_mapin.this.getContext(), "Check Internet", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("first_Value", firstValue);
                params.put("second_Value", secondValue);
                // seven_Value is always the string "1" for this request.
                params.put("seven_Value", String.valueOf(1));
                CryptoUtil cryptoUtil = new CryptoUtil();
                // generateKeys runs each time getParams is called, so zero_Value and
                // negative_Value come from that call rather than from stored state.
                String[] generateKeys = CryptoUtil.generateKeys(change_mapin.this.getContext());
                params.put("zero_Value", generateKeys[0]);
                params.put("negative_Value", generateKeys[1]);
                // t1 and t2 are empty strings until a "Logged" reply has stored Amber and
                // Vellanad.
                params.put("t1", change_mapin.this.getStoredValue("Amber", ""));
                params.put("t2", change_mapin.this.getStoredValue("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(change_mapin.this.getContext().getContentResolver(), "android_id"));
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Looks views up on the host activity, not on this fragment's own view, and wires the key
     * listener, the text watcher and the next button. It is called from onViewCreated, after the
     * layout has been inflated.
     */
    private void bindViews() {
        this.termsCheckBox = getActivity().findViewById(R.id.termsCheckBox);
        this.aadhaarField = getActivity().findViewById(R.id.aadhaar);
        this.aadhaarField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hides the keyboard on any key event once the field holds exactly 12 characters.
                // Returning false lets the key still be handled normally.
                if (change_mapin.this.aadhaarField.getText().length() == 12) {
                    InputMethodManager inputManager = (InputMethodManager) change_mapin.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(change_mapin.this.getView().getWindowToken(), 0);
                }
                return false;
            }
        });
        this.aadhaarField.addTextChangedListener(new TextWatcher() {
            // Holds the field length captured just before each edit.
            int i = 0;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.i = change_mapin.this.aadhaarField.getText().toString().length();
            }

            public void afterTextChanged(Editable s) {
                // Hides the keyboard at 14 characters, a different threshold from the key
                // listener's 12. Any exception while doing so, for example when no view has focus,
                // is ignored.
                if (s.length() == 14) {
                    try {
                        ((InputMethodManager) change_mapin.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(change_mapin.this.activity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            }
        });
        ((Button) getActivity().findViewById(R.id.nextButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                change_mapin.this.validateAndSubmit();
            }
        });
    }

    /**
     * Reads from the private "Hasher" preferences file. All three screens in this flow use the
     * same file, so entries written here are what change_mpin_00 and change_mpin_01 read.
     */
    public String getStoredValue(String str, String str2) {
        return getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(str, str2);
    }

    /**
     * Checks run in order, so an unticked box is reported even when the number is also wrong. Only
     * when the box is ticked and the hash matches is a request sent.
     */
    public void validateAndSubmit() {
        String aadhaarNumber = this.aadhaarField.getText().toString().trim();
        // Both this hash and the stored value are upper-cased, so the comparison ignores hex
        // letter case. With nothing stored under Hasher, the match fails and the "Please Check"
        // message appears.
        String aadhaarHash = sha256Hex(aadhaarNumber + " - 9234").toUpperCase();
        CryptoUtil cryptoUtil = new CryptoUtil();
        if (!this.termsCheckBox.isChecked()) {
            Toast.makeText(getContext(), "Please agree to our terms and condition.", Toast.LENGTH_LONG).show();
        } else if (aadhaarHash.equals(getStoredValue("Hasher", "").toUpperCase())) {
            // The number goes through CryptoUtil.encrypt as first_Value, and its hash as
            // second_Value. The "Logged" branch compares that same hash before re-storing Hasher.
            submitAuthRequest(0, "https://seltetia.gov.in/seltetia_api/credential_activity/SignupActivity.php", CryptoUtil.encrypt(aadhaarNumber), aadhaarHash);
        } else {
            Toast.makeText(getContext(), "Please Check your Aadhaar Number", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * commit writes synchronously, so each value is saved before the next fragment is created and
     * reads it.
     */
    public void putStoredValue(String str, String value) {
        getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().putString(str, value).commit();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mpin_change, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String str;
        // Throws if the fragment has no arguments. A Bundle without "Mode" returns 0, which
        // selects the MPIN titles; any other value selects the security-question titles.
        int service = getArguments().getInt("Mode");
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (service == 0) {
            getActivity().setTitle("Change MPIN");
            str = "Change MPIN";
        } else {
            getActivity().setTitle("Change Security Question");
            str = "Change Security Question";
        }
        toolbar.setTitle(str);
        // Must follow inflation, because bindViews looks up the fields that the listeners and
        // validateAndSubmit use.
        bindViews();
        ((FloatingActionButton) getActivity().findViewById(R.id.nextMore)).setVisibility(View.GONE);
    }
}
