/*
 * Shows one stored submission in read-only form. bindViews looks up every label and value view and
 * fills them from the fragment's arguments. When the arguments name an image, bindViews calls
 * loadImage, which queues a download. loadImage sends the same generated and stored values that
 * the feedback form posts, here as URL query parameters. Tapping the picture hands it to an
 * external image viewer, asking first for storage write permission if it has not been granted.
 */
package in.gov.seltetia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import android.support.v4.content.ContextCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import unnamed.RequestManager;
import unnamed.CryptoUtil;
import unnamed.AppUtils;

public class grievance_detailed_view extends Fragment {

    TextView idText, dateText, natureText, typeText, subjectText, detailsText, statusText, remarksText;
    TextView idLabel, dateLabel, typeLabel, natureLabel, subjectLabel, detailsLabel, statusLabel, remarksLabel, imageLabel;
    ImageView imageView;
    /**
     * Taken from the "gambar" argument; a missing value or the text "0" means the submission has
     * no image.
     */
    String imageUrl;

    /**
     * A static reader over the same "Hasher" preferences file the feedback form uses, with the
     * context passed in by the caller.
     */
    public static String getStoredValue(String key, String defaultValue, Context context) {
        return context.getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private void openImage(ImageView img) {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            boolean isFileWrite = AppUtils.isExternalStorageReady(MainActivity.getInstance());
            if (isFileWrite) {
                Bitmap bitmapImage = AppUtils.drawableToBitmap(img.getDrawable());
                Uri uri = AppUtils.getImageUri(MainActivity.getInstance(), bitmapImage);
                if (uri != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }
            }
        } else {
            // Only the request is made here, with request code 7. This method does not open the
            // image afterwards, so the image opens on a later tap once permission is granted.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        }
    }

    /**
     * Must run after onCreateView, since every lookup goes through getView(); onViewCreated calls
     * it first. getArguments() must be non-null, and any missing key leaves that text view empty.
     */
    public void bindViews() {
        idText = getView().findViewById(R.id.g_id_tv);
        dateText = getView().findViewById(R.id.date_tv);
        natureText = getView().findViewById(R.id.nature_tv);
        typeText = getView().findViewById(R.id.type_tv);
        subjectText = getView().findViewById(R.id.subject_tv);
        detailsText = getView().findViewById(R.id.details_tv);
        statusText = getView().findViewById(R.id.status_tv);
        remarksText = getView().findViewById(R.id.remarks_tv);
        idLabel = getView().findViewById(R.id.g_id);
        dateLabel = getView().findViewById(R.id.date);
        typeLabel = getView().findViewById(R.id.type);
        natureLabel = getView().findViewById(R.id.nature);
        subjectLabel = getView().findViewById(R.id.subject);
        detailsLabel = getView().findViewById(R.id.details);
        statusLabel = getView().findViewById(R.id.status);
        remarksLabel = getView().findViewById(R.id.remarks);
        imageLabel = getView().findViewById(R.id.image);
        imageView = getView().findViewById(R.id.image_iv);

        idLabel.setText("Submission ID");
        dateLabel.setText("Date");
        typeLabel.setText("Submission Type");
        natureLabel.setText("Nature");
        subjectLabel.setText("Subject");
        detailsLabel.setText("Details");
        statusLabel.setText("Status");
        remarksLabel.setText("Remarks");

        idText.setVisibility(View.VISIBLE);
        dateText.setVisibility(View.VISIBLE);
        natureText.setVisibility(View.VISIBLE);
        typeText.setVisibility(View.VISIBLE);
        subjectText.setVisibility(View.VISIBLE);
        detailsText.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        remarksText.setVisibility(View.VISIBLE);

        idLabel.setVisibility(View.VISIBLE);
        dateLabel.setVisibility(View.VISIBLE);
        typeLabel.setVisibility(View.VISIBLE);
        natureLabel.setVisibility(View.VISIBLE);
        subjectLabel.setVisibility(View.VISIBLE);
        detailsLabel.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        remarksLabel.setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();

        idText.setText(bundle.getString("g_id"));
        dateText.setText(bundle.getString("datetime"));
        // The keys cross over here: "g_type" fills the Nature row and "griev_sugg" fills the
        // Submission Type row.
        natureText.setText(bundle.getString("g_type"));
        typeText.setText(bundle.getString("griev_sugg"));
        subjectText.setText(bundle.getString("subject"));
        detailsText.setText(bundle.getString("details"));
        statusText.setText(bundle.getString("status_id"));
        remarksText.setText(bundle.getString("remarks"));
        imageUrl = bundle.getString("gambar");
        // The label is shown as soon as the download is queued. loadImage's error listener hides
        // it again, and the image view itself becomes visible only on success.
        if (imageUrl != null && !imageUrl.equals("0")) {
            imageLabel.setVisibility(View.VISIBLE);
            loadImage(imageUrl);
        }

        //Styling
        dateText.setTextColor(Color.parseColor("#FF0000"));
        natureText.setTextColor(Color.parseColor("#3bab42"));
        typeText.setTextColor(Color.parseColor("#000000"));
        subjectText.setTextColor(Color.parseColor("#007BFF"));
        detailsText.setTextColor(Color.parseColor("#000000"));
        statusText.setTextColor(Color.parseColor("#FF0000"));
        remarksText.setTextColor(Color.parseColor("#FF0000"));
    }

    /**
     * Every query value goes through the one-argument URLEncoder.encode, which uses the platform's
     * default charset. This keeps characters such as '&' or '=' in a stored value from splitting
     * the query. The fixed pipe=81 field is appended as is.
     */
    public void loadImage(String imageUrl){
        CryptoUtil cryptoUtil = new CryptoUtil();
        String keys[] = cryptoUtil.generateKeys(getContext().getApplicationContext());
        String url = "https://portal.example/app_api/image_crawl/pic.php?temp_crawl="
                + URLEncoder.encode(imageUrl) + "&zero_Value="
                + URLEncoder.encode(keys[0]) + "&negative_Value="
                + URLEncoder.encode(keys[1]) + "&t1="
                + URLEncoder.encode(getStoredValue("Devak", "",getContext())) + "&t2="
                + URLEncoder.encode(getStoredValue("Vellanad", "",getContext())) + "&pipe=81&positive_Value="
                + URLEncoder.encode(Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        // A maximum width and height of 0 make Volley return the bitmap at its decoded size, so
        // the scale type does not shrink it. The null config leaves the decoder's default.
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Setting the bitmap makes it the drawable that openImage later converts.
                        imageView.setImageBitmap(response);
                        imageView.setVisibility(View.VISIBLE);
                        imageLabel.setVisibility(View.VISIBLE);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the label is hidden; the image view keeps the visibility it has in
                        // the layout.
                        imageLabel.setVisibility(View.GONE);
                    }
                });
        RequestManager.getQueue(getContext()).add(imageRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grievance_detailed_view, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();

        // Show FAB button
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // Undoes the hide done by the feedback form, since the floating button belongs to the
        // activity rather than to either fragment.
        fab.setVisibility(View.VISIBLE);

        // The listener passes the view it is set on, so openImage reads whatever loadImage has put
        // there, or whatever the view holds if no load has completed.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImage(imageView);
            }
        });
    }
}
