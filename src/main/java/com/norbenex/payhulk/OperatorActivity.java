/*
 * Shows a list of names taken from the launching Intent and finishes with RESULT_OK and the
 * position of the tapped row. Subclasses change only the extra key and the title, through
 * namesKey() and pickTitle(), which onCreate reads; this is how CircleActivity reuses the whole
 * screen.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the operator names passed in "op_name", placeholder row 0 included, and returns the
 * tapped row as "position", which indexes the caller's name and code lists alike.
 */
public class OperatorActivity extends AppCompatActivity {

    ListView select_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(pickTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list is shown as it is, with no sorting or filtering, so a row's position equals its
        // index in the caller's list.
        ArrayList<String> names = getIntent().getStringArrayListExtra(namesKey());

        select_list = (ListView) findViewById(R.id.select_list);
        select_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Only the index goes back, not the name. Leaving with Back sets no result, so the
                // caller gets RESULT_CANCELED and no data.
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    protected String namesKey() {
        return "op_name";
    }

    protected String pickTitle() {
        return "Select Operator";
    }
}
