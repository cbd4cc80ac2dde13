/*
 * Shows a feedback screen with an ad and text set in a Montserrat font loaded from the app's
 * assets. Tapping the button opens a mail chooser with a prefilled plain-text message. The message
 * body carries device details read at tap time: the os.version system property, the API level,
 * device, model and product.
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

public class FeedbackActivity extends ActionBarActivity{

    AdView adView;
    Typeface custom_font;

    Button send_mail_btn;
    TextView weare_text,welove_text,feedimp_text,things_text;

    String os_version;
    String api_level;
    String device;
    String model;
    String product;
    String system_info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);


        //Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Feedback");


        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set AD Block
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        //Set font
        custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Montserrat-Regular.ttf");

        //Set fonts for views
        welove_text = (TextView) findViewById(R.id.welove_text);
        welove_text.setTypeface(custom_font);

        feedimp_text = (TextView) findViewById(R.id.feedimp_text);
        feedimp_text.setTypeface(custom_font);

        weare_text = (TextView) findViewById(R.id.weare_text);
        weare_text.setTypeface(custom_font);

        things_text = (TextView) findViewById(R.id.things_text);
        things_text.setTypeface(custom_font);

        send_mail_btn = (Button) findViewById(R.id.send_mail_btn);
        send_mail_btn.setTypeface(custom_font);

        send_mail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Open Mail Intent
                Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
                feedbackIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipients, which mail apps use to fill the To
                // field.
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@service-api.example"});
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");


                //Get device system information
                os_version = System.getProperty("os.version");
                // Concatenating with the empty string turns the int SDK level into text, e.g. 23
                // becomes "23".
                api_level = "" + Build.VERSION.SDK_INT;
                device = Build.DEVICE;
                model = Build.MODEL;
                product = Build.PRODUCT;

                // Rebuilt on every tap, with one line per item, e.g. "Model - " followed by the
                // value of Build.MODEL.
                system_info = "OS Version - " + os_version +
                        "\nAPI Level - " + api_level +
                        "\nDevice - " + device +
                        "\nModel - " + model +
                        "\nProduct - " + product;

                feedbackIntent.putExtra(Intent.EXTRA_TEXT, "This information will help Payhulk\n\n" + system_info);


                // createChooser lists the apps that handle ACTION_SEND with text/plain and lets
                // the user pick one, rather than going straight to a default app.
                startActivity(Intent.createChooser(feedbackIntent, "Choose Mail Client"));
            }
        });

    }


}
