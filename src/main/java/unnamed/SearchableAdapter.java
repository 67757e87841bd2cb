/*
 * Lists BroadcastItem entries and narrows them by a text filter on the name. getFilter makes one
 * ItemFilter on first use, bound to the list held at that moment. Each filter run searches that
 * original list, and publishResults swaps the adapter's items for the matches, so later filters
 * still see every entry. setSelectedView highlights one row view at a time.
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

public class SearchableAdapter extends BaseAdapter implements Filterable {

    MessageDatabase database;
    Context context;
    ArrayList<BroadcastItem> items;
    ItemFilter itemFilter;
    View selectedView;

    public SearchableAdapter(Context mContext, ArrayList<BroadcastItem> items) {
        context = mContext;
        this.items = items;
        database = new MessageDatabase(context);
    }

    /**
     * Clears the previous highlight before painting the new one. getView resets the background to
     * transparent, so a highlight lasts only until that view is bound again.
     */
    public void setSelectedView(View view) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(context.getResources().getColor(R.color.material_blue_grey_50));
        selectedView = view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Created once, so the filter keeps the list from the first call, and each filter starts
        // from the full list rather than from earlier matches.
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemViewHolder holder;
        // Row views are reused through the holder stored as the view's tag, so findViewById runs
        // only when a row is first inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.out_message_row, viewGroup, false);
            holder = new ItemViewHolder();
            holder.nameView = view.findViewById(R.id.item_name);
            holder.detailView = view.findViewById(R.id.item_detail);
            holder.dateView = view.findViewById(R.id.item_date);
            holder.groupNameView = view.findViewById(R.id.broadcast_list_group_name);
            view.setTag(holder);

        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        BroadcastItem item = (BroadcastItem) getItem(i);

        holder.nameView.setText(item.getName());
        holder.detailView.setText(item.getDetail());
        holder.dateView.setText(item.getDate());
        // the stored name, which the list's screens take as its id
        holder.groupNameView.setText(item.getAddress());

        view.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }

    public class ItemFilter extends Filter {

        CryptoUtil helper;
        ArrayList<BroadcastItem> items;
        SearchableAdapter adapter;

        public ItemFilter(ArrayList<BroadcastItem> items, SearchableAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
            helper = new CryptoUtil();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the whole original list.
            if (constraints != null && constraints.length() > 0) {
                // Both sides are upper-cased in the default locale, so matching ignores case: a
                // filter of ab matches the name ABC.
                String filterString = constraints.toString().toUpperCase();

                final ArrayList<BroadcastItem> list = new ArrayList<>();
                BroadcastItem item;

                for (int i = 0; i < items.size(); i++) {
                    item = items.get(i);

                    if ((item.getName().toUpperCase()).contains(filterString)) {
                        list.add(items.get(i));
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
            // The adapter now holds either the new list of matches or the original list itself.
            adapter.items = (ArrayList<BroadcastItem>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

    static class ItemViewHolder {
        TextView nameView;
        TextView detailView;
        TextView dateView;
        TextView groupNameView;
    }
}
