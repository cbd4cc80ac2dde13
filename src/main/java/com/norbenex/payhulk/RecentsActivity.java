/*
 * Lists the recent entries stored on the device, with a banner ad and a no-connection notice.
 * onCreate shows a progress bar, hides the list and starts getRecentTrans. That task reads the
 * stored recents set on the UI thread, splits each entry into five parallel lists, and passes them
 * to the RecentsRow adapter already attached to the list. When nothing is stored, the
 * empty-message layout appears instead.
 */
package com.norbenex.payhulk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Set;

public class RecentsActivity extends AppCompatActivity {
    ListView trans_list;
    SharedPreferences pref;
    LinearLayout trans_no_msg_layout;
    ProgressBar progressBar;
    RecentsRow recents_row;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Recent");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        trans_list = (ListView) findViewById(R.id.trans_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The adapter is attached empty and filled later through setNewData.
        recents_row = new RecentsRow(RecentsActivity.this);
        trans_list.setAdapter(recents_row);

        trans_no_msg_layout = (LinearLayout) findViewById(R.id.trans_no_msg_layout);

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        progressBar.setVisibility(View.VISIBLE);
        trans_list.setVisibility(View.GONE);

        // The argument is not read. The network check after it only shows a toast and does not
        // stop the task, which reads local storage.
        new getRecentTrans().execute("0");

        if(!isNetworkAvailable()){
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected. A null from
        // getActiveNetworkInfo means there is none.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * doInBackground returns null, so all reading and parsing happen in onPostExecute on the UI
     * thread.
     */
    private class getRecentTrans extends AsyncTask<String, Integer, String> {
        SharedPreferences pref;
        ArrayList<String> cart_type;
        ArrayList<String> cart_name;
        ArrayList<String> cart_details;
        ArrayList<String> cart_value;
        ArrayList<String> cart_amt;
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            // Each run creates new lists, so a task always starts from empty data.
            cart_type = new ArrayList<>();
            cart_name = new ArrayList<>();
            cart_details = new ArrayList<>();
            cart_value = new ArrayList<>();
            cart_amt = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // Each entry is stored as "type@details@value@amount"
            Set<String> recents = pref.getStringSet("recents", null);

            try {
                if (recents != null && !recents.isEmpty()) {
                    // Entries come out in the set's iteration order, which a Set does not fix. For
                    // example, "1@a@b@50" gives type 1, name Prepaid Mobile, details a, value b
                    // and amount 50.
                    for (int i = 0; i < recents.size(); i++) {
                        // An entry with fewer than four @-separated parts throws when its fields
                        // are read. The catch logs it, and neither the list nor the empty message
                        // is made visible.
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

                        cart_details.add(cartArray[1]);
                        cart_value.add(cartArray[2]);
                        cart_amt.add(cartArray[3]);
                    }

                    // notifyDataSetChanged comes after the new lists are handed over, so the list
                    // redraws from them.
                    recents_row.setNewData(cart_type, cart_name, cart_details, cart_value, cart_amt);
                    recents_row.notifyDataSetChanged();

                    // The list is shown only when the set held at least one entry.
                    trans_list.setVisibility(View.VISIBLE);
                } else {
                    // A missing or an empty set shows the empty message.
                    trans_no_msg_layout.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
