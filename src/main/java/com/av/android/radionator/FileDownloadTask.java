/*
 * Downloads a URL to a local file on a background thread, then on the main thread extracts a zip
 * archive from the app's files directory and reloads the station list. doInBackground reads the
 * source URL from sUrl[0] and the target path from sUrl[1] and returns null on success or an error
 * text. onPostExecute acts only when a listener is set, and it opens the fixed name "abc.def" in
 * the files directory, so the target path must be that file for the new download to be extracted.
 */
package com.av.android.radionator;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.player.EventLog;
import app.player.StationRepository;

public class FileDownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Only checked for null; none of its methods are called.
     */
    public DownloadListener listener;

    public interface DownloadListener {
    }

    public FileDownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

            input = connection.getInputStream();
            output = new FileOutputStream(sUrl[1]);

            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // Any exception becomes the result text, which marks the download as failed.
            return e.toString();
        } finally {
            // The output is closed before the input, close errors are ignored, and the connection
            // is released even after an early return.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }

            if (connection != null) connection.disconnect();
        }

        return null;
    }

    @Override
    public void onPostExecute(String result) {
        if (listener != null) {
            if (result == null) {
                File pathFile = new File(MainActivity.appContext.getFilesDir(), "abc.def");
                String path = pathFile.toString();
                // The archive is extracted into the files directory itself.
                String outputPath = MainActivity.appContext.getFilesDir().toString();
                try {
                    net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(path);
                    // The password is set only when zipFile.isEncrypted() is true.
                    if (zipFile.isEncrypted()) zipFile.setPassword("YOUR_ZIP_PASSWORD".toCharArray());
                    zipFile.extractAll(outputPath);
                    // The stations are reloaded only when the station view model exists.
                    if (MainActivity.stationViewModel != null && MainActivity.appContext != null)
                        StationRepository.getInstance(MainActivity.appContext).reload();
                } catch (net.lingala.zip4j.exception.ZipException e) {
                    EventLog.log(MainActivity.appContext, MainActivity.appContext.getString(R.string.ErrorWithDownloadOfStationList) + ": " + e.getMessage());
                }
            } else {
                // A failed download logs a fixed message; the error text returned by
                // doInBackground is not logged.
                String message = MainActivity.appContext.getString(R.string.ErrorWithDownloadOfStationList);
                EventLog.log(MainActivity.appContext, message);
            }
        }
    }
}
