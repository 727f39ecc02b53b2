/*
 * Downloads an APK over HTTP on a background thread into the app's private files directory as
 * update.apk, holding a wake lock while it runs. The constructor takes the progress bar and
 * percentage label that the UI-thread callbacks drive: onPreExecute shows them, onProgressUpdate
 * makes the bar determinate and writes "N %", and onPostExecute hides them again. doInBackground
 * returns null on success or a text describing the failure. onPostExecute turns a non-null result
 * into a toast and the label text "Error", which a text watcher on that label can react to.
 */
package com.quavebex.vas.corp.update.apk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.MscUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    ProgressBar progressBar;
    TextView percentView;


    public ApkDownloadTask(Context context, ProgressBar mProgressDialog, TextView tvPorcentaje) {
        appPedidos.currentMethod = "clsATDescarga.clsATDescarga(Context context, ProgressBar mProgressDialog, TextView tvPorcentaje)";

        this.context = context;

        // The bar stays indeterminate until the first progress value arrives, and that happens
        // only when the server reports a content length.
        mProgressDialog.setIndeterminate(true);
        this.progressBar = mProgressDialog;
        this.percentView = tvPorcentaje;

    }

    @Override
    protected String doInBackground(String... sUrl) {
        appPedidos.currentMethod = "clsATDescarga.doInBackground(String... sUrl)";

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Released in the finally block, so every return path below gives it up, including the
        // error and cancel returns.
        PowerManager.WakeLock mWakeLock = MscUtils.acquireWakeLock(this.context.getApplicationContext());
        File outputFile = new File(this.context.getFilesDir(), "update.apk");
        // Removes a file left from an earlier run; openFileOutput below writes to the same name in
        // the same directory.
        if (outputFile.exists()) {
            outputFile.delete();
        }


        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returning this text makes onPostExecute show it as an error, so an error page is
                // never saved as the APK.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // From Android N the file is opened private, and the install screen hands it over
            // through a content URI. The older branch opens it world-readable, matching the plain
            // file URI used on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                output = this.context.openFileOutput("update.apk", Context.MODE_PRIVATE);
            } else {
                output = this.context.openFileOutput("update.apk", Context.MODE_WORLD_READABLE);
            }

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop when the task has been cancelled
                if (isCancelled()) {
                    // Leaves through finally, so the streams, connection and wake lock are still
                    // released.
                    return null;
                }
                // total is a long, so total * 100 cannot overflow for large files. For example,
                // 2048 of 8192 bytes publishes 25, and an unknown length of -1 publishes nothing.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, becomes the result string
            // instead of propagating.
            String stringException = e.toString();
            return stringException;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {

            }

            if (connection != null)
                connection.disconnect();


            if (mWakeLock != null) mWakeLock.release();
        }
        return null;
    }


    @Override
    protected void onPreExecute() {
        appPedidos.currentMethod = "clsATDescarga.onPreExecute()";

        super.onPreExecute();

        progressBar.setVisibility(View.VISIBLE);
        percentView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        appPedidos.currentMethod = "clsATDescarga.onProgressUpdate(Integer... progress)";

        super.onProgressUpdate(progress);

        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(progress[0]);
        percentView.setText(progress[0] + " %");


    }

    @Override
    protected void onPostExecute(String result) {
        appPedidos.currentMethod = "clsATDescarga.onPostExecute(String result)";

        progressBar.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);

        if (result != null)
        {
            // Only the error path changes the label after hiding it; on success both views stay
            // gone.
            Toast.makeText(context, "Error de Descarga: \n" + result, Toast.LENGTH_LONG).show();

            percentView.setText("Error");
            percentView.setVisibility(View.VISIBLE);

        }
    }
}
