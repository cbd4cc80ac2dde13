/*
 * Lets a logged-in user change their password. The button handler checks the three fields locally,
 * and only if they pass does it run doChangePass. That task posts the saved token and the three
 * passwords to the changePass endpoint. The reply decides what happens next: an isValid key goes
 * to LoginActivity, an unverified account to VerifyActivity, and a blocked one to BlockedActivity
 * after the saved login data is cleared. Otherwise a status code picks a success dialog or an
 * error toast.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

import static com.norbenex.payhulk.Constants.PAYHULK_HOST;

public class ChangePassActivity extends AppCompatActivity {
    AdView adView;
    AlertDialog alert;

    Button change_pass;

    EditText oldpass_field, newpass_field, repass_field;

    /**
     * Set by the click handler just before the task starts, and read by doInBackground on the
     * background thread.
     */
    String oldpass, newpass, repass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Change Password");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        oldpass_field = (EditText) findViewById(R.id.oldpass);
        newpass_field = (EditText) findViewById(R.id.newpass);
        repass_field = (EditText) findViewById(R.id.repass);

        change_pass = (Button) findViewById(R.id.change_pass_btn);
        change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                oldpass = oldpass_field.getText().toString();
                newpass = newpass_field.getText().toString();
                repass = repass_field.getText().toString();

                // The checks run in order: all filled, then each 8 to 15 characters, then new
                // equals repeat. For example, an old password "abc12" (5 characters) with valid
                // new ones shows the length toast and sends nothing. "abcd1234" is 8 characters
                // and passes.
                if(!oldpass.equals("") && !newpass.equals("") && !repass.equals("")){
                    if(oldpass.length()>=8 && oldpass.length()<=15 &&
                            newpass.length()>=8 && newpass.length()<=15 &&
                            repass.length()>=8 && repass.length()<=15){
                        // The argument passed to execute is ignored by doInBackground, which reads
                        // the password fields instead.
                        if(newpass.equals(repass)) new doChangePass().execute("");
                        else Toast.makeText(ChangePassActivity.this, "Passwords don't match", Toast.LENGTH_SHORT).show();
                    }
                    else Toast.makeText(ChangePassActivity.this, "Password must be 8-15 characters", Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(ChangePassActivity.this, "Please enter all fields", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the only way out is Ok, which closes this screen. It is
     * used only for a successful change.
     */
    public  void showPostChangeDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)

                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                finish();
                            }
                        });

        alert = builder.create();
        alert.show();
    }


    private class doChangePass extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog pDialog;
        String token;
        /**
         * The preferences are looked up when the task is created on the main thread, before
         * onPreExecute reads the token.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePassActivity.this);
            pDialog.setMessage("Changing Password...");
            pDialog.setIndeterminate(false);
            // Back can dismiss this dialog, but that does not stop the request, and onPostExecute
            // still handles the reply.
            pDialog.setCancelable(true);
            // An empty token is sent when none is saved, and the server's reply decides what
            // follows.
            token = pref.getString("token","");
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            JSONObject json = new JSONObject();
            try {
                json.put("token",token);
                json.put("oldpass",oldpass);
                json.put("newpass",newpass);
                json.put("repass",repass);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The result may be null, which onPostExecute answers with the retry toast.
            return new DataFetcher().getJSONFromUrl(PAYHULK_HOST + "changePass", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if(result!=null) {
                try {
                    // Only the presence of isValid is checked, not its value. The screen closes
                    // before LoginActivity starts, so back does not return here.
                    if (result.has("isValid")) {
                        finish();
                        Intent loginIntent = new Intent(ChangePassActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    } else{
                        // getString throws if verified or blocked is missing. The catch below then
                        // asks to try later.
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");
                        // verified is checked before blocked, so an account that is both
                        // unverified and blocked goes to VerifyActivity.
                        if(verified.equals("0")){
                            finish();
                            Intent verifyIntent = new Intent(ChangePassActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);

                        } else if(blocked.equals("1")){
                            finish();
                            // commit writes at once, removing the token, the logged flag and the
                            // email, so later screens see a logged-out state.
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(ChangePassActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        }else {
                            // Status "1" shows the success dialog, and 2 to 5 show toasts that
                            // repeat the local checks' messages. Any other value shows nothing and
                            // leaves the screen open.
                            String status = result.getString("status");
                            if (status.equals("1")) showPostChangeDialog("Password changed successfully");
                            else if (status.equals("2"))
                                Toast.makeText(ChangePassActivity.this, "Invalid old password", Toast.LENGTH_SHORT).show();
                            else if (status.equals("3"))
                                Toast.makeText(ChangePassActivity.this, "Passwords don't match", Toast.LENGTH_SHORT).show();
                            else if (status.equals("4"))
                                Toast.makeText(ChangePassActivity.this, "Please enter all fields", Toast.LENGTH_SHORT).show();
                            else if (status.equals("5"))
                                Toast.makeText(ChangePassActivity.this, "Password must be 8 - 15 characters", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // This also catches a missing status key, so any unexpected reply shape ends
                    // in the retry toast.
                    e.printStackTrace();
                    Toast.makeText(ChangePassActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(ChangePassActivity.this, "Please try after some time", Toast.LENGTH_LONG).show();
        }
    }


}
