/*
 * Feeds a RecyclerView from a list of FeedRow objects, choosing one of two message layouts per row
 * by its type code. getItemViewType maps the code to a view type, onCreateViewHolder inflates the
 * layout for it, and onBindViewHolder fills its two text views. The list is held by reference, so
 * callers change it in place and then call refresh.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.gov.seltetia.R;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FeedRow> items;
    private Context context;

    public FeedAdapter(ArrayList<FeedRow> items, Context context) {
        this.items = items;
        this.context= context;
    }

    /**
     * Redraws every row; no finer-grained change notifications are sent.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    //returns the number of elements the RecyclerView will display
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type S maps to view type 1 and R to 3, the only two values that onCreateViewHolder
        // inflates a layout for.
        FeedRow row = items.get(position);
        if (row.getType().equals("S")) {
            return 1;
        } else if (row.getType().equals("R")) {
            return 3;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ExtraBaseTextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rows_timestamp_message_base, parent, false));

        } else if (viewType == 3) {
            return new ExtraTextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rows_timestamp_message_extra, parent, false));
        }

        return null;
    }

    //Delegate TextView based on view type
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // The view type is worked out again from the row, so the cast below matches the holder
        // that onCreateViewHolder built.
        int itemViewType = getItemViewType(pos);
        FeedRow row = items.get(pos);
        if (itemViewType == 1) {
            ExtraBaseTextHolder extraBaseTextHolder = (ExtraBaseTextHolder) viewHolder;
            extraBaseTextHolder.textView.setText(row.getText());
            extraBaseTextHolder.extraTextView.setText(row.getExtraText());
            // Caps the extra text at three quarters of the screen width: for 1080 pixels, 540 +
            // 270f = 810.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / 2 + (context.getResources().getDisplayMetrics().widthPixels / 2) / 2f);
            extraBaseTextHolder.extraTextView.setMaxWidth(width);
        } else if (itemViewType == 3) {
            ExtraTextHolder thoughtHolder = (ExtraTextHolder) viewHolder;
            thoughtHolder.textView.setText(row.getText());
            thoughtHolder.extraTextView.setText(row.getExtraText());
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / 2 + (context.getResources().getDisplayMetrics().widthPixels / 2) / 2f);
            thoughtHolder.extraTextView.setMaxWidth(width);
        }
    }

    class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);
        }
    }

    /**
     * Holder for type 3 rows: text_view comes through TextHolder, plus extra_text_view.
     */
    class ExtraTextHolder extends TextHolder {
        TextView extraTextView;

        public ExtraTextHolder(View itemView) {
            super(itemView);
            extraTextView = itemView.findViewById(R.id.extra_text_view);

        }
    }

    class BaseTextHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public BaseTextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);

        }


    }

    /**
     * Holder for type 1 rows, built on BaseTextHolder, which finds text_view the same way
     * TextHolder does.
     */
    class ExtraBaseTextHolder extends BaseTextHolder {
        TextView extraTextView;

        public ExtraBaseTextHolder(View itemView) {
            super(itemView);
            extraTextView = itemView.findViewById(R.id.extra_text_view);

        }
    }
}
