/*
 * Turns two parallel arrays into list rows, each showing a header and its value from the
 * row_profile layout. The header array alone sets the row count through the superclass.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ProfileRow extends ArrayAdapter<String>{
    private final Activity context;
    private final String[] profileHeaders;
    private final String[] profileValues;

    public ProfileRow(Activity context, String[] profileHeader, String[] profileValues) {
        super(context, R.layout.row_profile, profileHeader);
        this.context = context;
        this.profileHeaders = profileHeader;
        this.profileValues = profileValues;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.row_profile, null, true);
        TextView profileHeaderView = (TextView) rowView.findViewById(R.id.profileHeader);
        TextView profileValueView = (TextView) rowView.findViewById(R.id.profileValue);

        profileHeaderView.setText(profileHeaders[position]);
        profileValueView.setText(profileValues[position]);
        return rowView;
    }
}
