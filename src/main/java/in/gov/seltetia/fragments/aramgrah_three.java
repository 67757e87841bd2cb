/*
 * Shows the chosen guest house's details from its arguments and collects the number of rooms, the
 * guest's name and relation, a mobile number and optional details. submitBooking checks these in
 * order and stops at the first failure with a toast. On success it commits the values to the
 * default preferences, sets Hasher "mode" to "4", and puts image_camera_Activity into main_content
 * on the back stack.
 */
package in.gov.seltetia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.R;

/**
 * The booking details for the guest house picked in aramgrah_two (its arguments gr_name, cat1,
 * contact, cont_auth, contact_number): rooms, the guest and a mobile number go to the default
 * preferences the lodge reads, Hasher "mode" becomes 4, and the photo and OTP step follows.
 */
public class aramgrah_three extends Fragment {

    EditText roomsInput, nameInput, relationInput, mobileInput, detailsInput;

    public aramgrah_three() {
    }

    private void submitBooking() {
        String rooms = roomsInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String relation = relationInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        // Only a positive whole number with no leading zero passes: "1" and "12" do, while "0",
        // "01" and "" do not.
        if (!rooms.matches("[1-9][0-9]*")) {
            Toast.makeText(getContext(), "Enter the number of rooms", Toast.LENGTH_SHORT).show();
        } else if (name.isEmpty()) {
            Toast.makeText(getContext(), "Enter the name of the guest", Toast.LENGTH_SHORT).show();
        } else if (relation.isEmpty()) {
            Toast.makeText(getContext(), "Enter the relation of the guest", Toast.LENGTH_SHORT).show();
        } else if (!mobile.matches("[6-9][0-9]{9}")) {
            Toast.makeText(getContext(), "Enter a valid 10 digit mobile number", Toast.LENGTH_SHORT).show();
        } else {
            // The preference keys differ from the field names (gr_name1, p1name_pass, Mobile), and
            // the later step reads them under these keys. The details text is saved even when
            // empty, since no check applies to it.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString("gr_name1", getArguments().getString("gr_name"))
                    .putString("rooms", rooms)
                    .putString("details_input", detailsInput.getText().toString().trim())
                    .putString("p1name_pass", name)
                    .putString("p1_relation", relation)
                    .putString("Mobile", mobile)
                    .commit();
            // photoNameKey and requestOtp's t18 in image_camera_Activity read this mode. "4" falls
            // through photoNameKey to the feedback photo key.
            getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().putString("mode", "4").commit();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new image_camera_Activity())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aramgrah_three, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Book your Aramgrah");
        // A missing argument shows as the text "null", since string concatenation prints null that
        // way.
        Bundle bundle = getArguments();
        ((TextView) view.findViewById(R.id.guest_house)).setText(bundle.getString("gr_name")
                + "\nCategory : " + bundle.getString("cat1")
                + "\nContact : " + bundle.getString("contact")
                + "\nControlling Authority : " + bundle.getString("cont_auth")
                + "\nContact Number : " + bundle.getString("contact_number"));
        roomsInput = view.findViewById(R.id.rooms);
        nameInput = view.findViewById(R.id.p1_name);
        relationInput = view.findViewById(R.id.p1_relation);
        mobileInput = view.findViewById(R.id.mobile);
        detailsInput = view.findViewById(R.id.details_input);
        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBooking();
            }
        });
    }
}
