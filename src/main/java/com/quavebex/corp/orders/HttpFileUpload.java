/*
 * Uploads one file as a single-part multipart/form-data POST and, on HTTP 200, reports the
 * matching sync record through GeoSyncClient. The constructor only stores the target URL, file
 * name, record and context. The transfer happens in upload, which takes an already opened
 * FileInputStream and closes it, along with the connection's streams, on every path. run is empty,
 * so handing an instance to a thread sends nothing. upload must be called directly, and because it
 * blocks for the whole request, Android requires it to be called off the main thread.
 */
package com.quavebex.corp.orders;

import timber.log.Timber;

import android.content.Context;

import com.quavebex.util.MscUtils;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.records.SyncRecord;
import app.sync.remote.GeoSyncClient;

public class HttpFileUpload implements Runnable{
    URL connectURL;
    String fileName;
    SyncRecord event;
    Context context;
    FileInputStream fileStream = null;

    public HttpFileUpload(String urlString, String vFilename, SyncRecord e, Context con){
        // Records the running method in the shared static appPedidos.currentMethod; upload
        // overwrites it in turn.
        appPedidos.currentMethod = "HttpFileUpload.HttpFileUpload(String urlString, String vFilename, evento e, Context con)";
        try{
            connectURL = new URL(urlString);
            event=e;
            fileName=vFilename;
            context=con;
        }
        catch(Exception ex){
            Timber.e(ex);
        }
    }

    @Override
    public void run() {}

    public void upload(FileInputStream fStream){
        fileStream = fStream;
        appPedidos.currentMethod = "HttpFileUpload.Sending()";
        String existingFileName = fileName;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;

        try
        {
            Timber.d("Starting Http File Sending to URL", new Object[0]);

            // Open a HTTP  connection to  the URL
            conn = (HttpURLConnection) connectURL.openConnection();
            // Allow Inputs
            conn.setDoInput(true);
            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached copy.
            conn.setUseCaches(false);
            // Use a post method.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");

            // The boundary ***** set here must match the separator written before the file and the
            // closing --*****-- written after it.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ "*****");

            dos = new DataOutputStream( conn.getOutputStream() );

            dos.writeBytes("--" + "*****" + "\r\n");
            // The single part is named uploadedfile and carries the stored file name. No
            // Content-Type header is written for the part.
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + existingFileName + "\""
                    + "\r\n");
            dos.writeBytes("\r\n");

            Timber.d("Headers are written", new Object[0]);

            // create a buffer of maximum size

            int bytesAvailable = fileStream.available();
            int maxBufferSize = 1024;
            // Each chunk is whatever available() reports, capped at 1024 bytes. For example, a
            // 2500-byte file goes out as 1024, 1024 and 452 bytes. When available() then reports
            // 0, the read asks for 0 bytes, gets 0, and the loop ends. If available() is 0 from
            // the start, no file bytes are sent.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...

            int bytesRead = fileStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0)
            {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileStream.read(buffer, 0, bufferSize);
            }

            // send multipart form data necesssary after file data...

            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");

            // close streams
            fileStream.close();

            dos.flush();

            // Response code from the server
            int serverResponseCode = conn.getResponseCode();
            Timber.d("File Sent, Response: %s", String.valueOf(conn.getResponseCode()));

            is = conn.getInputStream();

            // The reply body is read byte by byte only for the debug log. The outcome depends on
            // the status code and on sendGeoPhotos, never on this text.
            StringBuffer responseBuffer = new StringBuffer();
            int ch;

            while( (ch = is.read()) != -1)
            {
                responseBuffer.append((char)ch);
            }

            Timber.d(responseBuffer.toString(), new Object[0]);
            dos.close();
            // The event is reported and leaves the pending events only on status 200 and a true result from
            // sendGeoPhotos. Otherwise it stays unsent.
            if(serverResponseCode == 200){
                // The application object must be an appPedidos for this cast to work. The photo is
                // named to the server by the path img/eventos/ plus the file name.
                GeoSyncClient server = new GeoSyncClient((appPedidos) context.getApplicationContext());
                if(server.sendGeoPhotos("img/eventos/" + fileName, event.getName(), event.getCode(), event.getDescription(), event.getType(), event.getValue(), "SendEvento", context)){
                    ((appPedidos) context.getApplicationContext()).getEventStore().deleteEvent(event.getId());
                }
            }

        }
        catch (MalformedURLException ex){
            Timber.e(ex);
        }

        catch (IOException ioe){
            // Network and stream failures are only logged here. The record then stays pending,
            // just as it does after a non-200 status.
            Timber.e(ioe);
        }
        finally {
            // This block runs on both success and failure, closing the response, request and file
            // streams and then dropping the connection.
            MscUtils.closeQuietly(is);
            MscUtils.closeQuietly(dos);
            MscUtils.closeQuietly(fileStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
