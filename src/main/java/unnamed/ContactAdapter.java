/*
 * Backs a contact list that typed text can narrow. getView picks one of two row layouts from each
 * contact's type, and check boxes write their state straight back into the Contact. ItemFilter
 * swaps the adapter's list for the matching subset while keeping the full list for the next
 * search, and setSelectedView highlights one row at a time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.ArrayList;

/**
 * Contact rows, filtered by alias. A "select" row is a check box with the alias; a "none" row shows
 * the alias. Both carry the stored username in a hidden view (listName, list_view_name), which the
 * screens read as the contact's id.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

    Context context;
    ArrayList<Contact> items;
    ItemFilter itemFilter;
    View selectedView;

    public ContactAdapter(Context mContext, ArrayList<Contact> items) {
        context = mContext;
        this.items = items;
    }

    /**
     * Clears the previous view's colour first, so only the view passed last keeps the highlight.
     */
    public void setSelectedView(View view) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(context.getResources().getColor(R.color.material_blue_grey_50));
        selectedView = view;
    }

    public void onFilterChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is built on first use and keeps the list the adapter holds at that moment.
        // Since only publishResults replaces items, that is the full list from the constructor.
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
        // The id is the position in the current, possibly filtered, list, so it changes whenever
        // filtering does.
        return i;
    }

    /**
     * Two view types keep recycling apart, so a check box row is never handed to the plain-row
     * branch and a plain row is never handed to the check box branch.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // Any type other than "select", including "none", gets the plain row.
        return items.get(i).getType().equals("select") ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Contact contact = items.get(i);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (getItemViewType(i) == 1) {
            if (view == null)
                view = inflater.inflate(R.layout.contact_select_row, viewGroup, false);
            CheckBox checker = view.findViewById(R.id.checker);
            // The old listener is detached before setChecked; otherwise a recycled check box would
            // write the new contact's state into the contact it showed before.
            checker.setOnCheckedChangeListener(null);
            checker.setText(contact.getName());
            checker.setChecked(contact.isChecked());
            checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    contact.setChecked(checked);
                }
            });
            ((TextView) view.findViewById(R.id.listName)).setText(contact.getUsername());
        } else {
            if (view == null)
                view = inflater.inflate(R.layout.contact_row, viewGroup, false);
            ((TextView) view.findViewById(R.id.contact_alias)).setText(contact.getName());
            ((TextView) view.findViewById(R.id.list_view_name)).setText(contact.getUsername());
            // Resets a recycled row's background, so a highlight set by setSelectedView does not
            // carry over to another contact.
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }

    public class ItemFilter extends Filter {

        ArrayList<Contact> items;
        ContactAdapter adapter;

        public ItemFilter(ArrayList<Contact> items, ContactAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            FilterResults results = new FilterResults();
            if (constraints != null && constraints.length() > 0) {
                String filterString = constraints.toString().toUpperCase();
                final ArrayList<Contact> list = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    // Matching is a case-insensitive substring test on the alias. With the aliases
                    // "Alpha" and "Bravo", the text "ph" becomes "PH" and keeps only "Alpha".
                    if (items.get(i).getName().toUpperCase().contains(filterString)) {
                        list.add(items.get(i));
                    }
                }
                results.count = list.size();
                results.values = list;
            } else {
                results.count = items.size();
                // An empty or null text returns the full list, which brings back every contact
                // after a search.
                results.values = items;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the adapter's list is replaced; the filter's own items stay the full list.
            adapter.items = (ArrayList<Contact>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}
