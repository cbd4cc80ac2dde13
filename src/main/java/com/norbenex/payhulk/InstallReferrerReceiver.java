package com.norbenex.payhulk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER after an install from a shared link
 * ("...&referrer=<refcode>") and keeps the code as "refby", which SignupActivity sends.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE).edit().putString("refby", referrer).commit();
        }
    }
}
