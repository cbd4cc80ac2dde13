/*
 * Shows the signed-in user's transaction history as a list that loads more rows from the server as
 * the user scrolls. onCreate sets up the views, the adapter and a scroll listener, then starts the
 * first getTrans request at offset 0, but only if the device is online and the stored login flag
 * is set. Each getTrans posts the stored token and the current row count. Its reply either sends
 * the user to the login, verification or blocked screen, or is turned into six parallel string
 * lists that are appended to the adapter. The fields loading and allTransLoaded are shared by the
 * scroll listener and the task: they block a new request while one is running and stop paging
 * after a short page.
 */
package com.norbenex.payhulk;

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
import android.widget.Button;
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

public class TransactionsActivity extends AppCompatActivity {

    Button login_btn;
    ListView trans_list;
    /**
     * Adapter that keeps every page received so far; each task appends its page to it rather than
     * replacing the earlier ones.
     */
    TransactionsRow trans_row;
    ProgressBar progressBar;
    LinearLayout progressBarLayout;
    LinearLayout trans_login_msg_layout;
    LinearLayout trans_no_msg_layout;
    /**
     * Set once a page arrives with fewer than 10 rows and never cleared, so the scroll listener
     * stops asking for more for the rest of this activity's life.
     */
    boolean allTransLoaded = false;
    /**
     * True from a task's onPreExecute until its onPostExecute ends, so scrolling to the end while
     * a request is running does not start a second one.
     */
    boolean loading = false;
    AdView adView;
    SharedPreferences pref;
    /**
     * Running total of rows this screen received.
     */
    int trans_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Transactions");

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        progressBarLayout = (LinearLayout) findViewById(R.id.progressBarLayout);

        login_btn = (Button) findViewById(R.id.login_btn);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen before opening login, so pressing back from login does not
                // return to this list.
                finish();
                Intent loginIntent = new Intent(TransactionsActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        trans_list = (ListView) findViewById(R.id.trans_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        trans_row = new TransactionsRow(this);

        trans_list.setAdapter(trans_row);

        trans_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Index one past the last visible row; it equals totalItemCount only when the
                // final row is on screen. Example: with 10 rows loaded and rows 4 to 9 visible, 4
                // + 6 = 10 matches. The >= 10 test keeps an empty or partly filled list from
                // triggering a fetch.
                int lastItem = firstVisibleItem + visibleItemCount;

                // fetch the next page once the last row is visible
                if (totalItemCount >= 10 && lastItem == totalItemCount && !allTransLoaded && !loading) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                    // Sends the number of rows already shown as the offset of the next page; with
                    // 20 rows loaded, the request carries count "20".
                    new getTrans().execute(totalItemCount + "");
                }

            }
        });

        trans_login_msg_layout = (LinearLayout) findViewById(R.id.trans_login_msg_layout);
        trans_no_msg_layout = (LinearLayout) findViewById(R.id.trans_no_msg_layout);

        // The task below reads the same "PayhulkPref" file for the token.
        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        // Offline, only a toast appears and no request is made. Online but not logged in, the
        // login message is not hidden and nothing is fetched.
        if(isNetworkAvailable()) {
            if (pref.getBoolean("isLogged", false)) {
                trans_login_msg_layout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                trans_list.setVisibility(View.VISIBLE);
                // The first page starts at offset 0, and the first-load spinner in progressBar
                // shows until the reply arrives.
                new getTrans().execute(0 + "");
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when there is an active network and it is connected; a null active network
     * counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * One page request: onPreExecute runs on the UI thread, doInBackground performs the network
     * call, and onPostExecute updates the screen. An AsyncTask runs only once, so every page needs
     * a new instance.
     */
    private class getTrans extends AsyncTask<String, Integer, JSONObject> {

        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;
        JSONArray transArr;
        ArrayList<String> trans_id;
        /**
         * These lists are new for each task and hold only this page's rows; setNewData later
         * copies them into the adapter's own lists.
         */
        ArrayList<String> date, trans_type, trans_details, amount, status;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            trans_id = new ArrayList<>();
            date = new ArrayList<>();
            trans_type = new ArrayList<>();
            trans_details = new ArrayList<>();
            amount = new ArrayList<>();
            status = new ArrayList<>();
            // A missing token is sent as an empty string instead of stopping the request.
            token = pref.getString("token", "");
            // This is set synchronously inside execute(), so the scroll listener sees it before
            // any later scroll event.
            loading = true;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                // count is the offset: how many rows the list already holds.
                json.put("count", args[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getTrans", "POST", json);
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            // Hides the first-load spinner; the paging spinner in progressBarLayout is hidden at
            // the very end of this method instead.
            progressBar.setVisibility(View.GONE);
            try {
                // Any reply that has an isValid key, whatever its value, is taken as a rejected
                // session and sends the user to login.
                if (result.has("isValid")) {
                    finish();
                    Intent loginIntent = new Intent(TransactionsActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    // Both keys are read before either is tested, so a reply missing one of them
                    // throws here and reaches the outer catch, which shows the retry toast.
                    String verified = result.getString("verified");
                    String blocked = result.getString("blocked");
                    // An unverified account goes to verification first, even when it is also
                    // blocked.
                    if (verified.equals("0")) {
                        finish();
                        Intent verifyIntent = new Intent(TransactionsActivity.this, VerifyActivity.class);
                        startActivity(verifyIntent);
                    } else if (blocked.equals("1")) {
                        finish();
                        // Clears the stored session before opening the blocked screen, so a later
                        // visit to this screen does not start a fetch.
                        pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                        Intent blockedIntent = new Intent(TransactionsActivity.this, BlockedActivity.class);
                        startActivity(blockedIntent);
                    } else {
                        try {
                            transArr = result.getJSONArray("trans");
                            trans_count += transArr.length();
                            // A page shorter than 10 marks the end. Example: 25 rows arrive as
                            // pages of 10, 10 and 5, and the third page sets the flag. With
                            // exactly 30 rows, one more request at offset 30 returns 0 rows and
                            // sets it.
                            if(transArr.length()==0 || transArr.length() < 10) {
                                allTransLoaded = true;
                            }
                            // The empty-history message appears only when the very first page came
                            // back with no rows.
                            if(trans_count==0 && allTransLoaded) {
                                trans_no_msg_layout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            for (int i = 0; i < transArr.length(); i++) {
                                // IDs are upper-cased for display; amount and date are copied as
                                // text.
                                trans_id.add(transArr.getJSONObject(i).get("trans_id").toString().toUpperCase());
                                amount.add(transArr.getJSONObject(i).get("service_amt").toString());
                                date.add(transArr.getJSONObject(i).get("trans_time").toString());

                                String trans_type_text = transArr.getJSONObject(i).get("trans_type").toString();

                                // Types 1 to 5 read stxn_status: 1 means Success, 2 means Pending,
                                // and 3, 4 or a JSON null (which toString gives as "null") mean
                                // Failed.
                                if (trans_type_text.equals("1")) {
                                    trans_type.add("Prepaid");
                                    String statusText = transArr.getJSONObject(i).get("stxn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4") || statusText.equals("null"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("2")) {
                                    trans_type.add("DTH");
                                    String statusText = transArr.getJSONObject(i).get("stxn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4") || statusText.equals("null"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("3")) {
                                    trans_type.add("Datacard");
                                    String statusText = transArr.getJSONObject(i).get("stxn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4") || statusText.equals("null"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("4")) {
                                    trans_type.add("Postpaid");
                                    String statusText = transArr.getJSONObject(i).get("stxn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4") || statusText.equals("null"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("5")) {
                                    trans_type.add("Landline");
                                    String statusText = transArr.getJSONObject(i).get("stxn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4") || statusText.equals("null"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("6")) {
                                    // Type 6 reads txn_status and has only two outcomes: 1 is
                                    // Success and any other value is Failed.
                                    trans_type.add("Wallet Deposit");
                                    if (transArr.getJSONObject(i).get("txn_status").toString().equals("1"))
                                        status.add("Success");
                                    else
                                        status.add("Failed");
                                } else if (trans_type_text.equals("7")) {
                                    // Types 7 and 8 read txn_status. Unlike types 1 to 5, a JSON
                                    // null status matches nothing here, so it gets the blank
                                    // filler added below.
                                    trans_type.add("Refunds");
                                    String statusText = transArr.getJSONObject(i).get("txn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4"))
                                        status.add("Failed");
                                } else if (trans_type_text.equals("8")) {
                                    trans_type.add("Offers");
                                    String statusText = transArr.getJSONObject(i).get("txn_status").toString();
                                    if (statusText.equals("1"))
                                        status.add("Success");
                                    else if (statusText.equals("2"))
                                        status.add("Pending");
                                    else if (statusText.equals("3") || statusText.equals("4"))
                                        status.add("Failed");
                                }

                                // An unknown type or status leaves its list short; a blank keeps
                                // the six lists parallel.
                                if (trans_type.size() < trans_id.size()) trans_type.add("");
                                if (status.size() < trans_id.size()) status.add("");
                                // A JSON null shows as no details.
                                trans_details.add(transArr.getJSONObject(i).isNull("trans_details") ? "" : (String) transArr.getJSONObject(i).get("trans_details"));
                            }

                            // Appends this page to the adapter; notifyDataSetChanged then redraws
                            // the list with the larger count.
                            trans_row.setNewData(trans_id, date, trans_type, trans_details, amount, status);
                            trans_row.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a reply missing an expected key, ends here and shows
                // a retry toast.
                e.printStackTrace();
                Toast.makeText(TransactionsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
            // Reached on every path, including redirects and errors, so a later scroll can request
            // again.
            loading = false;
            progressBarLayout.setVisibility(View.GONE);

        }
    }


}
