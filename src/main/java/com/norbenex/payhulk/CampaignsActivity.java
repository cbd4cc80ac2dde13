/*
 * Shows the campaign list with paging. onCreate attaches a CampaignRow adapter and, if a network
 * is connected, starts a getCamps task with offset 0. The scroll listener starts further tasks
 * when the end of the list comes into view, sending the number of campaigns already loaded to the
 * getCampaigns endpoint. Each task parses the returned campaigns array into five lists and appends
 * them to the adapter. Two flags shared by the listener and the task, loading and allCampsLoaded,
 * allow only one request at a time and stop paging after a short page.
 */
package com.norbenex.payhulk;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.norbenex.payhulk.Constants.NO_NETWORK;
import static com.norbenex.payhulk.Constants.PAYHULK_HOST;

public class CampaignsActivity extends ActionBarActivity {
    AdView adView;
    TextView how_this;

    CampaignRow campaignRow;
    ListView camps_list;

    ProgressBar progressBar;

    /**
     * Set once a page returns fewer than 10 campaigns and never reset, so campaigns added later
     * appear only when the activity is opened again.
     */
    boolean allCampsLoaded = false;
    /**
     * True from onPreExecute until the end of onPostExecute. Both run on the main thread, as
     * onScroll does, so the flag needs no locking.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Campaigns");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        camps_list = (ListView) findViewById(R.id.campsListView);



        campaignRow = new CampaignRow(CampaignsActivity.this);
        camps_list.setAdapter(campaignRow);



        // onScroll is called many times while the list end stays visible. The loading flag is what
        // keeps those calls from starting duplicate requests.
        camps_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the end of the list is visible
                final int lastItem = firstVisibleItem + visibleItemCount;
                // totalItemCount includes the header row. With a first page of 10 campaigns there
                // are 11 items; when lastItem reaches 11 the next page is requested. A first page
                // of 8 gives only 9 items, so no further request is made, and allCampsLoaded is
                // already true.
                if(totalItemCount>=10){
                    if(lastItem == totalItemCount){
                        if(!allCampsLoaded && !loading){
                            // The offset sent is the campaign count, the header row left out.
                            // After a first page of 10 campaigns it sends "10".
                            new getCamps().execute((totalItemCount-1)+"");
                        }
                    }
                }
            }
        });


        // The network is checked only before the first load. Later page requests start without
        // this check, and a failed one shows the retry toast.
        if(isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            new getCamps().execute("0");
        }
        else Toast.makeText(getApplicationContext(),NO_NETWORK,Toast.LENGTH_LONG).show();



    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * AsyncTask instances run only once, so each page load creates a new task with its own empty
     * lists.
     */
    private class getCamps extends AsyncTask<String, Integer, JSONObject> {

        ArrayList<String> camp_id, camp_code, camp_img, camp_name, camp_msg;

        JSONArray campsArr;
        SharedPreferences pref;
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            camp_id = new ArrayList<>();
            camp_code = new ArrayList<>();
            camp_img = new ArrayList<>();
            camp_name = new ArrayList<>();
            camp_msg = new ArrayList<>();
            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            loading = true;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                // The offset is sent as a string under the key "count".
                json.put("count",args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(PAYHULK_HOST+"getCampaigns", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The progress bar is hidden for every outcome, including a failed or null reply.
            progressBar.setVisibility(View.GONE);

            try {
                try {
                    // A null result throws here. The outer catch absorbs it and asks to try later,
                    // and loading is still cleared at the end.
                    campsArr = result.getJSONArray("campaigns");
                    // A page shorter than 10 means there is nothing more to load
                    if(campsArr.length()==0 || campsArr.length()<10) allCampsLoaded = true;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    // If the reply has no "campaigns" array, campsArr is still null in this new
                    // task. The length call then throws a NullPointerException, which the outer
                    // catch handles with a toast.
                    for (int i = 0; i<campsArr.length(); i++) {
                        // A missing key in any entry throws JSONException partway through the
                        // loop. setNewData is then skipped, so none of that page appears, even
                        // though allCampsLoaded may already be set.
                        camp_id.add(campsArr.getJSONObject(i).get("c_id").toString());
                        camp_code.add(campsArr.getJSONObject(i).get("c_code").toString());
                        camp_img.add(campsArr.getJSONObject(i).get("c_img").toString());
                        // The server's "&amp;" is turned back into "&" in names and messages only.
                        camp_name.add(campsArr.getJSONObject(i).get("c_name").toString().replace("&amp;", "&"));
                        camp_msg.add(campsArr.getJSONObject(i).get("c_msg").toString().replace("&amp;", "&"));
                    }


                    // The data is appended first and the adapter notified after, so the list
                    // redraws with the new rows and a larger count.
                    campaignRow.setNewData(camp_id, camp_code, camp_img, camp_name, camp_msg);
                    campaignRow.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CampaignsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }

            // Cleared after every outcome, errors included, so scrolling to the end can start
            // another attempt unless allCampsLoaded was set.
            loading = false;
        }
    }


}
