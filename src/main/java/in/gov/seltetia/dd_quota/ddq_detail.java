/*
 * Displays one booking passed in through the fragment arguments and lets the user open its photo
 * or cancel the booking. onViewCreated runs loadDetails, which binds every view, copies the
 * BookingDetails fields into them with "-" in place of empty or zero values, loads the photo and
 * wires the cancel button. The photo click then goes through openPhoto, which needs storage
 * permission. A confirmed cancel runs cancelBooking, which posts a JSON body built from stored
 * preferences and the shown application id.
 */
package in.gov.seltetia.dd_quota;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BookingDetails;
import unnamed.CryptoUtil;
import com.android.volley.toolbox.ImageLoader;
import unnamed.ImageUrls;
import com.android.volley.toolbox.JsonObjectRequest;
import android.support.v4.content.ContextCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ddq_detail extends Fragment {
    NetworkImageView photoView;
    /**
     * All of these views are looked up and assigned only in loadDetails; before it runs they are
     * null.
     */
    TextView applicationIdText,bookingNumberText,bookingDateText,quotaTypeText,arrivalText,departureText,guestCountText,bookingStatusText,
            applicantNameText,nameText,agencyText,addressText,mobileText,roomRateText,phoneText,remarksText,emailText,cityText,adultCountText,extraBedText,paymentModeText,depositText,tariffText,nationalityText,
            childCountText,taxText,checkInText,roomTypeText,ownerText ,idTypeText,infantCountText,totalText,checkOutText,mealPlanText,stateText,idNumberText,roomNumberText,paidText,gstText,contactText,districtText,pinText,statusText,applicationDateText,approvedText,fromDateText,toDateText,deadlineText;
    Button cancelButton;
    /**
     * Taken from ApplicationController when the fragment object is constructed, and used to fetch
     * the booking photo.
     */
    ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();


    /**
     * Static so it can run with any Context; it reads the same private "Hasher" file used
     * elsewhere and returns parameterName when the key is missing.
     */
    public static String readPreference(String preferenceName, String parameterName, Context ctx) {
        SharedPreferences prefs;
        ctx.getApplicationContext();
        prefs = ctx.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        String id = prefs.getString(preferenceName, parameterName);
        return id;
    }

    /**
     * With write-storage permission and ready storage, saves the shown drawable as an image and
     * opens it with ACTION_VIEW. Without permission it only asks for it, so the user has to tap
     * again after granting.
     */
    private void openPhoto(ImageView ivCAS) {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (AppUtils.isExternalStorageReady(MainActivity.getInstance())) {
                // save the shown photo and open it in an image viewer
                Uri fileUri = AppUtils.getImageUri(MainActivity.getInstance(), AppUtils.drawableToBitmap(ivCAS.getDrawable()));
                // A null Uri from AppUtils.getImageUri means nothing could be saved, so no viewer
                // is started.
                if (fileUri != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "image/*");
                    startActivity(intent);
                }
            }
        } else {
            // The host context is cast to Activity, so this fragment must be attached to an
            // Activity; request code 7 is delivered to that activity's permission callback.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);

        }
    }




    /**
     * Needs a Serializable BookingDetails under "DDQUOTA_BOOK_DETAILS" in the arguments. If it is
     * null, no view is bound and the fields stay null.
     */
    public void loadDetails(){
        BookingDetails  bookingDetails= (BookingDetails)getArguments().getSerializable("DDQUOTA_BOOK_DETAILS");
        if(bookingDetails!=null){
            photoView = getActivity().findViewById(R.id.photo);
            applicationIdText = getActivity().findViewById(R.id.application_id);
            bookingNumberText = getActivity().findViewById(R.id.booking_number);
            bookingDateText = getActivity().findViewById(R.id.booking_date);
            quotaTypeText = getActivity().findViewById(R.id.quota_type);
            applicantNameText = getActivity().findViewById(R.id.applicant_name);
            arrivalText = getActivity().findViewById(R.id.entry_date);
            departureText = getActivity().findViewById(R.id.exit_date);
            guestCountText = getActivity().findViewById(R.id.guest_count);
            bookingStatusText = getActivity().findViewById(R.id.booking_status);

            applicationDateText = getActivity().findViewById(R.id.app_date);
            statusText = getActivity().findViewById(R.id.app_status);
            approvedText = getActivity().findViewById(R.id.aprvd);
            fromDateText = getActivity().findViewById(R.id.f_date);
            toDateText = getActivity().findViewById(R.id.t_date);
            agencyText = getActivity().findViewById(R.id.agency);
            nameText = getActivity().findViewById(R.id.name);
            deadlineText = getActivity().findViewById(R.id.dead_line);
            addressText = getActivity().findViewById(R.id.address);
            mobileText = getActivity().findViewById(R.id.mobile);
            roomRateText = getActivity().findViewById(R.id.room_rate);
            phoneText = getActivity().findViewById(R.id.phone);
            remarksText = getActivity().findViewById(R.id.remarks);
            emailText = getActivity().findViewById(R.id.email);
            cityText = getActivity().findViewById(R.id.city);
            adultCountText = getActivity().findViewById(R.id.adult_count);
            extraBedText = getActivity().findViewById(R.id.extra_bed);
            paymentModeText = getActivity().findViewById(R.id.payment_mode);
            depositText = getActivity().findViewById(R.id.deposit);
            tariffText = getActivity().findViewById(R.id.tariff);
            nationalityText = getActivity().findViewById(R.id.nationality);
            childCountText = getActivity().findViewById(R.id.child_count);
            taxText = getActivity().findViewById(R.id.tax);
            checkInText = getActivity().findViewById(R.id.check_in);
            roomTypeText = getActivity().findViewById(R.id.room_type);
            ownerText = getActivity().findViewById(R.id.own);
            idTypeText = getActivity().findViewById(R.id.id_type);
            infantCountText = getActivity().findViewById(R.id.infant_count);
            totalText = getActivity().findViewById(R.id.total);
            checkOutText = getActivity().findViewById(R.id.check_out);
            mealPlanText = getActivity().findViewById(R.id.meal_plan);
            stateText = getActivity().findViewById(R.id.state);
            idNumberText = getActivity().findViewById(R.id.id_number);
            roomNumberText = getActivity().findViewById(R.id.room_count);
            paidText = getActivity().findViewById(R.id.paid);
            gstText = getActivity().findViewById(R.id.gst);
            contactText = getActivity().findViewById(R.id.contact);
            districtText = getActivity().findViewById(R.id.district);
            pinText = getActivity().findViewById(R.id.pin);
            cancelButton = getActivity().findViewById(R.id.cancel_booking);
            applicationIdText.setText(bookingDetails.getApplicationId());
            applicantNameText.setText(bookingDetails.getApplicantName());
            bookingNumberText.setText(bookingDetails.getPnr());
            bookingDateText.setText(bookingDetails.getTravelDt());
            quotaTypeText.setText(bookingDetails.getTypeOfTicket());
            arrivalText.setText(bookingDetails.getFmStn());
            departureText.setText(bookingDetails.getToStn());
            guestCountText.setText(bookingDetails.getNumberOfBerths());
            bookingStatusText.setText(bookingDetails.getBookingStatus());
            applicationDateText.setText(bookingDetails.getApplicationDate());
            statusText.setText(bookingDetails.getStatus());
            // The match is case-sensitive, so the button hides for a status containing "cancelled"
            // but not one containing only "Cancelled".
            if(bookingDetails.getStatus().contains("cancelled")){
                cancelButton.setVisibility(View.GONE);
            }
            // The click only opens a confirmation dialog; the cancellation request starts from the
            // dialog's positive button.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only "I Agree" reaches cancelBooking; "No" matches no case and just
                            // dismisses the dialog.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    cancelBooking();
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Cancel Application");
                    builder.setMessage("Do you want to cancel this Application....").setPositiveButton("I Agree", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            });

            approvedText.setText(bookingDetails.getApproved());
            fromDateText.setText(bookingDetails.getFromDate());
            toDateText.setText(bookingDetails.getToDate());
            agencyText.setText(bookingDetails.getContAuth());
            nameText.setText(bookingDetails.getTrainName());
            deadlineText.setText(bookingDetails.getDeadline());
            // The deadline is compared with the literal text "null", which is what a JSON null
            // becomes when read as a string; that case shows "-".
            if(bookingDetails.getDeadline().contentEquals("null")){
                deadlineText.setText("-");
            }else {
                deadlineText.setText(bookingDetails.getDeadline());

            }
            addressText.setText(bookingDetails.getBdStn());
            mobileText.setText(bookingDetails.getMobile());
            // The same rule repeats for mobile, room rate, phone, remarks, email, room number,
            // paid, gst, contact and district: an empty string shows "-", anything else shows as
            // is. Each of these getters must return non-null, because contentEquals is called on
            // the result.
            if(bookingDetails.getMobile().contentEquals("")){
                mobileText.setText("-");
            }else {
                mobileText.setText(bookingDetails.getMobile());

            }
            roomRateText.setText(bookingDetails.getRoomRate());
            if(bookingDetails.getRoomRate().contentEquals("")){
                roomRateText.setText("-");
            }else {
                roomRateText.setText(bookingDetails.getRoomRate());

            }
            phoneText.setText(bookingDetails.getPhone());
            if(bookingDetails.getPhone().contentEquals("")){
                phoneText.setText("-");

            }else {
                phoneText.setText(bookingDetails.getPhone());

            }
            remarksText.setText(bookingDetails.getRemark());
            if(bookingDetails.getRemark().contentEquals("")){
                remarksText.setText("-");

            }else {
                remarksText.setText(bookingDetails.getRemark());

            }
            emailText.setText(bookingDetails.getEmail());
            if(bookingDetails.getEmail().contentEquals("")){
                emailText.setText("-");

            }else {
                emailText.setText(bookingDetails.getEmail());

            }
            cityText.setText(bookingDetails.getCity());
            adultCountText.setText(bookingDetails.getAdultCount());
            // For adult count, extra bed, payment mode, deposit and tariff the placeholder rule
            // uses "0" instead of "": a deposit of "0" shows "-", and "1500" shows "1500".
            if(bookingDetails.getAdultCount().contentEquals("0")){
                adultCountText.setText("-");

            }else {
                adultCountText.setText(bookingDetails.getAdultCount());

            }
            extraBedText.setText(bookingDetails.getExtraBed());
            if(bookingDetails.getExtraBed().contentEquals("0")){
                extraBedText.setText("-");

            }else {
                extraBedText.setText(bookingDetails.getExtraBed());

            }
            paymentModeText.setText(bookingDetails.getPaymentMode());
            if(bookingDetails.getPaymentMode().contentEquals("0")){
                paymentModeText.setText("-");

            }else {
                paymentModeText.setText(bookingDetails.getPaymentMode());

            }
            depositText.setText(bookingDetails.getDeposit());
            if(bookingDetails.getDeposit().contentEquals("0")){
                depositText.setText("-");

            }else {
                depositText.setText(bookingDetails.getDeposit());

            }
            tariffText.setText(bookingDetails.getTariff());
            if(bookingDetails.getTariff().contentEquals("0")){
                tariffText.setText("-");

            }else {
                tariffText.setText(bookingDetails.getTariff());

            }
            // From here to idNumberText, values are shown exactly as received, with no placeholder
            // substitution.
            nationalityText.setText(bookingDetails.getNationality());
            childCountText.setText(bookingDetails.getChildCount());
            taxText.setText(bookingDetails.getTax());
            checkInText.setText(bookingDetails.getCheckIn());
            roomTypeText.setText(bookingDetails.getTravelClass());
            ownerText.setText(bookingDetails.getOwner());
            idTypeText.setText(bookingDetails.getIdType());
            infantCountText.setText(bookingDetails.getInfantCount());
            totalText.setText(bookingDetails.getTotal());
            checkOutText.setText(bookingDetails.getCheckOut());
            mealPlanText.setText(bookingDetails.getMealPlan());
            stateText.setText(bookingDetails.getState());
            idNumberText.setText(bookingDetails.getTrainNo());
            roomNumberText.setText(bookingDetails.getRoomNumber());
            if(bookingDetails.getRoomNumber().contentEquals("")){
                roomNumberText.setText("-");

            }else {
                roomNumberText.setText(bookingDetails.getRoomNumber());

            }
            paidText.setText(bookingDetails.getPaid());
            if(bookingDetails.getPaid().contentEquals("")){
                paidText.setText("-");

            }else {
                paidText.setText(bookingDetails.getPaid());
            }
            gstText.setText(bookingDetails.getGst());
            if(bookingDetails.getGst().contentEquals("")){
                gstText.setText("-");

            }else {
                gstText.setText(bookingDetails.getGst());
            }

            contactText.setText(bookingDetails.getContact());
            if(bookingDetails.getContact().contentEquals("")){
                contactText.setText("-");
            }else {
                contactText.setText(bookingDetails.getContact());

            }
            districtText.setText(bookingDetails.getDistrict());
            if(bookingDetails.getDistrict().contentEquals("")){
                districtText.setText("-");
            }else {
                districtText.setText(bookingDetails.getDistrict());

            }
            pinText.setText(bookingDetails.getPin());
            // A photo url of "0" means no photo, and the view keeps its default; any other value,
            // including null, is passed to ImageUrls.buildImageUrl.
            if(!"0".equals(bookingDetails.getPhotoUrl())){
                //*****image url***//
                ImageUrls url=new ImageUrls();
                String imageUrl = url.buildImageUrl(bookingDetails.getPhotoUrl(), getContext());
                photoView.setImageUrl(imageUrl, imageLoader);
            }
        }
    }
    /**
     * Builds the JSON body from freshly generated keys, stored preferences, the device id and the
     * application id, then queues it. On success it hides the cancel button so the same booking
     * cannot be cancelled twice from this screen.
     */
    public void cancelBooking(){
        // The id is read back from the text view that loadDetails filled, so loadDetails must have
        // run with non-null details first.
        String applicationIdCr = applicationIdText.getText().toString().trim();
        JSONObject valueObj = new JSONObject();
        CryptoUtil cryptoUtil=new CryptoUtil();
        String [] keys= cryptoUtil.generateKeys(getContext().getApplicationContext());

        try {
            valueObj.put("zero_Value",keys[0]);
            valueObj.put("negative_Value",keys[1]);
            valueObj.put("t1",readPreference("Devak","",getContext()));
            valueObj.put("t2",readPreference("Vellanad","",getContext()));
            valueObj.put("positive_Value", Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            valueObj.put("first_Value",readPreference("sree","",getContext()));
            valueObj.put("second_Value",readPreference("tree","",getContext()));
            valueObj.put("third_Value",readPreference("free","",getContext()));
            valueObj.put("application_id",applicationIdCr);

        } catch (JSONException e) {
        }
        String URL = "https://portal.example/app_api/ddQuota/booking_cancellation.php?pipe=72";
        // Because a non-null body is passed, Volley sends this as a POST with the object as its
        // JSON body.
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(URL, valueObj,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The callback can arrive after the fragment has been detached; a null context
                // skips all UI work.
                if (getContext() == null) return;
                try {
                    // "success" is compared case-insensitively, so "TRUE" also counts. A missing
                    // key throws and shows the same failure toast as any other value.
                    if(response.getString("success").equalsIgnoreCase("true")) {
                        Toast.makeText(getContext(), "Your Booking Cancelled...", Toast.LENGTH_LONG).show();
                        cancelButton.setVisibility(View.GONE);
                    }else {
                        Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
            }
        });
        // The request goes on ApplicationController's queue, the same holder that supplies
        // imageLoader.
        ApplicationController.getInstance().addToRequestQueue(jsonObjectRequest);

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_ddq_detail, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadDetails must run first because it is the only place photoView is assigned; the
        // listener below uses it.
        loadDetails();
        FloatingActionButton fabUserProfile = getActivity().findViewById(R.id.fab_user);
        // Shows the activity-level profile button that change_sq hides.
        fabUserProfile.setVisibility(View.VISIBLE);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPhoto(photoView);
            }
        });
    }

}
