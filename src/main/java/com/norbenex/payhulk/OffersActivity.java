/*
 * Lists offers page by page and opens OffertermsActivity for a tapped offer. The first page is
 * fetched with offset "0" when a network is connected. Later pages are fetched from the scroll
 * listener with the current row count as the offset; loading guards against overlap, and
 * allOffersLoaded stops fetching after a page of fewer than ten. Each reply is appended to
 * OffersRow, and an empty first reply reveals a no-offers layout.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersActivity extends AppCompatActivity {

    AdView adView;
    ProgressBar progressBar;
    boolean allOffersLoaded = false;
    /**
     * Size of the last, short page; set only when that page arrives.
     */
    int offers_count;
    /**
     * Made visible only when both the adapter and the newest page are empty; nothing in this class
     * hides it again.
     */
    LinearLayout offers_no_msg_layout;
    boolean loading = false;
    OffersRow offers_row;
    ListView offers_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Offers");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        offers_no_msg_layout = (LinearLayout) findViewById(R.id.offers_no_msg_layout);

        offers_list = (ListView) findViewById(R.id.offersListView);
        offers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent offertermsIntent = new Intent(OffersActivity.this, OffertermsActivity.class);
                // The tag is the offer id that OffersRow.getView sets on each row, passed on as
                // the offer_id extra.
                offertermsIntent.putExtra("offer_id", view.getTag().toString());

                startActivity(offertermsIntent);
            }
        });
        offers_row = new OffersRow(this);
        offers_list.setAdapter(offers_row);
        offers_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // Same trigger as the notifications list: at least 10 rows, last row visible, no
                // fetch running and end not reached. For example, 20 rows with firstVisibleItem 15
                // and 5 visible request count "20".
                if (totalItemCount >= 10) {
                    if (lastItem == totalItemCount) {
                        if (!allOffersLoaded && !loading)
                            new getOffers().execute("" + totalItemCount);
                    }
                }

            }
        });

        // Only this first request checks connectivity.
        if (isNetworkAvailable())
            new getOffers().execute("0");
        else
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private class getOffers extends AsyncTask<String, Integer, JSONObject> {

        SharedPreferences pref;

        String token;
        ArrayList<String> offer_id;
        ArrayList<String> offer_msg;
        JSONArray offersArr;
        ArrayList<String> offer_status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown again for each page and hidden in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

            offer_id = new ArrayList<>();
            offer_msg = new ArrayList<>();
            offer_status = new ArrayList<>();

            loading = true;

        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();

            try {
                // The offset is the current row count, sent as a string.
                json.put("count", args[0]);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // send JSON data to particular url and waits for reply

            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getOffers", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject json_offers) {

            progressBar.setVisibility(View.GONE);

            // A null reply is caught here and only shows the toast; the list is left unchanged.
            if (json_offers != null) {
                try {
                    try {
                        offersArr = json_offers.getJSONArray("offers");

                        // A page of 0 to 9 offers marks the end and stops scroll-triggered
                        // fetches.
                        if (offersArr.length() == 0 || offersArr.length() < 10) {

                            offers_count = offersArr.length();
                            allOffersLoaded = true;

                        }

                        // show the empty message only when no offers exist at all
                        if (offers_row.getCount() == 0 && offersArr.length() == 0) {
                            // Checked before setNewData below, so getCount still counts only
                            // earlier pages.
                            offers_no_msg_layout.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Looping through all results
                        for (int i = 0; i < offersArr.length(); i++) {

                            // Each offer needs offer_id, offer_msg and status; one missing key
                            // throws and drops the whole page, since setNewData is not reached.
                            offer_id.add(offersArr.getJSONObject(i).get("offer_id").toString());
                            offer_msg.add(offersArr.getJSONObject(i).get("offer_msg").toString());
                            offer_status.add(offersArr.getJSONObject(i).get("status").toString());
                        }

                        offers_row.setNewData(offer_id, offer_msg, offer_status);
                        offers_row.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    // Errors reaching here, such as offersArr left null by a missing offers key,
                    // are only logged and show no toast.
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(OffersActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
            // Reset on every path so that scrolling can fetch again.
            loading = false;

        }
    }
}
