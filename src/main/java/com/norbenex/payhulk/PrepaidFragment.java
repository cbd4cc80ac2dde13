/*
 * Runs the prepaid mobile recharge form: it collects a ten-digit number, an amount, an operator
 * and a circle, then hands a cart to the order screen. Creating the view starts two background
 * tasks that post the stored token to the server and append operators and circles to parallel code
 * and name lists, each seeded with a placeholder at index 0. Separate picker screens return a
 * position that is kept in opPos or circlePos and indexes both lists of a pair. Proceed checks the
 * inputs, saves the cart fields and a recent entry to shared preferences, and opens the order
 * screen.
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

public class PrepaidFragment extends Fragment {

    /**
     * Key under which newInstance stores the section number in the arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Working copies filled from the inputs and the selected list entries at click time; the
     * proceed handler overwrites circle_nameText with its escaped form.
     */
    String rech_amtText, serv_numText, op_codeText, op_nameText, circle_nameText, circle_codeText;
    Typeface custom_font;
    Button proceed;
    EditText serv_num, rech_amt;
    /**
     * Two parallel pairs: code i belongs to name i. Index 0 holds a placeholder with an empty
     * code, and the click handlers read an empty code as "nothing selected".
     */
    ArrayList<String> op_code, op_name, circle_code, circle_name;
    TextView select_opView, select_circleView, nine_one;
    ImageView contactPicker;
    /**
     * Set only in onPostExecute after a non-null server reply, even if parsing failed partway.
     * Until then the picker rows show "Please wait...".
     */
    boolean op_loaded = false;
    boolean circle_loaded = false;
    /**
     * Current positions in the parallel lists. 0 means the placeholder until a picker returns a
     * result.
     */
    int opPos = 0;
    int circlePos = 0;
    /**
     * Assigned in onCreateView and read by onResume, AddToRecent and the proceed handler.
     */
    SharedPreferences pref;
    LinearLayout op_select, circle_select, viewplans;
    /**
     * Request codes that onActivityResult switches on to tell the three picker results apart.
     */
    private final int PICK_CONTACT = 1;
    private final int PICK_OPERATOR = 2;
    private final int PICK_CIRCLE = 3;

    /**
     * Builds the fragment with its section number stored in the arguments.
     */
    public static PrepaidFragment newInstance(int sectionNumber) {
        PrepaidFragment fragment = new PrepaidFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public PrepaidFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts back the amount saved under "rech_amt", or leaves the field empty when no value is
        // stored.
        rech_amt.setText(pref.getString("rech_amt", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prepaid, container, false);
        custom_font = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Montserrat-Regular.ttf");
        nine_one = (TextView) rootView.findViewById(R.id.nine_one);
        nine_one.setTypeface(custom_font);
        // The placeholders go in before the tasks start, so server entries begin at index 1 and
        // position 0 always maps to "Select Operator" or "Select Circle" with an empty code.
        op_code = new ArrayList<>();
        op_name = new ArrayList<>();
        op_code.add("");
        op_name.add("Select Operator");
        circle_code = new ArrayList<>();
        circle_name = new ArrayList<>();
        circle_code.add("");
        circle_name.add("Select Circle");
        // Must be assigned before the first onResume, which reads it right after this view is
        // created.
        pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        proceed = (Button) rootView.findViewById(R.id.proceed);
        proceed.setTypeface(custom_font);
        select_opView = (TextView) rootView.findViewById(R.id.select_operator);
        select_opView.setTypeface(custom_font);
        select_circleView = (TextView) rootView.findViewById(R.id.select_circle);
        select_circleView.setTypeface(custom_font);
        serv_num = (EditText) rootView.findViewById(R.id.serv_num);
        serv_num.setTypeface(custom_font);
        rech_amt = (EditText) rootView.findViewById(R.id.rech_amt);
        rech_amt.setTypeface(custom_font);
        contactPicker = (ImageView) rootView.findViewById(R.id.contactPicker);
        viewplans = (LinearLayout) rootView.findViewById(R.id.viewplans);
        viewplans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists must have loaded, and neither position may be the placeholder.
                // Position 0 gives code "" and leads to the toast.
                if(op_loaded && circle_loaded) {
                    op_codeText = op_code.get(opPos);
                    circle_codeText = circle_code.get(circlePos);
                    if (!op_codeText.equals("") && !circle_codeText.equals("")) {
                        Intent gotoPlans = new Intent(getActivity(), PlansActivity.class);
                        gotoPlans.putExtra("op_code", op_codeText);
                        gotoPlans.putExtra("circle_code", circle_codeText);
                        startActivity(gotoPlans);
                    } else {
                        Toast.makeText(getActivity(), "Please select the Operator & Circle", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please select the Operator & Circle", Toast.LENGTH_SHORT).show();
                }
            }
        });
        op_select = (LinearLayout) rootView.findViewById(R.id.op_select);
        circle_select = (LinearLayout) rootView.findViewById(R.id.circle_select);
        op_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(op_loaded) {
                    Intent gotoOps = new Intent(getActivity(), OperatorActivity.class);
                    // Only names are sent. The returned position also indexes op_code, because
                    // both lists grow in step.
                    gotoOps.putStringArrayListExtra("op_name", op_name);
                    startActivityForResult(gotoOps, PICK_OPERATOR);
                } else {
                    Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        circle_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(circle_loaded) {
                    Intent gotoCircles = new Intent(getActivity(), CircleActivity.class);
                    gotoCircles.putStringArrayListExtra("circle_name", circle_name);
                    startActivityForResult(gotoCircles, PICK_CIRCLE);
                } else {
                    Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        contactPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Picking from phone data makes the returned URI point to a row with a NUMBER
                // column, which onActivityResult reads.
                Intent contactPickerIntent =
                        new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contactPickerIntent, PICK_CONTACT);
            }
        });
        proceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                serv_numText = serv_num.getText().toString();
                rech_amtText = rech_amt.getText().toString();
                // Before a pick, opPos is 0 and gives the non-empty name "Select Operator" but
                // code "", so the code check below rejects it.
                op_nameText = op_name.get(opPos);
                op_codeText = op_code.get(opPos);
                circle_nameText = circle_name.get(circlePos);
                circle_codeText = circle_code.get(circlePos);
                if (op_nameText != null && circle_nameText != null) {
                    if (!op_nameText.equals("") && !op_codeText.equals("") && !serv_numText.equals("") && !rech_amtText.equals("") && !circle_nameText.equals("") && !circle_codeText.equals("")) {
                        // A larger amount is lowered to the limit: "7500" becomes "6000", and so
                        // is one too long for an int.
                        if (Double.parseDouble(rech_amtText) > 6000) rech_amtText = "6000";
                        // The check uses the field text after any contact clean-up. For example "0
                        // 98765 43210" becomes "9876543210", which has 10 characters and passes.
                        if (serv_numText.length() != 10)
                            Toast.makeText(getActivity(), "Please check mobile number", Toast.LENGTH_LONG).show();
                        else {
                            pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
                            String cart_type = "1", cart_details, cart_value, cart_amt;
                            // cart_details keeps the readable circle name, while cart_value
                            // carries the codes, the capped amount and the name with '&' escaped.
                            // A circle "A & B" appears as "A & B" in details and "A %26 B" in
                            // value.
                            cart_details = serv_numText + "," + op_nameText + "," + circle_nameText ;
                            circle_nameText = circle_nameText.replace("&", "%26");
                            cart_value = serv_numText + "," + op_codeText + "," + rech_amtText + "," + circle_codeText + "," + op_nameText + "," + circle_nameText;
                            cart_amt = rech_amtText;
                            // commit writes synchronously, so the order screen started below
                            // already sees these four keys.
                            pref.edit().putString("cart_type", cart_type).putString("cart_details", cart_details).putString("cart_value", cart_value).putString("cart_amt", cart_amt).commit();
                            AddToRecent(cart_type, cart_details, cart_value, cart_amt);
                            Intent gotoOrder = new Intent(getActivity(), OrderActivity.class);
                            startActivity(gotoOrder);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please enter all fields", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter all fields", Toast.LENGTH_SHORT).show();
                }
            }
        });
        new getOperators().execute("");
        new getCircles().execute("");
        return rootView;
    }

    //Recents Functions Start Here!
    public void AddToRecent(String cart_type, String cart_details, String cart_value, String amount) {
        // The four fields are joined with '@', since the details and value already contain commas.
        // Because the recents are a set, an identical recharge is stored only once.
        String recentString = cart_type + "@" + cart_details + "@" + cart_value + "@" + amount;
        Set<String> tempRecents = new HashSet<>();
        // Copy the stored set; the instance returned by SharedPreferences must not be modified
        if(pref.getStringSet("recents",null) != null)  tempRecents = new HashSet<>(pref.getStringSet("recents",null));
        tempRecents.add(recentString);
        // The whole copied set is written back under "recents".
        pref.edit().putStringSet("recents", tempRecents).commit();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    // The full contact row is queried. An empty cursor skips to the close below.
                    Uri contactData = data.getData();
                    Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // The cursor is closed before this early return, because the close below
                        // is skipped.
                        if (number == null || number.length() == 0) {
                            c.close();
                            return;
                        }
                        // Spaces are removed first so the prefix checks see the digits. Then
                        // either one leading "0" or the "+91" prefix is stripped, and the 10-digit
                        // check happens later on proceed.
                        number = number.replaceAll(" ", "");
                        if (number.startsWith("0")) {
                            number = number.replaceFirst("0", "");
                        } else if (number.startsWith("+91")) {
                            number = number.replace("+91", "");
                        }
                        serv_num.setText(number);
                    }
                    c.close();
                }
                break;
            case (PICK_OPERATOR):
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The picker returns the row position it showed. If the key is missing,
                        // getInt yields 0, the placeholder.
                        opPos = extras.getInt("position");
                        select_opView.setText(op_name.get(opPos));
                    }
                }
                break;
            case (PICK_CIRCLE):
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The same handling as the operator result, but for the circle lists.
                        circlePos = extras.getInt("position");
                        select_circleView.setText(circle_name.get(circlePos));
                    }
                }
                break;
        }
    }

    private class getCircles extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Built in onCreateView while the fragment is attached, so getActivity is available when
         * this field is set.
         */
        SharedPreferences pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        String token;
        JSONArray circlesArr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The token is read on the UI thread before the request. An empty token is sent if
            // none is stored.
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts {"token": ...} to the circles endpoint. A null return is handled in
            // onPostExecute as a failure.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "loadCircles", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    // The inner catch reports JSON errors with a toast, and the outer one logs
                    // anything else. Entries appended before a failure stay in the lists.
                    try {
                        circlesArr = result.getJSONArray("circles");
                        for (int i = 0; i < circlesArr.length(); i++) {
                            circle_code.add(circlesArr.getJSONObject(i).getString("circle_id"));
                            // The server sends '&' as "&amp;". It is decoded for display and
                            // escaped again as "%26" when the cart is built.
                            circle_name.add(circlesArr.getJSONObject(i).getString("circle_name").replace("&amp;", "&"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Resets the label and marks the circles as loaded, whatever the parsing outcome.
                select_circleView.setText("Select Circle");
                circle_loaded = true;
            } else {
                // getActivity is checked only in this branch, so the toast is skipped when the
                // fragment is no longer attached.
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class getOperators extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Works like the circle task, but for the operator endpoint and lists.
         */
        SharedPreferences pref = getActivity().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
        String token;
        JSONArray opArr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            token = pref.getString("token", "");
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posts the same token body to the prepaid operators endpoint.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "loadPrepaidOp", "POST", json);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    try {
                        opArr = result.getJSONArray("operators");
                        for (int i = 0; i < opArr.length(); i++) {
                            // Each name is added together with its code so op_name and op_code
                            // keep matching indices; the code goes first, so an entry without one
                            // adds no name.
                            op_code.add(opArr.getJSONObject(i).getString("op_code"));
                            op_name.add(opArr.getJSONObject(i).getString("op_name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The operator picker is enabled even when the JSON failed, and then it shows
                // whatever entries were added.
                select_opView.setText("Select Operator");
                op_loaded = true;
            } else {
                if(getActivity() != null)
                Toast.makeText(getActivity().getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
