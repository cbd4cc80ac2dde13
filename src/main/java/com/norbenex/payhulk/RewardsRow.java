/*
 * Shows a list of rewards and runs the redeem request for any of them. Each row has an image, a
 * message, a coin minimum, and redeem and share buttons. Callers fill four parallel lists through
 * setNewData, and getView reads all four at the same position, loading the image from the server's
 * rewards image folder through ImageLoader. Redeem posts the row's id with the stored token in a
 * background task, then sends the user to login, verification or the blocked screen, or shows a
 * toast, depending on the reply. Share sends the row's message and a copy of the reward image
 * through the system chooser.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsRow extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * Four parallel lists with one entry per reward: index i of each list describes the same row.
     * getCount reads only rew_id's size, so all four lists must grow together.
     */
    private ArrayList<String> rew_id;
    private ArrayList<String> rew_img;
    private ArrayList<String> rew_msg;
    private ArrayList<String> min_coins;

    Typeface custom_font;

    ImageLoader imageLoader;

    public RewardsRow(Activity context) {
        super(context, R.layout.row_rewards);

        this.context = context;
        this.rew_id = new ArrayList<>();
        this.rew_img = new ArrayList<>();
        this.rew_msg = new ArrayList<>();
        this.min_coins = new ArrayList<>();

        this.custom_font = Typeface.createFromAsset(context.getAssets(),  "fonts/Montserrat-Regular.ttf");

        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return this.rew_id.size();
    }

    /**
     * Builds the row for a position from the four lists. The tags set on the two buttons carry the
     * reward id and the message into their click handlers.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.row_rewards, null, true);

        TextView rew_msgView = (TextView) rowView.findViewById(R.id.rew_msg);
        rew_msgView.setTypeface(custom_font);
        ImageView rew_imageView = (ImageView) rowView.findViewById(R.id.rew_img);

        TextView min_coinsView = (TextView) rowView.findViewById(R.id.min_coins);
        min_coinsView.setTypeface(custom_font);
        TextView redeem_btnView = (TextView) rowView.findViewById(R.id.redeem_btn);
        TextView share_btnView = (TextView) rowView.findViewById(R.id.share_btn);

        // The URL is the host, then the rewards image folder, then the stored file name. For
        // example, a stored name "a.png" gives host + "public/images/rewards/a.png".
        String image_url = Constants.PAYHULK_HOST_ADDRESS + "public/images/rewards/" + rew_img.get(position);
        imageLoader.displayImage(image_url, rew_imageView);
        rew_msgView.setText(rew_msg.get(position));
        min_coinsView.setText(min_coins.get(position));

        redeem_btnView.setTag(rew_id.get(position));
        redeem_btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the reward id set just above, and doRedeem sends it from a
                // background thread.
                new doRedeem().execute(v.getTag().toString());

            }
        });

        share_btnView.setTag(rew_msg.get(position));
        share_btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image URL is rebuilt here exactly as in the lines above, so ImageLoader can
                // find the file it keeps for that URL. The position is the final parameter this
                // listener captures.
                shareButtonAction(v.getTag().toString(), Constants.PAYHULK_HOST_ADDRESS + "public/images/rewards/" + rew_img.get(position));
            }
        });

        return rowView;

    }

    /**
     * Appends to the rows already held rather than replacing them. The four argument lists must
     * have equal length, and this method does not call notifyDataSetChanged.
     */
    public void setNewData(ArrayList<String> rew_id, ArrayList<String> rew_img, ArrayList<String> rew_msg, ArrayList<String> min_coins) {
        this.rew_id.addAll(rew_id);
        this.rew_img.addAll(rew_img);
        this.rew_msg.addAll(rew_msg);
        this.min_coins.addAll(min_coins);
    }

    public void shareButtonAction(String rew_msg, String url) {
        // Looks up the file ImageLoader keeps for this URL. Only the file's name is used below to
        // build the shared path.
        File f = imageLoader.getImageFile(url);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download the app and become a Payhulk");
        String shareMessage = "Download the Payhulk App & "+ rew_msg + " in rewards\n\n#PayhulkBano" + "\n\nhttps://play.google.com/store/apps/details?id=com.norbenex.payhulk";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // Shares the copy of the cached reward image kept under the app's folder on external storage
        File root = Environment.getExternalStorageDirectory();
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(root.getAbsolutePath() + "/Payhulk/" + f.getName())));
        // Lets the app the user picks read the attached image stream.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Redeems one reward in the background. onPreExecute reads the token on the UI thread before
     * doInBackground puts it in the request.
     */
    private class doRedeem extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog pDialog;
        SharedPreferences pref;

        String token;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RewardsRow.this.getContext());
            pDialog.setMessage("Redeeming...");
            pDialog.setIndeterminate(false);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);

            pref = RewardsRow.this.getContext().getSharedPreferences("PayhulkPref", Context.MODE_PRIVATE);
            token = pref.getString("token", "");

            pDialog.show();
        }

        protected JSONObject doInBackground(String... params) {
            String rid = params[0];

            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                json.put("rid", rid);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Posts {"token", "rid"} as JSON to the doRedeem endpoint. The reply may be null, and
            // onPostExecute checks for that.
            return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + "doRedeem", "POST", json);
        }

        protected void onPostExecute(JSONObject json_data) {
            super.onPostExecute(json_data);

            pDialog.dismiss();

            String status;

            // A null reply only closes the dialog and shows no message.
            if(json_data != null) {
                try {
                    // If the key "isValid" is present, whatever its value, this screen closes and
                    // login opens.
                    if (json_data.has("isValid")) {
                        RewardsRow.this.context.finish();

                        Intent loginIntent = new Intent(RewardsRow.this.context, LoginActivity.class);
                        RewardsRow.this.context.startActivity(loginIntent);
                    } else {
                        // getString throws when either key is absent. The catch below asks to try
                        // later.
                        String verified = json_data.getString("verified");
                        String blocked = json_data.getString("blocked");

                        // verified is checked before blocked. A reply with verified "0" and
                        // blocked "1" therefore goes to verification.
                        if (verified.equals("0")) {
                            RewardsRow.this.context.finish();

                            Intent verifyIntent = new Intent(RewardsRow.this.context, VerifyActivity.class);
                            RewardsRow.this.context.startActivity(verifyIntent);
                        } else if (blocked.equals("1")) {
                            RewardsRow.this.context.finish();

                            // commit writes synchronously, so the token and login keys are already
                            // removed when BlockedActivity starts.
                            pref.edit().remove("token").remove("isLogged").remove("logged_email").commit();

                            Intent blockedIntent = new Intent(RewardsRow.this.context, BlockedActivity.class);
                            RewardsRow.this.context.startActivity(blockedIntent);
                        } else {
                            status = json_data.getString("status");

                            // Any status other than "true" is reported as not enough coins. A
                            // missing status throws to the catch instead.
                            if ("true".equals(status))
                                Toast.makeText(RewardsRow.this.getContext().getApplicationContext(), "Successfully Redeemed", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(RewardsRow.this.getContext().getApplicationContext(), "You don't have enough coins", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RewardsRow.this.getContext().getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
