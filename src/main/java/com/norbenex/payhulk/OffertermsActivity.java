/*
 * Shows the terms of one offer. onCreate sets up the toolbar and font, loads a banner ad, reads
 * the "offer_id" extra from the launching intent and starts getOfferTerms with it. The task posts
 * that id to the getOfferTerms endpoint off the main thread. Back on the main thread it hides the
 * progress bar, shows the offer layout and fills the message and terms views from the first entry
 * of the reply's "offer_terms" array. A null reply or a reply with the wrong shape ends in a "try
 * after some time" toast.
 */
package com.norbenex.payhulk;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffertermsActivity extends AppCompatActivity {
    /**
     * Loaded once in onCreate. Only the message view is given this font; the terms view keeps the
     * layout's own font.
     */
    Typeface custom_font;
    String offer_id;
    LinearLayout offer_layout;
    TextView offer_msgView, offer_termsView;
    AdView adView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerterms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Offer Terms");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custom_font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Initialize variables
        offer_id = getIntent().getStringExtra("offer_id");
        offer_layout = (LinearLayout) findViewById(R.id.offer_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        offer_msgView = (TextView) findViewById(R.id.offer_msg);
        offer_msgView.setTypeface(custom_font);
        offer_termsView = (TextView) findViewById(R.id.offer_terms);

        // Started last because onPostExecute writes to offer_layout, progressBar and both text
        // views, and all of them must already be assigned.
        new getOfferTerms().execute(offer_id);

    }
    private class getOfferTerms extends AsyncTask<String, Integer, JSONObject> {
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String offer_msg, offer_terms;
        JSONArray offerArr;
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... Args) {
            JSONObject json = new JSONObject();
            try {
                // Args[0] is the intent's offer_id. If that extra is absent the value is null, and
                // Android's JSONObject.put then leaves the key out of the request.
                json.put("offer_id", Args[0]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getOfferTerms", "POST", json);
            }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Both visibility changes come before the null check. When the request fails, the
            // layout is still shown, with whatever text the layout file gives it.
            progressBar.setVisibility(View.GONE);
            offer_layout.setVisibility(View.VISIBLE);

            if (result == null) {
                Toast.makeText(OffertermsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // Throws JSONException when the key is missing or is not an array, and
                // getJSONObject(0) throws on an empty array. Both cases land in the catch below
                // and leave the views unchanged.
                offerArr = result.getJSONArray("offer_terms");
                // Only element 0 is read. Only "&amp;" is turned back into "&"; other entities
                // stay as they arrive.
                offer_msg = offerArr.getJSONObject(0).getString("offer_msg").replace("&amp;", "&");
                offer_terms = offerArr.getJSONObject(0).getString("offer_terms").replace("&amp;", "&");
                System.out.println(offer_msg + "asdsad" + offer_terms);

                offer_msgView.setText(offer_msg);
                offer_termsView.setText(offer_terms);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(OffertermsActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
        }
    }

}
