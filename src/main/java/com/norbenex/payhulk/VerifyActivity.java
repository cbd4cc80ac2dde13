/*
 * Lets a user confirm their account with a code sent by mail, ask for the mail to be sent again,
 * or log out. Both network actions read the saved session token, post it from an AsyncTask while a
 * progress dialog shows, and turn the numeric status in the reply into a toast. A successful
 * verification closes this screen instead. Logging out wipes the whole preferences file and closes
 * the screen.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {

    Button verify_btn;
    TextView logout_btn;
    Button resend_btn;
    AdView adView;
    EditText veri_codeView;
    String veri_code;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Verify Account");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        veri_codeView = (EditText) findViewById(R.id.veri_code);
        verify_btn = (Button) findViewById(R.id.verify_btn);

        logout_btn = (TextView) findViewById(R.id.logout_btn);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() removes every stored key, not just the session keys that the
                // blocked-account path in the transactions screen removes.
                pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.clear().commit();
                finish();
            }
        });

        resend_btn = (Button) findViewById(R.id.resend_btn);

        verify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                veri_code=veri_codeView.getText().toString();

                // An empty code is stopped here with a toast and never sent.
                if( TextUtils.isEmpty(veri_code))
                    Toast.makeText(getApplicationContext(), "Please enter verification code", Toast.LENGTH_LONG).show();
                else
                    new doVerifyEmail().execute(veri_code);
            }
        });

        resend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doInBackground ignores this argument; only the stored token is sent.
                new doResendMail().execute("");
            }
        });


    }
    private class doResendMail extends AsyncTask<String, Integer, Integer>
    {
        ProgressDialog pDialog;
        /**
         * Stays 0 when a failed request or a JSONException skips the assignment, and onPostExecute
         * treats 0 as failure.
         */
        int status;
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(VerifyActivity.this);
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);

            // A missing token is sent as an empty string.
            token = pref.getString("token", "");
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            JSONObject json=new JSONObject();
            try {
                json.put("token",token);
                // The reply's status is read as text and parsed. A non-numeric value throws
                // NumberFormatException, which is caught below like any other failure.
                status = Integer.parseInt(new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doResendMail","POST",json).get("status").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            pDialog.dismiss();
            // Only status 1 counts as sent; any other value, including the default 0, gets the
            // retry message.
            if(result == 1) {
                Toast.makeText(getApplicationContext(),"Verification mail sent", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_LONG).show();
            }

        }
    }

    private class doVerifyEmail extends AsyncTask<String, Integer, Integer>
    {
        ProgressDialog pDialog;
        /**
         * Stays 0 when a failed request or a JSONException skips the assignment, which asks to try
         * again later.
         */
        int status;
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(VerifyActivity.this);
            pDialog.setMessage("Verifying");
            pDialog.setIndeterminate(false);

            token = pref.getString("token", "");
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            JSONObject json=new JSONObject();
            try {
                json.put("token",token);
                // The code the user typed, passed in by the verify button.
                json.put("veri_code",params[0]);
                // Parsed the same way as in doResendMail: any exception leaves status at its
                // default.
                status = Integer.parseInt(new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doVerify","POST",json).get("status").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            pDialog.dismiss();
            if(result == 1) {
                // Status 1 closes this screen with no message, which returns the user to the
                // screen below it in the back stack.
                finish();
            }
            else if(result == 2) {
                Toast.makeText(getApplicationContext(), "Account already verified", Toast.LENGTH_LONG).show();
            }
            else if(result == 3) {
                Toast.makeText(getApplicationContext(), "Invalid verification code", Toast.LENGTH_LONG).show();
            }
            else {
                // Reached for any status other than 1, 2 or 3, including the default 0.
                Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

}
