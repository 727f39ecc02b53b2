/*
 * Storage and HTTP helpers for survey media. Static methods check whether external storage is
 * mounted, report free space in MB, create folders, and test for or delete files. downloadFile
 * fetches baseUrl + filename with GET into a folder, and uploadFile sends a local file as a
 * multipart POST. uploadFile reads the Context given to the second constructor to get a wake lock,
 * so it needs an instance built with one. Both transfers report the outcome as a boolean instead
 * of throwing.
 */
package com.quavebex.encuestasV2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.util.MscUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileManager
{
    public FileManager() {
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Measures the app files dir on API 29+ or the external storage root before that when storage
     * is mounted, and the system root directory when it is not. The result is free bytes divided
     * by 1 MiB, rounded down: 4096-byte blocks with 51200 free give 209715200 bytes, which is 200
     * MB.
     */
    public static long getFreeSpaceMb() {
        StatFs stat;
        if (isExternalStorageMounted()) {
            if (Build.VERSION.SDK_INT >= 29) {
                stat = new StatFs(appPedidos.instance.getFilesDir().getAbsolutePath());
            }
            else {
                stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }
        else {
            stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        }

        // The long getters exist from API 18. Older devices use the int getters, cast to long
        // before multiplying so the product cannot overflow an int.
        return Build.VERSION.SDK_INT >= 18
            ? stat.getBlockSizeLong() * stat.getFreeBlocksLong() / (1024 * 1024)
            : (long)stat.getBlockSize() * (long)stat.getFreeBlocks() / (1024 * 1024);
    }

    /**
     * Tries every path even after a failure and returns false if any folder could not be made. A
     * path that already exists counts as success, and a call with no arguments returns true.
     */
    public static boolean createDirectories(String... pathnames) {
        boolean success = true;
        for (String pathname : pathnames) {
            File dir = new File(pathname);
            if (!dir.exists() && !dir.mkdirs())
                success = false;
        }
        return success;
    }

    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * A missing file counts as deleted and returns true. The result is false only when the file
     * exists and delete fails.
     */
    public static boolean deleteFile(String folderPath, String filename) {
        File file = new File(folderPath, filename);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * The URL is baseUrl followed directly by filename with no separator, so any "/" between them
     * must already end baseUrl. The folder is created first, and its result is not checked here.
     */
    public boolean downloadFile(String filename, String folderPath, String baseUrl) {
        boolean success = true;
        createDirectories(folderPath);

        URL url = null;
        try {
            url = new URL(baseUrl + filename);
        }
        catch (MalformedURLException ex) {
            // A malformed URL makes the method return false without opening a connection.
            success = false;
        }

        if (url != null) {
            try {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                File file = new File(folderPath, filename);
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies the response body in 1 KB chunks until the stream reports its end.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
            }
            catch (Exception ex) {
                // On any failure while connecting or copying, the partly written file is deleted,
                // so a truncated download is not left looking complete.
                deleteFile(folderPath, filename);
                success = false;
            }
        }

        return success;
    }

    public FileManager(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Posts localFile to baseUrl + "?fn=" + filename as a single multipart part named
     * "uploadedfile". Returns false if the file does not exist or anything in the transfer throws,
     * and true once the server response has been fully read.
     */
    public boolean uploadFile(String filename, String localFile, String baseUrl) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        boolean fileFound = fileExists(localFile);

        if (fileFound) {
            // Keeps the device awake during the transfer; the finally block releases it whether or
            // not the upload succeeds, and tolerates null.
            PowerManager.WakeLock wl = MscUtils.acquireWakeLock(context.getApplicationContext());

            try {
                FileInputStream fileInputStream = new FileInputStream(localFile);

                // The server receives the target name twice: in the fn query parameter and in the
                // part's Content-Disposition filename.
                String searchParams = "?fn=" + filename;
                String upLoadServerUri = baseUrl + searchParams;

                URL url = new URL(upLoadServerUri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                // Multipart framing: a boundary line, the part header and a blank line come first,
                // then the raw file bytes, then CRLF and the closing boundary with its trailing
                // "--".
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filename + "\"" + lineEnd);
                dos.writeBytes(lineEnd);

                // Each read is sized from what the stream reports as available, capped at 1024
                // bytes.
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                int totalBytes = bytesAvailable;
                int totalProgressRead = 0;

                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    int progress = (int) (((float) bytesRead / totalBytes) * 100);
                    totalProgressRead += progress;

                    if (totalProgressRead == 100) {
                        totalProgressRead = 99;
                    }
                }

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                fileInputStream.close();
                dos.flush();

                // The response body is read one byte at a time and each byte is appended as one
                // char.
                InputStream is = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                int ch;
                while ((ch = is.read()) != -1) {
                    sb.append((char) ch);
                }

                String serverResponse = sb.toString();
                PollUtils.join(new String[] { "FileManager.upload: ", serverResponse });
                dos.close();
            }
            catch (Exception e) {
                // Any exception makes the result false. This includes the IOException that
                // getInputStream throws for an HTTP status of 400 or above.
                fileFound = false;
            }
            finally {
                if (wl != null) {
                    wl.release();
                }
            }
        }

        return fileFound;
    }
}
