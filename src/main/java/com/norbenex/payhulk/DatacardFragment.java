/*
 * Builds the data-card recharge form, which takes a service number, an amount and an operator
 * chosen from a list loaded from the server. onCreateView wires the views, seeds the parallel
 * op_name/op_code lists with a placeholder and starts getOperators, whose reply appends the
 * operators and sets op_loaded. The operator picker opens only after op_loaded is true, and the
 * index it returns in onActivityResult is kept in opPos. Proceed reads opPos and checks the
 * fields. It then writes the cart entry to the "PayhulkPref" preferences, adds it to the recents
 * set and starts OrderActivity.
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

public class DatacardFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    TextView select_opView;
    /**
     * Request codes that onActivityResult switches on to tell a contact pick from an operator
     * pick.
     */
    private final int PICK_CONTACT = 1;
    private final int PICK_OPERATOR = 2;
    /**
     * Set only after a non-null server reply has been processed; until then the operator row
     * answers with a toast instead of opening the picker.
     */
    boolean op_loaded = false;
    Typeface custom_font;
    EditText serv_num, rech_amt;
    String serv_numText, rech_amtText, op_nameText, op_codeText;
    /**
     * Parallel lists: index i of op_name names the operator whose code sits at index i of op_code,
     * and index 0 holds the placeholder with an empty code.
     */
    ArrayList<String> op_name, op_code;
    Button proceed;
    LinearLayout op_select;
    ImageView contactPicker;
    public static DatacardFragment newInstance(int sectionNumber) {
        DatacardFragment fragment = new DatacardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Index into op_name and op_code of the chosen operator; 0, the placeholder, until the picker
     * returns a position.
     */
    int opPos = 0;
    SharedPreferences pref;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_datacard, container, false);
        custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Montserrat-Regular.ttf");
        op_code=new ArrayList<String>();
        op_name=new ArrayList<String>();
        // The placeholder keeps server entries at positions 1 and up, and its empty code makes
        // Proceed reject the form until a real operator is picked.
        op_code.add("");
        op_name.add("Select Operator");
        pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        proceed = (Button) view.findViewById(R.id.proceed);
        proceed.setTypeface(custom_font);
        serv_num = (EditText) view.findViewById(R.id.serv_num);
        serv_num.setTypeface(custom_font);
        rech_amt = (EditText) view.findViewById(R.id.rech_amt);
        rech_amt.setTypeface(custom_font);
        contactPicker = (ImageView) view.findViewById(R.id.contactPicker);
        select_opView = (TextView) view.findViewById(R.id.select_operator);
        select_opView.setTypeface(custom_font);
        op_select = (LinearLayout) view.findViewById(R.id.op_select);
        op_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the names are sent, and the position the picker returns is later used to
                // index both lists.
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
                // The chosen phone entry comes back to onActivityResult under PICK_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        });

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no operator picked, opPos is 0, so op_codeText is "" and the check below
                // shows "Please enter all fields".
                op_nameText = op_name.get(opPos);
                op_codeText = op_code.get(opPos);
                serv_numText = serv_num.getText().toString();
                rech_amtText = rech_amt.getText().toString();
                if (op_nameText != null) {
                    if (!op_nameText.equals("")
                            && !op_codeText.equals("")
                            && !serv_numText.equals("") && !rech_amtText.equals("")) {
                        // An amount above 6000 is replaced by "6000", so "7500" becomes "6000"
                        // while "450" stays as typed; the parsed number is used only for this
                        // comparison.
                        if (Double.parseDouble(rech_amtText) > 6000) {
                            rech_amtText = "6000";
                        }

                        pref = getActivity().getSharedPreferences("PayhulkPref",
                                Context.MODE_PRIVATE);
                        // Type "3" marks a data-card recharge in the cart entry.
                        String cart_type = "3";
                        // For number N, operator name X, code C and amount A, the details read
                        // "N,X" and the value reads "N,C,A,X".
                        String cart_details = serv_numText + "," + op_nameText;
                        String cart_value = serv_numText + "," + op_codeText + "," + rech_amtText + "," + op_nameText;
                        String cart_amt = rech_amtText;
                        // commit writes synchronously, so the cart keys are stored before
                        // OrderActivity is started.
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
        return view;
    }

    /**
     * Joins the four parts with "@" into one string, such as "3@N,X@N,C,A,X@A", and stores it in
     * the "recents" string set; an identical entry already there leaves the set unchanged.
     */
    public void AddToRecent(String cart_type, String cart_details, String cart_value, String amount) {
        String recentString = cart_type + "@" + cart_details + "@" + cart_value + "@" + amount;
        // The set starts empty when nothing is stored yet; otherwise the stored set is copied, so
        // the instance returned by getStringSet is not edited in place.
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
                    // The number is read from the first row of the picked entry; an empty cursor
                    // or a blank number leaves the field as it was.
                    if (c.moveToFirst()) {
                        String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if ((number != null) && (number.length() != 0)) {
                            // strip spaces and a leading 0 or +91 prefix
                            number = number.replaceAll(" ", "");
                            // Only one prefix is stripped: "0 12345 67890" becomes "01234567890"
                            // and then "1234567890", and "+91 12345 67890" becomes "1234567890".
                            if (number.startsWith("0")) {
                                number = number.replaceFirst("0", "");
                            } else {
                                if (number.startsWith("+91")) {
                                    // replace removes every "+91" in the string, not only the
                                    // leading one.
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
                        // A missing "position" extra reads as 0, which selects the placeholder
                        // again.
                        opPos = extras.getInt("position");
                        select_opView.setText(op_name.get(opPos));
                    }
                }
                break;
        }

    }

    /**
     * Reads the token on the main thread, posts it as {"token": ...} to the loadDatacardOp
     * endpoint in the background, and merges the reply into the fragment's lists back on the main
     * thread.
     */
    private class getOperators extends AsyncTask<String, Integer, JSONObject>
    {
        JSONArray opArr;
        /**
         * Initialised when the task is constructed in onCreateView, while the fragment is attached
         * to its activity.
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
            // Whatever getJSONFromUrl returns is handed to onPostExecute, and a null reply takes
            // the else branch there.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "loadDatacardOp", "POST", json);
        }

        protected void onPostExecute(JSONObject result)
        {
            if(result!=null)
            {
                try{
                    try {
                        // Each entry is appended after the placeholder, so the first server
                        // operator lands at index 1 of both lists.
                        opArr = result.getJSONArray("operators");
                        for (int i = 0; i < opArr.length(); i++) {
                            // The code goes first, so an entry without one adds no name.
                            op_code.add(opArr.getJSONObject(i).getString("op_code"));
                            op_name.add(opArr.getJSONObject(i).getString("op_name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Entries read before a JSONException stay in the lists, and the code
                        // below still marks the list as loaded.
                        Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // This runs whether or not parsing succeeded, restoring the prompt and enabling
                // the picker.
                select_opView.setText("Select Operator");
                op_loaded = true;
            }
            else
            {
                // After a null reply op_loaded stays false, so the operator row keeps showing
                // "Please wait..."; the toast is skipped once the fragment is detached.
                if(getActivity()!=null)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
