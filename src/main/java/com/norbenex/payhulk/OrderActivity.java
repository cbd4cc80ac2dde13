/*
 * Shows an order summary before payment. It lets the user apply a promo code, choose to pay from
 * the wallet, and give a mobile number when the server has none stored. onCreate clears the stored
 * promo_code and use_wallet, wires the listeners, then loads the summary. With no "cart_data"
 * extra, showOrder reads the cart from SharedPreferences. Otherwise showOrderFromRecent splits the
 * "@"-separated extra and writes its parts into those same preferences. Both post to the showOrder
 * endpoint, and every server reply here passes the same gate: an "isValid" key leads to login,
 * verified "0" leads to verification, and blocked "1" clears the login keys and opens the blocked
 * screen. The proceed button opens MakePaymentActivity with use_wallet only after mobile_exists is
 * true.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity {

    TextView cart_typeView, order_detailsView, serv_amtView, total_amtText, total_amtView, wallet_balView, payment_status, service_status;
    TextView addons_valueView, trans_detailsView, trans_idView;
    EditText mobile_numView, promo_codeView;
    Button makePayment, promo_apply_btn;
    LinearLayout mobile_area, use_wallet_layout;
    CheckBox wallet_payView;
    ImageView service_img, payment_img;
    /**
     * Set from "wallet_bal" in each order reply and parsed with Integer.parseInt to decide whether
     * the wallet option is shown.
     */
    String wallet_bal;
    /**
     * Holds the most recent promo result dialog; each call to showPromoPostDialog replaces the
     * reference.
     */
    AlertDialog alert;
    SharedPreferences pref;
    Typeface custom_font;
    /**
     * Set true when the server reports a stored number or once updateMobile stored one; once true,
     * proceed skips all number checks.
     */
    boolean mobile_exists = false;
    /**
     * "1" means the wallet checkbox is ticked and "2" means it is not. The default "2" is sent
     * with the first order request and passed on to MakePaymentActivity.
     */
    String use_wallet = "2";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Your Order");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        custom_font = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Regular.ttf");

        cart_typeView = (TextView) findViewById(R.id.cart_type) ;
        cart_typeView.setTypeface(custom_font);

        order_detailsView = (TextView) findViewById(R.id.order_details);
        order_detailsView.setTypeface(custom_font);

        serv_amtView = (TextView) findViewById(R.id.serv_amt);
        serv_amtView.setTypeface(custom_font);

        total_amtText = (TextView) findViewById(R.id.total_amtText);
        total_amtText.setTypeface(custom_font);

        total_amtView = (TextView) findViewById(R.id.total_amt);
        total_amtView.setTypeface(custom_font);

        mobile_area = (LinearLayout) findViewById(R.id.mobile_area);

        mobile_numView = (EditText) findViewById(R.id.mobile_num);
        mobile_numView.setTypeface(custom_font);

        wallet_balView = (TextView) findViewById(R.id.wallet_bal) ;
        wallet_balView.setTypeface(custom_font);

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        // Remove promo_code shared extras if any
        pref.edit().remove("promo_code").remove("use_wallet").commit();

        use_wallet_layout = (LinearLayout) findViewById(R.id.use_wallet_layout);

        promo_codeView = (EditText) findViewById(R.id.promo_code);
        promo_codeView.setTypeface(custom_font);
        promo_apply_btn = (Button) findViewById(R.id.promo_apply_btn);
        promo_apply_btn.setTypeface(custom_font);
        promo_apply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promo_codeText = promo_codeView.getText().toString();
                // Only an exactly empty field is ignored; a code made of spaces is still sent to
                // applyPromo.
                if(!promo_codeText.equals(""))
                    new applyPromo().execute(promo_codeText);
            }
        });

        //----wallet code start
        wallet_payView = (CheckBox) findViewById(R.id.wallet_pay);
        // Each toggle saves the choice and asks the server for the order again, so the totals
        // shown match the wallet choice. This always uses showOrder, which reads the cart from
        // preferences. A screen opened from recent data gets the same cart only because
        // showOrderFromRecent wrote it there.
        wallet_payView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    use_wallet = "1";
                }
                else {
                    use_wallet = "2";
                }
                // Stored under the key that onCreate cleared, so the preference exists only after
                // the user has touched the checkbox.
                pref.edit().putString("use_wallet",use_wallet).commit();
                new showOrder().execute(use_wallet);
            }
        });
        //----wallet code end

        makePayment = (Button) findViewById(R.id.proceed);
        makePayment.setTypeface(custom_font);
        makePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile_num = mobile_numView.getText().toString();
                // Only the length is checked here. For example, "98765" gets the toast, while any
                // 10-character entry goes to updateMobile. In both cases the second check below is
                // still false on this tap, so nothing else happens.
                if(mobile_exists == false) {
                    if(!TextUtils.isEmpty(mobile_num)) {
                        // check mobile num len
                        if(mobile_num.length() != 10) {
                            Toast.makeText(getApplicationContext(), "Please check mobile number", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // All validation satisfied: pass mobile no to update mobile api,
                            // whose reply proceeds
                            new updateMobile().execute(mobile_num);
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(),"Please enter mobile number",Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached again by updateMobile once the number is stored, so a valid number
                // proceeds on one tap. An invalid or empty one stops at the toast.
                if(mobile_exists == true) {
                    // finish() only schedules the close, so startActivity still runs, and back
                    // from the payment screen does not return here.
                    finish();
                    Intent makePaymentIntent = new Intent(OrderActivity.this, MakePaymentActivity.class);
                    makePaymentIntent.putExtra("use_wallet", use_wallet);
                    startActivity(makePaymentIntent);
                }
            }
        });

        String intentTrans_data = getIntent().getStringExtra("cart_data");
        // A null or empty extra means the cart comes from preferences; any other value must be the
        // "@"-separated string that showOrderFromRecent splits.
        if(intentTrans_data == null || intentTrans_data .equals("")) {
            new showOrder().execute(use_wallet);
        }
        else {
            System.out.println(intentTrans_data);
            // cart data passed in through the intent
            new showOrderFromRecent().execute(use_wallet,intentTrans_data);
        }
    }
    /**
     * The dialog cannot be cancelled with back or an outside touch; only the Ok button closes it.
     */
    public void showPromoPostDialog(String promo_resText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(promo_resText).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Args[0] is the use_wallet value. Args[1] is the cart string in the order type, details,
     * value, amount, separated by "@".
     */
    private class showOrderFromRecent extends AsyncTask<String, Integer, JSONObject> {

        private ProgressDialog pDialog;
        String token, cart_type, cart_value, cart_amt, cart_details, addon_ids, order_details, total_amt;
        String addons_value;
        SharedPreferences pref;

        JSONObject payment_details;
        boolean mobile_number;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(OrderActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            // Token and addon_ids are read here on the main thread before the background step
            // builds the request.
            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");
            addon_ids = pref.getString("addon_ids","");
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... Args) {
            JSONObject json = new JSONObject();

            String use_wallet = Args[0];
            String recentString = Args[1];

            System.out.println(recentString);
            // For example, "1@Some plan@9876543210@100" gives cart_type "1", cart_details "Some
            // plan", cart_value "9876543210" and cart_amt "100". Parts beyond the fourth are
            // ignored.
            String[] cartArray = recentString.split("@");
            cart_type = cartArray[0];
            cart_details = cartArray[1];
            cart_value = cartArray[2];
            cart_amt = cartArray[3];
            // Saved so that later showOrder runs, started from the wallet checkbox, send the same
            // cart. The details and amount are stored here but not sent in the request below.
            pref.edit().putString("cart_type",cart_type).
                    putString("cart_details",cart_details).
                    putString("cart_value",cart_value).
                    putString("cart_amt",cart_amt).commit();



            try {
                json.put("token", token);
                json.put("cart_type", cart_type);
                json.put("cart_value",cart_value);
                json.put("addon_ids",addon_ids);
                json.put("use_wallet",use_wallet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "showOrder", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            pDialog.dismiss();
            if(result != null) {
                try {
                    // Only the presence of the key is tested; any value under "isValid" sends the
                    // user to login.
                    if(result.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(OrderActivity.this,LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        // getString throws when either key is missing. The catch below only prints
                        // the error, so the views keep their old values and no toast is shown.
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")) {
                            finish();
                            Intent verifyIntent = new Intent(OrderActivity.this,VerifyActivity.class);
                            startActivity(verifyIntent);
                        }
                        else {
                            if (blocked.equals("1")) {
                                finish();
                                // The login keys are removed before the blocked screen opens, so
                                // the next launch finds no token.
                                pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                                Intent blockedIntent = new Intent(OrderActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);
                            }
                            else {
                                // show the label for the cart type
                                if (cart_type.equals("1")) { cart_typeView.setText("Prepaid Mobile"); }
                                else if (cart_type.equals("2")) { cart_typeView.setText("DTH Recharge"); }
                                else if (cart_type.equals("3")) { cart_typeView.setText("Prepaid Datacard"); }
                                else if (cart_type.equals("6")) { cart_typeView.setText("Wallet Deposit"); }

                                payment_details = (JSONObject) result.get("payment_details");

                                order_details = payment_details.getString("order_details");
                                // Overwrites the amount taken from the cart string with the
                                // server's serv_amt. The screen shows the server value, while the
                                // preference keeps the value from the string.
                                cart_amt = payment_details.getString("serv_amt");
                                total_amt = payment_details.getString("total_amt");
                                mobile_number = (boolean) result.get("mobile_number");

                                wallet_bal = result.getString("wallet_bal");

                                // set wallet balance to UI element irrespective of wallet amount
                                wallet_balView.setText("Rs. " + wallet_bal);

                                // True hides the number entry and sets mobile_exists. Nothing here
                                // ever sets it back to false or shows the area again, so the state
                                // lasts for the rest of the activity.
                                if(mobile_number == true) {
                                    mobile_area.setVisibility(View.GONE);
                                    mobile_exists = true;
                                }

                                order_detailsView.setText(order_details);
                                serv_amtView.setText("Rs. " + cart_amt);

                                // For example, a balance of "150" on cart type "1" shows the
                                // wallet option, while "0" or a cart type of "6" leaves it as it
                                // was. The option is never hidden again here, so it stays visible
                                // even if a later reply reports a zero balance.
                                if(Integer.parseInt(wallet_bal) > 0 && !cart_type.equals("6")) {
                                    use_wallet_layout.setVisibility(View.VISIBLE);
                                }

                                total_amtView.setText("Rs. " + total_amt);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(OrderActivity.this,"Please try after some time",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unlike showOrderFromRecent, it takes cart_type and cart_value from preferences and needs
     * only use_wallet as its argument.
     */
    private class showOrder extends AsyncTask<String, Integer, JSONObject> {

        private ProgressDialog pDialog;
        String token, cart_type, cart_value, addon_ids, order_details, serv_amt, total_amt;
        String addons_value;
        SharedPreferences pref;

        JSONObject payment_details;
        boolean mobile_number;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(OrderActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");
            cart_type = pref.getString("cart_type","");
            cart_value = pref.getString("cart_value","");

            // The label is set before the request is sent, from the stored cart type; an unknown
            // type leaves it unchanged.
            if(cart_type.equals("1")) { cart_typeView.setText("Prepaid Mobile"); }
            else if(cart_type.equals("2")) { cart_typeView.setText("DTH Recharge"); }
            else if(cart_type.equals("3")) { cart_typeView.setText("Prepaid Datacard"); }
            else if(cart_type.equals("6")) {cart_typeView.setText("Wallet Deposit");}

            addon_ids = pref.getString("addon_ids","");
            pDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... Args) {
            JSONObject json = new JSONObject();

            String use_wallet = Args[0];
            try {
                json.put("token", token);
                json.put("cart_type", cart_type);
                json.put("cart_value",cart_value);
                json.put("addon_ids",addon_ids);
                json.put("use_wallet",use_wallet);
                System.out.println(cart_value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "showOrder", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            pDialog.dismiss();
            if(result != null) {
                try {
                    if(result.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(OrderActivity.this,LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");
                        if(verified.equals("0")) {
                            finish();
                            Intent verifyIntent = new Intent(OrderActivity.this,VerifyActivity.class);
                            startActivity(verifyIntent);
                        }
                        else {
                            if (blocked.equals("1")) {
                                finish();
                                pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                                Intent blockedIntent = new Intent(OrderActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);
                            }
                            else {
                                // The remaining steps match showOrderFromRecent, except that the
                                // service amount goes into serv_amt and the cart amount is not
                                // changed.
                                payment_details = (JSONObject) result.get("payment_details");

                                order_details = payment_details.getString("order_details");
                                serv_amt = payment_details.getString("serv_amt");
                                total_amt = payment_details.getString("total_amt");
                                mobile_number = (boolean) result.get("mobile_number");

                                wallet_bal = result.getString("wallet_bal");

                                // set wallet balance to UI element irrespective of wallet amount
                                wallet_balView.setText("Rs. " + wallet_bal);

                                if(mobile_number == true) {
                                    mobile_area.setVisibility(View.GONE);
                                    mobile_exists = true;
                                }

                                order_detailsView.setText(order_details);
                                serv_amtView.setText("Rs. " + serv_amt);

                                // Same rule as in showOrderFromRecent: a balance above zero and a
                                // cart type other than "6" make the wallet option visible, and
                                // nothing here hides it again.
                                if(Integer.parseInt(wallet_bal) > 0 && !cart_type.equals("6")) {
                                    use_wallet_layout.setVisibility(View.VISIBLE);
                                }

                                total_amtView.setText("Rs. " + total_amt);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(OrderActivity.this,"Please try after some time",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the number with the token. Once the server has it, proceed is clicked again; a failed
     * request asks to try later.
     */
    private class updateMobile extends AsyncTask<String, Integer, String> {

        String token;
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            token = pref.getString("token", "");
        }

        @Override
        protected String doInBackground(String... Args) {
            JSONObject json = new JSONObject();

            try {
                json.put("token", token);
                json.put("mobile", Args[0]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            JSONObject reply = new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "updateMobile", "POST", json);
            // optString returns an empty string when "status" is missing. So a null reply, a
            // missing status and any value other than "1" all reach the toast.
            return reply == null ? null : reply.optString("status");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if ("1".equals(s)) {
                mobile_exists = true;
                // The reply to a second tap finds this screen already finishing.
                if (!isFinishing()) makePayment.performClick();
            } else {
                Toast.makeText(OrderActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the token and code to the applyPromo endpoint. It stores the code in preferences only
     * when the server reports status "1", and it does not reload the order totals.
     */
    private class applyPromo extends AsyncTask<String, Integer, JSONObject> {

        ProgressDialog pDialog;
        String token, promo_codeText;

        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(OrderActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            token = pref.getString("token", "");

            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... Args) {
            JSONObject json = new JSONObject();
            // Kept in a field so that onPostExecute stores exactly the code that was sent, not the
            // current text of the field.
            promo_codeText = Args[0];
            try {
                json.put("token", token);
                json.put("promo_code", promo_codeText);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "applyPromo", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if(result != null) {
                try {
                    if(result.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(OrderActivity.this,LoginActivity.class);
                        startActivity(loginIntent);
                    }
                    else {
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")) {
                            finish();
                            Intent verifyIntent = new Intent(OrderActivity.this,VerifyActivity.class);
                            startActivity(verifyIntent);
                        }
                        else {
                            if (blocked.equals("1")) {
                                finish();
                                pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                                Intent blockedIntent = new Intent(OrderActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);
                            }
                            else {

                                JSONObject promo_res = result.getJSONObject("promo_res");

                                // get().toString() accepts a value of any JSON type. A missing key
                                // throws, and the catch prints it with no dialog and no toast.
                                String promo_resText = promo_res.get("promo_resText").toString();

                                // Compared as text, so both the number 1 and the string "1" count
                                // as success.
                                if (promo_res.get("promo_status").toString().equals("1")) {
                                    // Promo code applied successfully. Save promo code in sharedpref
                                    pref.edit().putString("promo_code", promo_codeText).commit();
                                }
                                // Shown for accepted and rejected codes alike, with the server's
                                // own message.
                                showPromoPostDialog(promo_resText);

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(OrderActivity.this,"Please try after some time",Toast.LENGTH_LONG).show();
            }
        }
    }


}
