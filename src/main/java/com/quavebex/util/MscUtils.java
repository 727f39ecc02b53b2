/*
 * Static helpers for an Android orders app, plus one instance-based image pipeline. scaleBitmap
 * reads the camera quality preference, resizes the photo and stores the matching size and JPEG
 * quality in instance fields; compressImage then passes them to ImageCompressor. Text records are
 * appended by writeFileToObb into a per-user module folder; sendFilesInDir later walks that
 * folder, and sendFile uploads each file as a multipart POST, deletes it when the server answers
 * "1", and records the traffic through recordUsage. Every path helper switches on Android Q
 * between the app's files dir and the external storage root. A SQLite consecutive counter is
 * cached in a static field backed by the MSC_PREF preferences.
 */
package com.quavebex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.location.ObbFileFilter;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServSendErrors;
import com.quavebex.entidades.ContactInfo;
import com.quavebex.entidades.Etiquetas;
import com.quavebex.util.camera.CameraActivity;
import com.quavebex.util.camera.ImageQuality;
import com.quavebex.util.image.ImageCompressor;

import corp.msc.pro.R;

import app.db.OrderDatabase;
import app.db.UsageRepository;
import app.codec.Base64Codec;
import app.records.LocationSnapshot;
import logging.core.Logger;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Holds instance state used only by the image methods, next to static helpers. The image path
 * needs an instance because scaleBitmap writes the size and quality fields that compressImage then
 * reads.
 */
public class MscUtils {
    /**
     * In-memory copy of the consecutivoSQLite preference. 0 means not yet loaded, and that is the
     * only case in which loadSqliteConsecutive reads the preference.
     */
    private static int sqliteConsecutive = 0;
    public static int pendingCount = 0;
    /**
     * These defaults equal the BAJA_RESOLUCION profile. scaleBitmap overwrites all five fields on
     * every call, so they always reflect the last scale done by this instance.
     */
    private int jpegQuality = 50;
    private int targetHeight = 640;
    private int targetWidth = 480;
    /**
     * Field initializers run in order, so these start at 640 and 480. They are the exact sizes of
     * the scaled bitmap, separate from the maximum sizes handed to the compressor.
     */
    private int longSide = targetHeight;
    private int shortSide = targetWidth;

    /**
     * Reads cam_quality_imagen from the com.desmond.squarecamera preferences and maps 1, 2 and 3
     * to the high, good and regular profiles. Any other value, including the default, falls back
     * to BAJA_RESOLUCION. The chosen profile sets the quality fields before the bitmap is resized.
     */
    private Bitmap scaleBitmap(Context context, Bitmap bit) {

        SharedPreferences pref = context.getSharedPreferences("com.desmond.squarecamera", Context.MODE_PRIVATE);
        int quality = ImageQuality.BAJA_RESOLUCION.getValue();
        if (pref != null) {
            quality = pref.getInt("cam_quality_imagen", quality);
        }
        ImageQuality calidad = ImageQuality.BAJA_RESOLUCION;
        switch (quality) {
            case 1:
                calidad = ImageQuality.ALTA_RESOLUCION;
                break;
            case 2:
                calidad = ImageQuality.BUENA_RESOLUCION;
                break;
            case 3:
                calidad = ImageQuality.REGULAR_RESOLUCION;
                break;

        }
        // Each profile sets all five fields, so no value is left over from an earlier call with a
        // different profile.
        switch (calidad) {
            case ALTA_RESOLUCION:
                jpegQuality = 90;
                targetHeight = 816;
                targetWidth = 612;
                shortSide = 768;
                longSide = 1024;
                break;
            case BUENA_RESOLUCION:
                jpegQuality = 80;
                targetHeight = 816;
                targetWidth = 612;
                shortSide = 600;
                longSide = 800;
                break;
            case REGULAR_RESOLUCION:
                jpegQuality = 70;
                targetHeight = 800;
                targetWidth = 600;
                shortSide = 480;
                longSide = 640;
                break;
            case BAJA_RESOLUCION:
                jpegQuality = 50;
                targetWidth = 480;
                targetHeight = 640;
                shortSide = 400;
                longSide = 600;
                break;
        }

        // Portrait is the default box. Only a bitmap strictly wider than tall swaps to landscape,
        // so a square image gets the portrait box.
        int width = shortSide;
        int height = longSide;
        if (bit.getWidth() > bit.getHeight()) {
            height = shortSide;
            width = longSide;
        }
        // The aspect ratio is not kept; the output is exactly the box. With BUENA, a 4000x3000
        // landscape photo becomes 800x600, and a 3000x3000 square becomes 600x800.
        return Bitmap.createScaledBitmap(bit, width, height, true);
    }

    /**
     * Java evaluates arguments left to right, so scaleBitmap runs and updates targetWidth,
     * targetHeight and jpegQuality before those fields are read as the later arguments. Moving the
     * scale call after them would pass the previous call's values.
     */
    public File compressImage(Context context, Bitmap bitmap, String pathDestino, String filename) {

        return compressImage(context, scaleBitmap(context, bitmap), pathDestino, filename, Bitmap.CompressFormat.JPEG, targetWidth, targetHeight, jpegQuality);
    }

    /**
     * Returns the file written by ImageCompressor into pathDestino. Any exception prints its stack
     * trace and returns null, so callers must check for null. The size and quality parameters
     * shadow the instance fields of the same names.
     */
    public File compressImage(Context context, Bitmap bitmap, String pathDestino, String filename, Bitmap.CompressFormat CompressFormat, int targetWidth, int targetHeight, int compressQuality) {

        Bitmap bit;
        try {
            // Only PNG skips the resize. JPEG and any other format are first fitted to the quality
            // profile's box.
            if (!CompressFormat.equals(Bitmap.CompressFormat.PNG))
                bit = MscUtils.this.scaleBitmap(context, bitmap);
            else
                bit = bitmap;
            ImageCompressor compressor = new ImageCompressor(context);
            compressor.setMaxWidth(targetWidth);
            compressor.setMaxHeight(targetHeight);
            compressor.setQuality(compressQuality);
            compressor.setCompressFormat(CompressFormat);
            compressor.setDestinationDirectory(pathDestino);
            return compressor.compressToFile(bit, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the module name, id and submodule under fixed keys. The screen reading them back must
     * use the same key strings.
     */
    public static void putModuleExtras(Bundle b, String nombreModulo, int idModulo, int subModulo) {
        b.putString("nombreModulo", nombreModulo);
        b.putInt("idModulo", idModulo);
        b.putInt("subModulo", subModulo);
    }

    /**
     * Returns the LocationSnapshot that AppComponents.location builds for the given context.
     */
    public static LocationSnapshot getDbHelper(Context context) {
        return AppComponents.location.getLocationInfo(context);
    }

    /**
     * Returns the cached counter without reading preferences. It stays 0 until
     * loadSqliteConsecutive or saveSqliteConsecutive has run in this process.
     */
    public static int getSqliteConsecutive() {
        return sqliteConsecutive;
    }

    /**
     * Reads the SQLiteDescargado flag from MSC_PREF. It is 0 if never set and 1 after
     * markSqliteDownloaded.
     */
    public static int getSqliteDownloaded(Context context) {
        SharedPreferences pref = getPrefs(context);
        return pref.getInt("SQLiteDescargado", 0);
    }

    /**
     * pathNom is relative. From Q it is resolved under appPedidos.instance's files dir, before Q
     * under the external storage root. mkdirs also creates missing parents. Returns true if the
     * folder already existed or was created. It also sets currentMethod, which logError prints as
     * its origin marker.
     */
    public static boolean createFolder(String pathNom) {
        File folder;
        appPedidos.currentMethod = "Utils.creaFolder";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = new File(appPedidos.instance.getFilesDir().getAbsolutePath(), pathNom);
        } else {
            folder = new File(Environment.getExternalStorageDirectory(), pathNom);
        }
        return folder.exists() || folder.mkdirs();
    }


    /**
     * Same resolution as createFolder, but on Q and later it takes the files dir from the given
     * context instead of appPedidos.instance.
     */
    public static boolean createFolderIn(String pathNom, Context context) {
        File folder;
        appPedidos.currentMethod = "Utils.creaFolder";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = new File(context.getFilesDir(), pathNom);
        } else {
            folder = new File(Environment.getExternalStorageDirectory(), pathNom);
        }
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Deserializes the JSON returned by db.getTags into an Etiquetas object with Gson.
     */
    public static Etiquetas parseEtiquetas(OrderDatabase db) {
        Etiquetas etiquetaStore = null;
        try {
            String tag = db.getTags();
            Gson gson = new Gson();
            etiquetaStore = gson.fromJson(tag, Etiquetas.class);
        } catch (Exception e) {
            // unreadable tag data leaves the result null
        }
        return etiquetaStore;
    }

    /**
     * Opens a new UsageRepository on each call. It stores the URL, the request label, the module
     * code, the six traffic figures in kB and the connection state. Any exception, including a
     * null moduloContexto, is logged and not propagated, so a metrics failure does not interrupt
     * the caller.
     */
    public static void recordUsage(Context context, String url, String peticion, String resource, Section moduloContexto, double txKbDelta, double rxKbDelta, double totalTxKb, double totalRxKb, double currentTxKb, double currentRxKb, int estado, int conexion) {
        UsageRepository dbRegistroUso = null;

        try {
            dbRegistroUso = new UsageRepository(context);

            dbRegistroUso.saveUsage(url, peticion, moduloContexto.getCode(), txKbDelta, rxKbDelta, totalTxKb, totalRxKb, currentTxKb, currentRxKb, conexion);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Records a screen's lifecycle event in the day's MST_USE_APP row of its module, screen and
     * action, which srvSendAnalitics uploads once the day is over.
     */
    public static void recordAppUse(Context context, int idModulo, int idPantalla, ActivityAction action, LifecycleEvent event) {
        // A fresh repository is created per call. A null action or a storage error ends in the
        // log, not at the caller.
        try {
            new UsageRepository(context).saveAppUse(idModulo, idPantalla, action.getCode(), event);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Builds ContactInfo from six strings. Three are display forms (dd/MM/yyyy hh:mm AM|PM) and
     * three are SQL forms (yyyy-MM-dd HH:mm:00) for start, now and end. Only the "now" pair is
     * always filled. The start and end pairs are filled only when endTime is true and are
     * otherwise empty strings.
     */
    public static ContactInfo buildDateStrings(Date date, boolean endTime) {

        ContactInfo contactInfo;
        Calendar actual = Calendar.getInstance();
        actual.setTime(date);
        StringBuilder t_strFechaHoraActual = new StringBuilder();
        StringBuilder t_strFechaHoraFinal = new StringBuilder();
        StringBuilder t_strFechaHoraInicial = new StringBuilder();
        StringBuilder t_strStartDateTimeSQL = new StringBuilder();
        StringBuilder t_strNowDateTimeSQL = new StringBuilder();
        StringBuilder t_strEndDateTimeSQL = new StringBuilder();
        String t_strPeriodo = "AM";
        int t_iHoraInt;
        // The AM/PM suffix comes from Calendar.AM_PM, independently of how the display hour is
        // produced below.
        t_iHoraInt = actual.get(Calendar.AM_PM);
        if (t_iHoraInt == Calendar.PM) {
            t_strPeriodo = "PM";
        }

        t_strNowDateTimeSQL.append(actual.get(Calendar.YEAR));
        t_strNowDateTimeSQL.append("-");
        t_strNowDateTimeSQL.append(AppComponents.dialogs.padTwoDigits((actual.get(Calendar.MONTH) + 1)));
        t_strNowDateTimeSQL.append("-");
        t_strNowDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
        t_strNowDateTimeSQL.append(" ");
        t_strNowDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.HOUR_OF_DAY)));
        t_strNowDateTimeSQL.append(":");
        t_strNowDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
        // Seconds are always written as 00, so every SQL value is rounded down to the minute.
        t_strNowDateTimeSQL.append(":00");
        t_strFechaHoraActual.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
        t_strFechaHoraActual.append("/");
        t_strFechaHoraActual.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MONTH) + 1));
        t_strFechaHoraActual.append("/");
        t_strFechaHoraActual.append(actual.get(Calendar.YEAR));
        t_strFechaHoraActual.append(" ");
        // The display hour is produced by AppComponents.dialogs.convertTo24Hour and then padded to
        // two digits.
        t_strFechaHoraActual.append(AppComponents.dialogs.padTwoDigits(AppComponents.dialogs.convertTo24Hour(actual.get(Calendar.HOUR_OF_DAY), true, "")));
        t_strFechaHoraActual.append(":");
        t_strFechaHoraActual.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
        t_strFechaHoraActual.append(" ");
        t_strFechaHoraActual.append(t_strPeriodo);

        // The end time is date plus one hour. The same Calendar is then moved back to derive the
        // start, so the end strings must be built first.
        if (endTime) {
            actual.add(Calendar.HOUR, 1);
            t_strPeriodo = "AM";
            t_iHoraInt = actual.get(Calendar.AM_PM);
            if (t_iHoraInt == Calendar.PM) {
                t_strPeriodo = "PM";
            }
            t_strFechaHoraFinal.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
            t_strFechaHoraFinal.append("/");
            t_strFechaHoraFinal.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MONTH) + 1));
            t_strFechaHoraFinal.append("/");
            t_strFechaHoraFinal.append(actual.get(Calendar.YEAR));
            t_strFechaHoraFinal.append(" ");
            t_strFechaHoraFinal.append(AppComponents.dialogs.padTwoDigits(AppComponents.dialogs.convertTo24Hour(actual.get(Calendar.HOUR_OF_DAY), true, "")));
            t_strFechaHoraFinal.append(":");
            t_strFechaHoraFinal.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
            t_strFechaHoraFinal.append(" ");
            t_strFechaHoraFinal.append(t_strPeriodo);
            t_strEndDateTimeSQL.append(actual.get(Calendar.YEAR));
            t_strEndDateTimeSQL.append("-");
            t_strEndDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MONTH) + 1));
            t_strEndDateTimeSQL.append("-");
            t_strEndDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
            t_strEndDateTimeSQL.append(" ");
            t_strEndDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.HOUR_OF_DAY)));
            t_strEndDateTimeSQL.append(":");
            t_strEndDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
            t_strEndDateTimeSQL.append(":00");
            // -2 h then +30 min puts the start at date minus 30 minutes. For a date of 10:00, the
            // end is 11:00 and the start is 09:30. If 09:30 is already earlier than the current
            // local time, 29 minutes are added, giving 09:59.
            actual.add(Calendar.HOUR, -2);
            actual.add(Calendar.MINUTE, 30);
            // parseTimestamp expects getLocalDateTime to begin with yyyy-MM-dd HH:mm:ss.
            if (actual.getTime().compareTo(parseTimestamp(AppComponents.dates.getLocalDateTime())) < 0) {
                actual.add(Calendar.MINUTE, 29);
            }
            t_strPeriodo = "AM";
            t_iHoraInt = actual.get(Calendar.AM_PM);
            if (t_iHoraInt == Calendar.PM) {
                t_strPeriodo = "PM";
            }
            t_strFechaHoraInicial.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
            t_strFechaHoraInicial.append("/");
            t_strFechaHoraInicial.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MONTH) + 1));
            t_strFechaHoraInicial.append("/");
            t_strFechaHoraInicial.append(actual.get(Calendar.YEAR));
            t_strFechaHoraInicial.append(" ");
            t_strFechaHoraInicial.append(AppComponents.dialogs.padTwoDigits(AppComponents.dialogs.convertTo24Hour(actual.get(Calendar.HOUR_OF_DAY), true, "")));
            t_strFechaHoraInicial.append(":");
            t_strFechaHoraInicial.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
            t_strFechaHoraInicial.append(" ");
            t_strFechaHoraInicial.append(t_strPeriodo);
            t_strStartDateTimeSQL.append(actual.get(Calendar.YEAR));
            t_strStartDateTimeSQL.append("-");
            t_strStartDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MONTH) + 1));
            t_strStartDateTimeSQL.append("-");
            t_strStartDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.DAY_OF_MONTH)));
            t_strStartDateTimeSQL.append(" ");
            t_strStartDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.HOUR_OF_DAY)));
            t_strStartDateTimeSQL.append(":");
            t_strStartDateTimeSQL.append(AppComponents.dialogs.padTwoDigits(actual.get(Calendar.MINUTE)));
            t_strStartDateTimeSQL.append(":00");
        }

        // Constructor order is start, now, end for display, then start, now, end for SQL.
        contactInfo = new ContactInfo(String.valueOf(t_strFechaHoraInicial), String.valueOf(t_strFechaHoraActual), String.valueOf(t_strFechaHoraFinal),
                String.valueOf(t_strStartDateTimeSQL), String.valueOf(t_strNowDateTimeSQL), String.valueOf(t_strEndDateTimeSQL));
        return contactInfo;
    }

    /**
     * Appends msg to a file under Android/obb/system/<package>/<userId><nomModulo>/. The user id
     * and nomModulo are joined with no separator, so id 12 with "_ped" gives ".../12_ped/".
     * sendFilesInDir builds the same prefix and must stay in step. A context that is not
     * appPedidos, or any IO error, makes this return false.
     */
    public static boolean writeFileToObb(Context context, String msg, String NombreArchivo, String nomModulo) {
        File archivo;
        try {

            String dirExterno = "Android/obb/system/" + context.getPackageName() + "/" + String.valueOf(((appPedidos) context).getCurrentUser().getId()) + nomModulo + "/";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                createFolderIn(dirExterno, context);
            } else {
                createFolder(dirExterno);
            }
            // Resolves the same base that createFolder and createFolderIn used, so the file lands
            // in the folder just made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String path = context.getFilesDir().getAbsolutePath() + "/" + dirExterno;
                archivo = new File(path, NombreArchivo);
            } else {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirExterno;
                archivo = new File(path, NombreArchivo);
            }
            // appended: a file not yet sent keeps its records until it is
            OutputStreamWriter archivo_escribir = new OutputStreamWriter(new FileOutputStream(archivo, true));
            BufferedWriter bw = new BufferedWriter(archivo_escribir);
            // Two line breaks follow each message, so records in the file are separated by a blank
            // line.
            bw.write(msg);
            bw.newLine();
            bw.newLine();
            bw.close();
            archivo_escribir.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Writes to a daily plain-text file under /QuaveBex/LogFile/. The current date has its dashes
     * removed in the name, so all entries of one day share a file.
     */
    public static void writeLog(String insert, String mOperacion) {

        String strFecha = AppComponents.dates.getCurrentDate().replace("-", "");
        String dirPath = "/QuaveBex/LogFile/";
        String nomArchivo = "interrumpDoze" + strFecha + ".txt";
        appendLogFile(insert, mOperacion, dirPath, nomArchivo, false);
    }

    /**
     * Appends one entry plus a blank line to dirPath/nomArchivo. The path is resolved like
     * createFolder, under appPedidos.instance's files dir from Q. The finally block always sends
     * mOperacion to Logger.info, with the exception text appended when the write failed.
     */
    public static void appendLogFile(String insert, String mOperacion, String dirPath, String nomArchivo, boolean encriptar) {
        String t_sValoresLog = "";
        String t_sMensajeLog = mOperacion;
        String t_sLinea;
        File mArchivo;
        // createFolder resolves the path itself, so it must receive the relative dirPath before
        // the variable is reassigned to an absolute path below.
        MscUtils.createFolder(dirPath);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dirPath = appPedidos.instance.getFilesDir().getAbsolutePath() + "/" + dirPath;
            } else {
                dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirPath;
            }
            mArchivo = new File(dirPath, nomArchivo);

            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(mArchivo, true));

            BufferedWriter bw = new BufferedWriter(osw);

            // The encrypted entry orders its fields differently from the plain one: insert, then
            // date, then message. The whole line is AES/CBC/PKCS5 encrypted with the key and IV
            // built here and Base64-encoded. If encryption throws, the exception message is
            // written in place of the entry.
            if (encriptar) {
                t_sLinea = insert + "| Fecha Hora: " + AppComponents.dialogs.formatDateTime(new Date()) + " | Mensaje: " + mOperacion;
                try {
                    SecretKey key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
                    IvParameterSpec initialVector = new IvParameterSpec("U485B545UN32T23U".getBytes());
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

                    c.init(Cipher.ENCRYPT_MODE, key, initialVector);
                    t_sLinea = Base64Codec.encode(c.doFinal(t_sLinea.getBytes()));
                    t_sValoresLog = t_sLinea;

                } catch (Exception ex) {
                    Logger.error(ex);
                    t_sValoresLog = ex.getMessage();
                }
                bw.write(t_sValoresLog);
            } else {
                // The plain entry format is date | insert | Mensaje: operation.
                bw.write(AppComponents.dialogs.formatDateTime(new Date()) + " | " + insert + " | Mensaje: " + mOperacion);
            }
            bw.newLine();
            bw.newLine();
            bw.close();
            osw.close();
        } catch (Exception ex) {
            Logger.error(ex);
            t_sMensajeLog = mOperacion + ex;
        } finally {
            Logger.info(t_sMensajeLog);
        }

    }

    /**
     * Uploads the module's pending files in name order, one sendFile call each. The loop stops at
     * the first file that fails or throws, so that file and all later ones wait for a later call.
     * The cast to appPedidos sits outside any try, so the context must be appPedidos.
     */
    public static void sendFilesInDir(final Context context, String nomModulo, String urlHost, Section moduloContexto, boolean condicionDate) {
        String dirExterno = "Android/obb/system/" + context.getPackageName() + "/" + String.valueOf(((appPedidos) context).getCurrentUser().getId()) + nomModulo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createFolderIn(dirExterno, context);
        } else {
            MscUtils.createFolder(dirExterno);
        }
        File directorioDePruebas;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directorioDePruebas = new File(context.getFilesDir() + "/" + dirExterno + "/");
        } else {
            directorioDePruebas = new File(Environment.getExternalStorageDirectory() + "/" + dirExterno + "/");
        }
        File[] files;
        // list() returns null when the path is not a readable directory. Both null and an empty
        // folder leave the method with nothing sent.
        if (directorioDePruebas.list() != null && directorioDePruebas.list().length > 0) {
            files = directorioDePruebas.listFiles(new ObbFileFilter());
            if (files == null) {
                return;
            }
            // File.compareTo compares path names, and all files share this directory, so they are
            // sent in file-name order.
            Arrays.sort(files);
            InputStream inputStream = null;
            String localPath = "";
            for (File childFile : files) {

                if (childFile.isFile()) {
                    try {
                        inputStream = null;
                        // With condicionDate, the name is split on dots and its second segment is
                        // parsed as a date. Only files dated strictly before today are sent. A
                        // name with no dot throws, which logs the error and stops the loop.
                        if (condicionDate) {
                            String[] nombreArchivoArray = childFile.getName().split("\\.");
                            Date fechaObb = AppComponents.dialogs.parseDate(nombreArchivoArray[1]);
                            Date fecMin = AppComponents.dialogs.parseDate(AppComponents.dates.getCurrentDate());
                            if (fechaObb.compareTo(fecMin) < 0) {
                                localPath = childFile.getAbsolutePath();
                                inputStream = new FileInputStream(new File(localPath));
                            }
                        } else {
                            localPath = childFile.getAbsolutePath();
                            inputStream = new FileInputStream(new File(localPath));
                        }
                        // A file skipped by the date test leaves inputStream null and is passed
                        // over without stopping the loop.
                        if (inputStream != null) {
                            // false covers no network, a reply other than 200 with body "1", and a
                            // caught error. Any of them ends the loop.
                            if (!sendFile(context, childFile.getName(), (FileInputStream) inputStream, dirExterno, urlHost, moduloContexto)) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // The error is stored with the path in the errors database, and
                        // itServSendErrors is started to deliver it. Failures there are only
                        // logged.
                        try {
                            ((appPedidos) context).getErrorsDb().logError("recorrerArchivoDir", localPath + " -> " + ex.toString(), ((appPedidos) context).getCurrentUser().getId());
                            context.startService(new Intent(context, itServSendErrors.class));
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends one file as multipart/form-data and returns true only when the server answers 200 with
     * body "1". The connection state and a traffic snapshot are taken before the attempt. Usage is
     * recorded afterwards in every case, even when no network was available. The stream passed in
     * is closed here on all paths.
     */
    private static boolean sendFile(Context context, String nomArchivo, FileInputStream fileInputStream, String nomModulo, String urlHost, Section moduloContexto) {
        int conexion = new GeoPreferences(context).getConnectionState();
        NetworkUsageTracker dataMeter = new NetworkUsageTracker();
        dataMeter.snapshotTraffic();

        String t_sMsgError = "";
        boolean bFail = false;
        boolean flagEnviado = false;
        String file;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        try {

            // Without network nothing is sent. flagEnviado stays false and usage is still recorded
            // with estado 1.
            if (AppComponents.network.isNetworkAvailable(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // nomModulo receives the caller's directory path, so file is the same file
                    // being streamed. It is used only for the delete after a confirmed upload.
                    file = context.getFilesDir() + "/" + nomModulo + "/" + nomArchivo;
                } else {
                    file = Environment.getExternalStorageDirectory() + "/" + nomModulo + "/" + nomArchivo;
                }
                String t_sSeparator = "*****";

                URL url = new URL(urlHost);
                Logger.verbose("Starting Http File Sending to URL");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // Body layout: an opening boundary, the part headers, a blank line, the file
                // bytes, CRLF, then the closing boundary with a trailing "--".
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + t_sSeparator);
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes("--" + t_sSeparator + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + nomArchivo + "\"\r\n");
                dos.writeBytes("\r\n");
                Logger.debug("Headers are written");
                int t_iBytesDisp;
                int t_iBufferSize;
                int t_iMaxBufferSize = 1024;
                int t_iBytesLeidos;
                // Chunks are at most 1024 bytes. A 2500-byte file reads 1024, 1024 and 452 bytes.
                // When available() then returns 0, a zero-length read returns 0 and ends the loop.
                // An empty file sends no bytes.
                t_iBytesDisp = fileInputStream.available();
                t_iBufferSize = Math.min(t_iBytesDisp, t_iMaxBufferSize);
                byte[] buffer = new byte[t_iBufferSize];
                t_iBytesLeidos = fileInputStream.read(buffer, 0, t_iBufferSize);
                while (t_iBytesLeidos > 0) {
                    dos.write(buffer, 0, t_iBufferSize);
                    t_iBytesDisp = fileInputStream.available();
                    t_iBufferSize = Math.min(t_iBytesDisp, t_iMaxBufferSize);
                    t_iBytesLeidos = fileInputStream.read(buffer, 0, t_iBufferSize);
                }
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + t_sSeparator + "--" + "\r\n");
                fileInputStream.close();
                dos.flush();
                // getResponseCode sends the request and waits. For error statuses, getInputStream
                // throws, and the catches below handle it.
                int serverResponseCode = conn.getResponseCode();
                Logger.debug("File Sent, Response: %s", String.valueOf(serverResponseCode));
                is = conn.getInputStream();
                int ch;
                StringBuffer sb = new StringBuffer();
                while ((ch = is.read()) != -1) {
                    sb.append((char) ch);
                }
                String responseString = sb.toString();
                Logger.verbose(responseString);
                dos.close();
                // The reply counts only when the trimmed body is exactly "1". flagEnviado is set
                // whether or not the local delete succeeds.
                if (serverResponseCode == 200 && responseString.trim().equals("1")) {
                    File fichero = new File(file);
                    if (fichero.delete())
                        Logger.debug("File deleted ");
                    else
                        Logger.debug("File Not Deleted ");
                    flagEnviado = true;
                }
            }
        } catch (ConnectException e) {
            Logger.error(e);
        } catch (HttpRetryException e) {
            Logger.error(e);
        } catch (SocketException e) {
            Logger.error(e);
        } catch (SocketTimeoutException e) {
            Logger.error(e);
        } catch (SSLHandshakeException e) {
            Logger.error(e);
        } catch (SSLException e) {
            Logger.error(e);
        } catch (UnknownHostException e) {
            Logger.error(e);
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (EOFException e) {
            Logger.error(e);
        } catch (ProtocolException e) {
            Logger.error(e);
        } catch (Exception ex) {
            Logger.error(ex);
            t_sMsgError = ex.toString();
            bFail = true;
        } finally {
            // closeQuietly accepts null and already-closed streams, so every path reaches
            // disconnect.
            closeQuietly(fileInputStream);
            closeQuietly(is);
            closeQuietly(dos);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Taken after the attempt, so the deltas cover headers, body and reply.
        dataMeter.updateTraffic();

        // estado is 0 only when bFail was set by the generic catch.
        recordUsage(context, urlHost, "EnviaArchivo", nomArchivo, moduloContexto, dataMeter.txDeltaKb, dataMeter.rxDeltaKb, dataMeter.txKb, dataMeter.rxKb, dataMeter.lastTxKb, dataMeter.lastRxKb, bFail ? 0 : 1, conexion);
        if (bFail) {
            try {
                ((appPedidos) context).getErrorsDb().logError("EnviaArchivo()", t_sMsgError + ", URL:" + urlHost, ((appPedidos) context).getCurrentUser().getId());
                context.startService(new Intent(context, itServSendErrors.class));
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
        return (flagEnviado);
    }

    /**
     * A null argument does nothing. A close failure is logged, not thrown.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * pOrigenCita must not be null, because a switch on a null String throws outside the try. Only
     * "cit" runs lookups. Any other origin just formats defaultValue. pbValor picks the
     * Iniciada/fecini queries when true and the Realizada-Cancelada/fecfin queries when false.
     */
    public static String queryFecha(final appPedidos pServicio, String pidCita, boolean pbValor, String pOrigenCita, String defaultValue){
        Cursor t_cDatos = null;
        String t_sFecha, sql = "", sql2;
        String myDefaultValue = defaultValue;
        // single quotes are doubled so the id stays inside the SQL string literal
        String idCita = pidCita == null ? null : pidCita.replace("'", "''");

        boolean checked = false;
        switch (pOrigenCita) {
            case "cit":
                checked = true;
                break;
        }
        if (checked) {
            try{
                // For "cit", the caller's default is discarded. If no query finds a row, an empty
                // string reaches the formatter.
                myDefaultValue = "";
                sql = "SELECT fecha FROM HISTORICOACT WHERE idcita ='" + idCita + "' AND idestado=" + ActivityStatus.Iniciada.getCode();
                if (!pbValor) {
                    sql = "SELECT fecha FROM HISTORICOACT WHERE idcita ='" + idCita + "' AND (idestado=" + ActivityStatus.Realizada.getCode() + " OR idestado=" + ActivityStatus.Cancelada.getCode() + ")";
                }
                t_cDatos = pServicio.getAgendaDao().rawQuery2(sql);
                if (t_cDatos != null && t_cDatos.moveToFirst()) {
                    myDefaultValue = t_cDatos.getString(t_cDatos.getColumnIndex("fecha"));
                }

                // The CIT table is consulted only when HISTORICOACT gave nothing. The previous
                // cursor is closed before its variable is reused.
                if (myDefaultValue.isEmpty()) {
                    if (pbValor) {
                        sql = "SELECT fecini FROM CIT WHERE IdMovil='" + idCita + "' AND est>1";
                    } else {
                        sql = "SELECT fecfin FROM CIT WHERE IdMovil='" + idCita + "' AND est IN(2, 3, 6)";
                    }
                    closeQuietly(t_cDatos);
                    t_cDatos = pServicio.getAgendaDao().rawQuery2(sql);
                    if (t_cDatos != null && t_cDatos.moveToFirst()) {
                        if (pbValor) {
                            myDefaultValue = t_cDatos.getString(t_cDatos.getColumnIndex("fecini"));
                        } else {
                            myDefaultValue = t_cDatos.getString(t_cDatos.getColumnIndex("fecfin"));
                        }
                    }

                    // Last fallback: the same CIT row with est=1.
                    if (myDefaultValue.isEmpty()) {
                        if (pbValor) {
                            sql2 = "SELECT fecini FROM CIT WHERE IdMovil='" + idCita + "' AND est=1";
                        } else {
                            sql2 = "SELECT fecfin FROM CIT WHERE IdMovil='" + idCita + "' AND est=1";
                        }
                        closeQuietly(t_cDatos);
                        t_cDatos = pServicio.getAgendaDao().rawQuery2(sql2);
                        if (t_cDatos != null && t_cDatos.moveToFirst()) {
                            if (pbValor) {
                                myDefaultValue = t_cDatos.getString(t_cDatos.getColumnIndex("fecini"));
                            } else {
                                myDefaultValue = t_cDatos.getString(t_cDatos.getColumnIndex("fecfin"));
                            }
                        }
                    }
                }
                // Closes the last cursor. The earlier ones were closed by closeQuietly before
                // being replaced.
                if (t_cDatos != null) {
                    t_cDatos.close();
                }
            }catch(Exception e){
                Logger.error(e);
            }
        }
        // Dots and spaces are stripped after formatting; if the formatter returned "10:30 a.m.",
        // the result would be "10:30am".
        t_sFecha= AppComponents.dates.formatTimeAmPm(myDefaultValue).replace(".", "").replace(" ", "");

        return t_sFecha;
    }

    /**
     * The menu item's action view must be the androidx SearchView, or the cast throws. Color -1
     * has every ARGB bit set, which is opaque white for both text and hint.
     */
    public static SearchView setupSearchMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_buscar, menu);
        final MenuItem menuItem = (MenuItem) menu.findItem(R.id.mBuscar);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.clearFocus();
        EditText txtSearch = (EditText) searchView.findViewById(R.id.search_src_text);
        txtSearch.setTextColor(-1);
        txtSearch.setHintTextColor(-1);
        return searchView;
    }

    /**
     * WordUtils.capitalize uppercases the first letter of each whitespace-separated word and
     * leaves the rest: "juan perez" gives "Juan Perez". Null and empty input are returned
     * unchanged.
     */
    public static String capitalize(String original) {
        try {
            if (!TextUtils.isEmpty(original)) {
                return WordUtils.capitalize(original);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return original;
    }

    /**
     * Returns false after finishing the activity when a launcher MAIN intent opened it on top of
     * an existing task, so the caller should stop setting it up. Otherwise it returns true.
     */
    public static boolean closeIfLauncher(Activity activity) {
        if (!activity.isTaskRoot() && activity.getIntent().hasCategory("android.intent.category.LAUNCHER") && activity.getIntent().getAction() != null && activity.getIntent().getAction().equals("android.intent.action.MAIN")) {
            activity.finish();
            return false;
        }
        return true;
    }

    /**
     * Acquires a partial wake lock tagged with the context's class name and no timeout. The caller
     * owns it and must release it. Returns null when no PowerManager is available.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (mgr != null) {
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getClass().getName());
            wakeLock.acquire();
        }
        return wakeLock;
    }

    /**
     * From API 23 it uses the typed getSystemService, and before that the name-based lookup.
     * cancelAll removes every job this app has scheduled.
     */
    public static void cancelScheduledJobs(Context context) {
        JobScheduler scheduler;
        Logger.debug("stopScheduleJob", new Object[0]);
        if (Build.VERSION.SDK_INT >= 23) {
            scheduler = context.getSystemService(JobScheduler.class);
        } else {
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        if (scheduler != null)
            scheduler.cancelAll();
    }

    /**
     * Matches services by fully qualified class name. From Android O, getRunningServices lists
     * only the caller's own services, so this answers only for this app's services.
     */
    public static ServiceStatus getServiceStatus(Class<?> cls, Context context) {
        ServiceStatus result;
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = cls.getName();
        if (mgr == null) {
            return ServiceStatus.NOT_RUNNING;
        }
        for (ActivityManager.RunningServiceInfo service : mgr.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                result = ServiceStatus.RUNNING;
                return result;
            }
        }
        result = ServiceStatus.NOT_RUNNING;
        return result;
    }

    /**
     * A Throwable is replaced by its full stack trace text. Any other object is logged through
     * String.valueOf. prefix must not be null.
     */
    public static void logError(String prefix, Object error) {
        boolean flagError;
        if (error == null) {
            flagError = false;
        } else {
            flagError = error instanceof Throwable;
        }
        if (flagError) {
            Throwable exception = (Throwable) error;
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            printWriter.flush();
            result.flush();
            error = result.toString();
            try {
                printWriter.close();
                result.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // Every line is prefixed with the last method name stored in appPedidos.currentMethod,
        // except for the DATA_STATS category.
        String originMethod = "NAM[" + appPedidos.currentMethod + "]\n";
        if (prefix.equals(LogCategory.DATA_STATS.getName())) {
            originMethod = "";
        }
        Logger.debug("%s%s", originMethod, String.valueOf(error));
    }

    /**
     * Starts CameraActivity for a result, with the target folder, file name and module code under
     * the msc* keys. The flags mark the media as editable, not an attachment, with the multimedia
     * type flag set to true.
     */
    public static void openCamera(Activity activity, String folder, String imageName, int requestCode, Section moduloContexto) {
        Intent intent = new Intent(activity, CameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("mscIdModuloParent", moduloContexto.getCode());
        bundle.putString("mscPollMultimediaPath", folder);
        bundle.putString("mscPollMultimediaFilename", imageName);
        bundle.putBoolean("mscPollMediaFileEditable", true);
        bundle.putBoolean("mscPollMediaFileAttachment", false);
        bundle.putBoolean("mscPollMultimediaType", true);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * apply() writes asynchronously. loadSqliteConsecutive then fills the counter only if it is
     * still 0 in memory.
     */
    public static void markSqliteDownloaded(Context context) {
        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SQLiteDescargado", 1);
        editor.apply();
        loadSqliteConsecutive(context);
    }

    /**
     * Parses the local date-time and adds one hour. It returns null-dependent results if the
     * timestamp cannot be parsed, because parseTimestamp returns null in that case.
     */
    public static Date getNextHourDate() {
        Date date = parseTimestamp(AppComponents.dates.getLocalDateTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, 1);
        return calendar.getTime();
    }

    private static SharedPreferences getPrefs(Context context) {
        return AppComponents.device.getPreferences(context, "MSC_PREF");
    }

    /**
     * Uses only the first 19 characters. A shorter string throws StringIndexOutOfBoundsException,
     * and an unparseable one returns null.
     */
    private static Date parseTimestamp(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            return format.parse(timestamp.substring(0, 19));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so concurrent increments do not reuse a value. If the counter was
     * never loaded, it is 0 and this stores 1.
     */
    public static synchronized void incrementSqliteConsecutive() {
        saveSqliteConsecutive(appPedidos.instance, sqliteConsecutive + 1);
    }

    /**
     * An absent preference yields 1. An already-loaded counter is never overwritten from disk.
     */
    public static void loadSqliteConsecutive(Context context) {
        SharedPreferences pref = getPrefs(context);
        if (sqliteConsecutive == 0) {
            sqliteConsecutive = pref.getInt("consecutivoSQLite", 1);
        }
    }

    /**
     * The static field is updated at once, while the preference is written asynchronously by
     * apply().
     */
    public static void saveSqliteConsecutive(Context context, int value) {
        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("consecutivoSQLite", value);
        editor.apply();
        sqliteConsecutive = value;
    }

    /**
     * Converts meters to km, rounds to two decimals HALF_UP and returns the double's string form.
     * 1234.5 gives "1.23", 1235 gives "1.24", and 1200 gives "1.2" because the trailing zero is
     * dropped.
     */
    public static String formatDistance(double meters) {
        appPedidos.currentMethod = "frmRecorridoFragment.getStrDistance(double t_dblDistance)";
        appPedidos.currentMethod = "frmRecorridoFragment.Redondear(double numero, int digitos)";
        String t_strDistanceDiff = meters / 1000 + "";
        BigDecimal t_bdCantidad = new BigDecimal(t_strDistanceDiff);
        t_bdCantidad = t_bdCantidad.setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(t_bdCantidad.doubleValue());

    }

    /**
     * Result of getServiceStatus. NOT_RUNNING also covers a missing ActivityManager.
     */
    public enum ServiceStatus {
        RUNNING,
        NOT_RUNNING;
    }
}
