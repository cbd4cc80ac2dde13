/*
 * Shows the recharge plans for the operator and circle passed in the intent, one plan category at
 * a time. onCreate copies the op_code and circle_code extras into static fields and fills the
 * toolbar spinner with ten category labels. Each selection swaps in a new PlansFragment for
 * category position + 1. That fragment's background task posts the two codes and the category id
 * to the loadPlans endpoint and fills its list from the returned "plans" array. Tapping a row
 * saves that row's tag as "rech_amt" in the "PayhulkPref" preferences and closes the screen.
 */
package com.norbenex.payhulk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansActivity extends AppCompatActivity {
    /**
     * Static, so getPlans.doInBackground can read them from its worker thread; every new
     * PlansActivity overwrites them with its own intent's codes.
     */
    static String op_code,circle_code;
    SharedPreferences pref;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Plans");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent plansIntent = getIntent();
        // Both extras are required: a missing one comes back as null and the toString call throws.
        op_code = plansIntent.getStringExtra("op_code").toString();
        circle_code = plansIntent.getStringExtra("circle_code").toString();

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The toolbar's context makes the dropdown follow the toolbar theme. The order of the ten
        // labels fixes the plan type ids sent to the server, from TOPUP as 1 through OTHER as 10.
        spinner.setAdapter(new PlanTypeAdapter(toolbar.getContext(), new String[]{getString(R.string.topup).toUpperCase(),getString(R.string.two_g).toUpperCase(),getString(R.string.three_g).toUpperCase(),getString(R.string.extra_talktime).toUpperCase(),getString(R.string.full_talktime).toUpperCase(),getString(R.string.sms).toUpperCase(),getString(R.string.std).toUpperCase(),getString(R.string.isd).toUpperCase(),getString(R.string.local).toUpperCase(),getString(R.string.other).toUpperCase()}));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is zero-based, so picking 3G at position 2 sends plan type 3. Each
                // selection, including the one the spinner reports when first laid out, replaces
                // whatever fragment the container holds.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, PlansFragment.newInstance(position + 1)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives here as the home item and is left to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    public static class PlansFragment extends Fragment {
        ListView planListView;
        ArrayList<String> pt_id, pt_name;
        ProgressBar progressBar;
        /**
         * Static, so it holds the type of the fragment whose view was made last. Each fragment
         * takes its own from its argument, which the framework keeps when it recreates one.
         */
        static int plan_type = 0;
        SharedPreferences pref;
        SharedPreferences.Editor edit;

        public PlansFragment() {
        }

        /**
         * Called with the 1-based plan type id that the spinner listener computes.
         */
        public static PlansFragment newInstance(int sectionNumber) {
            PlansFragment fragment = new PlansFragment();
            Bundle args = new Bundle();
            args.putInt("plan_type", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_plans, container, false);

            pref = getActivity().getSharedPreferences("PayhulkPref", MODE_PRIVATE);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            planListView = (ListView) view.findViewById(R.id.planListView);

            planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's tag becomes the recharge amount; a row with no tag would
                    // throw here.
                    String cart_amt = view.getTag().toString();
                    // commit writes synchronously, so the amount is stored before finish closes
                    // the activity.
                    pref.edit().putString("rech_amt", cart_amt).commit();
                    getActivity().finish();
                }
            });

            pt_id = new ArrayList<>();
            pt_name = new ArrayList<>();

            // Sets the shared static field to this fragment's own type before the request starts.
            plan_type = getArguments().getInt("plan_type");
            // The task takes String parameters, so the id is sent as text. Every onCreateView
            // call, including one after the view is recreated, starts a fresh request.
            new getPlans().execute(plan_type + "");

            return view;
        }

        /**
         * onPreExecute and onPostExecute run on the main thread around the network call in
         * doInBackground. The four lists are filled in step, so index i in each belongs to the
         * same plan.
         */
        private class getPlans extends AsyncTask<String, Integer, JSONObject> {
            SharedPreferences pref;
            String token;
            JSONArray plansArr;
            ArrayList<String> details;
            ArrayList<String> validity, talktime, value;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pref = getActivity().getSharedPreferences("PayhulkPref", MODE_PRIVATE);
                details = new ArrayList<>();
                validity = new ArrayList<>();
                talktime = new ArrayList<>();
                value = new ArrayList<>();
                // Stays visible until onPostExecute hides it, on success and on failure alike.
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                // Request body: the operator and circle codes from the activity's static fields,
                // plus the plan type id under "pt_id".
                JSONObject json = new JSONObject();

                try {
                    json.put("op_code", op_code);
                    json.put("circle_id", circle_code);
                    json.put("pt_id", params[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Whatever DataFetcher returns is handed to onPostExecute, which treats null as a
                // failed request.
                return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "loadPlans", "POST", json);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A category changed or a screen left while the request ran has no activity left.
                if (!isAdded()) return;
                // Hidden before parsing, so every outcome below clears the spinner.
                progressBar.setVisibility(ProgressBar.GONE);
                if (result != null) {
                    try {
                        // A response without a "plans" array throws and ends in the catch, which
                        // shows the retry toast.
                        plansArr = result.getJSONArray("plans");
                        for (int i = 0; i < plansArr.length(); i++) {
                            String val = plansArr.getJSONObject(i).getString("value");
                            String valid = plansArr.getJSONObject(i).getString("validity");
                            String desc = plansArr.getJSONObject(i).getString("description");
                            String talk = plansArr.getJSONObject(i).getString("talktime");

                            // getString renders a JSON null as the text "null", so each such field
                            // is shown empty instead. For example, a plan whose validity is null
                            // gets an empty validity.
                            val = val.equals("null") ? "" : val;
                            valid = valid.equals("null") ? "" : valid;
                            desc = desc.equals("null") ? "" : desc;
                            talk = talk.equals("null") ? "" : talk;

                            value.add(val);
                            validity.add(valid);
                            details.add(desc);
                            talktime.add(talk);
                        }
                        // PlanRow takes the lists in the order validity, talktime, value, details.
                        // An empty plans array still gives an adapter and an empty, visible list.
                        PlanRow planRow = new PlanRow(getActivity(), validity, talktime, value, details);
                        planListView.setAdapter(planRow);
                        planListView.setVisibility(ListView.VISIBLE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure, including a missing field in a single plan, drops the whole
                        // response. The lists may be partly filled, but no adapter is set.
                        Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please try after some time", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The closed spinner uses ArrayAdapter's own row view. Dropdown rows are inflated through the
     * helper, so they follow whatever theme the spinner passes to setDropDownViewTheme.
     */
    private static class PlanTypeAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public PlanTypeAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as it is; only its text is replaced below.
            if (convertView == null) {
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mDropDownHelper.getDropDownViewTheme();
        }
    }
}
