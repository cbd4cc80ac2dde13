/*
 * Adapter for recent entries, built from five parallel lists that setNewData fills, with one row
 * per index. getView shows the name, the details with each comma turned into a line break, and the
 * amount after "Rs. ". It also tags the row with the entry rejoined in the same "@"-separated form
 * it is stored in.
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

public class SelectRecentsRow extends ArrayAdapter<String> {

    private final Activity context;
    private ArrayList<String> cart_type;
    private ArrayList<String> cart_name;
    private ArrayList<String> cart_details;
    private ArrayList<String> cart_value;
    private ArrayList<String> cart_amt;

    Typeface custom_font;

    public SelectRecentsRow(Activity context) {
        super(context, R.layout.row_recent);

        this.context = context;
        this.cart_type = new ArrayList<>();
        this.cart_name = new ArrayList<>();
        this.cart_details = new ArrayList<>();
        this.cart_value = new ArrayList<>();
        this.cart_amt = new ArrayList<>();

        this.custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/Montserrat-Regular.ttf");
    }

    @Override
    public int getCount() {
        // The row count follows cart_type only, so the other four lists must be at least as long.
        return this.cart_type.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.row_recent, null, true);

        TextView cart_nameView = (TextView) rowView.findViewById(R.id.cart_name);
        TextView cart_detailsView = (TextView) rowView.findViewById(R.id.cart_details);
        TextView cart_amtView = (TextView) rowView.findViewById(R.id.cart_amt);

        cart_nameView.setTypeface(custom_font);
        cart_nameView.setText(cart_name.get(position));
        // replaceAll treats "," as a regex that matches a literal comma. For example, "a,b" is
        // shown on two lines.
        cart_detailsView.setText(cart_details.get(position).replaceAll(",", "\n"));
        cart_amtView.setText("Rs. " + cart_amt.get(position));

        // Rebuilds "type@details@value@amount". For example, type "1", details "x", value "y" and
        // amount "50" give "1@x@y@50".
        rowView.setTag(cart_type.get(position) + "@" + cart_details.get(position) + "@" + cart_value.get(position) + "@" + cart_amt.get(position));

        return rowView;
    }

    /**
     * Appends to the rows already held. Calling it twice with the same lists shows each entry
     * twice.
     */
    public void setNewData(ArrayList<String> cart_type, ArrayList<String> cart_name, ArrayList<String> cart_details, ArrayList<String> cart_value, ArrayList<String> cart_amt) {
        this.cart_type.addAll(cart_type);
        this.cart_name.addAll(cart_name);
        this.cart_details.addAll(cart_details);
        this.cart_value.addAll(cart_value);
        this.cart_amt.addAll(cart_amt);
    }

}
