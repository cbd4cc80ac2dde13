/*
 * Places an order on the server and then either finishes it at once or sends the user through a
 * web payment page, handing the result to PostPaymentActivity. onCreate starts doOrder with the
 * use_wallet extra. doOrder reads the session and cart from the "PayhulkPref" preferences, posts
 * them to the doOrder endpoint, and routes on the reply to login, verification, blocked,
 * post-payment or doPayment. doPayment loads the gateway address in the WebView with a
 * form-encoded POST body and checks each page start against five fixed return URLs, which close
 * this screen with a payment and service status. Both routes to post-payment write the trans_id
 * and total_amt preferences first.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MakePaymentActivity extends Activity {
    
    /**
     * Hidden once any page in the WebView finishes loading; nothing in this class makes it visible
     * again.
     */
    ProgressBar progressBar;
    /**
     * Set from preferences by doOrder.onPreExecute and sent with the order; it is held on the
     * activity, not on the task.
     */
    String cart_type;
    private WebView webView;
    /**
     * payu_postdata and payu_address are filled by doOrder from the payu_array reply and passed to
     * doPayment as its two execute arguments; both are empty until then.
     */
    String payu_postdata = "";
    String payu_address = "";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makepayment);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.make_payment);

        // doOrder sends this extra, not the use_wallet preference it reads later. A missing extra
        // is null, and JSONObject.put with a null value removes the key, so use_wallet is then
        // left out of the request.
        String use_wallet = getIntent().getStringExtra("use_wallet");
        new doOrder().execute(use_wallet);
    }

    /**
     * Opens the result screen with both codes as int extras. Callers pass payment 0 with service
     * 0, or payment 1 with a service status taken from the server reply or the return URL.
     */
    public void showPostPayment(int payment_status, int service_status) {

        Intent postpaymentIntent = new Intent(MakePaymentActivity.this,
                PostPaymentActivity.class);

        postpaymentIntent.putExtra("PaymentStatus", payment_status);
        postpaymentIntent.putExtra("ServiceStatus", service_status);

        startActivity(postpaymentIntent);

    }

    /**
     * Runs the order request in three stages: preferences are read on the main thread before the
     * call, the POST runs in the background, and the reply is routed on the main thread.
     */
    private class doOrder extends AsyncTask<String, Integer, JSONObject> {

        String token;
        String payment_status, acc_num, serv_num, promo_code, addon_ids, total_amt, circle_code, rech_amt, std_code, use_wallet, cart_value, op_code, op_name, circle_name, addons_value;
        /**
         * Non-cancelable spinner that stays up for the whole request; onPostExecute dismisses it
         * first, whatever the reply.
         */
        private ProgressDialog pDialog;

        JSONObject payment_details, payu_array;
        boolean mobile_number;
        SharedPreferences pref;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MakePaymentActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            // Every value sent comes from these preferences except use_wallet; missing keys become
            // empty strings.
            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");
            cart_type = pref.getString("cart_type", "");
            cart_value = pref.getString("cart_value", "");
            use_wallet = pref.getString("use_wallet", "");
            promo_code = pref.getString("promo_code", "");
            addon_ids = pref.getString("addon_ids", "");

            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            // This local shadows the use_wallet field, so the intent extra wins over the
            // preference value.
            String use_wallet = args[0];
            try {
                json.put("token", token);
                json.put("cart_type", cart_type);
                json.put("cart_value", cart_value);
                json.put("addon_ids", addon_ids);
                json.put("use_wallet", use_wallet);
                json.put("promo_code", promo_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // send JSON data to particular url and waits for reply
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doOrder", "POST", json);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(JSONObject json_orderInfo) {

            // Dismissed before any routing, so the dialog never outlives the activity finishing
            // below.
            pDialog.dismiss();

            if (json_orderInfo != null) {
                try {

                    // Only the key's presence is checked, not its value; any reply that carries it
                    // ends here with the login screen.
                    if (json_orderInfo.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(
                                MakePaymentActivity.this, LoginActivity.class);
                        startActivity(loginIntent);

                    } else {

                        // Both keys are read before either is checked. A reply missing either one
                        // throws JSONException and ends in the toast below, even when verified
                        // alone would decide the route.
                        String verified = json_orderInfo.getString("verified");
                        String blocked = json_orderInfo.getString("blocked");

                        // Unverified is checked before blocked, so a reply with verified "0" and
                        // blocked "1" goes to VerifyActivity.
                        if (verified.equals("0")) {
                            finish();
                            Intent verifyIntent = new Intent(
                                    MakePaymentActivity.this,
                                    VerifyActivity.class);
                            startActivity(verifyIntent);
                        } else if (blocked.equals("1")) {

                            finish();

                            // Removes the saved token and login flags before opening
                            // BlockedActivity. commit writes synchronously, so they are gone
                            // before the next screen starts.
                            SharedPreferences.Editor edit = pref.edit();
                            edit.remove("token").remove("isLogged")
                                    .remove("logged_email").commit();

                            Intent blockedIntent = new Intent(
                                    MakePaymentActivity.this,
                                    BlockedActivity.class);
                            startActivity(blockedIntent);
                        } else {
                            payment_details = (JSONObject) json_orderInfo.get("payment_details");

                            payment_status = payment_details.get("payment_status").toString();
                            // Status "1" goes straight to the result screen with no gateway step.
                            // service_status must be an integer string, since Integer.parseInt
                            // reads it.
                            if (payment_status.equals("1")) {

                                String service_status = payment_details.get("service_status").toString();

                                String txnid = payment_details.get("trans_id").toString();
                                String total_amt = payment_details.get("total_amt").toString();

                                // The gateway path writes the same two keys, so either route
                                // leaves trans_id and total_amt for the current order.
                                pref.edit().putString("trans_id", txnid)
                                        .putString("total_amt", total_amt).commit();

                                finish();
                                showPostPayment(1, Integer.parseInt(service_status));
                            } else {
                                // Any other status means a gateway payment. Every payu_array field
                                // below is required, because getString throws on a missing key and
                                // sends control to the toast.
                                payu_array = (JSONObject) payment_details.get("payu_array");
                                total_amt = payment_details.getString("total_amt");
                                mobile_number = (boolean) json_orderInfo.get("mobile_number");

                                payu_address = payu_array.getString("payu_address");
                                String txnid = payu_array.getString("txnid");
                                pref.edit().putString("trans_id", txnid)
                                        .putString("total_amt", total_amt).commit();
                                // Each value is URL-encoded so that an & or = inside it cannot
                                // split the form body; for example, a firstname of "A&B" becomes
                                // "A%26B".
                                String amount = URLEncoder.encode(payu_array.getString("amount"), "UTF-8");
                                String hash = URLEncoder.encode(payu_array.getString("hash"), "UTF-8");
                                String phone = URLEncoder.encode(payu_array.getString("phone"), "UTF-8");
                                String firstname = URLEncoder.encode(payu_array.getString("firstname"), "UTF-8");
                                String productinfo = URLEncoder.encode(payu_array.getString("productinfo"), "UTF-8");
                                String drop_category = URLEncoder.encode(payu_array.getString("drop_category"), "UTF-8");
                                String email = URLEncoder.encode(payu_array.getString("email"), "UTF-8");
                                String curl = URLEncoder.encode(payu_array.getString("curl"), "UTF-8");
                                String furl = URLEncoder.encode(payu_array.getString("furl"), "UTF-8");
                                String surl = URLEncoder.encode(payu_array.getString("surl"), "UTF-8");
                                String key = URLEncoder.encode(payu_array.getString("key"), "UTF-8");

                                // The encoded value can be compared with "" because encoding an
                                // empty string gives an empty string. An empty phone drops the
                                // &phone= pair, so the body runs txnid, hash, firstname and
                                // onward.
                                if (phone.equals("")) {
                                    payu_postdata = "txnid=" + URLEncoder.encode(txnid, "UTF-8") + "&hash=" + hash + "&firstname=" + firstname + "&productinfo=" + productinfo + "&amount=" + amount + "&drop_category=" + drop_category + "&email=" + email + "&curl=" + curl + "&furl="
                                            + furl + "&surl=" + surl + "&key=" + key;
                                } else {
                                    payu_postdata = "txnid=" + URLEncoder.encode(txnid, "UTF-8") + "&hash=" + hash + "&phone=" + phone + "&firstname=" + firstname + "&productinfo=" + productinfo + "&amount=" + amount + "&drop_category=" + drop_category + "&email=" + email + "&curl=" + curl + "&furl="
                                            + furl + "&surl=" + surl + "&key=" + key;

                                }

                                // The address and body are passed in that order and read back as
                                // args[0] and args[1] in doPayment.doInBackground.
                                new doPayment().execute(payu_address, payu_postdata);

                            }

                        }
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A JSON or encoding error and a null reply (below) both end with the same
                    // toast, and the activity stays open.
                    Toast.makeText(MakePaymentActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(MakePaymentActivity.this,
                        "Please try after some time", Toast.LENGTH_LONG)
                        .show();
            }

        }
    }

    /**
     * Loads the gateway page. doInBackground only stores its arguments; all WebView work happens
     * in onPostExecute, on the main thread, where WebView must be used.
     */
    private class doPayment extends AsyncTask<String, Integer, JSONObject> {

        SharedPreferences pref;
        String payu_address, payu_postdata, token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");

        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // args[0] is the gateway address and args[1] the already encoded form body built by
            // doOrder.
            payu_address = args[0];
            payu_postdata = args[1];

            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(JSONObject result) {

            // The client is set before postUrl so that the very first page start is already
            // checked.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Matching is exact string equality against the host prefix. payment=0 maps to
                    // (0, 0), and payment=1&status=N for N from 1 to 4 maps to (1, N). Any other
                    // URL, including one with extra query text, just keeps loading in the WebView.
                    if (url.equals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=0")) {
                        // finish removes this screen from the back stack, so pressing back on the
                        // result screen does not return to the gateway page.
                        finish();
                        showPostPayment(0, 0);
                    } else if (url.equals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=1")) {
                        finish();
                        showPostPayment(1, 1);
                    } else if (url.equals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=2")) {
                        finish();
                        showPostPayment(1, 2);
                    } else if (url.equals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=3")) {
                        finish();
                        showPostPayment(1, 3);
                    } else if (url.equals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=4")) {
                        finish();
                        showPostPayment(1, 4);
                    }

                }
            });

            // Focus settings let the page's input fields take touch focus and keyboard input.
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Sends payu_postdata as the body of a POST to payu_address; EncodingUtils turns the
            // string into bytes using the charset name given.
            webView.postUrl(payu_address, EncodingUtils.getBytes(payu_postdata, "BASE64"));

        }

    }
}
