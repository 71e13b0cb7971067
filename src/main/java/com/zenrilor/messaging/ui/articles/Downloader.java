package com.zenrilor.messaging.ui.articles;

import android.util.Log;

import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies what a URL returns (a blog or news feed) into an already opened file stream, on the
 * calling thread, and closes the stream. Call it off the main thread.
 */
public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * A failed download is only logged; the file then holds whatever was written before the
     * failure.
     */
    public static void DownloadFromUrl(String url, FileOutputStream fos) {
        try {
            download(url, fos);
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
        }
    }

    /**
     * The listener gets onSuccess with the URL once the whole response is in the file, or
     * onFailure with the error text.
     */
    public static void DownloadFromUrl(String url, FileOutputStream fos, GeneralResponseListener listener) {
        try {
            download(url, fos);
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
            if (listener != null) {
                listener.onFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            return;
        }
        if (listener != null) {
            listener.onSuccess(url);
        }
    }

    private static void download(String url, FileOutputStream fos) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Only a 2xx reply is a feed; an error page would be parsed as an empty feed.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            }
            fos.flush();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                fos.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the feed file failed", e);
            }
        }
    }
}
