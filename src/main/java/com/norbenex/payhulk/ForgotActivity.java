package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class ForgotActivity extends AppCompatActivity {

    SharedPreferences pref;

    Typeface custom_font;

    EditText email_field;

    TextView forgot_info;

    Button proceed_btn;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);


        //Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Forgot Password");


        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Set font
        custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Montserrat-Regular.ttf");

        //Set AD Block
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Set and initialize EditText view object
        email_field = (EditText) findViewById(R.id.email_field);
        email_field.setTypeface(custom_font);

        //Set and initialize proceed_btn view object
        proceed_btn = (Button) findViewById(R.id.proceed);
        proceed_btn.setTypeface(custom_font);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Get text from email field
                String email_text = email_field.getText().toString();

                //Execute Asynch Task
                new doForgot().execute(email_text);

            }
        });

        //Set and initialize forgot_info view object
        forgot_info = (TextView) findViewById(R.id.forgot_info);
        forgot_info.setTypeface(custom_font);



    }


    /**
     * The result codes are 1 for sent and 2 for not registered (both from the server), 3 for empty
     * input and 4 for a bad format. These local checks run before any network call.
     */
    private class doForgot extends AsyncTask<String, Integer, Integer> {

        ProgressDialog pDialog;
        String email_text;
        /**
         * Defaults to 0. If the request throws, 0 is returned and onPostExecute asks to try later.
         */
        int status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show Progress Dialog
            pDialog = new ProgressDialog(ForgotActivity.this);
            pDialog.setMessage("Checking....");
            pDialog.setIndeterminate(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            email_text = params[0];

            if(!email_text.equals("")){

                //Check if email is valid
                String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
                if (email_text.matches(EMAIL_REGEX)) {

                    //Open Json Object and send Http post to server
                    JSONObject json = new JSONObject();

                    try {
                        // Add key/value pairs
                        json.put("recovery_email", email_text);

                        //Fetch data from Server
                        // The status is read as a string and parsed to an int to match the codes
                        // checked in onPostExecute.
                        status = Integer.parseInt((String) new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doForgot", "POST", json).get("status"));




                    } catch (Exception e) {
                        // A failed request (null) or a reply without a status leaves 0.
                        e.printStackTrace();
                    }

                }else{
                    status = 4;
                }

            }else{
                status = 3;
            }
            return status;
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Close progress dialog
            pDialog.dismiss();

            // Any code other than 1 to 4 asks to try later.
            if(result == 1){
                Toast.makeText(getApplicationContext(), "Recovery email sent successfully", Toast.LENGTH_SHORT).show();
            }else if(result == 2) {
                Toast.makeText(getApplicationContext(), "Email not registered with us", Toast.LENGTH_SHORT).show();
            }else if(result == 3) {
                Toast.makeText(getApplicationContext(), "Please enter your email", Toast.LENGTH_SHORT).show();
            }else if(result == 4){
                Toast.makeText(getApplicationContext(), "Please check your email", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
