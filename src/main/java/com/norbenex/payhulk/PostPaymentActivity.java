/*
 * Shows the result of a finished payment. It builds a transaction summary from the cart values
 * stored in the "PayhulkPref" preferences and turns the PaymentStatus and ServiceStatus intent
 * extras into an icon and a label for each. Status labels depend on the cart type: codes 1–3 read
 * as recharges and 6 as a wallet deposit. Only for a wallet deposit are the stored cart keys
 * removed afterwards. The button simply closes the screen.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PostPaymentActivity extends AppCompatActivity {
    TextView trans_idView, trans_detailsView, in_caseView, payment_statusView, service_statusView, thank_youView;
    Typeface custom_font;
    ImageView payment_img, service_img;
    TextView payment_status, service_status;
    Button do_another;
    SharedPreferences pref;
    String trans_id, cart_type, cart_details, cart_name, cart_amt, total_amt, trans_details;
    int pay_status, serv_status, mode = 0;
    AdView adView;
    String acc_num, serv_num, std_code;
    String service_text, addon_value;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postpayment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Transaction Status");

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One typeface is loaded here and applied to every text view and to the button below.
        custom_font = Typeface.createFromAsset(getAssets(),  "fonts/Montserrat-Regular.ttf");

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        trans_idView = (TextView) findViewById(R.id.trans_id);
        trans_idView.setTypeface(custom_font);

        trans_detailsView = (TextView) findViewById(R.id.trans_details);
        trans_detailsView.setTypeface(custom_font);

        thank_youView = (TextView) findViewById(R.id.thank_you);
        thank_youView.setTypeface(custom_font);

        payment_statusView = (TextView) findViewById(R.id.payment_status);
        payment_statusView.setTypeface(custom_font);

        service_statusView = (TextView) findViewById(R.id.service_status);
        service_statusView.setTypeface(custom_font);

        in_caseView = (TextView) findViewById(R.id.in_case);
        in_caseView.setTypeface(custom_font);

        payment_img = (ImageView) findViewById(R.id.payment_img);
        service_img = (ImageView) findViewById(R.id.service_img);

        // These find the same views as payment_statusView and service_statusView, so the status
        // text set through them appears in the custom font.
        payment_status = (TextView) findViewById(R.id.payment_status);
        service_status = (TextView) findViewById(R.id.service_status);

        do_another = (Button) findViewById(R.id.doanother);
        do_another.setTypeface(custom_font);
        do_another.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        // Missing keys read as "", so a transaction with no stored id shows only "TRANS ID - ".
        // The id is upper-cased before the prefix is added.
        trans_id = pref.getString("trans_id", "").toUpperCase();
        cart_type = pref.getString("cart_type", "");
        cart_details = pref.getString("cart_details", "");
        // The stored amounts are plain strings; only the "Rs. " prefix is added here.
        cart_amt = "Rs. " + pref.getString("cart_amt","");
        total_amt = "Rs. " + pref.getString("total_amt","");
        trans_id = "TRANS ID - "+ trans_id;

        trans_idView.setText(trans_id);
        // cart_details is comma-separated, and each comma becomes a line break, so "A,B" shows as
        // two lines.
        trans_details = cart_details.replaceAll(",", "\n");

        // Only codes 1, 2, 3 and 6 set a name. Any other code leaves cart_name null, and the
        // concatenation below prints that as the text "null".
        if (cart_type.equals("1"))
        {
            cart_name = "Prepaid Mobile";
        }
        else if (cart_type.equals("2"))
        {
            cart_name = "DTH Recharge";
        }
        else if (cart_type.equals("3"))
        {
            cart_name = "Prepaid Datacard";
        }
        else if (cart_type.equals("6"))
        {
            cart_name = "Wallet Deposit";
        }

        // With type "1", details "A,B", cart_amt "100" and total_amt "102", the text reads Prepaid
        // Mobile, A, B, Rs. 100, Total Amount - Rs. 102, one item per line.
        trans_details = cart_name + "\n" + trans_details + "\n" + cart_amt;
        trans_details = trans_details + "\nTotal Amount - " + total_amt;

        trans_detailsView.setText(trans_details);

        Intent postPaymentIntent = getIntent();

        // A missing extra defaults to 0, which the tables below show as a failed payment.
        pay_status = postPaymentIntent.getIntExtra("PaymentStatus", 0);
        serv_status = postPaymentIntent.getIntExtra("ServiceStatus", 0);

        // Payment 0 fails both rows. Payment 1 with service 1 is success, with 2 is pending, and
        // with 3 or 4 is a failed recharge. Any other pair keeps the layout's own images and text.
        if (cart_type.equals("1") || cart_type.equals("2") || cart_type.equals("3")) {
            if (pay_status == 0) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                payment_status.setText("Payment Failed");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                service_status.setText("Recharge Failed");
            } else if (pay_status == 1 && serv_status == 1) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                service_status.setText("Recharge Successful");
            } else if (pay_status == 1 && serv_status == 2) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.pending));
                service_status.setText("Recharge Pending");
            } else if (pay_status == 1 && (serv_status == 3 || serv_status == 4)) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                service_status.setText("Recharge Failed");
            }
        } else if (cart_type.equals("6")) {
            if (pay_status == 0) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                payment_status.setText("Payment Failed");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                service_status.setText("Wallet Deposit Failed");
            } else if (pay_status == 1 && serv_status == 1) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                service_status.setText("Wallet Deposit Successful");
            } else if (pay_status == 1 && serv_status == 2) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.pending));
                service_status.setText("Wallet Deposit Pending");
            } else if (pay_status == 1 && (serv_status == 3 || serv_status == 4)) {
                payment_img.setImageDrawable(getResources().getDrawable(R.drawable.success));
                payment_status.setText("Payment Received");
                service_img.setImageDrawable(getResources().getDrawable(R.drawable.failed));
                service_status.setText("Wallet Deposit Failed");
            }

            // Runs only for wallet deposits, after the status is shown; recharge carts keep these
            // keys. It also removes "cart_data", "promo_code" and "use_wallet", which this screen
            // never reads.
            pref.edit().remove("trans_id").remove("cart_type").remove("cart_details").remove("cart_data")
                    .remove("cart_amt").remove("total_amt").remove("promo_code").remove("use_wallet").commit();
        }
    }
}
