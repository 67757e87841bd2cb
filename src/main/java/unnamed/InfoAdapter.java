/*
 * Binds information posts to RecyclerView cards and pages in more of them. Each bind fills the
 * texts, loads or clears the image, shows the attachment link for flagged posts, and sets click
 * listeners that report through the StringPairCallback. Paging runs on two flags: loadMore sets
 * isLoading and calls the listener, isLoading is cleared by setLoading(false), addItems or
 * notifyDataChanged, and setMoreDataAvailable(false) stops paging; reset returns both flags to
 * their start for a fresh list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.gov.seltetia.Activities.ViewPdf;
import in.gov.seltetia.R;

import java.util.ArrayList;

/**
 * The cards of the information timeline and of an agency's posts. Taps go back through
 * StringPairCallback: "post" with the post id, "agency" with the agency name, and "permission"
 * before an attachment opens in ViewPdf. Near the end of the list loadMore asks the
 * LoadMoreListener for the next page, once at a time and while more is available.
 */
public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoHolder> {

    private Context context;
    private ArrayList<InfoItem> items;
    private ImageLoader imageLoader;
    private StringPairCallback callback;
    private LoadMoreListener loadMoreListener;
    /**
     * Start as not loading and more available, the same values reset restores.
     */
    private boolean isLoading = false, isMoreDataAvailable = true;

    public InfoAdapter(Context context, ArrayList<InfoItem> items, ImageLoader imageLoader, StringPairCallback callback, LoadMoreListener loadMoreListener) {
        this.context = context;
        this.items = items;
        this.imageLoader = imageLoader;
        this.callback = callback;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.info_row, parent, false));
    }

    @Override
    public void onBindViewHolder(InfoHolder holder, int position) {
        final InfoItem item = items.get(position);
        holder.agency.setText(item.getAgency());
        holder.date.setText(item.getDate());
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        // A null or empty image id hides the view and sets a null URL, so a recycled holder does
        // not keep showing the previous post's picture.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageUrl(ImageUrls.buildImageUrl(item.getImageUrl(), context), imageLoader);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image.setImageUrl(null, imageLoader);
        }
        holder.attachment.setVisibility(item.isFlagged() ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind so a recycled holder's taps report the item now
        // bound, captured here as the final item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPair("post", item.getPostId());
            }
        });
        holder.agency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onPair("agency", item.getAgency());
            }
        });
        holder.attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback hears of the attachment before the viewer starts; ViewPdf gets the
                // attachment address as url and the title as filename.
                callback.onPair("permission", item.getAttachment());
                Intent intent = new Intent(context, ViewPdf.class);
                intent.putExtra("url", item.getAttachment());
                intent.putExtra("filename", item.getTitle());
                // the timeline hands over the application context
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void loadMore() {
        // A call while a page is loading, or after setMoreDataAvailable(false), does nothing; with
        // no listener it also does nothing and isLoading stays false.
        if (isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            loadMoreListener.loadMore();
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    public void reset() {
        isLoading = false;
        isMoreDataAvailable = true;
    }

    /**
     * Appends to the same list object the adapter was given, so the caller's list grows too, then
     * redraws and clears isLoading so the next loadMore can fire.
     */
    public void addItems(ArrayList<InfoItem> newItems) {
        items.addAll(newItems);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        // Clearing isLoading here lets loadMore request another page after any refresh, not only
        // after addItems.
        notifyDataSetChanged();
        isLoading = false;
    }

    class InfoHolder extends RecyclerView.ViewHolder {
        TextView agency, date, title, description, attachment;
        NetworkImageView image;

        public InfoHolder(View itemView) {
            super(itemView);
            agency = itemView.findViewById(R.id.info_agency);
            date = itemView.findViewById(R.id.info_date);
            title = itemView.findViewById(R.id.info_title);
            description = itemView.findViewById(R.id.info_description);
            image = itemView.findViewById(R.id.info_image);
            attachment = itemView.findViewById(R.id.info_attachment);
        }
    }
}
