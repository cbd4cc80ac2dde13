/*
 * Shows a help screen about campaigns: it sets up the toolbar with a title and an up button,
 * requests a banner ad, and loads one help image from the server into an ImageView through
 * ImageLoader.
 */
package com.norbenex.payhulk;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import static com.norbenex.payhulk.Constants.PAYHULK_HOST_ADDRESS;

public class CampaignHowActivity extends ActionBarActivity {
    AdView adView;
    ImageLoader imageLoader;
    ImageView how_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaignhow);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("About Campaigns");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ad is loaded with a default request that sets no extra options on the builder.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        imageLoader = new ImageLoader(this);
        how_image = (ImageView) findViewById(R.id.how_image);

        // The image URL is the server address followed by a fixed path, so the same file is shown
        // every time the screen opens.
        imageLoader.displayImage(PAYHULK_HOST_ADDRESS+"public/images/app_images/how.png", how_image);
    }
}
