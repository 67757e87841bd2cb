/*
 * Runs the app's entry flow: a version check with the server, then either the MPIN login screen or
 * Aadhaar registration, and from there the OTP, user-setup, security-question and MPIN-reset
 * screens. Each screen is built in code inside one RelativeLayout container. The nine shared
 * view-id fields record the current screen's views so hideAllScreenViews can hide them before the
 * next screen is added. Three POST helpers send form values plus device keys to server endpoints,
 * and an integer action code decides how each JSON reply is handled and which screen comes next.
 * Server values and a derived key are kept through putPref/getPref, and later requests and screens
 * read them back.
 */
package in.gov.seltetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.services.Notification;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.CryptoUtil;
import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;

public class LoginActivity extends AppCompatActivity {
    /**
     * Milliseconds the splash thread sleeps before choosing the first screen. With 2000, the
     * choice runs about two seconds after a successful version check.
     */
    private static int splashDelayMs = 2000;

    /**
     * Assigned in onCreate and used by several key listeners to reach the input method service, so
     * those listeners depend on onCreate having run first.
     */
    private Activity activity;

    /**
     * Activity-wide dialog that checkAppVersion shows and that the splash choice or the Aadhaar
     * screen cancels. The three request helpers create their own local dialogs instead and leave
     * this one alone.
     */
    ProgressDialog progressDialog;

    /**
     * Two 16-digit random numbers written one after the other, 32 digits in all. The OTP and login
     * requests send it as second_Value or fourth_Value.
     */
    String randomToken;
    /**
     * Characters 4 to 19 of randomToken, 16 characters. It is the key that encryptWithKey uses for
     * the OTP, the MPIN hash and the id1/id2 fields.
     */
    String tokenSlice;
    /**
     * Question ids chosen on the security-question screen. Each is looked up in questionIds by the
     * spinner's position and sent as third_Value and fourth_Value with action 11.
     */
    String selectedQuestion1;
    String selectedQuestion2;

    /**
     * Last four digits of the most recently submitted Aadhaar number. After a "Logged" sign-up
     * reply it is saved in masked form under "Splasher".
     */
    public String lastFourDigits = "";

    /**
     * Ids of the views on the screen shown now. Each show method overwrites them with its own
     * views, and the names do not always match the widget (on the login screen, dividerViewId
     * holds the Login button). hideAllScreenViews hides whatever these ids point to.
     */
    int titleViewId = 0;
    int subtitleViewId = 0;
    int inputViewId = 0;
    int dividerViewId = 0;
    int secondTextViewId = 0;
    int dividerTwoViewId = 0;
    int checkboxViewId = 0;
    int buttonViewId = 0;
    int pendingViewId = 0;

    /**
     * One shared helper for encrypt, decrypt, decryptWithKey, encryptWithKey and generateKeys,
     * used by every request and screen in this activity.
     */
    CryptoUtil cryptoHelper = new CryptoUtil();

    /**
     * Read by onBackPressed: 2 (set by the OTP screen) sends back to registration, 1 sends back to
     * login, and any other value finishes the activity. showAadhaarScreen resets it to 0.
     */
    int screenState = 0;
    /**
     * Counter for revealHiddenImage. It starts at 7 and rises by one on each matching input, so
     * the first three matches toast "+7", "+8" and "+9", and from the fourth on (value 10 and
     * above) the image toast appears.
     */
    int revealCount = 7;

    /**
     * Parallel lists filled from one question reply. Index i of questionTexts is shown in both
     * spinners and index i of questionIds is what gets sent, so both must keep the same order and
     * length.
     */
    ArrayList<String> questionIds = new ArrayList<String>();
    ArrayList<String> questionTexts = new ArrayList<String>();


    /**
     * Username filter that checks every inserted character against lowercase letters, digits and
     * underscore. One bad character drops the whole insertion (returns "") and shows a toast,
     * while null keeps the edit as typed. For example, pasting "ab c" inserts nothing, and an
     * uppercase letter is refused the same way.
     */
    private InputFilter[] usernameFilters = {new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // start..end is the range of the incoming text being inserted, not the text already in
            // the field, so existing characters are never checked again.
            while (start < end) {
                if (!Pattern.compile("[abcdefghijklmnopqrstuvwxyz1234567890_]*").matcher(String.valueOf(source.charAt(start))).matches()) {
                    Toast.makeText(LoginActivity.this, "Space and Special Characters can not be used in User Name", Toast.LENGTH_SHORT).show();
                    return "";
                }
                start++;
            }
            return null;
        }
    }};

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of value as 64 lowercase hex characters.
     * Checked exceptions from the digest lookup or the encoding are rethrown unchecked.
     */
    public static String sha256Hex(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(value.getBytes("UTF-8"));
            StringBuffer temp = new StringBuffer();
            for (int index = 0; index < bytes.length; index++) {
                // Masking with 0xFF turns a negative byte into 0-255 before formatting. A
                // one-digit result then gets a leading zero, so every byte gives exactly two
                // characters: byte 0x0A becomes "0a", not "a".
                String hex = Integer.toHexString(bytes[index] & 0xFF);
                if (hex.length() == 1)
                    temp.append('0');
                temp.append(hex);
            }
            return temp.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * POSTs an encrypted Aadhaar number (firstValue) and its uppercase hash (secondValue) to the
     * URL given as firstKey. Action 0 is registration and action 1 is forgot-MPIN. On a matching
     * reply it stores server values and opens the login or OTP screen; otherwise it restores the
     * earlier "Hasher" value.
     */
    private void postCredentials(final int action, final String firstKey, final String firstValue, final String secondValue) {
        // kept to put back when the request fails or is refused
        final String previousHasher = getPref("Hasher", "");
        // Cleared while the request is in flight. The success path writes secondValue, and the
        // error listener, an unparsable reply and a non-success status put previousHasher back.
        putPref("Hasher", "");

        // Local dialog for this request only; it hides the field of the same name, so cancelling
        // it leaves the version-check dialog untouched.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Preparing");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, firstKey, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                JSONArray jsonArray = null;
                try {
                    // A reply that is not a JSON array leaves jsonArray null, and the check below
                    // then shows the busy toast, restores the hash, closes the dialog and stops.
                    jsonArray = new JSONArray(result);
                } catch (JSONException e) {
                }
                if (jsonArray == null) {
                    Toast.makeText(getApplicationContext(), "Server is busy. Try again Later.", Toast.LENGTH_LONG).show();
                    putPref("Hasher", previousHasher);
                    progressDialog.cancel();
                    return;
                }

                try {
                    // Only the first object in the array is read; any further entries are ignored.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    Toast.makeText(getApplicationContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                    // Both "Yes" and "Logged" count as success. Any other status falls to the else
                    // branch, which restores the previous hash.
                    if (jsonObject.getString("Status").equals("Yes") || jsonObject.getString("Status").equals("Logged")) {
                        // The key sent by the server is offset by a fixed constant
                        String encryptionKey = jsonObject.getString("flag");
                        // BigInteger adds exactly even when the flag is longer than a long can
                        // hold. Worked example: flag "1000" plus the constant gives 5550101100,
                        // and that decimal string is the key used in every decryptWithKey call
                        // below.
                        BigInteger bigIntegerA = new BigInteger(encryptionKey);
                        BigInteger bigIntegerB = new BigInteger("5550100100");

                        bigIntegerA = bigIntegerA.add(bigIntegerB);

                        // Written before the action branches, so the new hash is in place even
                        // when neither branch opens a screen.
                        putPref("Hasher", secondValue);

                        if (action == 0) {
                            // A "Logged" reply stores the server's ciphertexts under Saffron,
                            // Indigo, free and sree, the derived key under Vellanad (and encrypted
                            // under tree), and marks the user logged in. The login screen opens
                            // only if "decr" decrypts back to the Aadhaar hash that was sent.
                            if (jsonObject.getString("Status").equals("Logged")) {
                                putPref("Saffron", jsonObject.getString("decr"));
                                putPref("Indigo", jsonObject.getString("decr2"));
                                putPref("Vellanad", String.valueOf(bigIntegerA));
                                putPref("Logged", "In");
                                putPref("free", jsonObject.getString("decr1"));
                                putPref("sree", jsonObject.getString("decr2"));
                                putPref("tree", cryptoHelper.encrypt(String.valueOf(bigIntegerA)));

                                if (secondValue.equals(cryptoHelper.decryptWithKey(jsonObject.getString("decr"), String.valueOf(bigIntegerA)))) {
                                    // For example, lastFourDigits "9012" stores "XXXX-XXXX-9012".
                                    putPref("Splasher", "XXXX-XXXX-" + lastFourDigits);

                                    showLoginScreen();
                                }
                            }

                            // Checked separately from the "Logged" branch. If one reply both logs
                            // in and mentions OTP, the login screen is built first and then
                            // replaced by the OTP screen, which runs with action 90.
                            if (jsonObject.getString("Message").contains("OTP")) {
                                putPref("id1", jsonObject.getString("id1"));
                                putPref("id2", jsonObject.getString("id2"));

                                showOtpScreen(90);
                            }
                        }

                        // For forgot-MPIN, status must be "Yes" and "decr", decrypted with the
                        // derived key, must equal the plain Aadhaar number recovered from
                        // firstValue. Only then are the new hash and id1/id2 stored and, if the
                        // message mentions OTP, the OTP screen opened with action 99.
                        if (action == 1) {
                            if (jsonObject.getString("Status").equals("Yes")) {
                                if (cryptoHelper.decrypt(firstValue).equals(cryptoHelper.decryptWithKey(jsonObject.getString("decr"), String.valueOf(bigIntegerA)))) {
                                    putPref("Hasher", secondValue);
                                    putPref("id1", jsonObject.getString("id1"));
                                    putPref("id2", jsonObject.getString("id2"));

                                    if (jsonObject.getString("Message").contains("OTP")) {
                                        showOtpScreen(99);
                                    }
                                }
                            }
                        }

                    } else {
                        putPref("Hasher", previousHasher);
                    }
                } catch (JSONException e) {
                }
                // Reached after any parsed reply, matched or not. A JSONException inside is
                // swallowed, so a missing field simply ends without a screen change.
                progressDialog.cancel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Check Internet", Toast.LENGTH_LONG).show();
                putPref("Hasher", previousHasher);

                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the preference values
                // below are read at send time, not when postCredentials was called.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("first_Value", firstValue);
                map.put("second_Value", secondValue);
                if (action == 1) {
                    // Only forgot-MPIN sends seven_Value, with the value "1".
                    map.put("seven_Value", String.valueOf(action));
                }

                // The first two generated keys go out as zero_Value and negative_Value. The stored
                // Indigo and Vellanad go out as t1 and t2, which are empty strings on a first
                // registration.
                String[] keys = cryptoHelper.generateKeys(getBaseContext().getApplicationContext());

                map.put("zero_Value", keys[0]);
                map.put("negative_Value", keys[1]);
                map.put("t1", getPref("Indigo", ""));
                map.put("t2", getPref("Vellanad", ""));
                map.put("positive_Value", Settings.Secure.getString(getBaseContext().getApplicationContext().getContentResolver(), "android_id"));

                return map;
            }
        };

        // Queues the request and returns at once; every outcome arrives later through the two
        // listeners.
        RequestManager.getInstance(this).addToRequestQueue(request);

    }

    /**
     * General POST helper whose action code picks both the extra fields and the reply branch:
     * 90/99 OTP, 4 login, 8 fetch recovery questions, 9 check recovery answers, 10 user setup, 11
     * save security questions, 14 MPIN reset. firstKey is the URL, and fifthValue/sixthValue are
     * sent only for action 11.
     */
    private void postWithFields(final int action, final String firstKey, final String firstValue, final String secondValue, final String thirdValue, final String fourthValue, final String fifthValue, final String sixthValue) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Preparing");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, firstKey, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (result == null) {
                    Toast.makeText(getApplicationContext(), "Server is busy. Try again Later.", Toast.LENGTH_LONG).show();
                    progressDialog.cancel();

                    return;
                }

                // Unlike postCredentials, the dialog closes before parsing, so the parse-failure
                // path below has nothing left to cancel.
                progressDialog.cancel();

                JSONArray jsonArray = null;

                try {
                    jsonArray = new JSONArray(result);
                } catch (JSONException e) {
                }
                if (jsonArray == null) {
                    Toast.makeText(getApplicationContext(), "Server is busy. Try again Later.", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    // Shown for every parsed reply. On a non-"Yes" status the else branch shows
                    // the same message a second time.
                    Toast.makeText(getApplicationContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                    if (jsonObject.getString("Status").equals("Yes")) {

                        String encryptionKey = jsonObject.getString("flag");
                        BigInteger encryptionWorkedKey = new BigInteger(encryptionKey);
                        BigInteger bigIntegerB = new BigInteger("5550100100");
                        // Same offset as in postCredentials; every branch below decrypts server
                        // fields with this derived key.
                        encryptionWorkedKey = encryptionWorkedKey.add(bigIntegerB);

                        try {
                            // Login succeeds only for action 4, when "decr" decrypted with the new
                            // key equals the stored Indigo decrypted with the stored Vellanad key.
                            // MainActivity then starts and this activity finishes. Each branch
                            // sits in its own try, so an exception in one does not skip the
                            // others.
                            if (cryptoHelper.decryptWithKey(jsonObject.getString("decr"), String.valueOf(encryptionWorkedKey)).equals(cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))) && action == 4) {
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                finish();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // After the forgot-MPIN OTP (99), this chains an action-8 request that
                            // sends the stored Hasher hash to fetch the user's questions. After
                            // the sign-up OTP (90), it opens username and MPIN setup.
                            if (action == 99) {
                                postWithFields(8, "https://api.portal.example/mobile_api/credential_activity/ForgetsecurityActivity1.php", getPref("Hasher", ""), "", "", "", "", "");
                            }

                            if (action == 90) {
                                showUserSetupScreen();
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (action == 8) {
                                // Action 8 decrypts decr1 and decr2 with the derived key and
                                // passes them to the answer screen as the two question prompts.
                                showSecurityAnswerScreen(cryptoHelper.decryptWithKey(jsonObject.getString("decr1"), String.valueOf(encryptionWorkedKey)), cryptoHelper.decryptWithKey(jsonObject.getString("decr2"), String.valueOf(encryptionWorkedKey)));
                            }

                            if (action == 9) {
                                // Action 9 stores decr2 under "free" and decr1 under "sree", and
                                // the encrypted key under "tree". showMpinResetScreen later
                                // decrypts "free" with that key to show the username, and its
                                // submit button decrypts "sree" to send as first_Value.
                                putPref("free", jsonObject.getString("decr2"));
                                putPref("sree", jsonObject.getString("decr1"));
                                putPref("tree", cryptoHelper.encrypt(String.valueOf(encryptionWorkedKey)));

                                // The reset screen opens only when decr1 matches the identity this
                                // device already holds (Indigo decrypted with Vellanad).
                                if (cryptoHelper.decryptWithKey(jsonObject.getString("decr1"), String.valueOf(encryptionWorkedKey)).equals(cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", "")))) {
                                    showMpinResetScreen();
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (action == 10) {
                                // Action 10 replaces the stored identity with the user-setup
                                // reply. Because putPref mirrors Indigo, the Devak, Amber and
                                // Korvel keys change too.
                                putPref("Saffron", jsonObject.getString("decr"));
                                putPref("Indigo", jsonObject.getString("decr1"));
                                putPref("Vellanad", String.valueOf(encryptionWorkedKey));
                                putPref("free", jsonObject.getString("decr2"));
                                putPref("sree", jsonObject.getString("decr1"));
                                putPref("tree", cryptoHelper.encrypt(String.valueOf(encryptionWorkedKey)));

                                cryptoHelper.decryptWithKey(getPref("Saffron", ""), getPref("Vellanad", ""));

                                // The question list (action 12) is fetched only when the stored
                                // Aadhaar hash equals the newly stored Saffron decrypted with the
                                // new key.
                                if (getPref("Hasher", "").equals(cryptoHelper.decryptWithKey(getPref("Saffron", ""), getPref("Vellanad", "")))) {
                                    postQuestionsRequest(12, "https://api.portal.example/mobile_api/credential_activity/SecurityActivity_SSecurityquest_list.php", "", "");
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (action == 11) {
                                // Saving questions marks the user logged in only when the message
                                // contains "Congrats". The next launch's splash choice then goes
                                // to the login screen.
                                if (jsonObject.getString("Message").contains("Congrats")) {
                                    putPref("Logged", "In");

                                    showLoginScreen();
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // Action 14 uses the same identity check as login, but returns to the
                            // login screen so the new MPIN can be entered.
                            if (cryptoHelper.decryptWithKey(jsonObject.getString("decr"), String.valueOf(encryptionWorkedKey)).equals(cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))) && action == 14) {
                                showLoginScreen();
                            }
                        } catch (Exception e) {
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Check Internet", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                // third_Value and fourth_Value are always sent, as empty strings where the caller
                // passed "".
                map.put("first_Value", firstValue);
                map.put("second_Value", secondValue);
                map.put("third_Value", thirdValue);
                map.put("fourth_Value", fourthValue);

                String[] keys = cryptoHelper.generateKeys(getBaseContext().getApplicationContext());

                map.put("zero_Value", keys[0]);
                map.put("negative_Value", keys[1]);
                map.put("t1", getPref("Indigo", ""));
                map.put("t2", getPref("Vellanad", ""));
                map.put("positive_Value", Settings.Secure.getString(getBaseContext().getApplicationContext().getContentResolver(), "android_id"));
                // For the two OTP actions, id1 and id2 stored from the postCredentials reply are
                // encrypted with tokenSlice, the same key used for the OTP itself.
                if (action == 99 || action == 90) {
                    map.put("freak1", cryptoHelper.encryptWithKey(getPref("id1", ""), tokenSlice));
                    map.put("freak2", cryptoHelper.encryptWithKey(getPref("id2", ""), tokenSlice));
                }

                if (action == 11) {
                    map.put("fifth_Value", fifthValue);
                    map.put("sixth_Value", sixthValue);
                }

                return map;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);

    }

    /**
     * Returns the SHA-256 hex digest of value followed by suffix. For example, MPIN "123456" with
     * suffix " - 9234" hashes the string "123456 - 9234", giving 64 lowercase hex characters.
     */
    public static String sha256Concat(String value, String suffix) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(value.concat(suffix).getBytes("UTF-8"));
            StringBuffer temp = new StringBuffer();
            for (int index = 0; index < bytes.length; index++) {
                String hex = Integer.toHexString(bytes[index] & 0xFF);
                if (hex.length() == 1)
                    temp.append('0');
                temp.append(hex);
            }
            return temp.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the security-question list. Only action 12 is handled: the reply body is decrypted
     * with the static CryptoUtil.decrypt, parsed as a JSON array of {quest, quest_id} objects, and
     * shown on the question screen.
     */
    private void postQuestionsRequest(final int action, final String firstKey, final String firstValue, final String secondValue) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Preparing");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, firstKey, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                new CryptoUtil();

                // The dialog closes before parsing, so it is gone whether or not the list can be
                // read.
                progressDialog.cancel();

                try {
                    if (action == 12) {
                        // Clearing both lists before refilling keeps a repeated fetch from
                        // appending duplicates and keeps indexes lined up with spinner positions.
                        questionTexts.clear();
                        questionIds.clear();

                        JSONArray jsonArray = null;

                        try {
                            // If the decrypted text is not a JSON array, jsonArray stays null, the
                            // loop's length call throws, and the outer catch ends the handler with
                            // the current screen unchanged.
                            jsonArray = new JSONArray(CryptoUtil.decrypt(result));
                        } catch (JSONException e) {
                        }

                        for(int i1 = 0; i1 < jsonArray.length(); i1++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i1);

                            questionTexts.add(jsonObject.getString("quest"));
                            questionIds.add(jsonObject.getString("quest_id"));
                        }

                        showSecurityQuestionScreen(questionTexts);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the dialog is closed; no toast is shown and the screen
                // stays as it was.
                progressDialog.cancel();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("first_Value", firstValue);
                map.put("second_Value", secondValue);

                CryptoUtil crypto = new CryptoUtil();

                // Keys come from a separate CryptoUtil instance here; the request otherwise sends
                // the same device fields as the other helpers.
                String[] values = crypto.generateKeys(getBaseContext().getApplicationContext());

                map.put("zero_Value", values[0]);
                map.put("negative_Value", values[1]);
                map.put("t1", getPref("Indigo", ""));
                map.put("t2", getPref("Vellanad", ""));
                map.put("positive_Value", Settings.Secure.getString(getBaseContext().getApplicationContext().getContentResolver(), "android_id"));

                return map;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sleeps on a new background thread so the UI stays responsive during the delay, then posts
     * the screen choice to the UI thread, because views may only be changed there.
     */
    private void scheduleSplashLogin() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(splashDelayMs);
                } catch (InterruptedException e) {

                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        // A stored "Logged" value of "In" leads to the login screen, and this
                        // cancels the version dialog first. Otherwise registration opens, and
                        // showAadhaarScreen cancels the dialog itself at its end.
                        if (getPref("Logged", "").equals("In")) {

                            progressDialog.cancel();
                            showLoginScreen();
                        } else
                            showAadhaarScreen(0);
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * All keys live in one private preferences file named "Hasher", the same name as one key
     * inside it. A missing key returns defaultValue.
     */
    public String getPref(String key, String defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences("Hasher", Activity.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, defaultValue);
        return value;
    }

    /**
     * Builds the Aadhaar entry screen. Action 0 is registration and action 1 is forgot-MPIN; the
     * action sets the title, subtitle and button text, and decides how submit is checked. Each
     * widget is placed BELOW the id of the one before it, so the adding order sets the layout.
     */
    public void showAadhaarScreen(int action) {

        // Resetting to 0 makes Back from this screen finish the activity.
        screenState = 0;

        RelativeLayout relativeLayout = findViewById(R.id.customContainer);

        ImageView imageView = findViewById(R.id.rbal_img_logo);
        imageView.setVisibility(View.GONE);

        ImageView imageView1 = findViewById(R.id.bal_img_logo);

        // The previous screen's views are only set to GONE, not removed, so the container keeps
        // every screen built so far.
        hideAllScreenViews();

        TextView titleView = new TextView(this);

        if (action == 0) {
            titleView.setText("Registration");
        }

        if (action == 1) {
            titleView.setText("Forgot MPIN");
        }

        // generateViewId gives an id unique in this process. Storing it lets the next widget be
        // placed below it and lets hideAllScreenViews hide it later.
        titleView.setId(View.generateViewId());
        titleViewId = titleView.getId();

        titleView.setTextAppearance(this, android.R.style.TextAppearance_Large);
        titleView.setTextColor(Color.YELLOW);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        titleLayoutParams.setMargins(0, 200, 0, 0);

        relativeLayout.addView(titleView, titleLayoutParams);

        TextView subtitleView = new TextView(this);

        if (action == 0) {
            subtitleView.setText("Enter Aadhaar Number");
        }

        if (action == 1) {
            subtitleView.setText("Your Aadhaar Number");
        }

        subtitleView.setId(View.generateViewId());

        final int subtitleId = subtitleView.getId();
        subtitleViewId = subtitleId;

        subtitleView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

        RelativeLayout.LayoutParams homeTitleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        homeTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        homeTitleLayoutParams.setMargins(0, 20, 0, 0);

        subtitleView.setTextColor(Color.WHITE);
        homeTitleLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);

        relativeLayout.addView(subtitleView, homeTitleLayoutParams);

        final EditText aadhaarInput = new EditText(this);
        aadhaarInput.setId(View.generateViewId());

        inputViewId = aadhaarInput.getId();

        aadhaarInput.setBackgroundResource(R.drawable.input_text_bg);
        aadhaarInput.setTextAppearance(this, android.R.style.TextAppearance_Large);

        aadhaarInput.setHint("XXXX-XXXX-XXXX");
        // This cap of 14 is never replaced, but submit accepts only exactly 12 characters.
        aadhaarInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        aadhaarInput.setPadding(20, 12, 20, 12);
        aadhaarInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        final RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params6.setMargins(0, 10, 0, 10);
        params6.addRule(RelativeLayout.BELOW, subtitleId);

        aadhaarInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {


                // Hides the keyboard on any key event once the field holds 14 characters. The text
                // watcher below hides it earlier, at 12.
                if (aadhaarInput.getText().length() == 14) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(aadhaarInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        relativeLayout.addView(aadhaarInput, params6);
        aadhaarInput.requestFocus();
        aadhaarInput.post(new Runnable() {
            @Override
            public void run() {
                aadhaarInput.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(aadhaarInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The number-password variation masks the digits as they are typed.
        aadhaarInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            aadhaarInput.setShowSoftInputOnFocus(true);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open even without a touch, in addition to the posted
        // showSoftInput call above.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        aadhaarInput.addTextChangedListener(new TextWatcher() {
            int a = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                a = aadhaarInput.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // At exactly 12 characters the keyboard is hidden. getCurrentFocus can return
                // null, and the resulting exception is caught.
                if (s.length() == 12) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            }
        });
        View dividerView = new View(this);
        dividerView.setId(View.generateViewId());

        // Divider 3 pixels high, placed under the input, with the terms text placed below it.
        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        params7.addRule(RelativeLayout.BELOW, inputViewId);
        dividerView.setBackgroundColor(Color.parseColor("#ffffff"));
        relativeLayout.addView(dividerView, params7);
        dividerViewId = dividerView.getId();

        TextView secondText = new TextView(this);
        secondText.setText(getResources().getString(R.string.gr_terms_condition));
        secondText.setId(View.generateViewId());
        secondTextViewId = secondText.getId();

        RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params8.setMargins(0, 0, 0, 0);
        secondText.setTextColor(Color.YELLOW);
        secondText.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        params8.addRule(RelativeLayout.BELOW, dividerViewId);
        relativeLayout.addView(secondText, params8);

        View dividerTwo = new View(this);
        dividerTwo.setId(View.generateViewId());
        dividerTwoViewId = dividerTwo.getId();

        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        params9.addRule(RelativeLayout.BELOW, secondTextViewId);
        dividerTwo.setBackgroundColor(Color.parseColor("#ffffff"));
        relativeLayout.addView(dividerTwo, params9);

        // params10 is the same object as params9, so this call changes the second divider's
        // margins.
        RelativeLayout.LayoutParams params10 = params9;

        params10.setMargins(0, 0, 0, 0);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setText("I Agree");
        checkBox.setId(View.generateViewId());

        checkBox.setTextColor(Color.WHITE);
        checkboxViewId = checkBox.getId();

        RelativeLayout.LayoutParams checkboxLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkboxLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        checkboxLayoutParams.addRule(RelativeLayout.BELOW, dividerTwoViewId);
        relativeLayout.addView(checkBox, checkboxLayoutParams);

        final Button button = new Button(this);

        if (action == 0) {
            button.setText(" Register ");
        }

        if (action == 1) {
            button.setText(" Submit ");
        }

        button.setPadding(15, 5, 15, 5);
        // The checkbox was added with this params object, so margins set afterwards still apply at
        // its next layout pass.
        checkboxLayoutParams.setMargins(0, 20, 0, 20);

        button.setId(View.generateViewId());
        buttonViewId = button.getId();

        button.setBackgroundResource(R.drawable.buttonshape);
        button.setTextColor(Color.WHITE);

        final RelativeLayout.LayoutParams params13 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params13.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        params13.addRule(RelativeLayout.BELOW, checkboxViewId);
        relativeLayout.addView(button, params13);

        try {
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

                public boolean onLongClick(View view) {

                    // A long press on the checkbox does something only when the stored
                    // "pro-guard-ver" is "7", a value copied from the version-check reply. It then
                    // passes the typed digits to revealHiddenImage.
                    if (getPref("pro-guard-ver", "").equals("7")) {

                        revealHiddenImage(aadhaarInput.getText().toString());
                    }

                    return false;
                }
            };

            checkBox.setOnLongClickListener(longClickListener);
        } catch (Exception e) {
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                boolean checkboxAndAadhaar = false;

                try {
                    // Both conditions are needed: the terms box ticked and exactly 12 characters
                    // entered.
                    if (checkBox.isChecked() && aadhaarInput.getText().toString().length() == 12) {
                        checkboxAndAadhaar = true;
                    }
                } catch (Exception e) {
                }

                if (checkboxAndAadhaar) {
                    String AadhhaarNo = aadhaarInput.getText().toString();

                    // The hash covers the number plus " - 9234" and is uppercased. For example,
                    // "123412341234" hashes "123412341234 - 9234" and gives 64 uppercase hex
                    // characters, the same form stored under "Hasher".
                    String AaHash = sha256Hex(AadhhaarNo + " - 9234").toUpperCase();

                    int lengthOfAadhaar = AadhhaarNo.length();

                    // Keeps the last four characters, e.g. "123412341234" gives "1234".
                    lastFourDigits = AadhhaarNo.substring(lengthOfAadhaar - 4);

                    if (action == 0) {
                        postCredentials(action, "https://api.portal.example/mobile_api/credential_activity/SignupActivity.php", cryptoHelper.encrypt(AadhhaarNo), AaHash);
                    }

                    if (action == 1) {

                        // Forgot-MPIN continues only when the hash matches the one stored on this
                        // device, so only the number registered here is accepted.
                        if (getPref("Hasher", "").equals(AaHash))
                            postCredentials(action, "https://api.portal.example/mobile_api/credential_activity/SignupActivity.php", cryptoHelper.encrypt(AadhhaarNo), AaHash);
                        else
                            Toast.makeText(getApplicationContext(), "The Aadhaar number is not yours", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Check Aadhaar Number and check terms and condition", Toast.LENGTH_LONG).show();
                }
            }
        });

        // This screen may be the first one shown after the splash, so it closes the version-check
        // dialog.
        progressDialog.cancel();
    }

    /**
     * Decodes a Base64 string from CryptoUtil.readConfigString into a bitmap on every call. It
     * then compares the salted SHA-256 of the input with a fixed digest, and only a match advances
     * revealCount and shows a toast.
     */
    void revealHiddenImage(String string) {
        CryptoUtil retCode = new CryptoUtil();

        // Flag 0 is Base64.DEFAULT.
        byte[] decodedBytes = Base64.decode(retCode.readConfigString(getApplicationContext()), 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if (sha256Concat(string, "indian").equals("21f1a5a9b271979b24996d92e905670072eec95438c2c91b6305710c54ae2bed")) {
            if (revealCount <= 9)
                Toast.makeText(getApplicationContext(), "+" + revealCount, Toast.LENGTH_LONG).show();

            if (revealCount > 9) {
                Toast toast = BitmapToast.makeImageToast(getApplicationContext(), bitmap, "", Toast.LENGTH_LONG);
                toast.show();
            }

            revealCount = revealCount + 1;
        }
    }

    /**
     * Shows a dialog the user cannot dismiss with Back. OK opens the home screen and finishes this
     * activity; EMERGENCY opens the emergency activity and finishes.
     */
    public void showExitDialog(String string1, String string2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(string1);
        alertDialog.setMessage(string2);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is set on the home intent so the launcher opens in its own task.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                finish();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "EMERGENCY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getApplicationContext(), emergency.class));
                finish();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the screen for choosing two questions from the fetched list and typing answers. Both
     * spinners share one adapter over the same list, so both offer every question.
     */
    public void showSecurityQuestionScreen(ArrayList<String> questionList) {
        hideAllScreenViews();

        RelativeLayout customContainer = findViewById(R.id.customContainer);

        TextView titleView = new TextView(this);
        titleView.setText("Set Security Questions");
        titleView.setId(View.generateViewId());
        titleViewId = titleView.getId();
        titleView.setTextAppearance(this, android.R.style.TextAppearance_Large);
        titleView.setTextColor(Color.YELLOW);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleLayoutParams.setMargins(0, 100, 0, 0);
        customContainer.addView(titleView, titleLayoutParams);

        TextView securityTilteView = new TextView(this);
        securityTilteView.setText("(Helps if you forget your MPIN)");
        securityTilteView.setId(View.generateViewId());
        subtitleViewId = securityTilteView.getId();
        securityTilteView.setTextAppearance(this, android.R.style.TextAppearance_Large);
        securityTilteView.setTextColor(Color.WHITE);
        securityTilteView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        RelativeLayout.LayoutParams securityLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        securityLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        securityLayoutParams.setMargins(0, 7, 0, 0);
        securityLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
        customContainer.addView(securityTilteView, securityLayoutParams);

        // The adapter reads from the list passed in, which is questionTexts, so spinner positions
        // line up with questionIds.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, questionList);

        final Spinner questionSpinner = new Spinner(this);
        questionSpinner.setBackgroundResource(R.drawable.editext_design);
        questionSpinner.setId(View.generateViewId());
        inputViewId = questionSpinner.getId();
        questionSpinner.setAdapter(adapter);

        RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        spinnerLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
        spinnerLayoutParams.setMargins(10, 0, 10, 0);
        customContainer.addView(questionSpinner, spinnerLayoutParams);

        final EditText answerOneInput = new EditText(this);
        answerOneInput.setId(View.generateViewId());
        dividerViewId = answerOneInput.getId();
        answerOneInput.setHint("Answer question 1");
        answerOneInput.setBackgroundResource(android.R.drawable.edit_text);
        // setFilters replaces the whole array, so the 18-character limit set just below is the one
        // that applies to this answer.
        answerOneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        answerOneInput.setTextSize(18);

        RelativeLayout.LayoutParams input2LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        input2LayoutParams.setMargins(10, 7, 10, 0);
        input2LayoutParams.addRule(RelativeLayout.BELOW, inputViewId);
        customContainer.addView(answerOneInput, input2LayoutParams);

        answerOneInput.requestFocus();
        answerOneInput.post(new Runnable() {
            @Override
            public void run() {
                answerOneInput.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(answerOneInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        InputFilter[] filters = {new InputFilter.LengthFilter(18)};
        answerOneInput.setFilters(filters);
        answerOneInput.setInputType(InputType.TYPE_CLASS_TEXT);

        final Spinner questionTwoSpinner = new Spinner(this);
        questionTwoSpinner.setId(View.generateViewId());
        questionTwoSpinner.setAdapter(adapter);
        questionTwoSpinner.setBackgroundResource(R.drawable.editext_design);

        secondTextViewId = questionTwoSpinner.getId();

        RelativeLayout.LayoutParams spinner2LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The second spinner sits below the first answer field, whose id is held in dividerViewId
        // on this screen.
        spinner2LayoutParams.addRule(RelativeLayout.BELOW, dividerViewId);
        customContainer.addView(questionTwoSpinner, spinner2LayoutParams);
        // The margins are set on the params object after addView; the view keeps that same object,
        // so they still apply.
        spinner2LayoutParams.setMargins(10, 7, 10, 0);

        final EditText answerTwoInput = new EditText(this);
        answerTwoInput.setId(View.generateViewId());
        dividerTwoViewId = answerTwoInput.getId();
        answerTwoInput.setHint("Answer question 2");
        answerTwoInput.setBackgroundResource(android.R.drawable.edit_text);
        answerTwoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        answerTwoInput.setTextSize(18);
        answerTwoInput.setPadding(10, 9, 10, 9);

        RelativeLayout.LayoutParams input3LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input3LayoutParams.setMargins(10, 7, 10, 0);
        input3LayoutParams.addRule(RelativeLayout.BELOW, secondTextViewId);
        customContainer.addView(answerTwoInput, input3LayoutParams);
        answerTwoInput.requestFocus();
        answerTwoInput.post(new Runnable() {
            @Override
            public void run() {
                answerTwoInput.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(answerTwoInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Both answer fields end up with an 18-character limit.
        filters[0] = new InputFilter.LengthFilter(18);
        answerTwoInput.setFilters(filters);
        answerTwoInput.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView rememberSecurityView = new TextView(this);
        rememberSecurityView.setText("Rememeber the Answer !!!");
        rememberSecurityView.setId(View.generateViewId());
        checkboxViewId = rememberSecurityView.getId();
        rememberSecurityView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        rememberSecurityView.setTextColor(Color.YELLOW);
        rememberSecurityView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        RelativeLayout.LayoutParams rememberSecurityQuestionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rememberSecurityQuestionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rememberSecurityQuestionLayoutParams.setMargins(0, 7, 0, 0);
        rememberSecurityQuestionLayoutParams.addRule(RelativeLayout.BELOW, dividerTwoViewId);
        customContainer.addView(rememberSecurityView, rememberSecurityQuestionLayoutParams);

        Button securityButton = new Button(this);
        securityButton.setText("     Submit     ");
        securityButton.setId(View.generateViewId());
        buttonViewId = securityButton.getId();
        securityButton.setBackgroundResource(R.drawable.buttonshape);
        securityButton.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams securitySubmitButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        securitySubmitButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        securitySubmitButtonLayoutParams.addRule(RelativeLayout.BELOW, checkboxViewId);
        customContainer.addView(securityButton, securitySubmitButtonLayoutParams);
        securitySubmitButtonLayoutParams.setMargins(0, 20, 0, 0);

        securityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View securityButton) {
                // Spinner positions index questionIds directly. This relies on the lists staying
                // parallel and no refetch happening while this screen is shown.
                selectedQuestion1 = questionIds.get(questionSpinner.getSelectedItemPosition());
                selectedQuestion2 = questionIds.get(questionTwoSpinner.getSelectedItemPosition());
                // Picking the same question twice is refused before the answers are checked.
                if (selectedQuestion1.equals(selectedQuestion2)) {
                    Toast.makeText(getApplicationContext(), "Both security question should not be same!", Toast.LENGTH_LONG).show();
                } else {
                    // Blank answers are refused. Valid answers are trimmed and hashed with the
                    // decrypted identity (Indigo with the Vellanad key) as suffix, so only hashes
                    // are sent, as fifth_Value and sixth_Value with action 11.
                    if (answerOneInput.getText().toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Select question1 and type its answer", Toast.LENGTH_LONG).show();
                    } else if (answerTwoInput.getText().toString().trim().length() == 0) {
                        Toast.makeText(getApplicationContext(), "Select question2 and type its answer", Toast.LENGTH_LONG).show();
                    } else
                        postWithFields(11, "https://api.portal.example/mobile_api/credential_activity/SecurityActivity.php", getPref("Indigo", ""), getPref("Vellanad", ""), selectedQuestion1, selectedQuestion2, sha256Concat(answerOneInput.getText().toString().trim(), cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))), sha256Concat(answerTwoInput.getText().toString().trim(), cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))));
                }
            }
        });
    }

    /**
     * Builds each number from a first digit of 1-9 followed by 15 digits of 0-9. That makes
     * exactly 16 digits with no leading zero, and at most 9999999999999999, well below
     * Long.MAX_VALUE. The two numbers are joined into 32 characters, and characters 4-19 become
     * tokenSlice.
     */
    public void generateRandomToken() {
        Random random = new SecureRandom();
        long randomToken = (1 + random.nextInt(9));

        for (int i1 = 0; i1 < 15; i1++)
            randomToken = randomToken * 10 + random.nextInt(10);

        long randomToken2 = (1 + random.nextInt(9));

        for (int i1 = 0; i1 < 15; i1++)
            randomToken2 = randomToken2 * 10 + random.nextInt(10);

        this.randomToken = String.valueOf(randomToken) + String.valueOf(randomToken2);

        // For example, a token starting "12345678901234567890" gives tokenSlice
        // "5678901234567890".
        tokenSlice = this.randomToken.substring(4, 20);
    }

    /**
     * Builds the OTP entry screen. The action (90 for sign-up, 99 for forgot-MPIN) is passed
     * straight to postWithFields. A fresh randomToken and tokenSlice are made each time, so the
     * key used for the OTP differs between visits.
     */
    public void showOtpScreen(int action) {
        hideAllScreenViews();
        // State 2 makes Back return to the registration screen.
        screenState = 2;

        RelativeLayout customContainer = findViewById(R.id.customContainer);

        TextView otpSubmitText = new TextView(this);
        otpSubmitText.setText("Enter OTP sent by UIDAI (Aadhaar)");
        otpSubmitText.setId(View.generateViewId());
        titleViewId = otpSubmitText.getId();
        otpSubmitText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        otpSubmitText.setTextColor(Color.YELLOW);
        otpSubmitText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

        RelativeLayout.LayoutParams otpSubmitTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        otpSubmitTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        otpSubmitTextLayoutParams.setMargins(0, 400, 0, 0);
        customContainer.addView(otpSubmitText, otpSubmitTextLayoutParams);

        final EditText otpInput = new EditText(this);
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        otpInput.setId(View.generateViewId());
        subtitleViewId = otpInput.getId();
        otpInput.setBackgroundResource(R.drawable.input_text_bg);
        otpInput.setHint("XXXXXX");
        otpInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(6);
        otpInput.setFilters(filters);
        otpInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
        otpInput.setPadding(20, 20, 20, 20);

        RelativeLayout.LayoutParams otpInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        otpInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        otpInputLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Masks the digits while they are typed.
        otpInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        otpInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        otpInputLayoutParams.setMargins(0, 20, 0, 20);

        customContainer.addView(otpInput, otpInputLayoutParams);

        otpInput.requestFocus();
        otpInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (otpInput.getText().length() == 6) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            otpInput.setShowSoftInputOnFocus(true);
        }

        Button otpButton = new Button(this);
        otpButton.setText("   Next   ");
        otpButton.setId(View.generateViewId());
        inputViewId = otpButton.getId();
        otpButton.setBackgroundResource(R.drawable.buttonshape);
        otpButton.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams otpSubmitButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        otpSubmitButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        otpSubmitButtonLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
        customContainer.addView(otpButton, otpSubmitButtonLayoutParams);

        // Same steps as generateRandomToken. The fields are overwritten here, so a later login
        // uses the token from the most recent OTP screen.
        Random random = new SecureRandom();
        long randomToken = (1 + random.nextInt(9));

        for (int i1 = 0; i1 < 15; i1++)
            randomToken = randomToken * 10 + random.nextInt(10);

        long randomToken2 = (1 + random.nextInt(9));

        for (int i1 = 0; i1 < 15; i1++)
            randomToken2 = randomToken2 * 10 + random.nextInt(10);

        this.randomToken = String.valueOf(randomToken) + String.valueOf(randomToken2);

        tokenSlice = this.randomToken.substring(4, 20);

        otpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String otpString = otpInput.getText().toString().trim();

                // The length filter caps the field at 6, so only exactly six characters pass. The
                // OTP is encrypted with tokenSlice and sent with the full randomToken.
                if (otpString.length() < 6) {
                    Toast.makeText(getApplicationContext(), "Check OTP", Toast.LENGTH_LONG).show();
                } else
                    postWithFields(action, "https://api.portal.example/mobile_api/credential_activity/OtpActivity.php", cryptoHelper.encryptWithKey(otpString, tokenSlice), LoginActivity.this.randomToken, "", "", "", "");
            }
        });
    }

    /**
     * commit writes synchronously, so a getPref right after sees the value.
     */
    public void putPref(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("Hasher", Activity.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).commit();
        // the other screens and the sync service read the user id under these names
        if (key.equals("Indigo"))
            sharedPreferences.edit().putString("Devak", value).putString("Amber", value).putString("Korvel", value).commit();
    }

    /**
     * Shows the shared dialog and POSTs the installed version code. Request method 1 is POST in
     * Volley. The reply is text split on "-9-9-": part 0 is the current version code, 2 and 3 the
     * mismatch dialog's title and message, 4 the value stored as "pro-guard-ver", and 5 the quota
     * pairs.
     */
    void checkAppVersion() {
        progressDialog.setTitle("Checking Version Integrity");
        progressDialog.setMessage("Please Wait.....");
        progressDialog.show();

        StringRequest request = new StringRequest(1, "https://api.portal.example/mobile_api/version_check.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (result == null) {
                    showExitDialog("Server is busy", "Please try again later");

                    return;
                }

                // For example, "12-9-9-a-9-9-T-9-9-M-9-9-7-9-9-1:5" splits into six parts: "12",
                // "a", "T", "M", "7", "1:5".
                String[] values = result.split("-9-9-");
                String[] strs;

                try {
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int currentVersionCode = packageInfo.versionCode;

                        String currentVersionCodeStr = String.valueOf(currentVersionCode);

                        // On a version-code mismatch, this shows a dialog with EMERGENCY and
                        // Upgrade and returns before scheduleSplashLogin, so no login or
                        // registration screen appears.
                        if (!values[0].equals(currentVersionCodeStr)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            AlertDialog alertDialog = builder.create();

                            // "<br/>" tags in the server text become newlines in the dialog.
                            alertDialog.setTitle(values[2].trim().replaceAll("<br/>", "\n"));
                            alertDialog.setMessage(values[3].trim().replaceAll("<br/>", "\n"));
                            alertDialog.setCancelable(false);

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "EMERGENCY", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), emergency.class));
                                    finish();
                                }
                            });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Upgrade", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_DELETE with this package's URI asks the system to
                                    // uninstall the app.
                                    Intent intent = new Intent(Intent.ACTION_DELETE);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            });

                            alertDialog.show();

                            return;
                        }

                        // Scheduled before the remaining steps. Its two-second sleep means the
                        // screen choice runs after the preference writes below.
                        scheduleSplashLogin();

                        SharedPreferences sharedPreferences = getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE);

                        // A one-time flag in a separate "APP_PREFERENCE" file, set to true on the
                        // first successful check.
                        boolean isIconCreated = sharedPreferences.getBoolean("IS_ICON_CREATED", false);

                        if (!isIconCreated) {
                            SharedPreferences.Editor editor = getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("IS_ICON_CREATED", true);
                            editor.commit();
                        }

                        deleteOldApkFile();
                        putPref("pro-guard-ver", values[4]);
                    } catch (Exception e2) {
                        // Any exception in this block, such as a reply with fewer than five parts,
                        // shows the exit dialog instead.
                        showExitDialog("Internet Issue", "No or poor internet connectivity. Please check your internet.");

                        return;
                    }
                    try {
                        // Quota fields come as used:limit pairs separated by ':'
                        strs = values[5].split(":");

                        // Each pair is used:limit. For example, "3:5:5:5" gives grLimit "" since 3
                        // < 5, and ddLimit "OverOverOver" since 5 >= 5. strs[10] becomes the quota
                        // message. A failure partway keeps the limits already written and skips
                        // the rest.
                        try {
                            int n1 = Integer.parseInt(strs[0]);
                            int n2 = Integer.parseInt(strs[1]);
                            if (n1 >= n2) {
                                putPref("grLimit", "OverOverOver");
                            } else {
                                putPref("grLimit", "");
                            }

                            int n3 = Integer.parseInt(strs[2]);
                            int n4 = Integer.parseInt(strs[3]);
                            if (n3 >= n4) {
                                putPref("ddLimit", "OverOverOver");
                            } else {
                                putPref("ddLimit", "");
                            }

                            int n5 = Integer.parseInt(strs[4]);
                            int n6 = Integer.parseInt(strs[5]);
                            if (n5 >= n6) {
                                putPref("arLimit", "OverOverOver");
                            } else {
                                putPref("arLimit", "");
                            }

                            int n7 = Integer.parseInt(strs[6]);
                            int n8 = Integer.parseInt(strs[7]);
                            if (n7 >= n8) {
                                putPref("meLimit", "OverOverOver");
                            } else {
                                putPref("meLimit", "");
                            }

                            int n9 = Integer.parseInt(strs[8]);
                            int n10 = Integer.parseInt(strs[9]);
                            if (n9 >= n10) {
                                putPref("feLimit", "OverOverOver");
                            } else {
                                putPref("feLimit", "");
                            }

                            putPref("QuotaLimitMSG", strs[10]);
                        } catch (Exception e) {
                            return;
                        }
                    } catch (Exception e2) {
                        return;
                    }
                } catch (Exception e2) {
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showExitDialog("Internet Issue", "No or poor internet connectivity. Please check your internet.");
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<String, String>();


                // Uses the activity itself as context for key generation, unlike the other
                // helpers, which use the application context.
                String[] values = cryptoHelper.generateKeys(LoginActivity.this);
                map.put("zero_Value", values[0]);
                map.put("negative_Value", values[1]);
                map.put("t1", getPref("Indigo", ""));
                map.put("t2", getPref("Vellanad", ""));
                map.put("positive_Value", Settings.Secure.getString(getContentResolver(), "android_id"));
                map.put("funct", "OneTwoThreeFound");


                try {
                    PackageInfo packageInfo = getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    // Sends the installed version code as "ver" and the stored Indigo again as
                    // "new". If the package lookup fails, both fields are left out.
                    map.put("ver", String.valueOf(packageInfo.versionCode));
                    map.put("new", getPref("Indigo", ""));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return map;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Shows the two recovery questions decrypted from the action-8 reply, each with an answer
     * field. If the first text is one character or shorter, nothing is added, and the screen stays
     * empty after the old views are hidden.
     */
    public void showSecurityAnswerScreen(String firstAnswer, String secondAnswer) {
        hideAllScreenViews();

        if (firstAnswer.length() > 1) {
            RelativeLayout customContainer = findViewById(R.id.customContainer);

            TextView securityView = new TextView(this);
            securityView.setText("Answer the Security Questions");
            securityView.setId(View.generateViewId());
            // Ids are stored in the shared fields so hideAllScreenViews can clear this screen;
            // here the title sits in dividerTwoViewId.
            dividerTwoViewId = securityView.getId();
            securityView.setTextAppearance(this, android.R.style.TextAppearance_Large);
            securityView.setTextColor(Color.YELLOW);
            securityView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            RelativeLayout.LayoutParams securityLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            securityLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            securityLayoutParams.setMargins(0, 100, 0, 0);
            customContainer.addView(securityView, securityLayoutParams);

            TextView securityAnswerTopView = new TextView(this);
            securityAnswerTopView.setText(firstAnswer);
            securityAnswerTopView.setId(View.generateViewId());
            titleViewId = securityAnswerTopView.getId();
            securityAnswerTopView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            securityAnswerTopView.setTextColor(Color.WHITE);
            securityAnswerTopView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

            RelativeLayout.LayoutParams securityAnswerTopLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            securityAnswerTopLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
            securityAnswerTopLayoutParams.addRule(RelativeLayout.BELOW, dividerTwoViewId);
            // dpToPx converts 10 dp to pixels for the left inset, while the top margin of 25 is in
            // raw pixels.
            securityAnswerTopLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 10), 25, 0, 0);
            customContainer.addView(securityAnswerTopView, securityAnswerTopLayoutParams);

            final EditText securityAnswerTopInput = new EditText(this);
            securityAnswerTopInput.setId(View.generateViewId());
            subtitleViewId = securityAnswerTopInput.getId();
            securityAnswerTopInput.setHint("Answer");
            securityAnswerTopInput.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            securityAnswerTopInput.setPadding(14, 14, 14, 14);
            securityAnswerTopInput.requestFocus();
            securityAnswerTopInput.setBackgroundResource(R.drawable.input_text_bg);

            RelativeLayout.LayoutParams securityAnswerTopInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            securityAnswerTopInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            securityAnswerTopInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 10), 10, AppUtils.dpToPx(getApplicationContext(), 10), 0);
            securityAnswerTopInputLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
            customContainer.addView(securityAnswerTopInput, securityAnswerTopInputLayoutParams);

            securityAnswerTopInput.post(new Runnable() {
                @Override
                public void run() {
                    securityAnswerTopInput.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(securityAnswerTopInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                securityAnswerTopInput.setShowSoftInputOnFocus(true);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open in addition to the posted showSoftInput call above.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            TextView secondAnswerTopView = new TextView(this);
            secondAnswerTopView.setText(secondAnswer);
            secondAnswerTopView.setId(View.generateViewId());

            inputViewId = secondAnswerTopView.getId();
            secondAnswerTopView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            secondAnswerTopView.setTextColor(Color.WHITE);
            secondAnswerTopView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

            RelativeLayout.LayoutParams secondAnswerTopViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secondAnswerTopViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
            secondAnswerTopViewLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 10), 18, AppUtils.dpToPx(getApplicationContext(), 10), 0);
            secondAnswerTopViewLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
            customContainer.addView(secondAnswerTopView, secondAnswerTopViewLayoutParams);

            final EditText secondAnswerBottomInput = new EditText(this);
            secondAnswerBottomInput.setId(View.generateViewId());
            dividerViewId = secondAnswerBottomInput.getId();
            secondAnswerBottomInput.setHint("Answer");
            secondAnswerBottomInput.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            secondAnswerBottomInput.setPadding(14, 14, 14, 14);
            secondAnswerBottomInput.setBackgroundResource(R.drawable.input_text_bg);

            RelativeLayout.LayoutParams secondAnswerBottomInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secondAnswerBottomInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The second answer field is placed below the second question, whose id is held in
            // inputViewId on this screen.
            secondAnswerBottomInputLayoutParams.addRule(RelativeLayout.BELOW, inputViewId);
            secondAnswerBottomInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 10), 10, AppUtils.dpToPx(getApplicationContext(), 10), 0);
            customContainer.addView(secondAnswerBottomInput, secondAnswerBottomInputLayoutParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                secondAnswerBottomInput.setShowSoftInputOnFocus(true);
            }

            InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            Button safetyAnswerButton = new Button(this);
            safetyAnswerButton.setText("Submit");
            safetyAnswerButton.setId(View.generateViewId());
            secondTextViewId = safetyAnswerButton.getId();
            safetyAnswerButton.setBackgroundResource(R.drawable.buttonshape);
            safetyAnswerButton.setTextColor(Color.WHITE);
            safetyAnswerButton.setTextSize(20);

            RelativeLayout.LayoutParams safetyAnswerButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            safetyAnswerButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            safetyAnswerButtonLayoutParams.addRule(RelativeLayout.BELOW, dividerViewId);
            safetyAnswerButtonLayoutParams.setMargins(0, 25, 0, 0);
            customContainer.addView(safetyAnswerButton, safetyAnswerButtonLayoutParams);

            safetyAnswerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Answers are hashed as typed, with the decrypted identity as suffix, and sent
                    // with the stored Aadhaar hash as action 9.
                    postWithFields(9, "https://api.portal.example/mobile_api/credential_activity/ForgetsecurityActivity2.php", getPref("Hasher", ""), sha256Concat(securityAnswerTopInput.getText().toString(), cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))), sha256Concat(secondAnswerBottomInput.getText().toString(), cryptoHelper.decryptWithKey(getPref("Indigo", ""), getPref("Vellanad", ""))), "", "", "");
                }
            });
        }
    }

    /**
     * Hides both logos and every view recorded in the eight id fields. Each lookup sits in its own
     * try, so an id with no view (null result) does not stop the rest from being hidden.
     */
    public void hideAllScreenViews() {
        ((ImageView) findViewById(R.id.rbal_img_logo)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.bal_img_logo)).setVisibility(View.GONE);

        try {
            findViewById(titleViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(subtitleViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(inputViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(dividerViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(secondTextViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(dividerTwoViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(checkboxViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            findViewById(buttonViewId).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the MPIN login screen with Forgot MPIN and Emergency links. It does not change
     * screenState, so Back keeps whatever the previous screen set.
     */
    public void showLoginScreen() {
        hideAllScreenViews();

        RelativeLayout customContainer = findViewById(R.id.customContainer);

        TextView loginWelcomeView = new TextView(this);
        loginWelcomeView.setText("Welcome");
        loginWelcomeView.setId(View.generateViewId());
        titleViewId = loginWelcomeView.getId();
        loginWelcomeView.setTextAppearance(this, android.R.style.TextAppearance_Large);

        loginWelcomeView.setTextColor(Color.YELLOW);
        loginWelcomeView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        RelativeLayout.LayoutParams loginWelcomeViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginWelcomeViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        loginWelcomeViewLayoutParams.setMargins(20, 200, 0, 0);
        customContainer.addView(loginWelcomeView, loginWelcomeViewLayoutParams);

        TextView loginView = new TextView(this);
        loginView.setText("Enter your MPIN to login");
        loginView.setId(View.generateViewId());
        subtitleViewId = loginView.getId();
        loginView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        loginView.setTextColor(Color.WHITE);
        loginView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        RelativeLayout.LayoutParams loginViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        loginViewLayoutParams.setMargins(0, 25, 0, 0);
        loginViewLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);

        customContainer.addView(loginView, loginViewLayoutParams);

        final EditText loginInput = new EditText(this);
        loginInput.setId(View.generateViewId());
        inputViewId = loginInput.getId();
        loginInput.setHint("XXXXXX");
        // Replaced below by a 6-character cap, which is the limit that applies.
        loginInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        loginInput.setTextSize(36);
        loginInput.setPadding(9, 9, 9, 9);
        loginInput.setBackgroundResource(android.R.drawable.edit_text);
        loginInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        RelativeLayout.LayoutParams loginInputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        loginInputLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
        loginInputLayoutParams.setMargins(0, 25, 0, 0);

        customContainer.addView(loginInput, loginInputLayoutParams);

        loginInput.requestFocus();
        loginInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The password transformation shows dots instead of the MPIN digits.
        loginInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        loginInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        loginInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (loginInput.getText().length() == 6) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(loginInput.getWindowToken(), 0);
                }
                return false;
            }
        });

        Button button = new Button(this);
        button.setText("Login");
        button.setId(View.generateViewId());
        dividerViewId = button.getId();
        button.setBackgroundResource(R.drawable.buttonshape);
        button.setAllCaps(false);
        button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        buttonLayoutParams.addRule(RelativeLayout.BELOW, inputViewId);
        buttonLayoutParams.setMargins(0, 25, 0, 0);

        customContainer.addView(button, buttonLayoutParams);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                String mpinText = loginInput.getText().toString().trim();

                // Empty input gets its own message. With the 6-character cap, only exactly six
                // characters reach the request.
                if (mpinText.equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "MPIN should not be empty!", Toast.LENGTH_LONG).show();
                } else if (mpinText.length() >= 6) {
                    // Sends the stored Indigo and Vellanad, the MPIN hash encrypted with
                    // tokenSlice, and randomToken, with action 4. The token is the one from
                    // onCreate or the latest OTP screen.
                    postWithFields(4, "https://api.portal.example/mobile_api/credential_activity/LoginActivity.php", getPref("Indigo", ""), getPref("Vellanad", ""), cryptoHelper.encryptWithKey(sha256Concat(mpinText, " - 9234"), tokenSlice), randomToken, "", "");
                } else {
                    Toast.makeText(getApplicationContext(), "Invalid MPIN!", Toast.LENGTH_LONG).show();
                }

            }
        });

        TextView forgetPinView = new TextView(this);
        forgetPinView.setText("FORGOT MPIN >");
        forgetPinView.setId(View.generateViewId());
        secondTextViewId = forgetPinView.getId();
        forgetPinView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault);
        forgetPinView.setTextColor(Color.WHITE);
        forgetPinView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        RelativeLayout.LayoutParams forgetPinViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        forgetPinViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        forgetPinViewLayoutParams.setMargins(0, 70, 0, 0);
        forgetPinViewLayoutParams.addRule(RelativeLayout.BELOW, dividerViewId);
        customContainer.addView(forgetPinView, forgetPinViewLayoutParams);

        TextView emergencyCallTextView = new TextView(this);
        emergencyCallTextView.setText("EMERGENCY CALL >");
        emergencyCallTextView.setId(View.generateViewId());
        dividerTwoViewId = emergencyCallTextView.getId();
        emergencyCallTextView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault);
        emergencyCallTextView.setTextColor(Color.WHITE);
        emergencyCallTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        RelativeLayout.LayoutParams emergencyCallTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emergencyCallTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        emergencyCallTextViewLayoutParams.setMargins(0, 70, 0, 0);
        emergencyCallTextViewLayoutParams.addRule(RelativeLayout.BELOW, secondTextViewId);

        customContainer.addView(emergencyCallTextView, emergencyCallTextViewLayoutParams);

        ImageView loginImageView = new ImageView(this);
        loginImageView.setId(View.generateViewId());
        checkboxViewId = loginImageView.getId();

        RelativeLayout.LayoutParams loginImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginImageViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        loginImageView.setBackgroundResource(R.drawable.indian);
        loginImageViewLayoutParams.setMargins(0, 120, 0, 10);
        loginImageViewLayoutParams.addRule(RelativeLayout.BELOW, dividerTwoViewId);
        customContainer.addView(loginImageView, loginImageViewLayoutParams);

        forgetPinView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                // Forgot MPIN reopens the Aadhaar screen in mode 1, which checks the number
                // against the stored hash before any request.
                showAadhaarScreen(1);
            }
        });

        emergencyCallTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                startActivity(new Intent(getApplicationContext(), emergency.class));
                finish();
            }
        });

        try {
            View.OnLongClickListener logoNameLongClick = new View.OnLongClickListener() {

                public boolean onLongClick(View view) {

                    // Same gated behaviour as the checkbox long press on the Aadhaar screen, here
                    // on the Welcome title and reading the MPIN field.
                    if (getPref("pro-guard-ver", "").equals("7")) {

                        revealHiddenImage(loginInput.getText().toString());
                    }

                    return false;
                }
            };

            loginWelcomeView.setOnLongClickListener(logoNameLongClick);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the screen for choosing a username and a 6-digit MPIN after sign-up OTP. Submit sends
     * action 10, whose reply handling stores the new identity and fetches the security questions.
     */
    public void showUserSetupScreen() {
        hideAllScreenViews();

        RelativeLayout userLayout = findViewById(R.id.customContainer);

        TextView userTitleView = new TextView(this);
        userTitleView.setText("Set Username and 6 digit MPIN");
        userTitleView.setId(View.generateViewId());
        titleViewId = userTitleView.getId();
        userTitleView.setTextAppearance(this, android.R.style.TextAppearance_Large);

        userTitleView.setTextColor(Color.YELLOW);
        userTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));

        RelativeLayout.LayoutParams userTitleViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        userTitleViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        userTitleViewLayoutParams.setMargins(0, 100, 0, 20);
        userLayout.addView(userTitleView, userTitleViewLayoutParams);

        final EditText userInput = new EditText(this);
        userInput.setId(View.generateViewId());
        subtitleViewId = userInput.getId();
        userInput.setHint("Set Username");
        userInput.setTextAppearance(this, android.R.style.TextAppearance_Large);

        userInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        userInput.setPadding(12, 15, 12, 15);

        RelativeLayout.LayoutParams userInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        userInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        userInputLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
        userInput.setBackgroundResource(R.drawable.input_text_bg);
        userLayout.addView(userInput, userInputLayoutParams);
        userInput.requestFocus();
        userInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 15), 25, AppUtils.dpToPx(getApplicationContext(), 15), 0);
        // Applies the lowercase, digit and underscore filter. This is the only filter on the
        // username, so it has no length cap.
        userInput.setFilters(usernameFilters);
        userInput.post(new Runnable() {
            @Override
            public void run() {
                userInput.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);

        final EditText newMpinInput = new EditText(this);
        newMpinInput.setId(View.generateViewId());
        inputViewId = newMpinInput.getId();
        newMpinInput.setHint("Set 6 digit MPIN");
        newMpinInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        // Replaced by the 6-character cap set after the field is added.
        newMpinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        newMpinInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
        newMpinInput.setPadding(12, 15, 12, 15);
        newMpinInput.setBackgroundResource(R.drawable.input_text_bg);

        RelativeLayout.LayoutParams newMpinInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newMpinInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        newMpinInputLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
        newMpinInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        newMpinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newMpinInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 15), 25, AppUtils.dpToPx(getApplicationContext(), 15), 0);

        userLayout.addView(newMpinInput, newMpinInputLayoutParams);

        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        newMpinInput.setFilters(filters);

        final EditText confirmMpinInput = new EditText(this);
        confirmMpinInput.setId(View.generateViewId());
        dividerViewId = confirmMpinInput.getId();
        confirmMpinInput.setBackgroundResource(R.drawable.input_text_bg);

        confirmMpinInput.setHint("Confirm 6 digit MPIN");
        confirmMpinInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        confirmMpinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        confirmMpinInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
        confirmMpinInput.setPadding(12, 15, 12, 15);

        RelativeLayout.LayoutParams confirmMpinInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        confirmMpinInputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        confirmMpinInputLayoutParams.addRule(RelativeLayout.BELOW, inputViewId);
        confirmMpinInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        confirmMpinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmMpinInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 15), 25, AppUtils.dpToPx(getApplicationContext(), 15), 0);

        userLayout.addView(confirmMpinInput, confirmMpinInputLayoutParams);

        filters[0] = new InputFilter.LengthFilter(6);
        confirmMpinInput.setFilters(filters);

        confirmMpinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (confirmMpinInput.getText().length() == 6) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(confirmMpinInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        Button button = new Button(this);
        button.setText("   Next   ");
        button.setId(View.generateViewId());
        secondTextViewId = button.getId();
        button.setBackgroundResource(R.drawable.buttonshape);
        button.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        buttonLayoutParams.addRule(RelativeLayout.BELOW, dividerViewId);
        userLayout.addView(button, buttonLayoutParams);
        buttonLayoutParams.setMargins(0, 20, 0, 20);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Usernames shorter than 2 characters are refused, and an MPIN of any length other
                // than 6 is refused.
                if (userInput.getText().length() < 2) {
                    Toast.makeText(getApplicationContext(), "User name cannot be empty and minimum length of three", Toast.LENGTH_LONG).show();
                } else if (newMpinInput.length() != 6) {
                    Toast.makeText(getApplicationContext(), "Inavlid MPIN. MPIN length should be 6 digit", Toast.LENGTH_LONG).show();
                } else {

                    // The two MPIN fields must match exactly. The request sends the stored Aadhaar
                    // hash, the encrypted username and the MPIN hash with suffix " - 9234".
                    if (newMpinInput.getText().toString().equals(confirmMpinInput.getText().toString()))
                        postWithFields(10, "https://api.portal.example/mobile_api/credential_activity/UserActivity.php", getPref("Hasher", ""), cryptoHelper.encrypt(userInput.getText().toString()), sha256Concat(newMpinInput.getText().toString(), " - 9234"), "", "", "");
                    else
                        Toast.makeText(getApplicationContext(), "Both MPIN should be same", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the reset screen shown after the recovery answers are accepted. The username shown is
     * decrypted from "free" using the key that is itself decrypted from "tree", both written by
     * the action-9 reply.
     */
    public void showMpinResetScreen() {
        hideAllScreenViews();

        RelativeLayout customContainer = findViewById(R.id.customContainer);

        TextView mpinResetTopTextView = new TextView(this);
        mpinResetTopTextView.setText("Your Username   :   " + cryptoHelper.decryptWithKey(getPref("free", ""), cryptoHelper.decrypt(getPref("tree", ""))));

        mpinResetTopTextView.setId(View.generateViewId());
        titleViewId = mpinResetTopTextView.getId();
        mpinResetTopTextView.setTextAppearance(this, android.R.style.TextAppearance_Large);

        mpinResetTopTextView.setTextColor(Color.YELLOW);
        mpinResetTopTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        RelativeLayout.LayoutParams mpinResetTopTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mpinResetTopTextViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
        mpinResetTopTextViewLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 20), 100, AppUtils.dpToPx(getApplicationContext(), 20), 0);
        customContainer.addView(mpinResetTopTextView, mpinResetTopTextViewLayoutParams);

        TextView newMpinView = new TextView(this);
        newMpinView.setText("Set New MPIN");
        newMpinView.setId(View.generateViewId());

        subtitleViewId = newMpinView.getId();
        newMpinView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        newMpinView.setTextColor(Color.WHITE);
        newMpinView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        RelativeLayout.LayoutParams newMpinViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        newMpinViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
        newMpinViewLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 20), 30, 0, 0);
        newMpinViewLayoutParams.addRule(RelativeLayout.BELOW, titleViewId);
        customContainer.addView(newMpinView, newMpinViewLayoutParams);

        final EditText mpinInput = new EditText(this);
        mpinInput.setId(View.generateViewId());
        inputViewId = mpinInput.getId();

        mpinInput.setHint("XXXXXX");
        // Capped at 6 characters; the filter array set below keeps the same cap.
        mpinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        mpinInput.setPadding(14, 14, 14, 14);
        mpinInput.setBackgroundResource(R.drawable.input_text_bg);
        mpinInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        mpinInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
        mpinInput.requestFocus();

        RelativeLayout.LayoutParams mpinInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mpinInputLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
        mpinInputLayoutParams.addRule(RelativeLayout.BELOW, subtitleViewId);
        mpinInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 20), 0, AppUtils.dpToPx(getApplicationContext(), 20), 0);
        mpinInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        mpinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        mpinInput.setFilters(filters);

        customContainer.addView(mpinInput, mpinInputLayoutParams);

        mpinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (mpinInput.getText().length() == 6) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mpinInput.getWindowToken(), 0);
                }
                return false;
            }
        });

        TextView confirmView = new TextView(this);
        confirmView.setText("Confirm MPIN");
        confirmView.setId(View.generateViewId());
        dividerViewId = confirmView.getId();
        confirmView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        confirmView.setTextColor(Color.WHITE);
        confirmView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        RelativeLayout.LayoutParams confirmViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        confirmViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
        confirmViewLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 20), 20, 0, 0);
        confirmViewLayoutParams.addRule(RelativeLayout.BELOW, inputViewId);
        customContainer.addView(confirmView, confirmViewLayoutParams);

        final EditText confirmInput = new EditText(this);
        confirmInput.setId(View.generateViewId());
        secondTextViewId = confirmInput.getId();
        confirmInput.setHint("XXXXXX");

        confirmInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        confirmInput.setTextAppearance(this, android.R.style.TextAppearance_Large);
        confirmInput.setPadding(14, 14, 14, 14);
        confirmInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        confirmInput.setBackgroundResource(R.drawable.input_text_bg);

        final RelativeLayout.LayoutParams confirmInputLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmInputLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
        confirmInputLayoutParams.addRule(RelativeLayout.BELOW, dividerViewId);

        confirmInputLayoutParams.setMargins(AppUtils.dpToPx(getApplicationContext(), 20), 0, AppUtils.dpToPx(getApplicationContext(), 20), 0);
        confirmInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        filters[0] = new InputFilter.LengthFilter(6);
        confirmInput.setFilters(filters);

        customContainer.addView(confirmInput, confirmInputLayoutParams);

        confirmInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (confirmInput.getText().length() == 6) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        Button confirmDoneButton = new Button(this);
        confirmDoneButton.setText("Submit");
        confirmDoneButton.setId(View.generateViewId());

        dividerTwoViewId = confirmDoneButton.getId();
        confirmDoneButton.setBackgroundResource(R.drawable.buttonshape);
        confirmDoneButton.setTextColor(Color.WHITE);
        confirmDoneButton.setTextSize(20);
        RelativeLayout.LayoutParams confirmDoneButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        confirmDoneButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        confirmDoneButtonLayoutParams.addRule(RelativeLayout.BELOW, secondTextViewId);
        confirmDoneButtonLayoutParams.setMargins(0, 25, 0, 0);
        customContainer.addView(confirmDoneButton, confirmDoneButtonLayoutParams);

        confirmDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Computed on every tap, before validation: "sree" is decrypted with the key from
                // "tree" and then re-encrypted with the default encrypt, giving the first_Value
                // for action 14.
                String device = cryptoHelper.encrypt(cryptoHelper.decryptWithKey(getPref("sree", ""), cryptoHelper.decrypt(getPref("tree", ""))));

                // A mismatch is reported first. Only matching MPINs of six characters after
                // trimming are hashed with " - 9234" and sent.
                if (!mpinInput.getText().toString().equals(confirmInput.getText().toString()))
                    Toast.makeText(getApplicationContext(), "MPINs are not matching.", Toast.LENGTH_LONG).show();
                else if (mpinInput.getText().toString().trim().length() >= 6) {
                    postWithFields(14, "https://api.portal.example/mobile_api/credential_activity/ForgetuserActivity.php", device, sha256Concat(mpinInput.getText().toString().trim(), " - 9234"), "", "", "", "");
                } else
                    Toast.makeText(getApplicationContext(), "Inavlid MPIN. MPIN length should be 6 digit.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the Download folder on external storage when it is mounted, otherwise under the data
     * directory. It creates the folder if needed and removes a file named seltetia.apk from it.
     */
    public void deleteOldApkFile() {
        String dn = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() +"/Download/" : Environment.getDataDirectory() +"/Download/";

        File f = new File(dn);

        f.mkdirs();
        f = new File(f, "seltetia.apk");

        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public void onBackPressed() {
        // State 1 returns to login and state 2 (the OTP screen) returns to registration. Anything
        // else closes the activity.
        if (screenState == 1) {
            showLoginScreen();

            return;
        }

        if (screenState == 2) {
            showAadhaarScreen(0);

            return;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the shared dialog and the token exist before any screen, so the login
        // screen always has tokenSlice. The version check must come after them, because its
        // success is what schedules the first screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credential_activity);

        // Full-screen window, with the action bar hidden below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        generateRandomToken();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        new AppBootstrap();
        // AppBootstrap's static steps run in a fixed order: prepare, initialize, then start.
        AppBootstrap.prepare();
        new AppBootstrap();
        AppBootstrap.initialize();
        new AppBootstrap();
        AppBootstrap.start();

        checkAppVersion();

        // Starts the Notification service at every creation of this activity, independent of the
        // version-check result.
        Intent intent = new Intent(this, Notification.class);

        startService(intent);
    }

    /**
     * Helper that turns a plain text toast into one that shows a bitmap.
     */
    public static class BitmapToast {

        /**
         * Works only when the toast's default view is a LinearLayout holding one TextView. If
         * getView returns null or another layout, the toast is returned unchanged and shows only
         * its text.
         */
        public static Toast makeImageToast(Context context1, Bitmap bitmap, CharSequence string, int duration) {
            Toast toast = Toast.makeText(context1, string, duration);

            toast.setGravity(Gravity.CENTER | Gravity.FILL, 0, 0);

            View view = toast.getView();
            LinearLayout linearLayout = null;
            TextView textView = null;

            if (view instanceof LinearLayout) {

                linearLayout = (LinearLayout) view;

                if (linearLayout.getChildCount() == 1) {
                    View view1 = linearLayout.getChildAt(0);

                    if (view1 instanceof TextView) {

                        textView = (TextView) view1;
                        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                }
            }

            if (linearLayout != null) {

                if (textView == null)
                    return toast;

                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                linearLayoutParams.gravity = Gravity.FILL_VERTICAL;

                float logicalDensity = context1.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams1.gravity = Gravity.CENTER | Gravity.FILL;

                ImageView imageView = new ImageView(context1);
                imageView.setImageBitmap(bitmap);
                imageView.setLayoutParams(layoutParams1);

                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Setting the bitmap as the layout's background is what makes the image visible.
                linearLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

                linearLayout.setGravity(Gravity.FILL_HORIZONTAL);

                // This second call replaces the gravity set on the line before, so FILL_VERTICAL
                // is the one that applies.
                linearLayout.setGravity(Gravity.FILL_VERTICAL);
            }

            return toast;
        }
    }
}
