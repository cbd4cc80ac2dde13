/*
 * An adapter that draws plan rows from four parallel lists: validity, talktime, value and details.
 * The row count comes from the value list. Each row shows value and talktime with an "Rs. " prefix
 * and carries the raw value as its view tag.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlanRow extends ArrayAdapter<String>{

    private Activity context;

    private ArrayList<String> validity;
    private ArrayList<String> talktime;
    private ArrayList<String> value;
    private ArrayList<String> details;

    public PlanRow(Activity context, ArrayList<String> validity, ArrayList<String> talktime, ArrayList<String> value, ArrayList<String> details){

        // No item list is passed to the base adapter, so getCount and getView read the four lists
        // directly.
        super(context, R.layout.row_plan);
        this.context = context;
        this.validity = validity;
        this.talktime = talktime;
        this.value = value;
        this.details = details;

    }

    @Override
    public int getCount() {
        // The other three lists must each have at least this many entries, or get(position) throws
        // for the rows beyond their end.
        return value.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The recycled view passed in is not reused; a fresh row is inflated on every call.
        View rowView= inflater.inflate(R.layout.row_plan, null,true);
        TextView validityView = (TextView) rowView.findViewById(R.id.validity);
        TextView detailsView = (TextView) rowView.findViewById(R.id.details);
        TextView valueView = (TextView) rowView.findViewById(R.id.value);
        TextView talktimeView = (TextView) rowView.findViewById(R.id.talktime);

        validityView.setText(validity.get(position));
        detailsView.setText(details.get(position));
        valueView.setText("Rs. " + value.get(position));
        talktimeView.setText("Rs. " + talktime.get(position));

        // The tag holds the value without the prefix. For example, value "199" is shown as "Rs.
        // 199" and tagged "199".
        rowView.setTag(value.get(position));
        return rowView;

    }
}
