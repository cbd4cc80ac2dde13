package com.norbenex.payhulk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads server images off the UI thread into Environment.getExternalStorageDirectory()/Payhulk
 * and shows them. A file already in that folder is shown without a new download. Sharing code
 * rebuilds the cached path from getImageFile(url).getName(), so the folder must stay the same.
 */
public class ImageLoader {

    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Payhulk");
        cacheDir.mkdirs();
    }

    /**
     * The cached file of url, named by the url's hash; it exists once the image was downloaded.
     */
    public File getImageFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    public void displayImage(String url, ImageView imageView) {
        new loadImage(imageView).execute(url);
    }

    private class loadImage extends AsyncTask<String, Integer, Bitmap> {
        private final ImageView imageView;

        loadImage(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            File file = getImageFile(urls[0]);
            try {
                if (!file.exists()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    InputStream in = connection.getInputStream();
                    File part = new File(cacheDir, file.getName() + ".part");
                    FileOutputStream out = new FileOutputStream(part);
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                    part.renameTo(file);
                }
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
