/*
 * A support screen with an ad banner and a button that opens a chooser for sending a support
 * email. On each tap it reads the "os.version" system property, plus the API level and the device,
 * model and product names from Build. It puts these in the message body under a fixed opening
 * line, with a fixed recipient and subject.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SupportActivity extends ActionBarActivity {

    AdView adView;

    /**
     * These fields are filled again on every tap, so each email carries the values read at that
     * moment.
     */
    String os_version, api_level, device, model, product, system_info;
    Typeface custom_font;

    TextView facing_text, support_text;
    Button send_mail_btn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Support");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Montserrat-Regular.ttf");

        facing_text = (TextView) findViewById(R.id.facing_text);
        facing_text.setTypeface(custom_font);

        support_text = (TextView) findViewById(R.id.support_text);
        support_text.setTypeface(custom_font);

        send_mail_btn = (Button) findViewById(R.id.send_mail_btn);
        send_mail_btn.setTypeface(custom_font);

        send_mail_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent supportIntent = new Intent(Intent.ACTION_SEND);

                supportIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipient addresses, even when there is only one.
                supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                supportIntent.putExtra(Intent.EXTRA_SUBJECT, "Support");

                os_version = System.getProperty("os.version");
                api_level = Build.VERSION.SDK_INT + "";
                device = Build.DEVICE;
                model = Build.MODEL;
                product = Build.PRODUCT;

                // Builds one line per value, for example "API Level - 23" on a device at API 23,
                // with the lines joined by newlines.
                system_info = "OS Version - " + os_version+ "\nAPI Level - " + api_level + "\nDevice - " + device + "\nModel - " + model+ "\nProduct - " + product;

                supportIntent.putExtra(Intent.EXTRA_TEXT, "This information will help Payhulk\n\n" + system_info);

                // createChooser shows the app picker on every tap, even if the user has set a
                // default mail app.
                startActivity(Intent.createChooser(supportIntent, "Choose Mail Client"));
            }
        });
    }
}
