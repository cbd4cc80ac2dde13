/*
 * Lets the user pick one saved recent entry and returns that entry's list position to the calling
 * screen. onCreate sets up the list with a SelectRecentsRow adapter, hides the list behind a
 * progress bar and starts getRecentTrans. That task does nothing in the background. On the UI
 * thread it reads the "recents" string set from shared preferences, splits each entry into type,
 * details, value and amount, and hands the results to the adapter. Tapping a row finishes the
 * screen with RESULT_OK and the row's position under "position".
 */
package com.norbenex.payhulk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class SelectRecentsActivity extends AppCompatActivity {

    SharedPreferences pref;
    ProgressBar progressBar;
    SelectRecentsRow recents_row;

    ListView trans_list;

    LinearLayout trans_no_msg_layout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Recent");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        trans_list = (ListView) findViewById(R.id.trans_list);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        recents_row = new SelectRecentsRow(this);
        trans_list.setAdapter(recents_row);
        // The result carries only the position, not the entry itself. Its meaning depends on the
        // row order built in onPostExecute, which follows the set's iteration order.
        trans_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        trans_no_msg_layout = (LinearLayout) findViewById(R.id.trans_no_msg_layout);

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        progressBar.setVisibility(View.VISIBLE);
        // The list stays hidden until onPostExecute finds entries. If there are none, the empty
        // message is shown instead.
        trans_list.setVisibility(View.GONE);

        // doInBackground never reads the "0" argument.
        new getRecentTrans().execute("0");

        // The check runs after the task has started, so this toast is only a warning. The task
        // reads only local preferences either way.
        if(!isNetworkAvailable())
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when there is an active network that reports itself connected. If there is
     * no active network info, it returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private class getRecentTrans extends AsyncTask<String, Integer, String> {
        SharedPreferences pref;

        ArrayList<String> cart_type, cart_name, cart_details, cart_value, cart_amt;

        protected void onPreExecute() {
            super.onPreExecute();

            pref = SelectRecentsActivity.this.getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);

            cart_type = new ArrayList<>();
            cart_name = new ArrayList<>();
            cart_details = new ArrayList<>();
            cart_value = new ArrayList<>();
            cart_amt = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * No background work is done here. All reading happens in onPostExecute on the UI thread.
         */
        protected String doInBackground(String... params) {

            return null;
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // Null when "recents" was never written; that and an empty set show the empty message.
            Set<String> recents = pref.getStringSet("recents", null);

            try {
                if(recents != null && !recents.isEmpty()) {
                    // Each entry is stored as "type@details@value@amount"
                    for (int i = 0; i < recents.size(); i++) {
                        // For example, the entry "2@123@abc@150" gives type "2", name "DTH",
                        // details "123", value "abc" and amount "150". toArray is called again for
                        // each index.
                        String[] cartArray = recents.toArray()[i].toString().split("@");

                        if (cartArray[0].equals("1")) {
                            cart_type.add("1");
                            cart_name.add("Prepaid Mobile");
                        } else if (cartArray[0].equals("2")) {
                            cart_type.add("2");
                            cart_name.add("DTH");
                        } else if (cartArray[0].equals("3")) {
                            cart_type.add("3");
                            cart_name.add("Prepaid Datacard");
                        }

                        // An entry with fewer than four parts throws into the catch below before
                        // setNewData runs. In that case neither the list nor the empty message is
                        // shown.
                        cart_details.add(cartArray[1]);

                        cart_value.add(cartArray[2]);

                        cart_amt.add(cartArray[3]);
                    }
                    recents_row.setNewData(cart_type, cart_name, cart_details, cart_value, cart_amt);
                    recents_row.notifyDataSetChanged();

                    trans_list.setVisibility(View.VISIBLE);

                } else {
                    trans_no_msg_layout.setVisibility(View.VISIBLE);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
