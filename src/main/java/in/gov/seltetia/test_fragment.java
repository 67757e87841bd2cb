/*
 * Fragment whose whole view is one TextView made in code, showing "hello".
 */
package in.gov.seltetia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class test_fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built from the host activity's context, without inflating a layout or using the
        // container.
        TextView textView = new TextView(getActivity());
        textView.setText("hello");
        return textView;
    }
}
