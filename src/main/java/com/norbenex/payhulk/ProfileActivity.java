/*
 * Shows the signed-in user's profile and lets them change the profile picture and mobile number,
 * with links to edit the profile, change the password and log out. onCreate wires the views and
 * click handlers, and each resume starts getProfile, which posts the stored token and fills the
 * name, mobile and address rows. A picked gallery image goes through onActivityResult, which
 * Base64-encodes a JPEG and passes it to uploadImage. The mobile dialog passes a new number to
 * updateMobile. The three tasks read the token from PayhulkPref before going to the background and
 * share reply checks that can close this screen and open login, verification or the blocked
 * screen.
 */
package com.norbenex.payhulk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    AdView adView;
    LinearLayout selectedCampLayout, profileDetails;
    TextView camp_nameView, logout_btn,change_pass_btn, logged_name, logged_as, mobile_number, edit_mobile_btn, edit_profile_btn;
    SharedPreferences pref;
    /**
     * Row labels indexed in step with profileValues. Indexes 0 and 1 go to the name and mobile
     * text views, and indexes 2 to 5 each become an inflated row under profileDetails.
     */
    String[] profileHeader = {"Name" , "Mobile" , "Address" , "City" , "State" , "Pincode"};
    /**
     * getProfile fills this in the order name, mobile, address, city, state, pincode. onCreate
     * allocates its six slots before onPostResume first starts getProfile.
     */
    String[] profileValues;
    ProgressBar progressBar;
    /**
     * Request code given to the gallery pick and matched in onActivityResult to recognise that
     * reply.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    ImageView profilePic;
    /**
     * getProfile makes this visible once its reply is handled, whether or not the reply held a
     * profile.
     */
    ScrollView profileView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Profile");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileView = (ScrollView) findViewById(R.id.profileView);
        logout_btn = (TextView) findViewById(R.id.logout_btn);
        // PayhulkPref holds the session token and login flags that every task below reads.
        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        profilePic = (ImageView) findViewById(R.id.profilePic);
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for a picked image and adds crop extras that request a 200 by 200, 1:1
                // JPEG. These are only extras, so the picker decides what comes back.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                galleryIntent.putExtra("crop", "true");
                galleryIntent.putExtra("outputX", 200);
                galleryIntent.putExtra("outputY", 200);
                galleryIntent.putExtra("aspectX", 1);
                galleryIntent.putExtra("aspectY", 1);
                galleryIntent.putExtra("scale", true);
                galleryIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(galleryIntent,RESULT_LOAD_IMAGE);
            }
        });

        camp_nameView = (TextView) findViewById(R.id.camp_name);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears every key in PayhulkPref, not only the token, so no session
                // is left behind. commit writes synchronously before finish closes this screen.
                pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.clear().commit();
                finish();
            }
        });

        change_pass_btn = (TextView) findViewById(R.id.change_pass_btn);

        edit_profile_btn = (TextView) findViewById(R.id.edit_profile_btn);
        edit_profile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editIntent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                startActivity(editIntent);
            }
        });

        edit_mobile_btn = (TextView) findViewById(R.id.edit_mobile_btn);
        edit_mobile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(ProfileActivity.this);
                View promptsView = li.inflate(R.layout.dialog_updatemobile, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        ProfileActivity.this);

                alertDialogBuilder.setView(promptsView);

                final EditText mobile_numberView = (EditText) promptsView.findViewById(R.id.mobile_numberView);
                // The number currently on screen is both the dialog's starting text and the value
                // the entry is compared against. It is whatever getProfile or the last successful
                // update put there.
                final String curr_mobile_num = mobile_number.getText().toString();
                mobile_numberView.setText(curr_mobile_num);
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Update",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String mobile_numberText = mobile_numberView.getText().toString();

                                        // Empty input shows a prompt, and an unchanged number just
                                        // cancels. A changed number is sent only if it has exactly
                                        // 10 characters, so "98765" (5 characters) gets the
                                        // check-your-number message instead. A builder button
                                        // closes the dialog in every branch.
                                        if(!mobile_numberText.equals("")) {

                                            if (!mobile_numberText.equals(curr_mobile_num)) {
                                                if (mobile_numberText.length() == 10) {
                                                    new updateMobile().execute(mobile_numberText);
                                                } else {
                                                    Toast.makeText(ProfileActivity.this, "Check your mobile number", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                dialog.cancel();
                                            }
                                        }else{
                                            Toast.makeText(ProfileActivity.this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        });

        change_pass_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent changeIntent = new Intent(ProfileActivity.this, ChangePassActivity.class);
                startActivity(changeIntent);
            }
        });

        // A new banner ad request is made each time the activity is created.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        profileDetails = (LinearLayout) findViewById(R.id.profileDetails);
        logged_as = (TextView) findViewById(R.id.logged_email);
        logged_name = (TextView) findViewById(R.id.logged_name);
        mobile_number = (TextView) findViewById(R.id.mobile_number);

        // Only the email comes from local storage. The rest of the header waits for getProfile.
        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        logged_as.setText(pref.getString("logged_email", ""));
        profileValues = new String[6];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply to the gallery request that carries data is handled. A cancelled
        // pick leaves the current picture in place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // The picture is set from the URI first because the bitmap to upload is read back from
            // the view's drawable. That drawable must be a BitmapDrawable for the cast to work.
            profilePic.setImageURI(selectedImage);
            Bitmap bitmap = ((BitmapDrawable) profilePic.getDrawable()).getBitmap();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encodes at quality 100. Base64.DEFAULT output includes line breaks, and the
            // upload task later URL-encodes these along with the + / = characters.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

            new uploadImage().execute(encoded);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including returns from the edit-profile and change-password
        // screens, so the profile is fetched again each time. The argument is not read.
        new getProfile().execute("");
    }

    /**
     * Sends the encoded picture to setProfilePic while a non-cancelable progress dialog blocks the
     * screen.
     */
    private class uploadImage extends AsyncTask<String, Integer, JSONObject> {
        private ProgressDialog pDialog;
        String final_encoded;
        /**
         * Initialised when the task object is built on the UI thread, so onPreExecute reads the
         * token from the same store the other tasks use.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(ProfileActivity.this);
            pDialog.setMessage("Uploading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            token = pref.getString("token", "");
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            String encodedImage = args[0];
            System.out.println(encodedImage);

            try {
                // URL-encoding as UTF-8 makes the Base64 text fit a form-style body. For example,
                // + becomes %2B, / becomes %2F and a line break becomes %0A.
                final_encoded = URLEncoder.encode(encodedImage,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return new DataFetcher().doImageUpload(Constants.PAYHULK_HOST + "setProfilePic", token, final_encoded);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The dialog is dismissed before any branch runs, because several branches finish the
            // activity.
            pDialog.dismiss();
            super.onPostExecute(result);
            if (result != null) {
                try {
                    // Any reply that carries isValid, whatever its value, closes this screen and
                    // opens login. The same checks for session, unverified and blocked repeat in
                    // all three tasks.
                    if(result.has("isValid")){
                        finish();
                        Intent loginIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }else{
                        // getString throws if either flag is missing. The outer catch then only
                        // logs the exception, so the user sees no message.
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")){
                            finish();
                            Intent verifyIntent = new Intent(ProfileActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        }else if(blocked.equals("1")){
                            finish();
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(ProfileActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        }else{
                            try {
                                // Status 1 and status 2 each show a message, and any other status
                                // shows nothing. A missing status is caught and logged here.
                                String status = result.getString("status");
                                if (status.equals("1")) {
                                    Toast.makeText(ProfileActivity.this, "Successfully uploaded", Toast.LENGTH_SHORT).show();
                                }else if(status.equals("2")){
                                    Toast.makeText(ProfileActivity.this, "Please try after some time", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result is treated as a failed request.
                Toast.makeText(ProfileActivity.this, "Please try after some time", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the profile with the stored token and rebuilds the profile section from the reply.
     */
    private class getProfile extends AsyncTask<String, Integer, JSONObject> {
        SharedPreferences pref;
        String token;
        JSONObject profile;
        View rowView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The token goes in a JSON body posted to getProfile.
            JSONObject json  = new JSONObject();
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getProfile", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Hidden before any check, so the spinner is gone on every outcome.
            progressBar.setVisibility(View.GONE);

            if (result != null) {
                try {
                    if(result.has("isValid")){
                        finish();
                        Intent loginIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }else{
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")){
                            finish();
                            Intent verifyIntent = new Intent(ProfileActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        }else if(blocked.equals("1")){
                            finish();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(ProfileActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        }else{
                            profile = result.getJSONObject("profile");
                            ImageLoader imageLoader = new ImageLoader(ProfileActivity.this);

                            // Fields default to empty text. The getString calls run in order, so
                            // one missing key leaves every later field at its default. For
                            // example, a missing address leaves address, city, state and pincode
                            // empty, while name, mobile and picture are kept.
                            String name = "",profile_pic = "", mobile = "", address = "", city = "", state = "", pincode = "";
                            try {
                                name = profile.getString("name");
                                mobile = profile.getString("mobile");
                                profile_pic = profile.getString("profile_pic");
                                address = profile.getString("address");
                                city = profile.getString("city");
                                state = profile.getString("state");
                                pincode = profile.getString("pincode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A new picture is loaded only for a non-empty file name. Otherwise
                            // the current image stays.
                            if(profile_pic != null && !profile_pic.equals("")) {
                                imageLoader.displayImage(Constants.PAYHULK_HOST_ADDRESS + "public/images/profile_pic/" + profile_pic, profilePic);
                            }

                            profileValues[0] = name;
                            profileValues[1] = mobile;
                            profileValues[2] = address;
                            profileValues[3] = city;
                            profileValues[4] = state;
                            profileValues[5] = pincode;

                            // Clearing first stops rows from piling up. Without it, each resume
                            // would add another four rows.
                            profileDetails.removeAllViews();
                            for(int i = 0; i < profileValues.length; i++){

                                // A value that reads back as the text "null" is blanked so that
                                // word never shows on screen.
                                if(profileValues[i].equals("null")){
                                    profileValues[i] = "";
                                }

                                // For example, i = 0 sets the name and i = 1 sets the mobile. For
                                // i = 3 a row is inflated with the header City and the value in
                                // profileValues[3].
                                if(i == 0){
                                    logged_name.setText(profileValues[i]);
                                }else if(i == 1){
                                    mobile_number.setText(profileValues[i]);
                                }else{
                                    LayoutInflater inflater = getLayoutInflater();

                                    rowView = inflater.inflate(R.layout.row_profile, null, true);
                                    TextView profileHeaderView = (TextView) rowView.findViewById(R.id.profileHeader);
                                    TextView profileValueView = (TextView) rowView.findViewById(R.id.profileValue);
                                    profileHeaderView.setText(profileHeader[i]);
                                    profileValueView.setText(profileValues[i]);

                                    profileDetails.addView(rowView);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ProfileActivity.this, "Please try after some time",Toast.LENGTH_LONG).show();
            }

            // Made visible after every reply, including null results and caught exceptions.
            profileView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the token and the new mobile number to updateMobile, then shows the result.
     */
    private class updateMobile extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog pDialog;
        SharedPreferences pref;
        String token, mobile_numberText;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            pDialog = new ProgressDialog(ProfileActivity.this);
            pDialog.setMessage("Updating...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            token = pref.getString("token", "");
            
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json  = new JSONObject();
            try {
                // Kept in a field so that onPostExecute can display the number the server
                // accepted.
                mobile_numberText = params[0];

                json.put("token", token);
                json.put("mobile", mobile_numberText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "updateMobile", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            pDialog.dismiss();

            if (result != null) {
                try {
                    if(result.has("isValid")){
                        finish();
                        Intent loginIntent = new Intent(ProfileActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }else{
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")){
                            finish();
                            Intent verifyIntent = new Intent(ProfileActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);
                        }else if(blocked.equals("1")){
                            finish();
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();
                            Intent blockedIntent = new Intent(ProfileActivity.this, BlockedActivity.class);
                            startActivity(blockedIntent);
                        }else{
                            String status = result.getString("status");
                            // Only status 1 updates the on-screen number, and that number becomes
                            // the baseline for the next dialog.
                            if (status.equals("1")) {
                                mobile_number.setText(mobile_numberText);

                                Toast.makeText(ProfileActivity.this, "Successfully updated", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ProfileActivity.this, "Please try after some time",Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ProfileActivity.this, "Please try after some time",Toast.LENGTH_LONG).show();
            }
        }
    }
}
