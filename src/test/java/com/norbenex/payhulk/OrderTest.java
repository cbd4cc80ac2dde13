/*
 * Robolectric tests of the payment path. The order screen prices a cart held in shared
 * preferences. The payment screen either pays from the wallet or posts a form to the gateway in a
 * WebView. The status screen reads the outcome from intent extras. Each test writes the cart keys
 * through cart or postPayment before starting a screen, because the screens read them from
 * preferences. The PostRecorder shadow, registered for the whole class by @Config, keeps the
 * gateway post so that postToGateway can replay it against the test server and hand the return url
 * back to the WebView client.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Order review, payment, transaction status, wallet and recents. */
@Config(shadows = OrderTest.PostRecorder.class)
public class OrderTest extends AppTest {

    /**
     * A prepaid cart value for Rs. 100, used by both the order test and the wallet payment test.
     */
    static final String PREPAID_100 = "9876543210,AT,100,1,Airtel,Delhi NCR";

    /** ShadowWebView does not keep what postUrl sends; this keeps it. */
    @Implements(WebView.class)
    public static class PostRecorder extends ShadowWebView {
        /**
         * Static, so it holds only the last post and carries over between tests. The readers call
         * payByGateway first, which overwrites both fields.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The shadow replaces postUrl, so no page loads; the url and body are only stored.
            PostRecorder.url = url;
            PostRecorder.data = postData;
        }
    }

    void cart(String type, String value, String details, String amount) {
        // commit writes synchronously, so the screen started next sees all four keys.
        pref.edit().putString("cart_type", type).putString("cart_value", value).putString("cart_details", details).putString("cart_amt", amount).commit();
    }

    static String dialogMessage() {
        // Reads the standard message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void orderShowsTheServersPricesAppliesPromoAndRepricesWithWallet() throws Exception {
        loginDemo();
        // Cart type 1 is shown as Prepaid Mobile, and the details string is split at its commas
        // for display.
        cart("1", PREPAID_100, "9876543210,Airtel,Delhi NCR", "100");
        OrderActivity order = start(OrderActivity.class);
        assertEquals("Prepaid Mobile", text(order.getWindow().getDecorView(), R.id.cart_type));
        assertEquals("Prepaid Mobile - 9876543210, Airtel, Delhi NCR, Rs. 100", text(order.getWindow().getDecorView(), R.id.order_details));
        assertEquals("Rs. 100", text(order.getWindow().getDecorView(), R.id.total_amt));
        // The demo account holds Rs. 500 in its wallet.
        assertEquals("Rs. 500", text(order.getWindow().getDecorView(), R.id.wallet_bal));
        assertEquals(View.VISIBLE, order.findViewById(R.id.use_wallet_layout).getVisibility());
        // The mobile field stays hidden because the demo account already has a mobile number.
        assertEquals(View.GONE, order.findViewById(R.id.mobile_area).getVisibility());

        type(order, R.id.promo_code, "SAVE10");
        click(order, R.id.promo_apply_btn);
        // The promo code is kept in preferences for the later steps.
        assertEquals("Promo code applied: Rs. 10 off", dialogMessage());
        assertEquals("SAVE10", pref.getString("promo_code", ""));

        // The wallet toggle stores "1", and the Rs. 500 balance covers the whole Rs. 90, leaving
        // Rs. 0 to pay.
        click(order, R.id.wallet_pay);
        assertEquals("1", pref.getString("use_wallet", ""));
        assertEquals("Rs. 0", text(order.getWindow().getDecorView(), R.id.total_amt));
        // Turning the wallet off again gives 100 − 10 = 90, so the promo still applies.
        click(order, R.id.wallet_pay);
        assertEquals("Rs. 90", text(order.getWindow().getDecorView(), R.id.total_amt));

        type(order, R.id.promo_code, "NOPE");
        click(order, R.id.promo_apply_btn);
        // A rejected code leaves the earlier promo in preferences.
        assertEquals("Invalid promo code", dialogMessage());
        assertEquals("SAVE10", pref.getString("promo_code", ""));
    }

    @Test
    public void orderAsksForAMissingMobileAndSendsIt() throws Exception {
        loginDemo();
        // Clearing the stored mobile makes the order screen show the mobile field.
        server.account("demo@payhulk.test").put("mobile", "");
        cart("2", "1234567890,TS,300,Tata Sky", "1234567890,Tata Sky", "300");
        OrderActivity order = start(OrderActivity.class);
        assertEquals(View.VISIBLE, order.findViewById(R.id.mobile_area).getVisibility());
        // An empty field is refused first.
        click(order, R.id.proceed);
        assertEquals("Please enter mobile number", toast());
        // Five digits fail the number check, and the screen stays open.
        type(order, R.id.mobile_num, "12345");
        click(order, R.id.proceed);
        assertEquals("Please check mobile number", toast());
        assertFalse(order.isFinishing());

        type(order, R.id.mobile_num, "9000000002");
        // A valid number is saved on the server before the payment screen starts.
        assertFalse(waitsOnTasks(() -> click(order, R.id.proceed)));
        assertEquals("9000000002", server.account("demo@payhulk.test").getString("mobile"));
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertEquals(MakePaymentActivity.class, classOf(pay));
        // use_wallet is "2" because the wallet toggle was never switched on.
        assertEquals("2", pay.getStringExtra("use_wallet"));
    }

    @Test
    public void orderThatTheServerCannotPriceShowsTryLater() throws Exception {
        loginDemo();
        // A cart value the server cannot price leads to the retry toast.
        cart("1", "not a cart", "", "");
        start(OrderActivity.class);
        assertEquals("Please try after some time", toast());
    }

    @Test
    public void payingFromTheWalletRecordsTheTransaction() throws Exception {
        loginDemo();
        cart("1", PREPAID_100, "9876543210,Airtel,Delhi NCR", "100");
        // use_wallet "1" takes the wallet path, so no WebView is involved.
        MakePaymentActivity pay = start(MakePaymentActivity.class, new Intent().putExtra("use_wallet", "1"));
        Intent status = shadowOf(pay).getNextStartedActivity();
        assertEquals(PostPaymentActivity.class, classOf(status));
        assertEquals(1, status.getIntExtra("PaymentStatus", 0));
        assertEquals(1, status.getIntExtra("ServiceStatus", 0));
        JSONObject account = server.account("demo@payhulk.test");
        // 500 − 100 = 400 is left in the wallet.
        assertEquals(400, account.getInt("bal"));
        // Index 0 holds the transaction just made, and its id must match the one the payment
        // screen saved.
        JSONObject trans = account.getJSONArray("trans").getJSONObject(0);
        assertEquals(pref.getString("trans_id", ""), trans.getString("trans_id"));
        assertEquals("1", trans.getString("txn_status"));
        assertEquals("100", pref.getString("total_amt", ""));
    }

    /** Posts what the WebView was given to the gateway, as the browser would, and returns where it sends the browser. */
    static String postToGateway() throws Exception {
        // Replays the recorded post over HTTP to the recorded url.
        HttpURLConnection post = (HttpURLConnection) new URL(PostRecorder.url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The body is the form the WebView would have posted, so it goes out with the form
        // encoding type.
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(PostRecorder.data);
        out.close();
        // The test expects a redirect, whose Location is the return url.
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    MakePaymentActivity payByGateway() throws Exception {
        loginDemo();
        // Cart type 3 is a datacard cart of Rs. 450.
        cart("3", "5550001111,ATD,450,Airtel Datacard", "5550001111,Airtel Datacard", "450");
        // use_wallet "2" sends the payment to the gateway through the WebView.
        MakePaymentActivity pay = start(MakePaymentActivity.class, new Intent().putExtra("use_wallet", "2"));
        assertEquals(Constants.PAYHULK_HOST_ADDRESS + "payu", PostRecorder.url);
        // The & on both sides makes the match exact: a body with amount=4500, or with amount as
        // its first or last field, would not pass.
        assertTrue(new String(PostRecorder.data).contains("&amount=450&"));
        return pay;
    }

    static Intent pageStarted(MakePaymentActivity pay, String url) {
        WebView webView = (WebView) pay.findViewById(R.id.make_payment);
        // Calls the screen's WebViewClient as if the browser had begun loading url, which is where
        // the screen reacts to return urls.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Null when the url started no screen.
        return shadowOf(pay).getNextStartedActivity();
    }

    @Test
    public void theGatewayAnswersUnpaidAndItsReturnUrlShowsTheFailure() throws Exception {
        MakePaymentActivity pay = payByGateway();
        String returnUrl = postToGateway();
        // With gatewayPaid unset, the gateway reports payment=0 and the return url carries no
        // status.
        assertEquals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=0", returnUrl);
        Intent status = pageStarted(pay, returnUrl);
        assertEquals(PostPaymentActivity.class, classOf(status));
        assertEquals(0, status.getIntExtra("PaymentStatus", -1));
        // The server marks the unpaid transaction with txn_status 3.
        assertEquals("3", server.account("demo@payhulk.test").getJSONArray("trans").getJSONObject(0).getString("txn_status"));
    }

    @Test
    public void aPaidGatewayReturnsSuccessAndEveryReturnUrlMapsToItsStatus() throws Exception {
        // Makes the test gateway accept the payment.
        gatewayPaid = true;
        // The name holds & and +, both special in a form body, so the post must encode them for
        // the payment to go through.
        server.account("demo@payhulk.test").put("name", "Demo & Sons+Co");
        MakePaymentActivity pay = payByGateway();
        String returnUrl = postToGateway();
        assertEquals(Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=1", returnUrl);
        assertEquals("1", server.account("demo@payhulk.test").getJSONArray("trans").getJSONObject(0).getString("txn_status"));
        // Each service status from 1 to 4 in a return url comes through as ServiceStatus, with
        // PaymentStatus 1.
        for (int service = 1; service <= 4; service++) {
            Intent status = pageStarted(pay, Constants.PAYHULK_HOST_ADDRESS + "android/payment=1&status=" + service);
            assertEquals(1, status.getIntExtra("PaymentStatus", -1));
            assertEquals(service, status.getIntExtra("ServiceStatus", -1));
        }
        // The gateway url itself is not a return url and starts nothing.
        assertEquals(null, pageStarted(pay, Constants.PAYHULK_HOST_ADDRESS + "payu"));
    }

    PostPaymentActivity postPayment(String cartType, int payment, int service) {
        // Seeds the keys the status screen reads, so its result depends only on these and the two
        // extras.
        pref.edit().putString("trans_id", "txn42").putString("cart_type", cartType).putString("cart_details", "9876543210,Airtel,Delhi NCR")
                .putString("cart_amt", "100").putString("total_amt", "90").commit();
        return start(PostPaymentActivity.class, new Intent().putExtra("PaymentStatus", payment).putExtra("ServiceStatus", service));
    }

    static String status(Activity screen) {
        // Both status lines are joined with " / " so one assert covers a case.
        return text(screen.getWindow().getDecorView(), R.id.payment_status) + " / " + text(screen.getWindow().getDecorView(), R.id.service_status);
    }

    @Test
    public void transactionStatusShowsTheTransaction() {
        PostPaymentActivity done = postPayment("1", 1, 1);
        // The transaction id is shown upper-cased: txn42 becomes TXN42.
        assertEquals("TRANS ID - TXN42", text(done.getWindow().getDecorView(), R.id.trans_id));
        // The cart details are split at commas onto separate lines, followed by the cart amount
        // and the total paid, Rs. 90.
        assertEquals("Prepaid Mobile\n9876543210\nAirtel\nDelhi NCR\nRs. 100\nTotal Amount - Rs. 90", text(done.getWindow().getDecorView(), R.id.trans_details));
        assertEquals("Payment Received / Recharge Successful", status(done));
        assertEquals(R.drawable.success, shadowOf(((android.widget.ImageView) done.findViewById(R.id.service_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void transactionStatusMatrix() {
        // Payment 0 reads as failed on both lines.
        assertEquals("Payment Failed / Recharge Failed", status(postPayment("2", 0, 0)));
        assertEquals("Payment Received / Recharge Pending", status(postPayment("3", 1, 2)));
        // Service status 4 reads as a failed recharge even though the payment was received.
        assertEquals("Payment Received / Recharge Failed", status(postPayment("1", 1, 4)));
        assertEquals("Pending / Pending", status(postPayment("1", 2, 1)));
        // The pending case leaves trans_id in preferences.
        assertTrue(pref.contains("trans_id"));
        // Cart type 6 is a wallet deposit, so service success reads as a deposit, and this case
        // clears trans_id and cart_type from preferences.
        assertEquals("Payment Received / Wallet Deposit Successful", status(postPayment("6", 1, 1)));
        assertFalse(pref.contains("trans_id"));
        assertFalse(pref.contains("cart_type"));
    }

    @Test
    public void walletShowsBalanceAndAddsMoneyWithinTheLimit() throws Exception {
        loginDemo();
        WalletActivity wallet = start(WalletActivity.class);
        assertEquals("Rs. 500", text(wallet.getWindow().getDecorView(), R.id.wallet_bal));
        assertEquals("Your wallet limit is Rs. 10000", text(wallet.getWindow().getDecorView(), R.id.wallet_limit));

        // 500 + 9501 = 10001 is over the Rs. 10000 limit, while 9500 brings the balance to exactly
        // 10000 and is accepted.
        assertEquals("You cannot exceed wallet limit", addMoney(wallet, "9501"));
        assertEquals("Please enter the amount", addMoney(wallet, ""));
        addMoney(wallet, "9500");
        // Adding money becomes a cart of type 6 with the amount as its value, which then goes
        // through the order screen.
        assertEquals("6", pref.getString("cart_type", ""));
        assertEquals("9500", pref.getString("cart_value", ""));
        assertEquals(OrderActivity.class, nextScreen(wallet));
    }

    String addMoney(WalletActivity wallet, String amount) {
        click(wallet, R.id.add_money);
        // The add-money button opens a dialog with an amount field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rech_amt)).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the most recent toast, which may be from an earlier step if this one showed
        // none.
        return toast();
    }

    @Test
    public void walletWithoutBalanceAsksToTryLaterTakesPaiseAndShowsAddMoneyAgain() throws Exception {
        loginDemo();
        // A reply with no balance and no limit.
        replies.put("getWalletInfo", "{\"verified\":\"1\",\"blocked\":\"0\"}");
        // Built through a controller so the same activity can later be paused and resumed.
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        idle();
        WalletActivity wallet = controller.get();
        // Without a balance, the add-money request is refused with the retry toast.
        assertEquals("Please try after some time", addMoney(wallet, "100"));

        replies.put("getWalletInfo", "");
        // Resuming lets the changed reply take effect; an empty reply hides the add-money button.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, wallet.findViewById(R.id.add_money).getVisibility());
        // A balance with paise, 250.50, must still bring the button back.
        replies.put("getWalletInfo", "{\"verified\":\"1\",\"blocked\":\"0\",\"bal\":\"250.50\",\"limit\":\"10000\"}");
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.add_money).getVisibility());
        addMoney(wallet, "100");
        // With a valid balance, adding Rs. 100 goes on to the order screen.
        assertEquals(OrderActivity.class, nextScreen(wallet));
    }

    @Test
    public void walletAsksToLoginWhenLoggedOut() {
        WalletActivity wallet = start(WalletActivity.class);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.login_wallet_layout).getVisibility());
        assertEquals("Login to use wallet", text(wallet.getWindow().getDecorView(), R.id.login_to_use));
    }

    /**
     * Four fields joined by @: cart type, details, cart value and amount, read back by the order
     * screen below.
     */
    static final String RECENT = "2@1234567890,Tata Sky@1234567890,TS,300,Tata Sky@300";

    @Test
    public void recentsListsSavedRechargesAndReopensTheOrder() throws Exception {
        loginDemo();
        // Recents are stored as a string set in preferences.
        pref.edit().putStringSet("recents", new HashSet<>(Arrays.asList(RECENT))).commit();
        RecentsActivity recents = start(RecentsActivity.class);
        ListView list = (ListView) recents.findViewById(R.id.trans_list);
        View row = row(list, 0);
        assertEquals("DTH", text(row, R.id.cart_name));
        // The comma in the details becomes a line break.
        assertEquals("1234567890\nTata Sky", text(row, R.id.cart_details));
        row.performClick();
        Intent reopen = shadowOf(recents).getNextStartedActivity();
        // The tapped row passes its whole saved string as cart_data.
        assertEquals(RECENT, reopen.getStringExtra("cart_data"));

        // Starting the order with that intent writes the cart fields back to preferences.
        OrderActivity order = start(OrderActivity.class, reopen);
        assertEquals("2", pref.getString("cart_type", ""));
        assertEquals("1234567890,TS,300,Tata Sky", pref.getString("cart_value", ""));
        assertEquals("300", pref.getString("cart_amt", ""));
        // Type 2 is labelled DTH Recharge here, unlike the plain DTH in the recents row.
        assertEquals("DTH Recharge - 1234567890, Tata Sky, Rs. 300", text(order.getWindow().getDecorView(), R.id.order_details));
    }

    @Test
    public void recentsWithNoneSavedShowTheEmptyMessage() {
        RecentsActivity recents = start(RecentsActivity.class);
        // With no recents key in preferences, the empty message shows.
        assertEquals(View.VISIBLE, recents.findViewById(R.id.trans_no_msg_layout).getVisibility());
    }

    @Test
    public void pickingARecentReturnsItsPosition() {
        // A HashSet has no fixed order, so the test checks only that the tapped position comes
        // back.
        pref.edit().putStringSet("recents", new HashSet<>(Arrays.asList(RECENT, "3@5550001111,Airtel Datacard@5550001111,ATD,450,Airtel Datacard@450"))).commit();
        SelectRecentsActivity select = start(SelectRecentsActivity.class);
        ListView list = (ListView) select.findViewById(R.id.trans_list);
        assertEquals(2, list.getAdapter().getCount());
        tapRow(list, 1);
        // Picking a row finishes the screen with RESULT_OK and the tapped position in the position
        // extra.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(1, shadowOf(select).getResultIntent().getIntExtra("position", -1));
    }
}
