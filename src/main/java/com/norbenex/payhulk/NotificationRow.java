/*
 * List adapter that shows notification messages from two parallel lists and tags each row with its
 * id; NotificationsActivity appends each fetched page through setNewData.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NotificationRow extends ArrayAdapter<String> {

    private final Activity context;
    private ArrayList<String> notif_id;
    private ArrayList<String> notif_msg;

    /**
     * The base adapter is given no items; the count and rows come only from the two lists here.
     */
    public NotificationRow(Activity context) {
        super(context, R.layout.row_notification);
        this.context = context;

        notif_id = new ArrayList<>();
        notif_msg = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return notif_id.size();
    }

    @Override
    public View getView(final int position,
                        View view,
                        ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View rowView = inflater.inflate(R.layout.row_notification, null, true);

        TextView notif_msgView = (TextView) rowView.findViewById(R.id.notif_msg);

        // The tag carries the notification id for code that receives the row view.
        rowView.setTag(notif_id.get(position));

        notif_msgView.setText(notif_msg.get(position));

        return rowView;
    }

    public void setNewData(ArrayList<String> notif_id, ArrayList<String> notif_msg) {

        // Appends rather than replaces, so pages accumulate. Both lists must grow by the same
        // amount, because getCount uses notif_id while getView indexes notif_msg too.
        this.notif_id.addAll(notif_id);
        this.notif_msg.addAll(notif_msg);

    }
}
