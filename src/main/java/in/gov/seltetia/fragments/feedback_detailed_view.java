/*
 * Shows one feedback record passed in through the fragment arguments, with an optional attached
 * image. onViewCreated calls populateViews, which binds the label and value views, sets captions
 * and visibility, and copies the eight argument strings into fields and views. When the attachment
 * is not "0", populateViews calls loadImage, which builds a GET URL from the image name,
 * CryptoUtil keys, two "Hasher" preference values, a pipe number and the device ANDROID_ID, then
 * queues a Volley image request that fills photoView. Tapping the photo saves it through AppUtils
 * and opens it in an external viewer once storage-write permission is held.
 */
package in.gov.seltetia.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.net.URLEncoder;

import unnamed.AppUtils;
import unnamed.CryptoUtil;
import com.android.volley.toolbox.ImageRequest;
import android.support.v4.content.ContextCompat;
import unnamed.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class feedback_detailed_view extends Fragment {

    /**
     * Values copied from the arguments in populateViews; attachment holds an image name or "0" for
     * none.
     */
    String feedbackId;
    String dateTime;
    String feedbackType;
    String relatedModule;
    String details;
    String status;
    String remarks;
    String attachment;
    /**
     * View references looked up in populateViews; they stay null until that method runs.
     */
    TextView idView;
    ImageView photoView;
    TextView dateView;
    TextView moduleView;
    TextView typeView;
    TextView detailsView;
    TextView statusView;
    TextView remarksView;
    TextView attachmentView;
    TextView dateLabel;
    TextView moduleLabel;
    TextView typeLabel;
    TextView detailsLabel;
    TextView statusLabel;
    TextView remarksLabel;
    TextView imageHint;

    public feedback_detailed_view() {
    }

    /**
     * Same lookup as in aramgrah_two: reads the private "Hasher" preferences and returns
     * defaultValue when the key is absent.
     */
    public static String getHasherValue(String key, String defaultValue, Context context) {
        context = context.getApplicationContext();
        SharedPreferences confirmPrefs = context.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        return confirmPrefs.getString(key, defaultValue);

    }

    /**
     * Without write permission it only requests it with code 7 and returns, so the user taps again
     * after granting; with it, the shown drawable is turned into a bitmap, stored through AppUtils
     * and opened with ACTION_VIEW, while unready storage or a null Uri ends the call silently.
     */
    private void openImage(ImageView imageView) {

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (AppUtils.isExternalStorageReady(MainActivity.getInstance())) {
                // save the image
                Uri uri = AppUtils.getImageUri
                        (MainActivity.getInstance(),
                                AppUtils.drawableToBitmap(imageView.getDrawable()));
                if (uri != null) {
                    // open the image with third party activity
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "image/*");
                    startActivity(i);
                }
            }
        } else {
            // Casting getContext to Activity requires the fragment to be attached to its host
            // activity.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        }
    }

    /**
     * Must run after the view exists, since every lookup goes through getView, and needs non-null
     * arguments; a missing key leaves that view without text.
     */
    public void populateViews() {

        idView = getView().findViewById(R.id.feedback_id);
        dateView = getView().findViewById(R.id.feedback_date);
        moduleView = getView().findViewById(R.id.related_module);
        typeView = getView().findViewById(R.id.feedback_type);
        detailsView = getView().findViewById(R.id.feedback_details);
        statusView = getView().findViewById(R.id.feedback_status);
        remarksView = getView().findViewById(R.id.feedback_remarks);
        attachmentView = getView().findViewById(R.id.feedback_attachment);


        dateLabel = getView().findViewById(R.id.feedback_id_label);
        moduleLabel = getView().findViewById(R.id.feedback_module_label);
        typeLabel = getView().findViewById(R.id.feedback_type_label);
        detailsLabel = getView().findViewById(R.id.feedback_details_label);
        statusLabel = getView().findViewById(R.id.feedback_status_label);
        remarksLabel = getView().findViewById(R.id.feedback_remarks_label);
        imageHint = getView().findViewById(R.id.image_hint);

        photoView = getView().findViewById(R.id.photo_view);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImage(photoView);
            }
        });
        attachmentView.setText("Feedback ID");
        dateLabel.setText("Date");
        moduleLabel.setText("Related Module");
        typeLabel.setText("Type");
        detailsLabel.setText("Details");
        statusLabel.setText("Status");
        remarksLabel.setText("Response");


        idView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.VISIBLE);
        moduleView.setVisibility(View.VISIBLE);
        typeView.setVisibility(View.VISIBLE);
        detailsView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        remarksView.setVisibility(View.VISIBLE);
        attachmentView.setVisibility(View.VISIBLE);

        dateLabel.setVisibility(View.VISIBLE);
        moduleLabel.setVisibility(View.VISIBLE);
        typeLabel.setVisibility(View.VISIBLE);
        detailsLabel.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        remarksLabel.setVisibility(View.VISIBLE);


        // These keys have to match the ones the opening fragment put into the bundle.
        Bundle bundle = getArguments();

        feedbackId = bundle.getString("f_id");
        dateTime = bundle.getString("date_time");
        feedbackType = bundle.getString("f_type");
        relatedModule = bundle.getString("f_modules");
        details = bundle.getString("details");
        status = bundle.getString("status");
        remarks = bundle.getString("remarks");
        attachment = bundle.getString("attachment");

        idView.setText(feedbackId);
        dateView.setText(dateTime);
        moduleView.setText(relatedModule);
        typeView.setText(feedbackType);
        detailsView.setText(details);
        statusView.setText(status);
        remarksView.setText(remarks);

        // Any value other than "0", such as "abc.jpg", is treated as an image name; the hint is
        // shown before the download and hidden again if it fails.
        if (!"0".equals(attachment)) {
            imageHint.setVisibility(View.VISIBLE);
            loadImage(attachment);
        }

        // Color.parseColor takes #RRGGBB strings and throws IllegalArgumentException on a
        // malformed one.
        idView.setTextColor(Color.parseColor("#FF0000"));
        dateView.setTextColor(Color.parseColor("#000000"));
        moduleView.setTextColor(Color.parseColor("#007BFF"));
        typeView.setTextColor(Color.parseColor("#3bab42"));
        detailsView.setTextColor(Color.parseColor("#000000"));
        statusView.setTextColor(Color.parseColor("#FF0000"));
        remarksView.setTextColor(Color.parseColor("#000000"));
    }


    /**
     * Queues the request and returns; the bitmap arrives later in the listener, which needs
     * photoView and imageHint already bound by populateViews.
     */
    public void loadImage(String imageName) {
        // generate keys
        CryptoUtil cryptoUtil = new CryptoUtil();
        String[] keys = cryptoUtil.generateKeys(getContext().getApplicationContext());

        // Each value goes through URLEncoder.encode with the platform default charset, so spaces
        // or ampersands stay inside one query parameter; for example "a b.jpg" is sent as a+b.jpg.
        String url = "https://backend.example/api/image_crawl/pic.php?temp_crawl=" + URLEncoder.encode(imageName) +
                "&zero_Value=" + URLEncoder.encode(keys[0]) + "&negative_Value=" + URLEncoder.encode(keys[1]);
        // take values from secondary hasher
        String t1 = getHasherValue("Devak", "", getContext());
        String t2 = getHasherValue("Vellanad", "", getContext());

        url += "&t1=" + URLEncoder.encode(t1) + "&t2=" + URLEncoder.encode(t2);

        // cmd is sent unchanged as the pipe query parameter.
        int cmd = 81;

        url += "&pipe=" + cmd;
        String u_id = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        url += "&positive_Value=" + URLEncoder.encode(u_id);

        // Max width and height of 0 make Volley decode the image at full size, so CENTER_CROP does
        // not affect decoding, and a null config keeps the decoder's default.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // The photo becomes visible only on success; nothing is shown in its place
                        // while it loads.
                        photoView.setImageBitmap(bitmap);
                        photoView.setVisibility(View.VISIBLE);
                        imageHint.setVisibility(View.VISIBLE);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the hint when the image cannot be loaded
                        imageHint.setVisibility(View.GONE);
                    }
                });
        // add the image request to the request manager
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // defining the xml file for the fragment
        return inflater.inflate(R.layout.fragment_feedback, container, false);

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // populateViews relies on getView, which already returns this view by the time
        // onViewCreated runs.
        super.onViewCreated(view, savedInstanceState);

        populateViews();

        // show the fab
        FloatingActionButton fab =
                getActivity().findViewById(R.id.feedback_fab);
        fab.setVisibility(View.VISIBLE);
    }

}
