/*
 * Builds the DTH recharge form, a service number, an amount and an operator picked from a
 * server-loaded list, and turns it into a cart entry for OrderActivity. onCreateView sets up the
 * views, puts a placeholder at index 0 of the parallel name and code lists and starts
 * getOperators. That task fills the lists and sets op_loaded, which gates the operator picker. The
 * picker's returned index is stored in opPos and read by Proceed, which validates the fields.
 * Proceed then saves the cart keys and a recents entry in "PayhulkPref" and launches
 * OrderActivity.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    TextView select_opView;
    /**
     * onActivityResult uses these codes to route contact and operator results.
     */
    private final int PICK_CONTACT = 1;
    private final int PICK_OPERATOR = 2;
    /**
     * Becomes true only after a non-null operator reply is handled; before that, tapping the
     * operator row shows "Please wait...".
     */
    boolean op_loaded = false;
    Typeface custom_font;
    EditText serv_num, rech_amt;
    String serv_numText, rech_amtText, op_nameText, op_codeText;
    /**
     * op_name and op_code are indexed together; position 0 is the "Select Operator" placeholder
     * whose code is empty.
     */
    ArrayList<String> op_name, op_code;
    Button proceed;
    LinearLayout op_select;
    ImageView contactPicker;
    public static DthFragment newInstance(int sectionNumber) {
        DthFragment fragment = new DthFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Position of the chosen operator in both lists; stays 0 until the picker returns a result.
     */
    int opPos = 0;
    SharedPreferences pref;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.fragment_dth, container, false);
        custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Montserrat-Regular.ttf");
        op_code=new ArrayList<String>();
        op_name=new ArrayList<String>();
        // With the placeholder at index 0, server operators start at index 1, and its empty code
        // fails Proceed's check until another operator is chosen.
        op_code.add("");
        op_name.add("Select Operator");
        pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        proceed = (Button) rootView.findViewById(R.id.proceed);
        proceed.setTypeface(custom_font);
        serv_num = (EditText) rootView.findViewById(R.id.serv_num);
        serv_num.setTypeface(custom_font);
        rech_amt = (EditText) rootView.findViewById(R.id.rech_amt);
        rech_amt.setTypeface(custom_font);
        contactPicker = (ImageView) rootView.findViewById(R.id.contactPicker);
        select_opView = (TextView) rootView.findViewById(R.id.select_operator);
        select_opView.setTypeface(custom_font);
        op_select = (LinearLayout) rootView.findViewById(R.id.op_select);
        op_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives only the names; its returned position indexes both op_name
                // and op_code.
                if (op_loaded) {
                    Intent opIntent = new Intent(getActivity(), OperatorActivity.class);
                    opIntent.putStringArrayListExtra("op_name", op_name);
                    startActivityForResult(opIntent, PICK_OPERATOR);
                } else {
                    Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result returns to onActivityResult with PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If nothing was picked, opPos 0 yields an empty code and the toast below.
                op_nameText = op_name.get(opPos);
                op_codeText = op_code.get(opPos);
                serv_numText = serv_num.getText().toString();
                rech_amtText = rech_amt.getText().toString();
                if (op_nameText != null) {
                    if (!op_nameText.equals("") && !op_codeText.equals("")
                            && !serv_numText.equals("") && !rech_amtText.equals("")) {
                        // Caps the amount text: "9000" is stored as "6000", smaller values are
                        // kept unchanged.
                        if (Double.parseDouble(rech_amtText) > 6000) {
                            rech_amtText = "6000";
                        }
                        pref = getActivity().getSharedPreferences("PayhulkPref",
                                Context.MODE_PRIVATE);
                        // Type "2" marks a DTH recharge in the cart entry.
                        String cart_type = "2";
                        // With number N, name X, code C and amount A, details are "N,X" and value
                        // is "N,C,A,X".
                        String cart_details = serv_numText + "," + op_nameText;
                        String cart_value = serv_numText + "," + op_codeText + "," + rech_amtText + "," + op_nameText;
                        String cart_amt = rech_amtText;
                        // The synchronous commit stores all four cart keys before OrderActivity
                        // starts.
                        pref.edit().putString("cart_type", cart_type)
                                .putString("cart_details", cart_details)
                                .putString("cart_value", cart_value)
                                .putString("cart_amt", cart_amt).commit();
                        AddToRecent(cart_type, cart_details, cart_value, cart_amt);
                        Intent orderIntent = new Intent(getActivity(), OrderActivity.class);
                        startActivity(orderIntent);
                    } else {
                        Toast.makeText(getActivity(), "Please enter all fields", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter all fields", Toast.LENGTH_SHORT).show();
                }
            }
        });

        new getOperators().execute("");
        return rootView;
    }

    /**
     * Stores type, details, value and amount joined by "@" as one member of the "recents" string
     * set; adding the same string twice keeps a single copy.
     */
    public void AddToRecent(String cart_type, String cart_details, String cart_value, String amount) {
        String recentString = cart_type + "@" + cart_details + "@" + cart_value + "@" + amount;
        // An absent set starts empty; a stored one is copied into a new HashSet before the entry
        // is added.
        Set<String> set = new HashSet<String>();
        if(pref.getStringSet("recents",null)!=null)
            set = new HashSet<String>(pref.getStringSet("recents",null));
        set.add(recentString);
        pref.edit().putStringSet("recents", set).commit();
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    // Only the first cursor row is read, and a missing or empty number leaves
                    // serv_num untouched.
                    if (c.moveToFirst()) {
                        String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if ((number != null) && (number.length() != 0)) {
                            // strip spaces and a leading 0 or +91 prefix
                            number = number.replaceAll(" ", "");
                            // A leading "0" is removed first and "+91" only otherwise, so "0 98
                            // 7654" becomes "987654" and "+91 98 7654" becomes "987654".
                            if (number.startsWith("0")) {
                                number = number.replaceFirst("0", "");
                            } else {
                                if (number.startsWith("+91")) {
                                    number = number.replace("+91", "");
                                }
                            }
                            serv_num.setText(number);
                        }
                    }
                    c.close();
                }
                break;
            case (PICK_OPERATOR):
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // getInt falls back to 0 when "position" is absent, reselecting the
                        // placeholder.
                        opPos = extras.getInt("position");
                        select_opView.setText(op_name.get(opPos));
                    }
                }
                break;
        }

    }

    /**
     * Fetches DTH operators once per onCreateView: the token is read before the task runs, sent as
     * {"token": ...} to loadDthOp off the main thread, and the reply is appended to the lists on
     * the main thread.
     */
    private class getOperators extends AsyncTask<String, Integer, JSONObject>
    {
        JSONArray opArr;
        /**
         * Built when the task object is created in onCreateView, while getActivity still returns
         * the host activity.
         */
        SharedPreferences pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        String token;
        @Override protected void onPreExecute() {
            super.onPreExecute();
            token = pref.getString("token", "");
        }
        protected JSONObject doInBackground(String... args)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The returned object goes to onPostExecute, where null is handled separately.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "loadDthOp", "POST", json);
        }

        protected void onPostExecute(JSONObject result)
        {
            if(result!=null)
            {
                try {
                    try {
                        // Entries are appended after the placeholder, keeping names and codes at
                        // matching indexes.
                        opArr = result.getJSONArray("operators");
                        for (int i = 0; i < opArr.length(); i++) {
                            // The code goes first, so an entry without one adds no name.
                            op_code.add(opArr.getJSONObject(i).getString("op_code"));
                            op_name.add(opArr.getJSONObject(i).getString("op_name"));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // Operators parsed before the exception remain, and op_loaded is still set
                        // below.
                        Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Runs after parsing whether it succeeded or not, so the picker becomes usable
                // with whatever entries were added.
                select_opView.setText("Select Operator");
                op_loaded = true;
            }
            else
            {
                // On a null reply op_loaded remains false and the picker stays blocked; the toast
                // appears only while the fragment is attached.
                if(getActivity()!=null)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
