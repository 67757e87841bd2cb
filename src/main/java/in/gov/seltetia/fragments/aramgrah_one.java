package in.gov.seltetia.fragments;

import android.support.v4.app.Fragment;

/**
 * The first page of a new guest-room application, which feedback_lv opens from the Aramgrah
 * list. Its screen comes with the guest-room module; until then nothing opens the Aramgrah list.
 */
public class aramgrah_one extends Fragment {
}
