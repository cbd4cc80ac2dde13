/*
 * Collects a name, email, password and mobile number, checks them on the device, and posts them
 * with any stored referrer to the signup endpoint. The button handler checks, in order: all fields
 * filled, email pattern, password length 8 to 15, mobile exactly 10 characters, and a network
 * connection. doSignup runs only if every check passes. The task reads the reply's "status" in the
 * background, and onPostExecute shows either the success dialog or a toast. An ad banner is loaded
 * when the screen is created.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    AdView adView;

    Typeface custom_font;
    AlertDialog alert;

    EditText  name_field, email_field, pass_field, mobile_field;
    TextView agreeTerms;

    Button signup_btn;

    private static final String ARG_SECTION_NUMBER = "section_number";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Signup");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Montserrat-Regular.ttf");

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        name_field  = (EditText) findViewById(R.id.name_field);
        name_field.setTypeface(custom_font);

        email_field = (EditText) findViewById(R.id.email_field);
        email_field.setTypeface(custom_font);

        pass_field  = (EditText) findViewById(R.id.pass_field);
        pass_field.setTypeface(custom_font);

        mobile_field= (EditText) findViewById(R.id.mobile_field);
        mobile_field.setTypeface(custom_font);

        agreeTerms = (TextView) findViewById(R.id.agreeTerms);
        agreeTerms.setMovementMethod(LinkMovementMethod.getInstance());

        signup_btn = (Button) findViewById(R.id.signup_btn);
        signup_btn.setTypeface(custom_font);
        signup_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                String name = name_field.getText().toString();
                String email = email_field.getText().toString();
                String pass = pass_field.getText().toString();
                String mobile = mobile_field.getText().toString();

                // Only empty fields are rejected here. A field holding only spaces counts as
                // filled.
                if (!name.equals("") && !email.equals("") && !pass.equals("") && !mobile.equals("")) {

                    String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";

                    if (!email.matches(EMAIL_REGEX))
                        Toast.makeText(SignupActivity.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                    else if( pass.length() < 8 || pass.length() > 15)
                        Toast.makeText(SignupActivity.this, "Password must be 8 - 15 characters", Toast.LENGTH_SHORT).show();
                    else if(mobile.length() != 10)
                        Toast.makeText(SignupActivity.this, "Check your mobile number", Toast.LENGTH_SHORT).show();
                    else if (isNetworkAvailable()) {
                        new doSignup().execute(name, email, pass, mobile);
                    } else {
                        Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(SignupActivity.this, "Please enter all fields", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
        builder.setMessage("Successfully registered\nPlease verify your email")
                .setCancelable(false)
                .setPositiveButton("Login now!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent loginIntent = new Intent(SignupActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                })
                .setNegativeButton("Home", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    private class doSignup extends AsyncTask<String, Integer, String> {
        ProgressDialog pDialog;
        String status = "";
        String name, email, pass, mobile, refby;

        SharedPreferences pref;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SignupActivity.this);
            pDialog.setMessage("Creating Account");
            pDialog.setIndeterminate(false);

            pref = SignupActivity.this.getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);

            pDialog.show();
        }

        protected String doInBackground(String... params) {
            name = params[0];
            email = params[1];
            pass = params[2];
            mobile = params[3];
            // The referrer comes from the "refby" preference, read on the background thread. It is
            // blank if that key was never stored.
            refby = pref.getString("refby", "");

            JSONObject json = new JSONObject();
            try {
                json.put("name", name);
                json.put("email", email);
                json.put("pass", pass);
                json.put("mobile", mobile);
                json.put("refby", refby);

                // The cast also sends a status that is not a String into the catch, so status
                // keeps its empty value in that case too.
                status = (String) new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doSignup", "POST", json).get("status");
            } catch (Exception e) {
                // On a failed request (null) or a JSON error, status keeps its initial empty value.
                e.printStackTrace();
            }

            return status;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            pDialog.dismiss();

            // "1" means success. Any other status text is shown to the user as the error message,
            // and an empty status asks to try later.
            if (status.equals("1")) {
                showSuccessDialog();
            } else {
                Toast.makeText(SignupActivity.this, status.equals("") ? "Please try after some time" : status, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
