/*
 * Adapter for a list of recent carts, kept as five index-aligned string lists, one per field.
 * Callers append rows with setNewData and then notify the adapter. getView builds each row from
 * the entries at its position and stores four of those fields in the row's tag. Tapping a row
 * opens OrderActivity with that tag as the "cart_data" extra when a network is available, and
 * shows a toast otherwise.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class RecentsRow extends ArrayAdapter<String> {

    /**
     * Held as an Activity rather than a plain Context because getView needs getLayoutInflater and
     * the row click starts OrderActivity from it.
     */
    private final Activity context;

    /**
     * Parallel lists: entry i of each list belongs to row i, so all five must stay the same
     * length, and setNewData appends to all of them together.
     */
    private ArrayList<String> cart_type;
    private ArrayList<String> cart_name;
    private ArrayList<String> cart_details;
    private ArrayList<String> cart_value;
    private ArrayList<String> cart_amt;

    Typeface custom_font;

    public RecentsRow(Activity context) {
        super(context, R.layout.row_recent);
        this.context = context;

        cart_type = new ArrayList<>();
        cart_name = new ArrayList<>();
        cart_details = new ArrayList<>();
        cart_value = new ArrayList<>();
        cart_amt = new ArrayList<>();

        // Loaded once here so that every row reuses the same Typeface instead of reading the asset
        // again for each row.
        custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
    }

    /**
     * The row count comes from cart_type alone, but getView indexes the other four lists at the
     * same position, so a shorter list would throw IndexOutOfBoundsException.
     */
    @Override
    public int getCount() {
        return cart_type.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view argument is not reused.
        View rowView = inflater.inflate(R.layout.row_recent, null, true);

        TextView cart_nameView = (TextView) rowView.findViewById(R.id.cart_name);
        TextView cart_detailsView = (TextView) rowView.findViewById(R.id.cart_details);
        TextView cart_amtView = (TextView) rowView.findViewById(R.id.cart_amt);

        cart_nameView.setTypeface(custom_font);
        cart_nameView.setText(cart_name.get(position));
        // Commas in the details become line breaks, so "a,b" shows as two lines; the tag set below
        // keeps the original commas.
        cart_detailsView.setText(cart_details.get(position).replaceAll(",","\n"));
        cart_amtView.setText("Rs. "+cart_amt.get(position));

        // The fields are joined with "@", so type "A", details "x,y", value "5" and amount "10"
        // give "A@x,y@5@10". The name is not part of the tag.
        rowView.setTag(cart_type.get(position)+"@"+cart_details.get(position)+"@"+cart_value.get(position)+"@"+cart_amt.get(position));
        // to know what row is being clicked
        // then launch the respective page
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkAvailable()) {
                    System.out.println(view.getTag().toString());
                    Intent intent = new Intent(context, OrderActivity.class);
                    intent.putExtra("cart_data", view.getTag().toString());
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rowView;
    }

    /**
     * Appends rather than replaces, and does not call notifyDataSetChanged, so the caller must do
     * that before the list redraws.
     */
    public void setNewData(ArrayList<String> cart_type, ArrayList<String> cart_name,
                           ArrayList<String> cart_details, ArrayList<String> cart_value,
                           ArrayList<String> cart_amt) {
        this.cart_type.addAll(cart_type);
        this.cart_name.addAll(cart_name);
        this.cart_details.addAll(cart_details);
        this.cart_value.addAll(cart_value);
        this.cart_amt.addAll(cart_amt);
    }

    /**
     * Returns true only when there is an active network that reports itself as connected; null
     * network info counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
