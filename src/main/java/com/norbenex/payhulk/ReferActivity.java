/*
 * Fetches the logged-in user's referral code and lets them share an invite link that contains it.
 * onCreate sets up the toolbar, ad, fonts and share button. Then, only when a network is available
 * and the user is logged in, it shows the progress bar and starts getRefCode. That task posts the
 * stored token and routes the user by the reply: to login, to verification, or to the blocked
 * screen after clearing the session. On success it stores refcode and reveals the share button.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferActivity extends AppCompatActivity {

    SharedPreferences pref;
    ProgressBar progressBar;
    TextView login_refer_msg, share_info, tell_friends;
    Button shareBtn;

    AdView adView;

    /**
     * Stays null until getRefCode succeeds; the share click handler reads it.
     */
    String refcode;

    Typeface custom_font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Refer & Earn");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // load the ad
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        custom_font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        login_refer_msg = (TextView) findViewById(R.id.login_refer_msg);
        share_info = (TextView) findViewById(R.id.share_info);
        share_info.setTypeface(custom_font);

        tell_friends = (TextView) findViewById(R.id.tell_friends);
        tell_friends.setTypeface(custom_font);

        shareBtn = (Button) findViewById(R.id.share_btn);
        // Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks
        // which app to share through.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The button shows only after getRefCode succeeded, so refcode is set here.
                String shareMessage= "Hey, Join the recharge revolution\n#PayhulkBano\n" +
                        "https://play.google.com/store/apps/details?id=com.norbenex.payhulk&referrer="+refcode;
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });

        // This is the same preference file that the getRefCode task reads the token from and, for
        // blocked users, clears.
        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        // When offline, only a toast appears and the share button stays hidden. When online but
        // logged out, nothing is fetched and the login message stays visible.
        if(isNetworkAvailable()) {
            if(pref.getBoolean("isLogged", false)) {
                progressBar.setVisibility(View.VISIBLE);
                login_refer_msg.setVisibility(View.GONE);
                // The empty string argument is ignored by doInBackground.
                new getRefCode().execute("");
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
     * Runs the referral-code request. onPreExecute and onPostExecute run on the UI thread and may
     * touch the views, while doInBackground makes only the network call.
     */
    private class getRefCode extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Initialised when the task is constructed, which happens on the UI thread inside
         * onCreate.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background step starts; an empty string is sent
            // when no token is stored.
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts {"token": ...} to the getRefCode path on the configured host. A null return
            // reaches onPostExecute and is shown there as a failed request.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getRefCode", "POST", json);
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            // hide the progress bar
            progressBar.setVisibility(View.GONE);

            if (result != null) {
                try {
                    // invalid user
                    if (result.has("isValid")) {
                        // finish the activity and lead the user to login page
                        finish();
                        // finish() only marks this activity to close, so the startActivity that
                        // follows still runs, and Back will not return here.
                        Intent loginIntent = new Intent(ReferActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    // valid user
                    else {
                        // getString throws JSONException if either key is missing. That lands in
                        // the catch below and leaves the share button hidden.
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        // not verified user
                        if (verified.equals("0")) {
                            // finish this activity and lead the user to verify activity
                            finish();
                            Intent verifyIntent = new Intent(ReferActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        }
                        // blocked user
                        else if (blocked.equals("1")) {
                            // finish this activity and lead the user to blocked activity
                            // also update shared preferences
                            finish();
                            // commit() writes synchronously, so the session keys are already gone
                            // when BlockedActivity starts.
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(ReferActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        } else {
                            // fetch the referral code and then share; the share button shows
                            // only once there is a code
                            refcode = result.getString("refcode");
                            shareBtn.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else {
            // The progress bar is already hidden at this point, so the screen shows only this
            // toast and no share button.
            Toast.makeText(ReferActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
        }
    }
    }
}
