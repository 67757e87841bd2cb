/*
 * Shows each Complaint in the given list as one row of the layout passed to the constructor,
 * filling seven text views from the complaint's fields. getItem and getView both index the same
 * list reference the constructor received, so a position always maps to the same Complaint in
 * both.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.List;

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
        return this.items.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Complaint complaint = this.items.get(i);
        // A new row is inflated on every call and the recycled view argument is not reused.
        // Passing false for attachToRoot leaves the ListView to add the row itself.
        View inflate = LayoutInflater.from(this.context).inflate(this.resource, viewGroup, false);
        TextView houseView = inflate.findViewById(R.id.jrnme);
        TextView numberView = inflate.findViewById(R.id.jcmpno);
        TextView statusView = inflate.findViewById(R.id.jpen);
        TextView complaintView = inflate.findViewById(R.id.jtxt);
        TextView typeView = inflate.findViewById(R.id.jtyp);
        TextView dateView = inflate.findViewById(R.id.jdat);
        TextView stationView = inflate.findViewById(R.id.jrnk);
        houseView.setText(complaint.getHouseNo());
        numberView.setText(complaint.getComplaintNumber());
        statusView.setText(complaint.getApplicationStatus());
        typeView.setText(complaint.getComplaintType());
        stationView.setText(complaint.getStation());
        String text = complaint.getComplaint();
        String date = complaint.getComplaintDate();
        // A field stored as the literal text "null" is shown as a dash. getComplaint and
        // getComplaintDate must not return a Java null, because contentEquals is called on their
        // results.
        complaintView.setText(text.contentEquals("null") ? "-" : complaint.getComplaint());
        dateView.setText(date.contentEquals("null") ? "-" : complaint.getComplaintDate());
        return inflate;
    }
}
