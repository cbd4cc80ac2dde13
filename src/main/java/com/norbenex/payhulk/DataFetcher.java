package com.norbenex.payhulk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Talks to the app's server. Both calls block, so they run inside an AsyncTask's doInBackground.
 * Any failure, from the connection to the parse of the reply, gives null.
 */
public class DataFetcher {

    /**
     * Sends json as the request body with the given method and returns the reply as a JSONObject.
     */
    public JSONObject getJSONFromUrl(String url, String method, JSONObject json) {
        return request(url, method, "application/json; charset=UTF-8", json.toString());
    }

    /**
     * Posts a form of the token and the image, which the caller has already URL-encoded.
     */
    public JSONObject doImageUpload(String url, String token, String encodedImage) {
        try {
            String form = "token=" + URLEncoder.encode(token, "UTF-8") + "&image=" + encodedImage;
            return request(url, "POST", "application/x-www-form-urlencoded", form);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject request(String url, String method, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
