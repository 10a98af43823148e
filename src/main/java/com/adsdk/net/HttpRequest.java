/*
 * Builds the request URL from a base and optional parameters, downloads it in a new AsyncTask, and
 * hands the body to the callback along with the requestCode given at construction, so one Callback
 * can tell several requests apart. execute starts an AsyncTask, so it must be called on the main
 * thread, and each call runs its own download. The callback gets an empty string both on failure
 * and for an empty 200 body.
 */
package com.adsdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.adsdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One GET request: the body is read on a background thread and handed to the callback on the
 * main thread; a failed request hands over an empty string.
 */
public class HttpRequest {
    private final Callback<String> callback;
    private final int requestCode;

    public HttpRequest(Callback<String> callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * params, when not null, are added to the query; useCaches lets the connection answer from
     * the HTTP cache.
     */
    public void execute(Context context, String url, Map<String, String> params, final boolean useCaches) {
        String query = url;
        if (params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            query = builder.build().toString();
        }
        // A final copy, since the anonymous task can't capture the reassigned query.
        final String fullUrl = query;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return download(fullUrl, useCaches);
            }

            @Override
            protected void onPostExecute(String body) {
                callback.onResponse(body, requestCode);
            }
        }.execute();
    }

    private static String download(String url, boolean useCaches) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(useCaches);
            // Each timeout is 15 s; the read limit applies to every wait for data, not to the
            // whole body.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200, including other 2xx codes such as 204, returns an empty body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        } finally {
            // Runs on every return path, including the early non-200 one.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
