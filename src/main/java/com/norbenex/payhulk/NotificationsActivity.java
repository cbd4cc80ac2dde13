/*
 * Shows notifications in a list that loads more as the user scrolls to the bottom. onCreate wires
 * the adapter and scroll listener and, if a network is connected, fetches the first page with
 * offset "0"; each later fetch sends the current row count as the offset. The loading flag blocks
 * overlapping fetches, and allnotifsLoaded stops fetching once a page comes back with fewer than
 * ten entries. Each reply is appended to NotificationRow.
 */
package com.norbenex.payhulk;

import android.content.Context;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends ActionBarActivity {

    AdView adView;
    ProgressBar progressBar;
    /**
     * Set once a page returns fewer than 10 entries and never cleared, so no further pages load
     * for this activity instance.
     */
    boolean allnotifsLoaded = false;
    /**
     * True from a task's onPreExecute to the end of its onPostExecute. These run on the main
     * thread, as does onScroll, so the flag stops a second fetch from starting mid-request.
     */
    boolean loading = false;
    NotificationRow notifs_row;
    ListView notif_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notif);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Notifications");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        notif_list = (ListView) findViewById(R.id.notifListView);
        notifs_row = new NotificationRow(this);
        notif_list.setAdapter(notifs_row);
        notif_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // Fetches only when there are at least 10 rows and the last row is visible.
                // Example: with 10 rows, firstVisibleItem 4 and visibleItemCount 6 give lastItem
                // 10, so a fetch with count "10" starts. With fewer than 10 rows, scrolling never
                // fetches.
                if (totalItemCount >= 10) {
                    if (lastItem == totalItemCount) {
                        if (!allnotifsLoaded && !loading)
                            new getNotifs().execute("" + totalItemCount);
                    }
                }

            }
        });

        // Only this first request checks connectivity; scroll-triggered fetches do not.
        if (isNetworkAvailable())
            new getNotifs().execute("0");
        else
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private class getNotifs extends AsyncTask<String, Integer, JSONObject> {

        SharedPreferences pref;

        String token;
        ArrayList<String> notif_id;
        ArrayList<String> notif_msg;
        JSONArray notifsArr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

            // Fresh lists for each task, since setNewData adds their elements into the adapter's
            // own lists.
            notif_id = new ArrayList<>();
            notif_msg = new ArrayList<>();

            loading = true;

        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                // The offset is sent as a string holding the row count at the time of the request.
                json.put("count", args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // send JSON data to particular url and waits for reply

            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "android/getNotifs", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject json_notifs) {

            progressBar.setVisibility(View.GONE);
            try {

                try {
                    // A null reply fails here with a NullPointerException, which the inner catch
                    // does not take, so the outer catch shows the toast.
                    notifsArr = json_notifs.getJSONArray("notifs");

                    // Any page of 0 to 9 entries marks the end of the list.
                    if (notifsArr.length() == 0 || notifsArr.length() < 10) {
                        allnotifsLoaded = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the notifs key was missing, notifsArr is still null here, and the loop throws
                // into the outer catch.
                try {
                    // Looping through all results
                    for (int i = 0; i < notifsArr.length(); i++) {

                        // Each entry must carry notif_id and notif_msg; one missing key throws and
                        // drops the whole page, since setNewData is never reached.
                        notif_id.add(notifsArr.getJSONObject(i).get("notif_id").toString());
                        notif_msg.add(notifsArr.getJSONObject(i).get("notif_msg").toString());
                    }

                    notifs_row.setNewData(notif_id, notif_msg);
                    notifs_row.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(NotificationsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
            // Cleared on every path, including errors, so a later scroll can try again.
            loading = false;

        }
    }
}
