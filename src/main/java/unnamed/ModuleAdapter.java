/*
 * Shows records of one of three kinds in a shared layout of seven caption/value pairs, picking the
 * kind from the module key in the default shared preferences. getView reads that key on every
 * call, casts the item at the position to the record type the module names, and sets captions,
 * values, colours and visibility. The list is untyped, so its contents must match the stored
 * module. A list of feedback items read while the key says Grievances fails in the cast.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.ArrayList;

public class ModuleAdapter extends BaseAdapter {

    /**
     * A raw list: the constructor's FeedbackItem type is not enforced, and the Grievances and
     * Aramgrah branches cast items to other types.
     */
    private ArrayList items;
    private Context context;

    public ModuleAdapter(Context mcontext, ArrayList<FeedbackItem> data) {
        context = mcontext;
        items = data;
    }

    public int getCount() {
        // Counts the list as given; nothing is filtered by module.
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call and the recycled view is ignored. Nothing carries
        // over between rows, and any field not set below keeps its layout default.
        View v = View.inflate(context, R.layout.out_grievance_row, null);
        TextView value1 = v.findViewById(R.id.value1);
        TextView value2 = v.findViewById(R.id.value2);
        TextView value3 = v.findViewById(R.id.value3);
        TextView value4 = v.findViewById(R.id.value4);
        TextView value5 = v.findViewById(R.id.value5);
        TextView value6 = v.findViewById(R.id.value6);
        TextView value7 = v.findViewById(R.id.value7);
        TextView caption1 = v.findViewById(R.id.caption1);
        TextView caption2 = v.findViewById(R.id.caption2);
        TextView caption3 = v.findViewById(R.id.caption3);
        TextView caption4 = v.findViewById(R.id.caption4);
        TextView caption5 = v.findViewById(R.id.caption5);
        TextView caption6 = v.findViewById(R.id.caption6);
        TextView caption7 = v.findViewById(R.id.caption7);
        // Preferences are read on every bind, so a change to the module key takes effect on the
        // next redraw. The list contents must change along with it.
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(context);
        // If the key is missing, the fallback text matches no branch and the row is returned as
        // inflated.
        String refModule = settings.getString("module", "defaultStringIfNothingFound");

        // Module names are compared ignoring case, so feedbacks also matches.
        if (refModule.equalsIgnoreCase("Feedbacks")) {
            // Feedback rows have no fifth field: caption5 and value5 are never set here and keep
            // their layout defaults.
            FeedbackItem listData = (FeedbackItem) getItem(position);
            caption1.setText("Feedback ID");
            caption2.setText("Date");
            caption3.setText("Related Module");
            caption4.setText("Type");
            caption6.setText("Status");
            caption7.setText("Response");
            // String.valueOf turns a null field into the text null instead of failing.
            value1.setText(String.valueOf(listData.getFeedbackId()));
            value2.setText(String.valueOf(listData.getDateTime()));
            value3.setText(String.valueOf(listData.getRelatedModule()));
            value4.setText(String.valueOf(listData.getFType()));
            value6.setText(String.valueOf(listData.getStatus()));
            value7.setText(String.valueOf(listData.getRemarks()));
            // Colours are parsed from #RRGGBB strings on each bind: the ID is red, the date black,
            // the module blue and the type green.
            value1.setTextColor(Color.parseColor("#FF0000"));
            value2.setTextColor(Color.parseColor("#000000"));
            value3.setTextColor(Color.parseColor("#007BFF"));
            value4.setTextColor(Color.parseColor("#3bab42"));
            value6.setTextColor(Color.parseColor("#FF0000"));
            value7.setTextColor(Color.parseColor("#000000"));
            // Each field that was set is made visible explicitly, so it shows even if the layout
            // starts it hidden or gone.
            value1.setVisibility(View.VISIBLE);
            value2.setVisibility(View.VISIBLE);
            value3.setVisibility(View.VISIBLE);
            value4.setVisibility(View.VISIBLE);
            value6.setVisibility(View.VISIBLE);
            value7.setVisibility(View.VISIBLE);
            caption1.setVisibility(View.VISIBLE);
            caption2.setVisibility(View.VISIBLE);
            caption3.setVisibility(View.VISIBLE);
            caption4.setVisibility(View.VISIBLE);
            caption6.setVisibility(View.VISIBLE);
            caption7.setVisibility(View.VISIBLE);

        } else if (refModule.equalsIgnoreCase("Grievances")) {
            caption1.setText("Submission ID");
            caption2.setText("Date");
            caption3.setText("Submission Type");
            caption4.setText("Nature");
            caption5.setText("Subject");
            caption6.setText("Status");
            caption7.setText("Remarks");
            // Grievance rows use all seven pairs; the status shown is the status id as given by
            // getStatusId.
            GrievanceItem m = (GrievanceItem) getItem(position);
            value1.setText(String.valueOf(m.getSubmissionId()));
            value2.setText(String.valueOf(m.getDatetime()));
            value3.setText(String.valueOf(m.getSubmissionType()));
            value4.setText(String.valueOf(m.getNature()));
            value5.setText(String.valueOf(m.getSubject()));
            value6.setText(String.valueOf(m.getStatusId()));
            value7.setText(String.valueOf(m.getRemarks()));
            value1.setTextColor(Color.parseColor("#FF0000"));
            value2.setTextColor(Color.parseColor("#3bab42"));
            value3.setTextColor(Color.parseColor("#000000"));
            value4.setTextColor(Color.parseColor("#007BFF"));
            value5.setTextColor(Color.parseColor("#000000"));
            value6.setTextColor(Color.parseColor("#FF0000"));
            // In this branch the remarks are red like the ID and status, while the feedback
            // response is black.
            value7.setTextColor(Color.parseColor("#FF0000"));
            value1.setVisibility(View.VISIBLE);
            value2.setVisibility(View.VISIBLE);
            value3.setVisibility(View.VISIBLE);
            value4.setVisibility(View.VISIBLE);
            value5.setVisibility(View.VISIBLE);
            value6.setVisibility(View.VISIBLE);
            value7.setVisibility(View.VISIBLE);
            caption1.setVisibility(View.VISIBLE);
            caption2.setVisibility(View.VISIBLE);
            caption3.setVisibility(View.VISIBLE);
            caption4.setVisibility(View.VISIBLE);
            caption5.setVisibility(View.VISIBLE);
            caption6.setVisibility(View.VISIBLE);
            caption7.setVisibility(View.VISIBLE);
        }
        else if (refModule.equalsIgnoreCase("Aramgrah")) {
            caption1.setText("Application ID");
            caption2.setText("Application Date");
            caption3.setText("From Date");
            caption4.setText("To Date");
            caption5.setText("No of Guestrooms");
            caption6.setText("Status");
            caption7.setText("Response");
            // Aramgrah rows are ApplicationItem records: application date, from and to dates, room
            // count, status and remarks.
            ApplicationItem m = (ApplicationItem) getItem(position);
            value1.setText(String.valueOf(m.getApplicationId()));
            value2.setText(String.valueOf(m.getApplicationDate()));
            value3.setText(String.valueOf(m.getFromDate()));
            value4.setText(String.valueOf(m.getToDate()));
            value5.setText(String.valueOf(m.getNumberOfRooms()));
            value6.setText(String.valueOf(m.getStatus()));
            value7.setText(String.valueOf(m.getRemarks()));
            value1.setTextColor(Color.parseColor("#FF0000"));
            value2.setTextColor(Color.parseColor("#3bab42"));
            value3.setTextColor(Color.parseColor("#000000"));
            value4.setTextColor(Color.parseColor("#007BFF"));
            value5.setTextColor(Color.parseColor("#000000"));
            value6.setTextColor(Color.parseColor("#FF0000"));
            value7.setTextColor(Color.parseColor("#FF0000"));

            value1.setVisibility(View.VISIBLE);
            value2.setVisibility(View.VISIBLE);
            value3.setVisibility(View.VISIBLE);
            value4.setVisibility(View.VISIBLE);
            value5.setVisibility(View.VISIBLE);
            value6.setVisibility(View.VISIBLE);
            value7.setVisibility(View.VISIBLE);
            caption1.setVisibility(View.VISIBLE);
            caption2.setVisibility(View.VISIBLE);
            caption3.setVisibility(View.VISIBLE);
            caption4.setVisibility(View.VISIBLE);
            caption5.setVisibility(View.VISIBLE);
            caption6.setVisibility(View.VISIBLE);
            caption7.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
