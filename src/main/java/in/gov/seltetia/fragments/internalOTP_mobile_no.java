/*
 * Lets the user replace the number the OTP is sent to. The send button checks the typed number,
 * stores it under "otpPhone" in the "Hasher" preferences, and then passes this fragment to
 * image_camera_Activity.requestOtp.
 */
package in.gov.seltetia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import in.gov.seltetia.R;

/**
 * "Change mobile" of the OTP screen: the number the OTP goes to (Hasher "otpPhone", which the
 * lodged form carries too), a new OTP to it, and back to the OTP screen.
 */
public class internalOTP_mobile_no extends Fragment {

    EditText mobileInput;

    public internalOTP_mobile_no() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.internal_otp_mobile_no, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Change Mobile Number");
        mobileInput = view.findViewById(R.id.mobile_no);
        view.findViewById(R.id.send_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileInput.getText().toString().trim();
                // matches needs the whole trimmed text to fit the pattern. "9876543210" passes,
                // while "5876543210" (bad first digit) and "+919876543210" (13 characters) get the
                // toast, and nothing is stored.
                if (!mobile.matches("[6-9][0-9]{9}")) {
                    Toast.makeText(getContext(), "Enter a valid 10 digit mobile number", Toast.LENGTH_SHORT).show();
                    return;
                }
                // commit writes synchronously, so the new number is saved before requestOtp runs.
                getContext().getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().putString("otpPhone", mobile).commit();
                image_camera_Activity.requestOtp(internalOTP_mobile_no.this);
            }
        });
    }
}
