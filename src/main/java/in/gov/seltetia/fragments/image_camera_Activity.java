/*
 * onViewCreated clears any earlier photo. The two buttons then start the camera or a gallery
 * picker for a result, and onActivityResult copies the answer into a new file in the app's files
 * directory, records it through savePhoto and previews it. The send button calls the static
 * requestOtp. It posts the Hasher values to the SMS endpoint, stores the decrypted reply in Hasher
 * otp1 to otp3, and replaces main_content with InternalOTP_otp. Hasher "mode" has to be set before
 * this screen opens, since photoNameKey and requestOtp both read it.
 */
package in.gov.seltetia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import in.gov.seltetia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import unnamed.CryptoUtil;
import unnamed.RequestManager;

/**
 * The step every form takes after it has saved its values and set Hasher "mode": the user may
 * attach a photo (camera or gallery), then asks for the OTP, and InternalOTP_otp takes over. The
 * photo's file goes to Hasher "imgURI" and its name to the module's saved_* key, where
 * InternalOTP_otp reads them.
 */
public class image_camera_Activity extends Fragment {

    /**
     * Request codes that onActivityResult uses to tell the camera's answer from the gallery's.
     */
    static final int CAMERA = 1;
    static final int GALLERY = 2;

    ImageView photoView;

    public image_camera_Activity() {
    }

    /** The default-preferences key under which the form of this mode sends its photo's name. */
    static int photoNameKey(String mode) {
        if (mode.equals("2"))
            return R.string.saved_complaint_upload_MES;
        if (mode.equals("3"))
            return R.string.saved_ticket_upload_ddquota;
        return R.string.saved_image_path_feedback;
    }

    /**
     * Asks sms/msg.php for an OTP for the form of Hasher "mode" (t18), sent to Hasher "otpPhone",
     * or to the registered mobile while that is empty. The reply, encrypted with the fixed key,
     * is "OTP-------message-------transaction ID", as for a resend; the OTP screen then opens in
     * the fragment's place.
     */
    static void requestOtp(final Fragment fragment) {
        final Context context = fragment.getContext();
        final SharedPreferences hasher = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("Sending OTP");
        dialog.setMessage("Please Wait.....");
        dialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://seltetia.gov.in/seltetia_api/sms/msg.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.cancel();
                        try {
                            // Example: a decrypted "1234-------Sent-------T9" splits into the OTP
                            // "1234", the toast text "Sent" and the transaction ID "T9". Newlines
                            // are removed before the split. Fewer than three parts throws, and the
                            // catch below turns that into a toast with no navigation.
                            String[] receivedText = CryptoUtil.decrypt(response).replace("\n", "").split("-------");
                            // otp1 copies the current mode next to the OTP and the transaction ID.
                            hasher.edit().putString("otp1", hasher.getString("mode", ""))
                                    .putString("otp2", receivedText[0])
                                    .putString("otp3", receivedText[2]).commit();
                            Toast.makeText(context, receivedText[1], Toast.LENGTH_LONG).show();
                            // This replace is not added to the back stack.
                            fragment.getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_content, new InternalOTP_otp()).commit();
                        } catch (Exception e) {
                            Toast.makeText(context, "Something went wrong that all I know", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is cancelled on both the success and the error path.
                dialog.cancel();
                Toast.makeText(context, "Check Internet !", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String[] keys = CryptoUtil.generateKeys(context.getApplicationContext());
                params.put("zero_Value", keys[0]);
                params.put("negative_Value", keys[1]);
                // t1 and t2 are read straight from Hasher here, while aramgrah_one gets values for
                // the same names through aramgrah_two.getHasherValue.
                params.put("t1", hasher.getString("Devak", ""));
                params.put("t2", hasher.getString("Vellanad", ""));
                params.put("positive_Value", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("t18", hasher.getString("mode", ""));
                params.put("t7", "");
                params.put("otpPhone", hasher.getString("otpPhone", ""));
                return params;
            }
        };
        RequestManager.getInstance(context).addToRequestQueue(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_camera_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Attach Photo");
        photoView = view.findViewById(R.id.photo_preview);
        // a photo of an earlier form is not this form's
        if (savedInstanceState == null)
            savePhoto("", "");

        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA);
            }
        });
        view.findViewById(R.id.pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY);
            }
        });
        view.findViewById(R.id.send_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOtp(image_camera_Activity.this);
            }
        });
    }

    /**
     * The camera answers with its picture (extra "data"), the gallery with the picture's Uri;
     * either is written to a file of the app's own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without an Intent leaves any earlier photo in place.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        // The timestamp gives each pick its own file name; earlier files are not deleted here.
        File file = new File(getContext().getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            if (requestCode == CAMERA) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                // Gallery bytes are copied unchanged, whatever the image's format, under the .jpg
                // name.
                InputStream in = getContext().getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream; the > 0 test also stops on a zero-byte
                // read.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                in.close();
            }
            out.close();
        } catch (Exception e) {
            Toast.makeText(getContext(), "The photo could not be read", Toast.LENGTH_SHORT).show();
            // On failure nothing is recorded, so the previously recorded or cleared photo stands.
            return;
        }
        // The photo is recorded before the preview is decoded, so the path is saved even if
        // decodeFile returns null and the preview stays blank.
        savePhoto(file.getPath(), file.getName());
        photoView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        photoView.setVisibility(View.VISIBLE);
    }

    private void savePhoto(String path, String name) {
        // The path goes to Hasher "imgURI" and the name to the default preferences under the
        // mode's key, so mode must already be set when this runs.
        SharedPreferences hasher = getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        hasher.edit().putString("imgURI", path).commit();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(getString(photoNameKey(hasher.getString("mode", ""))), name).commit();
    }
}
