/*
 * Lets a signed-in user view and change profile details that are stored on the server. Each time
 * the screen resumes, getProfile posts the saved token to getProfileWithStates. From the reply it
 * either sends the user to the login, verify or blocked screen, or fills the text fields and the
 * two state spinners. Pressing save reads the fields, takes the state id at the position chosen in
 * the name spinner, and runs saveProfile. saveProfile posts those values with the token to
 * saveprofile and answers with a dialog whose Ok button closes the activity. Both tasks read the
 * token from the same PayhulkPref preferences and check the reply in the same order.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and values shared by the save click handler, the dialog and both background
 * tasks, all of which run their UI steps on the main thread.
 */
public class EditProfileActivity extends AppCompatActivity {

    Button save_profileBtn;

    EditText name_field, mobile_field, city_field, address_field, pincode_field;
    Spinner state_spinner, state_id_spinner;
    ProgressBar progressBar;
    LinearLayout editprofLayout;

    AdView adView;
    AlertDialog alert;

    /**
     * Six strings from the server in the order name, mobile, address, city, state, pincode.
     * getProfile fills it on each load, and only indices 0 to 3 and 5 go into text fields.
     */
    String[] profileValues;

    /**
     * Filled from the views on each save click and passed to saveProfile as its six params;
     * getProfile uses locals of the same names instead of these.
     */
    String name = "";
    String mobile = "";
    String address = "";
    String city = "";
    String state = "";
    String pincode = "";
    String state_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);

        //Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Edit Profile");


        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Initialise Progress Bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //Set AD Block
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        editprofLayout = (LinearLayout) findViewById(R.id.editprofLayout);

        profileValues = new String[6];    //Initialise array to place Profile Data

        //Initialise Edit Text objects to place Profile Data
        name_field = (EditText) findViewById(R.id.name);
        mobile_field = (EditText) findViewById(R.id.mobile);
        city_field = (EditText) findViewById(R.id.city);
        address_field = (EditText) findViewById(R.id.address);
        // The two spinners get parallel lists from getProfile: the name at index i and the id at
        // index i come from the same entry of the states array.
        state_spinner = (Spinner) findViewById(R.id.state);
        state_id_spinner = (Spinner) findViewById(R.id.state_id);
        pincode_field = (EditText) findViewById(R.id.pincode);

        save_profileBtn = (Button) findViewById(R.id.save_profile_btn);

        save_profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Fetch Entered values
                name = name_field.getText().toString();
                mobile = mobile_field.getText().toString();
                address = address_field.getText().toString();
                city = city_field.getText().toString();
                // The id is taken from the id spinner at the position selected in the name
                // spinner, not at the id spinner's own selection. This works because both adapters
                // are built from lists filled in the same order, so picking the third state name
                // yields the third id.
                state_id = (String) state_id_spinner.getItemAtPosition(state_spinner.getSelectedItemPosition());
                pincode = pincode_field.getText().toString();


                //If Name is entered, call saveProfile task
                //else show Toast
                if (!name.equals("")) {
                    // The argument order must match the params indices read in
                    // saveProfile.doInBackground: 0 name, 1 mobile, 2 address, 3 city, 4 state_id,
                    // 5 pincode.
                    new saveProfile().execute(name, mobile, address, city, state_id, pincode);
                } else {
                    Toast.makeText(EditProfileActivity.this, "Please enter your name", Toast.LENGTH_SHORT).show();
                }


            }
        });


    }


    /**
     * Because the dialog is not cancelable, it only closes through Ok, which finishes the activity
     * whether the save succeeded or failed.
     */
    public void showPostSaveDialog(String message){

        //Show alert dialog with the result of saving the profile
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        EditProfileActivity.this.finish();
                    }

                });

        alert = builder.create();

        alert.show();     //Show the dialog box
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back to this screen reloads the
        // profile and rebuilds the spinners, replacing any unsaved edits. The empty argument is
        // not read by doInBackground.
        new getProfile().execute("");
    }

    /**
     * Loads the profile and the list of states in one request, then routes the user by account
     * state before filling the form.
     */
    private class getProfile extends AsyncTask<String, Integer, JSONObject> {

        JSONObject profile;
        JSONArray statesArr;
        /**
         * Read when the task object is constructed on the main thread, before onPreExecute runs.
         */
        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;
        /**
         * Parallel lists: entry i of each comes from element i of the states array, which is what
         * lets the save handler match positions across the two spinners.
         */
        ArrayList<String> state_name;
        ArrayList<String> state_ids;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Create new Array list
            state_name = new ArrayList<>();
            state_ids = new ArrayList<>();

            //Get Registered token
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = new JSONObject();

            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Fetch data from Server

            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "getProfileWithStates", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            //Set View
            progressBar.setVisibility(View.GONE);
            // The form is shown before the reply is inspected, so a null reply still leaves an
            // empty form visible beside the toast.
            editprofLayout.setVisibility(View.VISIBLE);


            //Set data received
            if(result!=null) {

                // A missing key or a wrong type anywhere in the reply jumps to the catch at the
                // end, leaving the form filled only as far as it got.
                try {


                    //Check if token is valid
                    if(result.has("isValid")){

                        //Go to login
                        EditProfileActivity.this.finish();
                        // Only the presence of isValid is checked, not its value: any reply
                        // carrying that key ends at login.
                        Intent loginIntent = new Intent(EditProfileActivity.this, LoginActivity.class);
                        startActivity(loginIntent);

                    }else {

                        // getString throws if verified or blocked is absent, which skips all
                        // routing and filling through the outer catch.
                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        // Verification is checked before blocking, so an unverified account goes
                        // to the verify screen even if it is also blocked.
                        if(verified.equals("0")){
                            //If user is not verified go to Verify page
                            EditProfileActivity.this.finish();
                            Intent verifyIntent = new Intent(EditProfileActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);


                        }else{
                            if(blocked.equals("1")){
                                //Remove Saved Preferences
                                EditProfileActivity.this.finish();
                                SharedPreferences.Editor edit = pref.edit();

                                // Removing token, isLogged and logged_email drops the stored
                                // session, so a later getString for token returns the empty
                                // default; commit writes synchronously on the main thread.
                                edit.remove("token").remove("isLogged").remove("logged_email").commit();

                                //If user is blocked show Blocked page
                                Intent blockedIntent = new Intent(EditProfileActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);

                            }else {

                                //Assign values to Profile and state Array
                                profile = result.getJSONObject("profile");
                                // Both getters throw if profile or states is absent, so in that
                                // case neither the text fields nor the spinners are filled.
                                statesArr = result.getJSONArray("states");

                                // These locals shadow the activity fields of the same names and
                                // default to empty, so a value that cannot be read stays empty.
                                String name = "";
                                String mobile = "";
                                String address = "";
                                String city = "";
                                String state = "";
                                String pincode = "";

                                //Parse profile to fetch values
                                try {
                                    name = profile.getString("name");
                                    mobile = profile.getString("mobile");
                                    address = profile.getString("address");
                                    city = profile.getString("city");
                                    state = profile.getString("state");
                                    pincode = profile.getString("pincode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //Place values received to profileValues Array
                                profileValues[0] = name;
                                profileValues[1] = mobile;
                                profileValues[2] = address;
                                profileValues[3] = city;
                                profileValues[4] = state;
                                profileValues[5] = pincode;


                                //Check if any profileValue has "null"
                                //If yes, then assign "" (Nullify)
                                for (int i = 0; i < profileValues.length; i++) {
                                    // A JSON null read with getString comes back as the text null,
                                    // so it is swapped for an empty string before display.
                                    if (profileValues[i].equals("null")) {
                                        profileValues[i] = "";
                                    }
                                }


                                //Show values received
                                name_field.setText(profileValues[0]);
                                mobile_field.setText(profileValues[1]);
                                address_field.setText(profileValues[2]);
                                city_field.setText(profileValues[3]);
                                // Index 4, the state, is not put in a text field; it is used below
                                // to preselect the name spinner.
                                pincode_field.setText(profileValues[5]);


                                //Parse States Array to fetch state and state_id
                                for (int i = 0; i < statesArr.length(); i++) {
                                    // get followed by toString accepts numbers as well as strings,
                                    // so a numeric state_id such as 7 becomes the text "7".
                                    state_name.add(statesArr.getJSONObject(i).get("state").toString());
                                    state_ids.add(statesArr.getJSONObject(i).get("state_id").toString());
                                }


                                //Create an Array Adapter object to populate state dropdown spinner
                                ArrayAdapter<String> stateList_adapter = new ArrayAdapter<String>(EditProfileActivity.this,
                                        android.R.layout.simple_spinner_item, state_name);
                                //Populate spinner with all the states
                                stateList_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                state_spinner.setAdapter(stateList_adapter);


                                //Create an Array ID adapter object to populate state ids dropdown spinner
                                ArrayAdapter<String> state_ids_adapter = new ArrayAdapter<String>(EditProfileActivity.this,
                                        android.R.layout.simple_spinner_item, state_ids);
                                state_ids_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // The id adapter must keep the same order as the name adapter,
                                // because the save handler reads it by the name spinner's
                                // position.
                                state_id_spinner.setAdapter(state_ids_adapter);


                                //Preselect saved state from database using stateList_adapter
                                if (!state.equals(null)) {
                                    // getPosition looks the state up by its displayed name, so
                                    // preselection depends on the profile holding the same text as
                                    // an entry in states.
                                    int spinnerPosition = stateList_adapter.getPosition(state);
                                    state_spinner.setSelection(spinnerPosition);
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Or show please try later
            }else{
                // Reached when the fetcher returned null.
                Toast.makeText(EditProfileActivity.this,"Please try after some time",Toast.LENGTH_LONG).show();
            }


        }


    }


    /**
     * Posts the entered profile with the stored token and reports the outcome in a dialog, after
     * the same login, verify and blocked routing that getProfile applies.
     */
    private class saveProfile extends AsyncTask<String, Integer, JSONObject> {

        //Declare required variables

        SharedPreferences pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        String token;
        /**
         * Cancelable, so the user can close it while the request is still running; onPostExecute
         * still calls dismiss when the reply arrives.
         */
        ProgressDialog pDialog;


        String name = "";
        String mobile = "";
        String address = "";
        String city = "";
        String state = "";
        String pincode = "";
        String state_id = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(EditProfileActivity.this);
            pDialog.setMessage("Saving Profile...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);

            //Get Registered token
            token = pref.getString("token", "");

            //Show Progress dialog
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            //Create a JSON Object
            JSONObject json = new JSONObject();

            //Fetch values from params
            name = params[0];
            mobile = params[1];
            address = params[2];
            city = params[3];
            state_id = params[4];
            pincode = params[5];



            try {
                //Put all param data into JSON Object
                json.put("token", token);
                json.put("name", name);
                json.put("mobile", mobile);
                json.put("address", address);
                json.put("city", city);
                // The id from the id spinner is sent, not the state name.
                json.put("state_id", state_id);
                json.put("pincode", pincode);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Save values in database server using a new JSONObject
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "saveprofile", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Close progress dialog
            pDialog.dismiss();

            //Set data received
            if(result!=null) {

                try{

                    //Check if token is valid
                    if(result.has("isValid")){

                        //Go to login
                        EditProfileActivity.this.finish();
                        Intent loginIntent = new Intent(EditProfileActivity.this, LoginActivity.class);
                        startActivity(loginIntent);

                    }else {

                        String verified = result.getString("verified");
                        String blocked = result.getString("blocked");

                        if(verified.equals("0")){
                            //If user is not verified go to Verify page
                            EditProfileActivity.this.finish();
                            Intent verifyIntent = new Intent(EditProfileActivity.this, VerifyActivity.class);
                            startActivity(verifyIntent);

                        }else{
                            if(blocked.equals("1")){
                                //Remove Saved Preferences
                                EditProfileActivity.this.finish();
                                pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();

                                //If user is blocked show Blocked page
                                Intent blockedIntent = new Intent(EditProfileActivity.this, BlockedActivity.class);
                                startActivity(blockedIntent);

                            }else {

                                // status is compared as text, so both a numeric 1 and the string
                                // "1" count as success, and any other value shows the failure
                                // dialog. A reply without status throws here, so it is only logged
                                // and no dialog appears.
                                if (result.get("status").toString().equals("1")) {
                                    //Give success message
                                    showPostSaveDialog("Profile saved successfully");
                                } else {
                                    //Give failure message
                                    showPostSaveDialog("Please try again later");
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Or show please try later
            }else{
                // Reached when the fetcher returned null; the activity stays open so the user can
                // retry.
                Toast.makeText(EditProfileActivity.this,"Please try after some time",Toast.LENGTH_LONG).show();
            }

        }
    }

}
