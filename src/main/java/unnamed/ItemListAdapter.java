/*
 * Backs a list widget with FeedItem objects, showing three fields of each item in an app_row
 * layout. getView fills a recycled row when one is passed, and it creates the inflater and image
 * loader on first use.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.R;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FeedItem> items;
    ImageLoader imageLoader;
    private Activity context;

    public ItemListAdapter(Activity activity, List<FeedItem> items) {
        this.activity = activity;
        this.items = items;
        context = activity;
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
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is filled in place. Only when none is given is app_row inflated, with no
        // parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.app_row, null);

        if (imageLoader == null)
            imageLoader = ApplicationController.getInstance().getImageLoader();
        // status holds rAppSubTitle and gets the subtitle; date holds rAppStatus and gets the
        // status; the item's id, date and remark are not shown.
        TextView title = convertView.findViewById(R.id.rAppTitle);
        TextView status = convertView.findViewById(R.id.rAppSubTitle);
        TextView date = convertView.findViewById(R.id.rAppStatus);

        FeedItem m = items.get(position);

        title.setText(m.getTitle());

        status.setText(m.getSubtitle());

        date.setText(m.getStatus());


        return convertView;
    }
}
