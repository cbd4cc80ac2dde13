/*
 * Checks the typed email and password locally, then posts them off the UI thread through
 * DataFetcher and routes the user by the reply. The click handler runs its checks in a fixed order
 * (empty fields, email pattern, length, network) and only the last branch starts doLogin; each
 * earlier failure shows a toast and leaves the screen open. doLogin reads the preferences in
 * onPreExecute and keeps the email from its background step. On status "1" it either opens
 * BlockedActivity without writing anything, or writes the session keys and finishes, also opening
 * VerifyActivity when the account is unverified.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in. A successful login stores token, isLogged and logged_email in "PayhulkPref",
 * the keys every other screen reads.
 */
public class LoginActivity extends AppCompatActivity {

    AdView adView;

    /**
     * Loaded once in onCreate and applied to both input fields and the login button; the two text
     * links keep the layout's font.
     */
    Typeface custom_font;

    EditText email_field, pass_field;
    TextView forgot_btn, signup_btn;

    Button login_btn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Login");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Montserrat-Regular.ttf");

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        email_field = (EditText) findViewById(R.id.email_field);
        email_field.setTypeface(custom_font);

        pass_field = (EditText) findViewById(R.id.pass_field);
        pass_field.setTypeface(custom_font);

        forgot_btn = (TextView) findViewById(R.id.forgot_btn);
        forgot_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
            }
        });

        signup_btn = (TextView) findViewById(R.id.signup_btn);
        signup_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignupActivity.class));
            }
        });

        login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setTypeface(custom_font);
        login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The text is not trimmed, so a leading or trailing space stays part of the email
                // and makes the pattern check below fail.
                String email = email_field.getText().toString();
                String pass = pass_field.getText().toString();

                // The same local checks as SignupActivity, in the same order.
                if (!email.equals("") && !pass.equals("")) {

                    String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";

                    if (!email.matches(EMAIL_REGEX))
                        Toast.makeText(LoginActivity.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                    else if (pass.length() < 8 || pass.length() > 15)
                        Toast.makeText(LoginActivity.this, "Password must be 8 - 15 characters", Toast.LENGTH_SHORT).show();
                    else if (isNetworkAvailable())
                        new doLogin().execute(email, pass);
                    else
                        Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(LoginActivity.this, "Please enter all fields", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * True only when an active network exists and is connected; a null NetworkInfo counts as
     * offline. Whether the server itself is reachable is not tested.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Posts email and pass. Status "1" carries the token and the account flags; any other status
     * means the email or password is wrong.
     */
    private class doLogin extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Shown in onPreExecute and dismissed at the start of onPostExecute, before the result is
         * read, so it closes on every outcome, including a null reply.
         */
        ProgressDialog pDialog;
        /**
         * Set in doInBackground so that onPostExecute can store it as logged_email; the password
         * is not kept.
         */
        String email;

        SharedPreferences pref;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Logging in");
            pDialog.setIndeterminate(false);

            pref = LoginActivity.this.getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);

            pDialog.show();
        }

        /**
         * A JSONException while building the body is only logged, so the request still goes out
         * with whatever fields were put. DataFetcher gives null for any network or parse failure.
         */
        protected JSONObject doInBackground(String... params) {
            email = params[0];

            JSONObject json = new JSONObject();
            try {
                json.put("email", email);
                json.put("pass", params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doLogin", "POST", json);
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            pDialog.dismiss();

            if (result != null) {
                try {
                    // A reply missing "status", "verified", "blocked" or, on this path, "token"
                    // throws JSONException. The catch below only logs it, so the user stays on the
                    // form with no message and nothing is committed.
                    if (result.getString("status").equals("1")) {
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        // Only verified "1" with blocked "1" takes this branch. Verified "0" goes
                        // to the else branch whatever blocked says.
                        if (!verified.equals("0") && blocked.equals("1")) {
                            // A blocked account keeps no session.
                            finish();
                            // No preference is written on this path, which AccountTest checks with
                            // pref.contains("token").
                            startActivity(new Intent(LoginActivity.this, BlockedActivity.class));
                        } else {
                            // commit() writes synchronously, so the keys are stored before
                            // finish() runs and before VerifyActivity starts.
                            pref.edit().putString("token", result.getString("token"))
                                    .putBoolean("isLogged", true)
                                    .putString("logged_email", email).commit();
                            // The login screen finishes whether or not the account is verified; a
                            // verified user just returns to the previous screen.
                            finish();
                            // The verify screen needs the stored token to send the code.
                            if (verified.equals("0"))
                                startActivity(new Intent(LoginActivity.this, VerifyActivity.class));
                        }
                    } else {
                        // Any status other than "1" is treated as bad credentials, and the form
                        // stays open for another try.
                        Toast.makeText(LoginActivity.this, "Invalid email or password", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when DataFetcher returned null, that is, on a connection, timeout or
                // reply-parse failure.
                Toast.makeText(LoginActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
        }
    }
}
