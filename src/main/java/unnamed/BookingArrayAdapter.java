/*
 * Turns each BookingDetails in the list into one row view, reusing recycled rows and filling six
 * text views; one of them joins the named passengers into separate lines.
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

/**
 * The rows of the user's DD Quota applications in the given layout: the train and journey, the
 * class and berths, the ticket, the passengers and the status.
 */
public class BookingArrayAdapter extends ArrayAdapter<BookingDetails> {
    private Context context;
    private List<BookingDetails> items;
    private int resource;

    public BookingArrayAdapter(Context context, int resource, List<BookingDetails> items) {
        super(context, resource, items);
        this.context = context;
        // The same list goes to the superclass, so getItem and the superclass's count agree about
        // the items.
        this.items = items;
        this.resource = resource;
    }

    @Override
    public BookingDetails getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to have the resource layout, since this is the only layout the
        // adapter inflates.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        BookingDetails b = items.get(position);
        StringBuilder passengers = new StringBuilder();
        // Six is the number of passenger slots BookingDetails holds. A slot counts only when its
        // name is set, so a name left null or "" skips that whole passenger.
        for (int i = 0; i < 6; i++) {
            String[] p = b.getPassenger(i);
            // Columns 0 to 3 are shown and the Aadhaar number at 4 is left out. With slots 0 and 2
            // filled, the text reads "Alpha, 30, M, Self\nBravo, 8, F, Son", because the line
            // break is added only once the builder already holds something.
            if (p[0] != null && !p[0].isEmpty())
                passengers.append(passengers.length() > 0 ? "\n" : "").append(p[0]).append(", ").append(p[1])
                        .append(", ").append(p[2]).append(", ").append(p[3]);
        }
        ((TextView) convertView.findViewById(R.id.dd_row_id)).setText("Application " + b.getApplicationId() + " of " + b.getApplicationDate());
        ((TextView) convertView.findViewById(R.id.dd_row_train)).setText(b.getTrainNo() + " " + b.getTrainName());
        ((TextView) convertView.findViewById(R.id.dd_row_journey)).setText(b.getTravelDt() + ": " + b.getFmStn() + " to " + b.getToStn());
        ((TextView) convertView.findViewById(R.id.dd_row_class)).setText(b.getTravelClass() + ", " + b.getNumberOfBerths() + " berth(s), " + b.getTypeOfTicket() + ", PNR " + b.getPnr());
        ((TextView) convertView.findViewById(R.id.dd_row_passengers)).setText(passengers);
        ((TextView) convertView.findViewById(R.id.dd_row_status)).setText(b.getStatus());
        return convertView;
    }
}
