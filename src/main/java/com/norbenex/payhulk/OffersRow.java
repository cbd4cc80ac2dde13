/*
 * List adapter for offers, backed by three parallel lists of ids, messages and status codes, with
 * each page appended by OffersActivity through setNewData. Each row shows the message in a font
 * loaded once from assets and a status label, and carries the offer id as its view tag for the
 * click handler.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OffersRow extends ArrayAdapter<String> {

    Typeface custom_font;
    private final Activity context;
    private ArrayList<String> offer_id;
    private ArrayList<String> offer_msg;
    private ArrayList<String> offer_status;

    public OffersRow(Activity context) {
        super(context, R.layout.row_offers);
        this.context = context;

        offer_id = new ArrayList<>();
        offer_msg = new ArrayList<>();
        offer_status = new ArrayList<>();

        // Loaded once here and reused for every row that getView builds.
        custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/Montserrat-Regular.ttf");
    }

    @Override
    public int getCount() {
        return offer_id.size();
    }

    @Override
    public View getView(int position,
                        View view,
                        ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View rowView = inflater.inflate(R.layout.row_offers, null, true);

        TextView offer_msgView = (TextView) rowView.findViewById(R.id.offer_msg);
        offer_msgView.setTypeface(custom_font);
        TextView offer_statusView = (TextView) rowView.findViewById(R.id.offer_status);

        rowView.setTag(offer_id.get(position));

        offer_msgView.setText(offer_msg.get(position));
        // Status "1" shows Running and "2" shows Over; any other value leaves the layout's own
        // text in place.
        if(offer_status.get(position).equals("1")){
            offer_statusView.setText("Running");
        }else if(offer_status.get(position).equals("2"))
            offer_statusView.setText("Over");

        return rowView;
    }

    public void setNewData(ArrayList<String> offer_id, ArrayList<String> offer_msg, ArrayList<String> offer_status) {

        // The three lists must stay the same length, because getCount uses offer_id while getView
        // indexes all three.
        this.offer_id.addAll(offer_id);
        this.offer_msg.addAll(offer_msg);
        this.offer_status.addAll(offer_status);

    }
}
