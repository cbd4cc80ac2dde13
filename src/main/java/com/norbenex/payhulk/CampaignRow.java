/*
 * Adapter for the campaign list that puts a fixed header row at position 0 and one campaign row
 * for each stored entry after it. Campaign data lives in five parallel lists that are read at the
 * same index, so row n shows entry n - 1 of each list. CampaignsActivity appends each page through
 * setNewData and then calls notifyDataSetChanged. The header's link opens CampaignHowActivity.
 * Each row's share button builds an ACTION_SEND chooser that carries the campaign name and the
 * file name of its image.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import static com.norbenex.payhulk.Constants.PACKAGE_NAME;
import static com.norbenex.payhulk.Constants.PAYHULK_HOST_ADDRESS;

public class CampaignRow extends ArrayAdapter<String> {

    private Activity context;
    /**
     * The five lists must stay the same length. getView reads index position - 1 from each of
     * them, and a shorter list would throw IndexOutOfBoundsException for the last rows.
     */
    private ArrayList<String> camp_id;
    private ArrayList<String> camp_code;
    private ArrayList<String> camp_img;
    private ArrayList<String> camp_name;
    private ArrayList<String> camp_msg;
    Typeface custom_font;
    AlertDialog alert;
    ImageLoader imageLoader;
    String sharecamp_name=null;

    public CampaignRow(Activity context) {
        super(context, R.layout.row_campaign);
        this.context = context;
        camp_id = new ArrayList<>();
        camp_code = new ArrayList<>();
        camp_img = new ArrayList<>();
        camp_name = new ArrayList<>();
        camp_msg = new ArrayList<>();
        // The font is created once here and shared by every row, so it is not loaded from assets
        // again on each getView call.
        custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
        imageLoader = new ImageLoader(context);
    }

    // One extra row for the header at position 0
    @Override
    public int getCount() {
        return camp_id.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View rowView;
        // The header row reads no campaign data, which is why every data row below subtracts one
        // from its position.
        if (position == 0) {
            rowView = inflater.inflate(R.layout.row_top_campaign, null, true);

            TextView we_can = (TextView) rowView.findViewById(R.id.we_can);
            we_can.setTypeface(custom_font);

            final TextView how_this = (TextView) rowView.findViewById(R.id.how_this);
            how_this.setTypeface(custom_font);
            how_this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent howIntent = new Intent(context, CampaignHowActivity.class);
                    context.startActivity(howIntent);
                }

            });

        } else {
            rowView = inflater.inflate(R.layout.row_campaign, null, true);

            ImageView camp_imageView = (ImageView) rowView.findViewById(R.id.camp_img);
            TextView camp_nameView = (TextView) rowView.findViewById(R.id.camp_name);
            camp_nameView.setTypeface(custom_font);
            TextView camp_msgView = (TextView) rowView.findViewById(R.id.camp_msg);
            camp_msgView.setTypeface(custom_font);
            TextView camp_codeView = (TextView) rowView.findViewById(R.id.camp_code);
            TextView share_btnView = (TextView) rowView.findViewById(R.id.share_btn);

            // The row position is shifted past the header, so position 3 reads entry 2, the third
            // campaign. Its image is then fetched from the server's campaigns folder by its stored
            // file name.
            imageLoader.displayImage(PAYHULK_HOST_ADDRESS+"public/images/campaigns/"+camp_img.get(position - 1), camp_imageView);

            camp_nameView.setText(camp_name.get(position - 1));
            camp_msgView.setText(camp_msg.get(position - 1));
            camp_codeView.setText("Code - " + camp_code.get(position - 1));

            // The name travels to the click handler as the button's tag, while the image URL comes
            // from the captured final position; both refer to the same entry.
            share_btnView.setTag(camp_name.get(position - 1));

            share_btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    shareButtonAction(view.getTag().toString(), PAYHULK_HOST_ADDRESS+"public/images/campaigns/" + camp_img.get(position - 1));
                }
            });
        }

        return rowView;
    }

    /**
     * The image URL is handed to ImageLoader only to get a File, and only that file's name is
     * used. The stream attached below points at that name inside the Payhulk folder of external
     * storage. The message text joins the campaign name, a hashtag and a store link built from
     * PACKAGE_NAME.
     */
    public void shareButtonAction(String cmpname, String imageurl) {
        File f = imageLoader.getImageFile(imageurl);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download the app and become a Payhulk");
        String shareMessage = "Download the Payhulk App & Join " + cmpname + "\n\n#PayhulkBano\n\nhttps://play.google.com/store/apps/details?id=" + PACKAGE_NAME;


        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        File root = Environment.getExternalStorageDirectory();

        // Share the cached copy of the campaign image
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(root.getAbsolutePath() + "/Payhulk/" + f.getName())));

        // The flag lets the app chosen in the chooser read the attached file URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Wrapping the intent in a chooser makes the user pick the target app each time, titled
        // "Share via".
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Appends rather than replaces, so passing the same page twice lists those campaigns twice.
     * The five arguments must have equal lengths to keep the lists aligned. The adapter is not
     * notified here, so the caller must call notifyDataSetChanged afterwards.
     */
    public void setNewData(ArrayList<String> camp_id, ArrayList<String> camp_code, ArrayList<String> camp_img, ArrayList<String> camp_name, ArrayList<String> camp_msg) {

        this.camp_id.addAll(camp_id);
        this.camp_code.addAll(camp_code);
        this.camp_img.addAll(camp_img);
        this.camp_name.addAll(camp_name);
        this.camp_msg.addAll(camp_msg);
    }
}
