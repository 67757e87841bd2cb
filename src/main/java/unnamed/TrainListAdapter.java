/*
 * Turns a list of TrainItem into ListView rows, inflating ddq_train_row only when no recycled view
 * is offered and rewriting all three texts on every call.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.List;

/**
 * The rows of the DD Quota train search: number and name, from and to station, controlling
 * authority.
 */
public class TrainListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference: changes to the caller's list show after notifyDataSetChanged.
     */
    private List<TrainItem> items;

    public TrainListAdapter(Context context, List<TrainItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.ddq_train_row, parent, false);
        // The title joins number and name with a space, so 12345 and Express give "12345 Express";
        // the route reads "A to B".
        TrainItem train = items.get(position);
        ((TextView) convertView.findViewById(R.id.train_row_title)).setText(train.getTrainNo() + " " + train.getTrainName());
        ((TextView) convertView.findViewById(R.id.train_row_route)).setText(train.getFromStation() + " to " + train.getToStation());
        ((TextView) convertView.findViewById(R.id.train_row_auth)).setText(train.getContAuth());
        return convertView;
    }
}
