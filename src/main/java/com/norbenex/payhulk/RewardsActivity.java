/*
 * Shows a paged list of rewards and, for logged-in users, their coin total. onCreate picks the
 * first request by login state: getRewardsWithCoins sends the session token and also returns coins
 * and session checks, while getRewards sends only an offset. Later pages are requested by the
 * scroll listener when the last row comes into view. Both tasks share the loading,
 * allRewardsLoaded and rewards_count fields and feed rows into the same RewardsRow adapter, so
 * only one request is in flight at a time and paging stops after a short page.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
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

public class RewardsActivity extends ActionBarActivity {

    SharedPreferences pref;

    /**
     * Set once a page arrives with fewer than 10 rewards; from then on the scroll listener
     * requests no more pages.
     */
    boolean allRewardsLoaded = false;
    /**
     * True from a task's onPreExecute until its onPostExecute. onScroll fires many times while the
     * end of the list is visible, and this flag stops it starting a second request during one
     * fetch.
     */
    boolean loading = false;
    /**
     * Running total of rewards received across all pages; it is used only to decide whether to
     * show the empty message.
     */
    int rewards_count = 0;

    String total_coins;

    TextView total_coinsView, login_for_coinsView;
    ProgressBar progressBar;
    ListView rewards_list;
    LinearLayout rewards_no_msg_layout, coins_unlogged_layout, coins_logged_layout;
    RewardsRow rewards_row;

    AdView adView;

    Typeface custom_font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Rewards");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custom_font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        total_coinsView = (TextView) findViewById(R.id.total_coins);
        total_coinsView.setTypeface(custom_font);
        login_for_coinsView = (TextView) findViewById(R.id.login_for_coins);
        login_for_coinsView.setTypeface(custom_font);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rewards_no_msg_layout = (LinearLayout) findViewById(R.id.rewards_no_msg_layout);
        coins_unlogged_layout = (LinearLayout) findViewById(R.id.coins_unlogged_layout);
        coins_logged_layout = (LinearLayout) findViewById(R.id.coins_logged_layout);

        rewards_list = (ListView) findViewById(R.id.rewardsListView);
        rewards_row = new RewardsRow(RewardsActivity.this);
        rewards_list.setAdapter(rewards_row);
        rewards_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the index just past the last visible row: first 4 with 6 visible gives
                // 10.
                int lastItem = firstVisibleItem + visibleItemCount;
                // Paging starts only once at least 10 rows are in the list, so a short first page
                // never triggers a scroll fetch.
                if (totalItemCount >= 10) {
                    if (lastItem == totalItemCount) {
                        if (!allRewardsLoaded && !loading) {
                            // The offset sent is the number of rows already in the list, such as
                            // 10 after the first page and 20 after the second. Every page loaded
                            // this way goes through getRewards, without the token, whichever task
                            // loaded the first page.
                            new getRewards().execute(totalItemCount + "");
                        }
                    }
                }
            }
        });

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        // Logged-in users get the coin layout and the token request. Everyone else gets the login
        // prompt layout and the token-free request.
        if(isNetworkAvailable()) {
            if(pref.getBoolean("isLogged", false)) {
                coins_logged_layout.setVisibility(View.VISIBLE);
                coins_unlogged_layout.setVisibility(View.GONE);
                // "0" is the offset of the first page.
                new getRewardsWithCoins().execute("0");
            } else {
                coins_logged_layout.setVisibility(View.GONE);
                coins_unlogged_layout.setVisibility(View.VISIBLE);
                new getRewards().execute("0");
            }
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Logged-in variant of the page request. It sends the token with the offset and reads the coin
     * total along with the rewards. The reply carries the same invalid, unverified and blocked
     * checks as the referral screen.
     */
    private class getRewardsWithCoins extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Built when the task is constructed, which happens on the UI thread.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;

        ArrayList<String> rew_id, rew_img, rew_msg, min_coins;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists for each task, so when they are handed to the adapter they hold only
            // this page's rows.
            rew_id = new ArrayList<>();
            rew_img = new ArrayList<>();
            rew_msg = new ArrayList<>();
            min_coins = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);
            token = pref.getString("token", "");
            // Set on the UI thread before the request starts, so the scroll listener sees it
            // straight away.
            loading = true;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                // The offset of the first reward wanted, passed as the string given to execute.
                json.put("count", args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getRewardsWithCoins", "POST", json);
        }


        @Override
        protected void onPostExecute(JSONObject rewards) {
            // hide the progress bar
            progressBar.setVisibility(View.GONE);

            if (rewards != null) {
                try {
                    // invalid user
                    if (rewards.has("isValid")) {
                        // finish the activity and lead the user to login page
                        finish();
                        Intent loginIntent = new Intent(RewardsActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    // valid user
                    else {
                        // getString throws JSONException if either key is missing. The outer catch
                        // absorbs it, and no rows or coins are added.
                        String verified = rewards.getString("verified");
                        String blocked = rewards.getString("blocked");

                        // not verified user
                        if (verified.equals("0")) {
                            // finish this activity and lead the user to verify activity
                            finish();
                            Intent verifyIntent = new Intent(RewardsActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        }
                        // blocked user
                        else if (blocked.equals("1")) {
                            // finish this activity and lead the user to blocked activity
                            // also update shared preferences
                            finish();
                            // commit() writes synchronously, so the session keys are cleared
                            // before BlockedActivity starts.
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(RewardsActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        } else {

                            try {
                                // If this getString throws, total_coins keeps its earlier value,
                                // which is null on the first load, and that value is shown below.
                                total_coins = rewards.getString("total_coins");
                                rewardsArr = rewards.getJSONArray("rewards");
                                rewards_count += rewardsArr.length();
                                // A page of 0 to 9 rewards is treated as the last one. Exactly 10
                                // leaves paging open, so a list of exactly 10 rewards leads to one
                                // more request, which returns an empty page and closes paging.
                                if (rewardsArr.length() == 0) {
                                    allRewardsLoaded = true;
                                }
                                else if (rewardsArr.length() < 10) {
                                    // it means all the rewards are loaded
                                    allRewardsLoaded = true;
                                }
                                // Checked after adding this page, so the empty message appears
                                // only when no page has returned any reward.
                                if (rewards_count == 0) {
                                    rewards_no_msg_layout.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            total_coinsView.setText(total_coins);

                            try {
                                for (int i = 0; i < rewardsArr.length(); i++) {
                                    // Each id is upper-cased and each minimum is prefixed, so a
                                    // min_coins of 50 becomes "Coins - 50".
                                    rew_id.add(rewardsArr.getJSONObject(i).get("rew_id").toString().toUpperCase());
                                    rew_img.add(rewardsArr.getJSONObject(i).get("rew_image").toString());
                                    rew_msg.add(rewardsArr.getJSONObject(i).get("rew_msg").toString());
                                    min_coins.add("Coins - " + rewardsArr.getJSONObject(i).get("min_coins").toString());
                                }
                                // notifyDataSetChanged after setNewData is what makes the ListView
                                // redraw with the new rows.
                                rewards_row.setNewData(rew_id, rew_img, rew_msg, min_coins);
                                rewards_row.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    // This broad catch also takes errors other than JSON ones, such as the
                    // NullPointerException from the loop when "rewards" was missing and rewardsArr
                    // is still null.
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(RewardsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
            // Reached for every response, even a null one or one that failed to parse, so paging
            // can resume.
            loading = false;
        }

        /**
         * Assigned in the first try block of onPostExecute and read by the loop in the second one.
         */
        JSONArray rewardsArr;
    }

    /**
     * Token-free variant of the page request. It is used for the first page of logged-out users
     * and for every page loaded by scrolling. It has no session checks and no coin total.
     */
    private class getRewards extends AsyncTask<String, Integer, JSONObject> {

        ArrayList<String> rew_id, rew_img, rew_msg, min_coins;
        JSONArray rewardsArr;
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            rew_id = new ArrayList<>();
            rew_img = new ArrayList<>();
            rew_msg = new ArrayList<>();
            min_coins = new ArrayList<>();
            // Set on the UI thread before the request starts, so the scroll listener will not
            // start a second request while this one runs.
            loading = true;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                // Only the offset is sent; there is no token.
                json.put("count", args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getRewards", "POST", json);
        }


        @Override
        protected void onPostExecute(JSONObject rewards) {
            progressBar.setVisibility(View.GONE);
            if (rewards != null) {
                try {
                    try {
                        rewardsArr = rewards.getJSONArray("rewards");
                        rewards_count += rewardsArr.length();
                        // Same rule as the logged-in task: any page shorter than 10, including an
                        // empty one, ends paging.
                        if (rewardsArr.length() == 0) {
                            allRewardsLoaded = true;
                        }
                        else if (rewardsArr.length() < 10) {
                            allRewardsLoaded = true;
                        }
                        if (rewards_count == 0) {
                            rewards_no_msg_layout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // If "rewards" was missing, rewardsArr is still null and this loop throws
                        // NullPointerException, which the outer catch absorbs.
                        for (int i = 0; i < rewardsArr.length(); i++) {
                            rew_id.add(rewardsArr.getJSONObject(i).get("rew_id").toString().toUpperCase());
                            rew_img.add(rewardsArr.getJSONObject(i).get("rew_image").toString());
                            rew_msg.add(rewardsArr.getJSONObject(i).get("rew_msg").toString());
                            min_coins.add("Coins - " + rewardsArr.getJSONObject(i).get("min_coins").toString());
                        }
                        rewards_row.setNewData(rew_id, rew_img, rew_msg, min_coins);
                        rewards_row.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(RewardsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
            // Cleared even after a failure, so scrolling to the end again retries the same offset,
            // because allRewardsLoaded was not set.
            loading = false;
        }
    }
}
