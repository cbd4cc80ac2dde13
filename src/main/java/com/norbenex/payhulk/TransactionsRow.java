/*
 * List adapter that holds six parallel string lists, one entry per transaction, and builds each
 * row from the entries at the same index. setNewData appends a page to these lists rather than
 * replacing them. The caller must then call notifyDataSetChanged and must pass lists of equal
 * length.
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

public class TransactionsRow extends ArrayAdapter<String> {
    private final Activity context;
    private ArrayList<String> trans_id, date, trans_type, trans_details, amount, status;

    Typeface custom_font;

    public TransactionsRow(Activity context) {
        super(context, R.layout.row_transaction);

        this.context = context;
        // The font is loaded once here and reused for every row.
        custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
        trans_id = new ArrayList<>();
        date = new ArrayList<>();
        trans_type = new ArrayList<>();
        trans_details = new ArrayList<>();
        amount = new ArrayList<>();
        status = new ArrayList<>();

    }

    @Override
    public int getCount() {
        // The row count comes from the date list alone, while getView reads all six lists at the
        // same position, so any shorter list would throw there.
        return date.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The recycled view passed in is not used; every call inflates a new row.
        View rowView = inflater.inflate(R.layout.row_transaction, null, true);

        TextView trans_idView = (TextView) rowView.findViewById(R.id.trans_id);
        TextView trans_type_dateView = (TextView) rowView.findViewById(R.id.trans_type_date);
        TextView trans_detailsView = (TextView) rowView.findViewById(R.id.trans_details);
        TextView amountView = (TextView) rowView.findViewById(R.id.amount);
        TextView statusView = (TextView) rowView.findViewById(R.id.status);


        trans_idView.setTypeface(custom_font);
        trans_type_dateView.setTypeface(custom_font);
        trans_detailsView.setTypeface(custom_font);

        trans_idView.setText("Trans Id - " + trans_id.get(position));
        trans_type_dateView.setText(trans_type.get(position) + " | " + date.get(position));
        trans_detailsView.setText(trans_details.get(position));
        amountView.setText("Rs. " + amount.get(position));
        statusView.setText(status.get(position));

        rowView.setTag(trans_id.get(position));

        return rowView;
    }

    public void setNewData(ArrayList<String> trans_id, ArrayList<String> date, ArrayList<String> trans_type,
                           ArrayList<String> trans_details, ArrayList<String> amount, ArrayList<String> status) {

        // Appends only, so passing the same page twice shows its rows twice.
        this.trans_id.addAll(trans_id);
        this.date.addAll(date);
        this.trans_type.addAll(trans_type);
        this.trans_details.addAll(trans_details);
        this.amount.addAll(amount);
        this.status.addAll(status);

    }

}
