/*
 * For each row of FIELDS, adds a bold caption TextView and a value TextView to
 * R.id.application_details, with the value read from the fragment's arguments. Unless "gambar" is
 * exactly "0", it then shows the image caption and queues a Volley image request. The success
 * listener shows the bitmap; the error listener hides the caption again, so a failed load leaves
 * neither the caption nor the image visible.
 */
package in.gov.seltetia.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.gov.seltetia.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import unnamed.ImageUrls;
import unnamed.RequestManager;

/**
 * Read-only view of one guest-room application, from the arguments feedback_lv passes, with its
 * photo (the name under "gambar", "0" for none) fetched from image_crawl/pic.php (ImageUrls).
 */
public class aramgrah_detailed_view extends Fragment {

    // each caption and the argument it shows
    static final String[][] FIELDS = {{"Application ID", "application_id"}, {"Application Date", "application_dt"},
            {"Guest House", "gr_name"}, {"Station", "stn"}, {"Category", "cat"}, {"From Date", "fm_dt"},
            {"To Date", "to_date"}, {"No of Guestrooms", "number_of_rooms"}, {"Guest", "p1_name"},
            {"Relation", "p1_relation"}, {"Contact", "contact"}, {"Controlling Authority", "cont_auth"},
            {"Contact Number", "contact_number"}, {"Status", "status"}, {"Response", "remarks"}};

    /**
     * Both are assigned in onViewCreated before loadImage is called, since the request's listeners
     * use them.
     */
    TextView imageLabel;
    ImageView imageView;

    public void loadImage(String imageName) {
        String url = ImageUrls.buildImageUrl(imageName, getContext());
        // A maxWidth and maxHeight of 0 ask Volley for the bitmap without downscaling.
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        imageView.setImageBitmap(response);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        imageLabel.setVisibility(View.GONE);
                    }
                });
        RequestManager.getQueue(getContext()).add(imageRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aramgrah_detailed_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        LinearLayout details = view.findViewById(R.id.application_details);
        // The order of FIELDS is the on-screen order. A key missing from the arguments gives a
        // null value, which the TextView shows as empty text.
        for (String[] field : FIELDS) {
            TextView caption = new TextView(getContext());
            caption.setText(field[0]);
            caption.setTextColor(Color.parseColor("#555555"));
            caption.setTypeface(null, Typeface.BOLD);
            // This padding is in pixels, while setTextSize(16) below is in scaled sp.
            caption.setPadding(0, 16, 0, 0);
            TextView value = new TextView(getContext());
            value.setText(bundle.getString(field[1]));
            value.setTextColor(Color.parseColor("#000000"));
            value.setTextSize(16);
            details.addView(caption);
            details.addView(value);
        }
        imageLabel = view.findViewById(R.id.image);
        imageView = view.findViewById(R.id.image_iv);
        // Written as "0".equals(...) so a null value does not throw; only the exact string "0"
        // skips the photo.
        if (!"0".equals(bundle.getString("gambar"))) {
            imageLabel.setVisibility(View.VISIBLE);
            loadImage(bundle.getString("gambar"));
        }
    }
}
