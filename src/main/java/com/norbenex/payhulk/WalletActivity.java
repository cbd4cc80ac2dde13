/*
 * Shows the logged-in user's wallet balance and limit, and lets them start a top-up that is handed
 * on to the order screen. On create, and again on every resume, it checks for a network and the
 * stored login flag; if both hold, it hides the login prompt, shows a spinner and runs a
 * background POST of the saved token. The reply either sends the user to the login, verification
 * or blocked screen, or fills in the balance and limit. Those two strings are shared with the
 * add-money dialog, which checks the entered amount against them and writes a cart into the shared
 * preferences before opening the order screen.
 */
package com.norbenex.payhulk;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    Typeface custom_font;
    ProgressBar progressBar;
    LinearLayout walletLayout;
    TextView login_to_useView, benefits, wallet_bal, wallet_limit, add_money;
    /**
     * Shared between the background task, which writes balance and limit, and the dialog's Proceed
     * handler, which reads them and writes the amount. Both run on the main thread, so neither
     * sees a half-written value.
     */
    String wallet_balText = "", wallet_limitText = "", rech_amtText = "";
    LinearLayout login_wallet_layout;
    /**
     * Set in onCreate before onPostResume reads it. Proceed assigns the same preferences again.
     */
    SharedPreferences pref;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Wallet");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The font is loaded from the app's assets and applied only to the login prompt and
        // benefits labels.
        custom_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Montserrat-Regular.ttf");
        login_to_useView = (TextView) findViewById(R.id.login_to_use);
        login_to_useView.setTypeface(custom_font);
        benefits = (TextView) findViewById(R.id.benefits);
        benefits.setTypeface(custom_font);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        walletLayout = (LinearLayout) findViewById(R.id.walletLayout);
        wallet_bal = (TextView) findViewById(R.id.wallet_bal);
        wallet_limit = (TextView) findViewById(R.id.wallet_limit);
        add_money = (TextView) findViewById(R.id.add_money);
        login_wallet_layout = (LinearLayout) findViewById(R.id.login_wallet_layout);

        // Each tap inflates and builds a new dialog, so the amount field starts empty every time.
        add_money.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(WalletActivity.this);
                View promptsView = li.inflate(R.layout.dialog_addmoney, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WalletActivity.this);

                alertDialogBuilder.setView(promptsView);

                final EditText rech_amt = (EditText) promptsView.findViewById(R.id.rech_amt);

                // Because the dialog is not cancelable, the back key and outside touches do not
                // close it; only Proceed or Cancel do.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Proceed",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                rech_amtText = rech_amt.getText().toString();
                                // Both buttons close the dialog, so an empty amount only shows a
                                // toast and the dialog has to be reopened.
                                // Balance and limit start as empty strings and are filled only by
                                // a successful getWalletInfo; until then no amount is taken.
                                if(wallet_balText.equals("") || wallet_limitText.equals("")) {
                                    Toast.makeText(WalletActivity.this, "Please try after some time", Toast.LENGTH_SHORT).show();
                                }
                                else if(!rech_amtText.equals("")) {
                                    // The entered amount is accepted only if balance plus amount
                                    // stays within the limit: with a balance of 400 and a limit
                                    // of 500, adding 100 passes and adding 101 is refused. A
                                    // balance may have paise, and an amount may be long.
                                    if ((Double.parseDouble(wallet_balText) + Double.parseDouble(rech_amtText)) <= Double.parseDouble(wallet_limitText)) {
                                        // This reopens the same preference file as onCreate, so
                                        // the cart keys sit beside the login keys.
                                        pref = getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);

                                        // The cart is passed on through four preference keys
                                        // rather than intent extras. Value and amount both carry
                                        // the typed text unchanged, for example "250".
                                        String cart_type = "6";
                                        String cart_details = "Amount - Rs. " + rech_amtText;
                                        String cart_value = rech_amtText;
                                        String cart_amt = rech_amtText;

                                        // commit() writes synchronously, so the cart is stored
                                        // before the order screen is started on the next line.
                                        pref.edit().putString("cart_type", cart_type).putString("cart_details", cart_details).putString("cart_value", cart_value).putString("cart_amt", cart_amt).commit();

                                        Intent orderIntent = new Intent(WalletActivity.this, OrderActivity.class);
                                        startActivity(orderIntent);
                                    } else {
                                        Toast.makeText(WalletActivity.this, "You cannot exceed wallet limit", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else {
                                    Toast.makeText(WalletActivity.this, "Please enter the amount", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

        pref = getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);

        // A logged-out user with a network gets no fetch, and the login prompt stays as the layout
        // defines it.
        if(isNetworkAvailable()) {
            if(pref.getBoolean("isLogged", false)) {
                login_wallet_layout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // The string argument is never read by doInBackground.
                new getWalletInfo().execute("");
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume follows onResume, which also runs after onCreate. On first launch a second
        // fetch therefore starts next to the one from onCreate. Later resumes, such as returning
        // from the order screen, refresh the balance. Unlike onCreate, this also hides the wallet
        // layout until the reply arrives.
        if(isNetworkAvailable()) {
            if(pref.getBoolean("isLogged", false)) {
                login_wallet_layout.setVisibility(View.GONE);
                walletLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                new getWalletInfo().execute("");
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // This only reports that an active network is connected, not that the wallet server can be
        // reached.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs one wallet lookup: the token is read on the main thread, the request is sent in the
     * background, and the views are updated back on the main thread.
     */
    private class getWalletInfo extends AsyncTask<String, Integer, JSONObject> {
        /**
         * This field initialiser runs when the task is constructed, and it hides the activity's
         * own pref field inside the task.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The token is read before the background step starts. It is empty if none was saved.
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // Building Parameters
            JSONObject json = new JSONObject();
            // Adding parameters to JSON
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posts {"token": ...} to the host's getWalletInfo path. A null result is treated as a
            // failed request in onPostExecute.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getWalletInfo", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The spinner is removed and the wallet shown before the reply is checked. After a
            // failed request the layout is still visible, showing "-" as the balance.
            progressBar.setVisibility(View.GONE);
            walletLayout.setVisibility(View.VISIBLE);

            if (json != null) {
                try {
                    // Only the presence of the isValid key is tested, not its value. Any reply
                    // carrying it closes this screen and opens login.
                    if(json.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(WalletActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        // If either key is missing, getString throws. The outer catch then leaves
                        // the views and the stored strings as they were.
                        String verified = json.getString("verified");
                        String blocked = json.getString("blocked");

                        if (verified.equals("0")) {
                            finish();
                            Intent verifyIntent = new Intent(WalletActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        } else {
                            if(blocked.equals("1")) {
                                finish();
                                // Removing the login keys means the next start of this screen
                                // finds isLogged false and skips the fetch.
                                pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                                Intent blockedIntent = new Intent(WalletActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);
                            }
                            else {
                                try {
                                    // Limit is stored before balance is read. If "bal" is missing,
                                    // the inner catch leaves a new limit next to the old balance.
                                    wallet_limitText = json.getString("limit");
                                    wallet_balText = json.getString("bal");

                                    // Only the exact string "1" gets the singular "Re."; "1.00" is
                                    // shown with "Rs.".
                                    if (wallet_balText.equals("1")) {
                                        wallet_bal.setText("Re. " + wallet_balText);
                                    } else {
                                        wallet_bal.setText("Rs. " + wallet_balText);
                                    }

                                    wallet_limit.setText("Your wallet limit is Rs. " + wallet_limitText);
                                    // A failed earlier fetch hid it.
                                    add_money.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Hiding the button stops the dialog from being opened. Any balance and limit from
                // an earlier success stay stored.
                add_money.setVisibility(View.GONE);

                wallet_bal.setText("-");

                Toast.makeText(WalletActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
        }
    }
}
