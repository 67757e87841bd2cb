/*
 * Shows chat rows in a list and narrows them by a search string. getView binds one BroadcastItem
 * per row; getFilter makes an ItemFilter once, which keeps the list the adapter held at that
 * moment, matches against it on the filter thread, and on publish swaps the adapter's list for the
 * result and redraws. setLongPressedView keeps only the latest long-pressed row highlighted.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.ArrayList;

/**
 * The Inbox's chat rows: the contact's alias (or the sender's username), the time of the last
 * message and the count of unread messages; filtered by alias or username.
 */
public class InboxAdapter extends BaseAdapter implements Filterable {

    Context context;
    ArrayList<BroadcastItem> items;
    ItemFilter itemFilter;
    /**
     * The row last highlighted by setLongPressedView, kept so the next call can clear it; null
     * until the first long press.
     */
    View longPressedView;

    public InboxAdapter(Context mContext, ArrayList<BroadcastItem> items) {
        context = mContext;
        this.items = items;
    }

    public void setLongPressedView(View view) {
        if (longPressedView != null) {
            longPressedView.setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(context.getResources().getColor(R.color.material_blue_grey_50));
        longPressedView = view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so its items stay the list the adapter held at this first call
        // even after publishResults has replaced the adapter's list with a filtered one; each
        // search therefore runs over that full list.
        if (itemFilter == null) {
            itemFilter = new ItemFilter(items, this);
        }
        return itemFilter;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.inbox_row, viewGroup, false);
        }
        BroadcastItem item = items.get(i);
        ((TextView) view.findViewById(R.id.inbox_name)).setText(item.getAddress());
        ((TextView) view.findViewById(R.id.inbox_time)).setText(item.getDate());
        TextView unread = view.findViewById(R.id.inbox_unread);
        unread.setText(String.valueOf(item.getUnreadCount()));
        unread.setVisibility(item.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        // Rows are recycled, so a view highlighted by a long press goes back to transparent here
        // and the highlight does not follow it onto another chat.
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    public class ItemFilter extends Filter {

        ArrayList<BroadcastItem> items;
        InboxAdapter adapter;

        public ItemFilter(ArrayList<BroadcastItem> items, InboxAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            FilterResults results = new FilterResults();
            // Null or empty input returns the whole stored list, which undoes an earlier search.
            if (constraints != null && constraints.length() > 0) {
                // Both sides are upper-cased, so case is ignored: "ab" matches an address "Lab" or
                // a name "ABLE".
                String filterString = constraints.toString().toUpperCase();
                final ArrayList<BroadcastItem> list = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    BroadcastItem item = items.get(i);
                    if (item.getAddress().toUpperCase().contains(filterString) || item.getName().toUpperCase().contains(filterString)) {
                        list.add(item);
                    }
                }
                results.count = list.size();
                results.values = list;
            } else {
                results.count = items.size();
                results.values = items;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the adapter now shows the filtered list, or the stored full
            // list itself when the constraint was empty.
            adapter.items = (ArrayList<BroadcastItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}
