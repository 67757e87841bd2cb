package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.List;

/**
 * Renders Complaint rows into the given layout resource; the row view must contain every TextView
 * id looked up below.
 */
public class ComplaintAdapter extends ArrayAdapter {
    private Context context;
    private List<Complaint> items;
    private int resource;

    public ComplaintAdapter(Context context, int i, List<Complaint> list) {
        super(context, i, list);
        this.context = context;
        this.items = list;
        this.resource = i;
    }

    @Override
    public Object getItem(int i) {
        // Reads from the same list handed to the superclass, so both see the same items.
        return this.items.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Complaint complaint = this.items.get(i);
        // A fresh row is inflated on every call; the recycled view argument is never used.
        View inflate = LayoutInflater.from(this.context).inflate(this.resource, viewGroup, false);
        TextView textView = (TextView) inflate.findViewById(R.id.jrnme);
        TextView textView2 = (TextView) inflate.findViewById(R.id.jcmpno);
        TextView textView3 = (TextView) inflate.findViewById(R.id.jpen);
        TextView textView4 = (TextView) inflate.findViewById(R.id.jtxt);
        TextView textView5 = (TextView) inflate.findViewById(R.id.jtyp);
        TextView textView6 = (TextView) inflate.findViewById(R.id.jdat);
        TextView textView7 = (TextView) inflate.findViewById(R.id.jrnk);
        textView.setText(complaint.getHouseNo());
        textView2.setText(complaint.getComplaintNumber());
        textView3.setText(complaint.getApplicationStatus());
        textView5.setText(complaint.getComplaintType());
        textView7.setText(complaint.getStation());
        // The literal text "null" marks a missing value and is shown as "-". An actual null here
        // would throw.
        String t = complaint.getComplaint();
        String o = complaint.getComplaintDate();
        textView4.setText(t.contentEquals("null") ? "-" : complaint.getComplaint());
        textView6.setText(o.contentEquals("null") ? "-" : complaint.getComplaintDate());
        return inflate;
    }
}
