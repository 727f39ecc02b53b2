/*
 * Shared helper for an Android app. It converts dates between several fixed text patterns and
 * formats money and decimals. It reads and writes settings through the appPedidos application
 * object, tints toasts, dialogs and views with a color kept in the FUNCS_PREFERENCE file, and
 * raises or cancels notifications on NotificationType channels. It also sends broadcasts to an
 * external service component, uploads files through the current server's endpoints, and wipes
 * local data. Most methods cast the Context, or its application context, to appPedidos, so they
 * work only inside that application. Many of them first write a label into the static
 * appPedidos.currentMethod.
 */
package com.quavebex.corp.msc15.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.transition.Slide;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.quavebex.corp.orders.ATFileUploadTask;
import com.quavebex.corp.orders.AccountContactUploader;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.HttpFileUpload;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.msc15.actividades.Activity.frmActividad;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.bcrNotificacionChat;
import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.frmCheckInOutActivity;
import com.quavebex.corp.orders.frmDialogIMEI;
import com.quavebex.corp.orders.frmPrincipal;
import com.quavebex.corp.orders.frmWidget;
import com.quavebex.corp.msc15.items.model.AccountModel;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.location.frmDialogGPS;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.MenuBuilder;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.permission.BrcDeviceAdmin;
import com.quavebex.permission.PermissionManager;
import com.quavebex.permission.frmDialogPermissions;
import com.quavebex.util.DecimalInputFilter;
import com.quavebex.util.MscUtils;
import com.quavebex.util.NetworkUsageTracker;
import com.quavebex.util.NotificationType;
import com.quavebex.vas.corp.update.apk.frmNuevaVersion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import corp.msc.pro.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.db.AgendaDao;
import app.db.CoordinateStore;
import app.db.OrderDatabase;
import app.db.ScheduleDao;
import app.db.SyncEntity;
import app.db.UsageRepository;
import app.db.VersionStore;
import app.records.RecordCounter;
import app.records.SyncRecord;
import app.network.CipherEndpoints;
import app.network.Endpoints;
import app.network.EndpointsFactory;
import app.system.PackageChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The class has no fields; all state lives in appPedidos, its stores and preference files, so any
 * two instances behave the same. Only capitalize and daysBetween are static.
 */
public class AppHelper {


    /**
     * This file holds the keys color, quality_video and quality_imagen written below; clearAppData
     * empties it, after which getAppColor falls back to the resource color.
     */
    private SharedPreferences getFuncsPreferences(Context ctx) {
        return AppComponents.device.getPreferences(ctx, "FUNCS_PREFERENCE");
    }

    /**
     * The endpoint set is looked up again on every call from the application's current
     * ServerEnvironment, so a change of environment applies to the next upload or logo load
     * without any reset.
     */
    private Endpoints getSessionManager(Context ctx) {
        return EndpointsFactory.forServer(((appPedidos)ctx.getApplicationContext()).getServerEnvironment());
    }

    /**
     * Shortcut that takes both the context and the inflater from the activity, so the toast uses
     * the activity's theme when it inflates ctoast.
     */
    public void showMsgbox(String msg, Activity activity) {
        showMsgboxInflater(msg, activity, activity.getLayoutInflater());
    }

    /**
     * Builds "M-" + a 17-digit yyyyMMddHHmmssSSS timestamp + "-" + user id + "-" + device IMEI;
     * for user 25 that is "M-<17 digits>-25-<imei>". Two calls in the same millisecond for the
     * same user give equal ids.
     */
    @SuppressLint("SimpleDateFormat")
    public String createMobileId(int nUsrID, Context ctx) {
        // Static label that many helpers overwrite on entry; it only ever holds the most recent
        // one, and calls from different threads overwrite each other.
        appPedidos.currentMethod = "funciones.getIdMovil()";
        String movInt="";
        try {
            movInt = "M-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-"
                    + String.valueOf(nUsrID);
            // The IMEI is appended in a second step, so if getImei throws, the catch keeps the
            // already built "M-timestamp-user" prefix and returns it without the device part.
            movInt = movInt + "-" + AppComponents.device.getImei(ctx);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return movInt;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with English symbols. A null or malformed string does not yield
     * null: the catch logs it and returns the current moment, so callers can't tell a failure from
     * a real "now".
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseDateTime(String fecha) {
        appPedidos.currentMethod = "funciones.ChangeSTRtoDateDate()";

        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            date = formatter.parse(fecha);
        } catch (Exception ex) {
            Timber.e(ex);
            date =  new Date();
        }
        return date;
    }

    /**
     * The context must be the appPedidos object itself, not an activity, or the cast throws; every
     * failure, including an empty task list, is only logged.
     */
    public void closeGpsDialog(Context ctx) {
        try {
            appPedidos app = (appPedidos)ctx;
            String packageName = app.getApplicationContext().getPackageName();
            String cName = getTopActivityName(ctx);

            String className= frmDialogGPS.class.getName();

            // The "closeActivity" broadcast with kill=1 is sent only when the GPS dialog is the
            // foreground activity, so calling this while another screen is on top does nothing.
            if (cName.equals(className)) {
                Intent closeDialogGps = new Intent("closeActivity");
                closeDialogGps.putExtra("kill", 1);
                app.sendBroadcast(closeDialogGps);
            }
        }catch (Exception ex) {Timber.e(ex);}
    }

    /**
     * Date-only variant using the device's default locale. Any time part is dropped (midnight
     * local time), and a parse failure returns the current moment with its time part.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseDate(String fecha) {
        appPedidos.currentMethod = "funciones.ChangeSTRtoDateDate()";
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            date = formatter.parse(fecha);
        } catch (Exception ex) {
            Timber.e(ex);
            date =  new Date();
        }
        return date;
    }

    /**
     * Reformats a stored "yyyy-MM-dd HH:mm:ss" string into the 12-hour display form "dd/MM/yyyy
     * hh:mm a", e.g. 14:05:00 becomes 02:05 PM. On failure it returns "" rather than the input.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDateTimeDisplay(String strFecha) {
        appPedidos.currentMethod = "funciones.ChangeSTRtoDateTime()";
        String strDate = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            Date src = formatter.parse(strFecha);
            strDate = formatter2.format(src);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return strDate;
    }

    /**
     * Converts a US-style 12-hour string ("MM/dd/yyyy hh:mm:ss a") to the 24-hour storage pattern;
     * "02:30:00 PM" becomes "14:30:00". Output uses the default locale, input the US locale.
     */
    public String convertUsDateTime(String strFecha)
    {
        DateFormat originalFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        String lastOgitFirstThree = strFecha;
        try {
            date = originalFormat.parse(strFecha);
            lastOgitFirstThree = targetFormat.format(date);
        } catch (ParseException e) {
            // On a ParseException the input string is returned untouched, so the caller may get
            // either pattern back. A null input throws NullPointerException, which this catch does
            // not handle.
            e.printStackTrace();
        }
        return lastOgitFirstThree;

    }

    /**
     * Null or blank values are ignored and the previous color stays. commit() writes
     * synchronously, so getAppColor sees the new value as soon as this returns.
     */
    public void setColorPreference(Context ctx, String color) {
        appPedidos.currentMethod = "funciones.setColorSharedPreferences()";
        if (color != null && !color.trim().equals("")) {
            SharedPreferences preferencias = getFuncsPreferences(ctx);
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putString("color", color);
            editor.commit();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK wipes the current task, so the IMEI dialog becomes the only
     * activity and the screens behind it are finished.
     */
    public void showImeiDialog(Context ctx, String msg) {
        appPedidos.currentMethod = "funciones.showMsgIMEI(Context ctx, String msg)";
        Intent intent = new Intent(ctx, frmDialogIMEI.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("msg", msg);
        ctx.startActivity(intent);
    }

    /**
     * Checks run in a fixed order, line, then package, then user, and the first inactive one picks
     * the message. When all three are active the result is "", which callers can test for
     * emptiness.
     */
    public String getAccountStatusMessage (Context ctx)
    {
        // The context itself must be appPedidos, since the line flag is read from the object's
        // in-memory state, which setActiveLine keeps in step with the stored value.
        boolean isLineActive = ((appPedidos) ctx).isLineActive();
        boolean isPaqueteActive=getBooleanPref(ctx, "isActivePaquete");
        boolean isUserActive= getBooleanPref(ctx, "ActiveUser");
        String msg="";

        if(!isLineActive)
            msg= "Estimado usuario su l\u00ednea no se encuentra activada. Para mayor informaci\u00f3n contacte a servicio al cliente.";
        else if(!isPaqueteActive)
            msg= "Estimado usuario el Paquete que actualmente utiliza se encuentra inactivo. Para mayor informaci\u00f3n contacte a servicio al cliente.";
        else if(!isUserActive)
            msg= "Su usuario no se encuentra activo. Para mayor informaci\u00f3n contacte a servicio al cliente.";

        return msg;
    }

    /**
     * Asks for a single running task and reads its top activity; the result is a fully qualified
     * class name that closeGpsDialog compares with frmDialogGPS.
     */
    public String getTopActivityName(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        Timber.d("CURRENT Activity ::%s", taskInfo.get(0).topActivity.getClassName());
       return taskInfo.get(0).topActivity.getClassName();
    }

    /**
     * Reports whether BrcDeviceAdmin is an active device administrator; when the policy service is
     * unavailable it answers false instead of throwing.
     */
    public boolean isDeviceAdminActive (Context context) {
        boolean res;
        ComponentName deviceAdmin;
        final DevicePolicyManager dpm =
                (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null)
        {
            deviceAdmin= new ComponentName(context, BrcDeviceAdmin.class);
            res= dpm.isAdminActive(deviceAdmin);
        }
        else
            res= false;
        return res;
    }

    public boolean isOnline(Context ctx) {
        appPedidos.currentMethod = "funciones.isOnline()";
        return AppComponents.network.isNetworkAvailable(ctx);
    }

    /**
     * SINGLE_TOP reuses the GPS dialog when it is already in front, so repeated calls do not stack
     * copies; NEW_TASK lets a non-activity context start it.
     */
    public void showGpsDialog(Context ctx) {
        appPedidos.currentMethod = "funciones.showMsgGPS(Context ctx)";
        Intent intent = new Intent(ctx, frmDialogGPS.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Explicit broadcast to a receiver class in another package. FLAG_INCLUDE_STOPPED_PACKAGES
     * lets it reach that package even if it has never been launched or was force-stopped.
     */
    public void sendScheduleBroadcast(Context ctx) {
        Intent intent = new Intent();
        intent.setAction("com.msc.bcr.ScheduleReceiver");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName("com.msc.androidsystemservices", "com.msc.androidsystemservices" +
                ".Broadcasts.MSCServiceBroadcast"));
        ctx.sendBroadcast(intent);
    }

    public void sendPackageMonitorBroadcast(Context ctx) {
        // Stripping ".srvLocation" leaves "com.quavebex.corp.msc15.location.Logistica" as
        // the service value.
        String packageName = "com.quavebex.corp.msc15.location.Logistica.srvLocation".replace(".srvLocation", "");
        // Tells the external receiver which package is running (KEY_PACKAGE) and which service
        // value to watch (KEY_PACKAGE_SERVICE).
        String currentPackage = AppComponents.device.getAppPackageName(ctx);

        Intent intent = new Intent();
        intent.setAction("com.msc.bcr.PackageMonitor");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("KEY_PACKAGE", currentPackage);
        intent.putExtra("KEY_PACKAGE_SERVICE", packageName);
        intent.setComponent(new ComponentName("com.msc.androidsystemservices", "com.msc.androidsystemservices" +
                ".Broadcasts.MSCServiceBroadcast"));
        ctx.sendBroadcast(intent);
    }

    public void updateWidget(Context ctx) {
        Intent intent = new Intent(ctx, frmWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        /* Update all widgets */
        int[] ids = AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, frmWidget.class));
        // When no widget is placed the id array is empty and the broadcast still goes out, so
        // frmWidget must accept an empty list.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }

    /**
     * Builds a long custom toast from the ctoast layout, with its frame painted in the app color
     * from getAppColor; the inflater decides the theme of the inflated views.
     */
    public void showMsgboxInflater(String msg, Context ctx, LayoutInflater li) {
        appPedidos.currentMethod = "funciones.tMsgbox(String msg, Context ctx, LayoutInflater li)";
        View layout = li.inflate(R.layout.ctoast, null);
        TextView tv = (TextView) layout.findViewById(R.id.tvTitulo);
        FrameLayout bgToast = (FrameLayout) layout.findViewById(R.id.bgToast);
        int color = getAppColor(ctx);
        bgToast.setBackgroundColor(color);
        tv.setText(msg);
        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Upper-cases only the first character: "hola mundo" gives "Hola mundo" and "Hola" is returned
     * as is. Null or empty input yields "" rather than null.
     */
    public static String capitalize(String str)
    {
        if((str == null) || (str.length() == 0))
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first))
        {
            return str;
        }
        else
        {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Left-pads to two digits: 7 gives "07", 12 gives "12". Values of 100 or more keep all their
     * digits.
     */
    public String padTwoDigits(int i) {
        appPedidos.currentMethod = "funciones.rellena()";
        String s = "";
        if (i < 10) {
            s = "0" + String.valueOf(i);
        } else {
            s = String.valueOf(i);
        }
        return s;
    }

    /**
     * Reads through the app's preference store, not a SharedPreferences file; a missing key reads
     * as false.
     */
    public boolean getBooleanPref(Context ctx, String strClave){
        appPedidos msc = (appPedidos)ctx.getApplicationContext();
        return msc.getPreferenceStore().getBoolean(strClave, false);
    }

    /**
     * Opens a VersionStore, reads the long stored under key with getDate and closes it again, so
     * each call pays for an open and a close.
     */
    public long getDbLong(Context ctx, String key)
    {

        VersionStore vs = new VersionStore(ctx);
        long value = vs.getDate(key);
        vs.close();
        return value;
    }
    /**
     * Resolves the theme color used by the toasts, dialogs and views here; a stored string that
     * Color.parseColor rejects makes this throw IllegalArgumentException.
     */
    public int getAppColor(Context ctx) {
        appPedidos.currentMethod = "funciones.getColorSharedPreferences()";
        // The fallback turns the color_app resource into "#" plus its ARGB hex, e.g. 0xFF2196F3
        // gives "#ff2196f3", which parseColor reads as #AARRGGBB.
        int color = Color.parseColor(getFuncsPreferences(ctx).getString("color",
                "#" + Integer.toHexString(ctx.getResources().getColor(R.color.color_app))));
        return color;
    }

    /**
     * Inverse of parseDateTime: formats in the "yyyy-MM-dd HH:mm:ss" storage pattern with English
     * symbols; a null date throws.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDateTime(Date date) {
        appPedidos.currentMethod = "funciones.ChangeDateToSTR()";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Returns whatever the app's preference store yields for the key; its behavior on a missing
     * key is defined by that store.
     */
    public String getStringPref(Context ctx, String strClave){
        appPedidos msc = (appPedidos)ctx.getApplicationContext();
        return msc.getPreferenceStore().getString(strClave);
    }

    /**
     * Same "M-…-user-device" shape as createMobileId. Here the middle part comes from
     * AppComponents.dates.currentTimestampNumber and the user id from the session.
     */
    public  String buildDeviceTag(Context ctx) {
        appPedidos app = (appPedidos) ctx.getApplicationContext();
        return "M-" + String.valueOf(AppComponents.dates.currentTimestampNumber())
                + "-"
                + String.valueOf(app.getCurrentUser().getId())
                + "-"
                + AppComponents.device.getImei(ctx);
    }

    /**
     * Compact yyyyMMdd form in the default locale, with no separators, handy for file names and
     * numeric comparison.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatDateCompact(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatedDate = sdf.format(date);
        return formatedDate;
    }

    /**
     * Drops the BrcDeviceAdmin registration; with no policy service it does nothing.
     */
    public void removeDeviceAdmin(Context context)
    {
        final DevicePolicyManager dpm =
                (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null)
        {
            dpm.removeActiveAdmin(new ComponentName(context,
                    BrcDeviceAdmin.class));
        }
    }


    /**
     * Formats with the default-locale DecimalFormat, then turns every comma into a period; with a
     * locale that groups by comma, 1234.5 becomes "1,234.50" and then "1.234.50".
     */
    public String formatMoney(BigDecimal bd) {
        DecimalFormat df = new DecimalFormat("#,###,##0.00");
        df.setMaximumFractionDigits(2);
        String formatted = df.format(bd);
        formatted = formatted.replace(',', '.');
        return formatted;
    }


    @SuppressLint("BinaryOperationInTimber")
    public boolean extendSchedule(Context ctx) {
        CheckInOutManager cim = new CheckInOutManager(ctx);
        boolean scheduleCreated = cim.extendCheckInSchedule();

        Timber.d("Extender Horario: " + scheduleCreated, new Object[0]);
        return scheduleCreated;
    }

    /**
     * Full-string match against Android's email pattern; a null email throws NullPointerException
     * from matcher.
     */
    public boolean isValidEmail(String email) {
        appPedidos.currentMethod = "funciones.isEmail()";
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void notifyNewMessages(Context context) {
        appPedidos.currentMethod = "funciones.NotificaPushMensajes()";
        // Posts on CHANNEL_09, the same channel clearNotification cancels for id 1536, so
        // clearAppData removes this notice.
        NotificationType.CHANNEL_09.showBroadcast(context, context.getString(R.string.app_name),
                "Tiene Mensajes Nuevos!",
                bcrNotificacionChat.class);

        // Avisa del cambio en el conteo del chat
        Intent intent = new Intent();
        intent.setAction("cambiarConteoChat");
        context.sendBroadcast(intent);
    }

    /**
     * Parses the 12-hour display pattern, then formats and reparses in the storage pattern; the
     * result is the same minute as the input, and any failure returns the current moment.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseDateTimeDisplay (String strFecha) {
        appPedidos.currentMethod = "funciones.ChangeSTRtoDateDate3()";
        Date date = null;
        SimpleDateFormat formatter = null;
        try {
            formatter = new  SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            SimpleDateFormat formatter2 = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date src = formatter.parse(strFecha);
            date = formatter2.parse(formatter2.format(src));
        } catch (Exception ex) {
            Timber.e(ex);
            date = new Date();
        }
        return date;
    }

    /**
     * Wipes all local user data: the context must be the appPedidos object itself. The line flag
     * is switched off first, so anything checking it during the wipe already sees the line as
     * inactive.
     */
    public void clearAppData(Context ctx) {
        appPedidos msc=(appPedidos) ctx;

        setActiveLine(ctx, false);

        SharedPreferences prefs = msc.getApplicationContext().getSharedPreferences("Kilometraje", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Resets the last stored coordinate id in the "Kilometraje" file to 0, so coordinate
        // numbering restarts after the wipe.
        editor.putInt("IdUltimaCoordenada", 0);
        editor.apply();

        // 1536 maps to CHANNEL_09 in clearNotification, the channel used for new-message notices.
        clearNotification(msc.getApplicationContext(), 1536);

        // The version store is opened before the other tables are cleared and emptied and closed
        // only at the end, after every table above is gone.
        VersionStore vs = new VersionStore(msc.getApplicationContext());

        msc.getUserRepository().clearAll();
        msc.getContactDao().clearAll();
        msc.getDataDao().clearAllTables();
        msc.getParameterStore().clearTables();
        msc.getOrderDatabase().clear();
        msc.getGeoRouteDao().clearAll();
        msc.getPreferenceStore().clear();
        String dropHorarios = "DELETE FROM HORARIOS";
        msc.getScheduleDao().query(dropHorarios);

        // Coordenadas
        CoordinateStore cddb=msc.getCoordinateStore();
        cddb.db.execSQL("DELETE FROM DAT");
        cddb.db.execSQL("DELETE FROM MST_GEOCERCA");
        cddb.db.execSQL("DELETE FROM DET_GEOCERCA_POLIGON");
        cddb.db.execSQL("DELETE FROM HIST_GEOCERCA");
        cddb.db.execSQL("DELETE FROM DET_ENTRADA_GEOFENCE");
        cddb.db.execSQL("DELETE FROM DET_ENTRADA_GEOFENCE_POLIGON");

        AgendaDao adb=msc.getAgendaDao();
        adb.rawQuery2("DELETE FROM DETCIT");
        adb.rawQuery2("DELETE FROM CIT");
        adb.rawQuery2("DELETE FROM EMAIL");
        adb.rawQuery2("DELETE FROM CALL");

        msc.getTaskRepository().queryCursor("DELETE FROM TSK");

        //Consumo
        UsageRepository cdudb=msc.getUsageRepository();
        cdudb.rawQuery("DELETE FROM DataUsage");
        cdudb.rawQuery("DELETE FROM DataConsumo");
        cdudb.rawQuery("DELETE FROM DetDataUsage");
        cdudb.rawQuery("DELETE FROM CatModulo");
        cdudb.rawQuery("DELETE FROM MST_USE_APP");

        msc.getSettingsDao().clearAll();

        msc.getSurveyDao().clearAllTables();

        //Limpiar todas las versiones
        vs.clearAll();
        vs.close();

        // Preference files go last, including FUNCS_PREFERENCE, so the stored app color and image
        // and video qualities return to their defaults.
        AppComponents.device.clearPreferences(ctx, "configCheckInOut.sp");
        AppComponents.device.clearPreferences(ctx, "ESTADO_LINEA_IMEI");
        AppComponents.device.clearPreferences(ctx, "MODULO_GEOLOCALIZACION");
        AppComponents.device.clearPreferences(ctx, "FUNCS_PREFERENCE");
        AppComponents.device.clearPreferences(ctx, "MSC_PREF");

    }

    /**
     * Returns 0 when the string is null or not a color Color.parseColor accepts; as an ARGB int
     * that is fully transparent black, so bad theme values render invisible rather than crash.
     */
    public int parseColorSafe(String v) {
        int color=0;
        try {
            color = Color.parseColor(v);
        } catch (Exception e){}
        return color;
    }

    /**
     * Long snackbar anchored on clLay, with its background set to the app color; clLay must be
     * attached to a window for the snackbar to find a parent.
     */
    public void showSnackbar(String msg, Context context, View clLay) {
        Snackbar snack = Snackbar.make(clLay, msg, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        view.setBackgroundColor(getAppColor(context));
        snack.show();
    }


    /**
     * Date to the display pattern "dd/MM/yyyy hh:mm a", the same one formatDateTimeDisplay and
     * convertDisplayDateTime use.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatHourMin(Date date) {
        appPedidos.currentMethod = "funciones.ChangeDateToSTRHourMin()";
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
        return formatter.format(date);
    }

  /**
   * Fixed 1.5-second version of showTimedDialog.
   */
  public void showTimedMessage(String title, String message, Activity activity) {
      showTimedDialog(title,message, activity, 1500);
  }

    /**
     * Replaces every filter on the field with one LengthFilter, so any earlier filter, such as a
     * decimal or character filter, is lost. The log string is only written to the debug log.
     */
    public void setInputLength(String log, EditText ed, int length){
        try {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(length);
            ed.setFilters(fArray);
            Timber.d(log, new Object[0]);
        }catch (Exception e)
        {
            Timber.e(e);
        }
    }


    /**
     * True only when the key exists in the app's preference store, whatever its value.
     */
    public boolean hasPreference(Context ctx, String strClave) {
        appPedidos msc=(appPedidos) ctx.getApplicationContext();
        return msc.getPreferenceStore().contains(strClave);
    }

    /**
     * Shows a dialog with no buttons that closes itself after delay milliseconds. new Handler()
     * binds to the calling thread's Looper, so it must be called on the main thread.
     */
    public void showTimedDialog(String title, String message, Activity activity, long delay) {
        appPedidos.currentMethod = "funciones.tMsgboxNew(String title, String msg, Context ctx, LayoutInflater li)";
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_principal);
        dialog.show();
        TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
        TextView txtInfo = (TextView) dialog.findViewById(R.id.dialog_info);
        Button btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
        Button btnOk = (Button) dialog.findViewById(R.id.dialog_ok);
        // INVISIBLE rather than GONE keeps the buttons' space in dialog_principal, so the layout
        // keeps its size.
        btnCancel.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.INVISIBLE);
        // The title is always painted a fixed red, not the app color used elsewhere.
        txtTitulo.setTextColor(Color.parseColor("#ED1717"));
        txtTitulo.setText(title);
        txtInfo.setText(message);
        // Cierra el diálogo al terminar el tiempo indicado
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, delay);
    }

    /**
     * Formats with period decimals and FLOOR rounding, then deletes the grouping commas: 1234.567
     * gives "1,234.56" and then "1234.56". The result is a plain number string that parses back.
     */
    public String formatDecimalFloorPlain(BigDecimal number) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        number.setScale(2, RoundingMode.FLOOR);
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat decim = new DecimalFormat("#,###,##0.00", decimalFormatSymbols);
        // The rounding mode set on the format decides the cut to two decimals, so 0.999 shows
        // "0.99".
        decim.setRoundingMode(RoundingMode.FLOOR);

        return decim.format(number).replace(",", "");
    }

    /**
     * Stored with a synchronous commit in FUNCS_PREFERENCE under quality_video.
     */
    public void setVideoQuality(Context context, int valor) {
        appPedidos.currentMethod = "funciones.setQualityVideo()";
        SharedPreferences preferencias = getFuncsPreferences(context);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("quality_video", valor);
        editor.commit();
    }

    /**
     * Reads a flag from the app's preference store through its getFlag, the reading counterpart of
     * setFlagPreference.
     */
    public boolean getFlagPref(Context ctx, String strClave) {
        appPedidos msc=(appPedidos) ctx.getApplicationContext();
        return msc.getPreferenceStore().getFlag(strClave);
    }

    /**
     * Same store and key as updateDbValue(Context, String, long), but passes false as the third
     * setDate argument where that one passes true.
     */
    public boolean updateDbEntry(Context ctx, String key, long value){
        boolean result = false;
        VersionStore vs=new VersionStore(ctx);
        result = vs.setDate(key, value, false);
        vs.close();
        return result;
    }

    /**
     * Writes straight to the app's preference store; getStringPref reads it back.
     */
    public void setPreference(Context ctx, String strClave, String strValor) {
        appPedidos msc = (appPedidos)ctx.getApplicationContext();
        msc.getPreferenceStore().putString(strClave, strValor);
    }

    /**
     * Writes the quality twice: to FUNCS_PREFERENCE under quality_imagen with a blocking commit,
     * and to a second private file named by the package string below under cam_quality_imagen with
     * an asynchronous apply.
     */
    public void setImageQuality(Context context, int valor) {
        appPedidos.currentMethod = "funciones.setQualityImage()";
        SharedPreferences preferencias = getFuncsPreferences(context);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("quality_imagen", valor);
        editor.commit();

        String packageName= "com.desmond.squarecamera";
      SharedPreferences  m_prefCam = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

      if(m_prefCam!=null) {
          SharedPreferences.Editor editorCam = m_prefCam.edit();
          editorCam.putInt("cam_quality_imagen", valor);
          editorCam.apply();
      }
    }

    /**
     * Opens a VersionStore, passes the entity to resetVersion, closes the store and returns its
     * result.
     */
    public boolean saveObject(Context ctx, SyncEntity val){
        boolean result = false;
        VersionStore pt=new VersionStore(ctx);
        result= pt.resetVersion(val);
        pt.close();

        return result;
    }

    /**
     * Opens a VersionStore, passes the entity and version id to setVersion, closes the store and
     * returns its result.
     */
    public boolean updateDbValue(Context ctx, SyncEntity val, long idVersion){
        boolean result = false;
        VersionStore pt=new VersionStore(ctx);
        result= pt.setVersion(val, idVersion);
        pt.close();
        return result;
    }

    /**
     * Shows the dcconfig layout and returns the live dialog so the caller can find and wire its
     * other views; only the cancel button is wired here, and it dismisses.
     */
    public AlertDialog showConfigDialog(Activity activity, String titleDialog){
        AlertDialog ad = new AlertDialog.Builder(activity)
                .setView(activity.getLayoutInflater().inflate(
                        R.layout.dcconfig, null)).create();
        ad.setInverseBackgroundForced(true);
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.show();
        TextView txtTitulo = (TextView)ad.findViewById(R.id.txtTitulo);
        Button btnDismiss=(Button)ad.findViewById(R.id.btnCancel);
        txtTitulo.setText(titleDialog);
        final AlertDialog finalAd = ad;
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finalAd.dismiss();

            }
        });
        return ad;
    }

    /**
     * Whole number with comma grouping and no decimals: 1234567 gives "1,234,567", independent of
     * device locale.
     */
    public String formatInteger(int number) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat decim = new DecimalFormat("#,###,##0", decimalFormatSymbols);
        decim.setMaximumFractionDigits(0);
        return decim.format(number);
    }

    /**
     * Rounds half-up to two places with Math.round(number * 100), then formats in the default
     * locale and turns commas into periods: 12.3456 gives 1235 / 100, shown as "12.35".
     */
    public String formatDecimalRounded(double number) {
        double factor = (long) Math.pow(10.0, 2);
        double rounded = Math.round(number * factor);
        DecimalFormat df = new DecimalFormat("#,###,##0.00");
        df.setMaximumFractionDigits(2);
        return df.format(rounded / factor).replace(',', '.');
    }

    /**
     * Formats with period decimals, comma grouping and HALF_EVEN rounding. new BigDecimal(double)
     * keeps the exact binary value, so 2.675 (stored just below) shows "2.67".
     */
    public String formatDecimalHalfEven(double number) {

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);

        BigDecimal bd1 = new BigDecimal(number);
        BigDecimal bd2 = new BigDecimal(1);

        BigDecimal doubleMult = bd1.multiply(bd2);
        doubleMult.setScale(2, RoundingMode.HALF_EVEN);

        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat decim = new DecimalFormat("#,###,##0.00", decimalFormatSymbols);
        decim.setRoundingMode(RoundingMode.HALF_EVEN);

        return decim.format(doubleMult);
    }

    /**
     * Like formatDecimalFloorPlain but keeps the grouping commas: 1234.567 gives "1,234.56", and
     * -1.001 gives "-1.01" because FLOOR rounds toward negative infinity.
     */
    public String formatDecimalFloor(BigDecimal number) {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);

        BigDecimal doubleMult = number;
        doubleMult.setScale(2, RoundingMode.FLOOR);
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat decim = new DecimalFormat("#,###,##0.00", decimalFormatSymbols);
        decim.setRoundingMode(RoundingMode.FLOOR);

        return decim.format(doubleMult);
    }

    /**
     * Full-screen-style image box: the dcimagen view sits on a transparent window, and its button,
     * colored with the app color, only dismisses.
     */
    public void showDrawableDialog(Drawable drawable, Activity activity, LayoutInflater inflater) {
        appPedidos.currentMethod = "funciones.dImagenBox()";
        View viewDialog = inflater.inflate(R.layout.dcimagen, null);

        ImageView imgDrawable = (ImageView) viewDialog.findViewById(R.id.imgFoto);
        Button btnOk = (Button) viewDialog.findViewById(R.id.btnCancel);
        btnOk.setBackgroundColor(getAppColor(activity));
        imgDrawable.setImageDrawable(drawable);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(viewDialog);
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns an unshown builder that can't be cancelled by back or outside taps, with Spanish
     * accept and cancel labels; the caller adds callbacks and shows it.
     */
    public MaterialDialog.Builder createSimpleDialog(Context activity, String message, int icon) {
        MaterialDialog.Builder dialogBuilder =
                new MaterialDialog.Builder(activity);
        dialogBuilder.title(message);


        dialogBuilder.cancelable(false);
        // customView takes a layout resource, so icon must be a layout id; true wraps it in a
        // scroll view.
        dialogBuilder.customView(icon, true);

        dialogBuilder.positiveText("Aceptar");
        dialogBuilder.negativeText("Cancelar");

        return dialogBuilder;
    }

    /**
     * Despite the name, this keeps the TimePicker visible and appends " y la Hora" to the title;
     * date is used as the title text.
     */
    public AlertDialog showDateDialog(Activity activity, String date) {
        return buildDateTimeDialog(activity, date, true);
    }

    /**
     * Hides the TimePicker, so only the date part of dcdatetime shows.
     */
    public AlertDialog showDatePickerDialog(Activity activity, String date) {
        return buildDateTimeDialog(activity, date, false);
    }

    /**
     * Shows the dialog before looking up its views, because the inflated layout is reachable
     * through ad.findViewById only after show. Only cancel is wired; the caller must handle OK on
     * the returned dialog.
     */
    private AlertDialog buildDateTimeDialog(Activity activity, String title, boolean showTime) {
        AlertDialog ad = new AlertDialog.Builder(activity)
                .setCustomTitle(activity.getLayoutInflater().inflate(R.layout.dtitle, null))
                .setView(activity.getLayoutInflater().inflate(R.layout.dcdatetime, null)).create();
        ad.setInverseBackgroundForced(true);
        ad.show();

        FrameLayout flTitulo = (FrameLayout) ad.findViewById(R.id.flTitulo);
        TextView tvTitulo = (TextView) ad.findViewById(R.id.tvTitulo);
        Button btnCancel = (Button) ad.findViewById(R.id.btnCancel);
        Button btnOk = (Button) ad.findViewById(R.id.btnOk);
        LinearLayout titHora = (LinearLayout) ad.findViewById(R.id.titHora);
        TimePicker tpHora = (TimePicker) ad.findViewById(R.id.tpHora);

        // Se verifica si se obtiene fecha o fecha + hora.
        if (!showTime) {
            tpHora.setVisibility(View.GONE);
        } else {
            title = title + " y la Hora";
        }
        tvTitulo.setText(title);

        // All four title and button areas take the app color, read from the application context
        // rather than the activity.
        btnCancel.setBackgroundColor(getAppColor(activity.getApplicationContext()));
        flTitulo.setBackgroundColor(getAppColor(activity.getApplicationContext()));
        titHora.setBackgroundColor(getAppColor(activity.getApplicationContext()));
        btnOk.setBackgroundColor(getAppColor(activity.getApplicationContext()));

        final AlertDialog finalad = ad;
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalad.dismiss();
            }
        });
        return ad;
    }

    /**
     * Each button is added only when its flag is true, so with both false the dialog has no
     * buttons. A null listener makes the button just dismiss; otherwise the listener gets the
     * dialog's view. The message is rendered as HTML.
     */
    public void showYesNoDialog(String titulo, String mensaje, Context ctx,
                                boolean normal, boolean cancel, String aceptar, String cancelar, final View.OnClickListener yes,
                                final View.OnClickListener no) {
        appPedidos.currentMethod = "funciones.dialogoConfirmacion()";

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ctx);
        dialogBuilder.title(titulo);
        dialogBuilder.content(Html.fromHtml(mensaje));

        dialogBuilder.theme(Theme.LIGHT);
        if (normal) {
            dialogBuilder.positiveColorRes(R.color.aceptar_dialogo);
            dialogBuilder.positiveText(aceptar);

            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which
                ) {
                    if (yes != null) {
                        yes.onClick(dialog.getView());
                    } else
                        dialog.dismiss();
                }
            });
        }
        if (cancel) {
            dialogBuilder.negativeColorRes(R.color.color_app);
            dialogBuilder.negativeText(cancelar);

            dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    if (no != null) {
                        no.onClick(dialog.getView());
                    } else
                        dialog.dismiss();
                }
            });

        }
        dialogBuilder.show();
    }

    /**
     * Cancelable two-button dialog with the standard accept and cancel labels and no icon; li is
     * not used.
     */
    public MaterialDialog showConfirmDialogCancelable(String titulo, String mensaje, Context ctx, LayoutInflater li,
                                                 View.OnClickListener yes, View.OnClickListener no) {
        appPedidos.currentMethod = "funciones.dConfirmBox()";
        return buildAlertDialog(titulo, mensaje, ctx, yes, no, false, null, true, true,
                R.string.aceptar_string, R.string.cancelar_string);
    }

    /**
     * Builds and shows a light-theme dialog and returns the shown instance so the caller can
     * dismiss it later. The negative button exists only when secondaryBtnEnabled is true, and the
     * icon only when showIcon is true.
     */
    public MaterialDialog buildAlertDialog(String title, String message, Context ctx,
                                      View.OnClickListener yesHandler, View.OnClickListener noHandler,
                                      boolean showIcon, Drawable icon, boolean secondaryBtnEnabled, boolean IsCancelable,
                                      int YesBtnLabelRes, int NoBtnLabelRes) {

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ctx);
        dialogBuilder.title(title);
        dialogBuilder.content(Html.fromHtml(message));
        dialogBuilder.theme(Theme.LIGHT);
        dialogBuilder.positiveColorRes(R.color.aceptar_dialogo);
        dialogBuilder.positiveText(YesBtnLabelRes);
        dialogBuilder.cancelable(IsCancelable);
        dialogBuilder.onPositive(new ButtonClickCheckedAdapter(this, yesHandler));

        if (secondaryBtnEnabled) {
            dialogBuilder.negativeColorRes(R.color.color_app);
            dialogBuilder.negativeText(NoBtnLabelRes);
            dialogBuilder.onNegative(new ButtonClickGuardAdapter(this, noHandler));
        }

        if (showIcon) {
            dialogBuilder.icon(icon);
        }

        return dialogBuilder.show();
    }

    /**
     * Returns an unshown builder whose body is the given RecyclerView adapter and layout manager;
     * the caller adds buttons and shows it.
     */
    public MaterialDialog.Builder createConfirmBuilder(String titulo, Context context,
            RecyclerView.LayoutManager lman,
                                                             RecyclerView.Adapter<?> adapter) {
        appPedidos.currentMethod = "funciones.dConfirmBox()";

        MaterialDialog.Builder cb = new MaterialDialog.Builder(context);
        cb.title(titulo);

        cb.adapter(adapter, lman);
        return cb;
    }

    /**
     * Indeterminate spinner (progress(true, 0)) that the user can't cancel, tinted with the app
     * color. It is built but not shown, so the caller must show and dismiss it.
     */
    public MaterialDialog createProgressDialog(Context ctx, String title, String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);
        builder.title(title);
        builder.widgetColor(getAppColor(ctx));
        builder.content(message);
        builder.cancelable(false);
        builder.progress(true, 0);
        return builder.build();
    }

    /**
     * Returns three values by position: [0] Boolean, whether a package should be uninstalled; [1]
     * String, that package or the raw uninstall list; [2] String, always the store package name.
     */
    public Object[] resolveUpdatePackage(Context ctx) {
        String uninstall;
        String defaultApp;
        Object[] resp = new Object[3];
        boolean hasUninstall;

        String packageProName = getStringPref(ctx, ctx.getResources().getString(R.string.KEY_PACKAGE_PLAY_STORE));
        String currentPackage = AppComponents.device.getAppPackageName(ctx);
        String packageUninstall = getStringPref(ctx, ctx.getResources().getString(R.string.KEY_PACKAGE_UNINSTALL));

        // When running as the store package, the first enabled entry of the comma-separated
        // uninstall list other than itself is chosen; with "a,b", where only b is enabled, [1]
        // becomes "b" and [0] true.
        if (currentPackage.equals(packageProName)) {
            hasUninstall = false;
            uninstall = packageUninstall;
            defaultApp = packageProName;

            for (String packageName : packageUninstall.split(",")) {
                if (!packageName.equals(currentPackage) && PackageChecker.getInstance(ctx).isPackageEnabled(packageName)) {
                    uninstall = packageName;
                    hasUninstall = true;
                    break;
                }
            }
        } else if (PackageChecker.getInstance(ctx).isPackageEnabled(packageProName) &&
                !TextUtils.equals(ctx.getPackageName(), "corp.msc.alpha") &&
                !TextUtils.equals(ctx.getPackageName(), "corp.msc.rd")) {
            hasUninstall = true;
            uninstall = packageProName;
            defaultApp = packageProName;
        } else {
            hasUninstall = false;
            uninstall = packageUninstall;
            defaultApp = packageProName;
        }

        resp[0] = hasUninstall;
        resp[1] = uninstall;
        resp[2] = defaultApp;

        return resp;

    }

    /**
     * Entry of a chain: showConfirmDialog, showConfirmDialogButtons, showConfirmDialogResIds and
     * finally showConfirmDialogFull, each filling in defaults. Here the no handler is null and the
     * labels are the standard accept and cancel strings.
     */
    public void showConfirmDialog(String titulo, String mensaje, Context ctx, LayoutInflater li, View.OnClickListener yes) {
        showConfirmDialogButtons(titulo, mensaje, ctx, li, yes, null, R.string.aceptar_string, R.string.cancelar_string);
    }

    public void showConfirmDialogRes(String titulo, String mensaje, Context ctx, LayoutInflater li, View.OnClickListener yes
            , int PositiveButtonLabelRes, int NegativeButtonLabelRes) {
        showConfirmDialogButtons(titulo, mensaje, ctx, li, yes, null, PositiveButtonLabelRes, NegativeButtonLabelRes);
    }

    public void showConfirmDialogButtons(String titulo, String mensaje, Context ctx, LayoutInflater li,
                                         View.OnClickListener yes, View.OnClickListener no,
                                         int PositiveButtonLabelRes, int NegativeButtonLabelRes) {
        showConfirmDialogResIds(titulo, mensaje, ctx, li, yes, no, PositiveButtonLabelRes, NegativeButtonLabelRes, R.color.aceptar_dialogo, R.color.color_app);
    }

    /**
     * Today's date as yyyy-MM-dd in the default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getLocalDateYmd() {
        appPedidos.currentMethod = "funciones.getLocalDateYMD()";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * String-label variant with no neutral button; li is not used.
     */
    public void showConfirmDialogText(String titulo, String mensaje, Context ctx, LayoutInflater li, View.OnClickListener yes, View.OnClickListener no
            , String aceptarString, String cancelarString) {
        showConfirmDialogFull(titulo, mensaje, ctx, yes, no, aceptarString, cancelarString, R.color.aceptar_dialogo, R.color.color_app, null, null, 0);
    }

    /**
     * Adds a neutral button with its own handler. Positive and negative both get the accept color,
     * and the neutral one gets color_app.
     */
    public void showConfirmDialogWithAction(String titulo, String mensaje, Context ctx, LayoutInflater li, View.OnClickListener yes, View.OnClickListener no, String aceptarString, String cancelarString, String neutralButtonLabel, View.OnClickListener alternative) {
        showConfirmDialogFull(titulo, mensaje, ctx, yes, no, aceptarString, cancelarString, R.color.aceptar_dialogo, R.color.aceptar_dialogo, neutralButtonLabel, alternative, R.color.color_app);
    }

    /**
     * Turns the label resource ids into strings before delegating, so the ids must be valid string
     * resources.
     */
    public void showConfirmDialogResIds(String titulo, String mensaje, Context ctx, LayoutInflater li
            , View.OnClickListener yes, View.OnClickListener no
            , int PositiveButtonLabelRes, int NegativeButtonLabelRes, int PositiveBtnColor, int NegativeBtnColor) {

        showConfirmDialogFull(titulo, mensaje, ctx, yes, no, ctx.getResources().getString(PositiveButtonLabelRes),
                ctx.getResources().getString(NegativeButtonLabelRes), PositiveBtnColor, NegativeBtnColor, null, null, 0);
    }

    /**
     * Shows a light-theme dialog with HTML content and always both positive and negative buttons.
     * The neutral text, color and handler are each set only when the label is non-null, the color
     * is non-zero and the handler is non-null.
     */
    public void showConfirmDialogFull(String titulo, String mensaje, Context ctx
            , View.OnClickListener yes, View.OnClickListener no,
                                      String aceptarString, String cancelarString, int PositiveBtnColor, int NegativeBtnColor, String neutralButtonLabel, View.OnClickListener alternative, int NeutralBtnColor) {
        appPedidos.currentMethod = "funciones.dConfirmBox()";

        MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);
        builder.title(titulo);
        builder.content(Html.fromHtml(mensaje));
        builder.theme(Theme.LIGHT);
        builder.positiveColorRes(PositiveBtnColor);

        builder.negativeColorRes(NegativeBtnColor);
        builder.positiveText(aceptarString);
        builder.negativeText(cancelarString);

        builder.onPositive(new ButtonClickNullSafeAdapter(this, yes));
        builder.onNegative(new ButtonClickAdapter(this, no));

        if (neutralButtonLabel!=null)
            builder.neutralText(neutralButtonLabel);

        if (NeutralBtnColor!=0)
            builder.neutralColorRes(NeutralBtnColor);

        if (alternative!=null){
            builder.onNeutral(new ButtonClickDirectAdapter(this, alternative));
        }

        builder.show();
    }


    /**
     * Same parse as parseDateTime, but neither logs nor touches currentMethod; failures still
     * return the current moment.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseDateTimeStrict(String fecha) {

        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            date = formatter.parse(fecha);
        } catch (Exception ex) {
            date = new Date();
        }
        return date;
    }

    /**
     * Current local time in the "yyyy-MM-dd HH:mm:ss" storage pattern.
     */
    @SuppressLint("SimpleDateFormat")
    public String getLocalDate() {
        appPedidos.currentMethod = "funciones.getLocalDate()";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(new Date());
    }

    /**
     * Rounds half-up from the decimal text of the double, not its binary value, so 2.675 becomes
     * 2.68 at precision 2, whereas formatDecimalHalfEven shows 2.67.
     */
    public double roundValue(double value, int precision) {
        appPedidos.currentMethod = "funciones.Redondear()";
        double rounded = 0.0;
        // Going through a string gives the shortest decimal text Java prints for the double, which
        // BigDecimal then reads exactly.
        String sVal=""+value;

            BigDecimal bd = new BigDecimal(sVal);
            bd = bd.setScale(precision, RoundingMode.HALF_UP);
            rounded = bd.doubleValue();
            
        return rounded;
    }

    /**
     * Builds an id-to-label map of all accounts: key is column 0 as text. "D" takes column 1, "C"
     * column 2, and "A" gives "col1  [col2]". Any other tipo gives an empty map, and a repeated id
     * keeps its last row.
     */
    public Map<String, String> loadCuentaMap(Context ctx, String tipo) {
        String key, value;
        Map<String, String> catalogo = new HashMap<String, String>();

        OrderDatabase sql=new OrderDatabase(ctx.getApplicationContext());
        Cursor CuentasInfo = sql.getAccounts("All");

        if (CuentasInfo.moveToFirst()) {
            do {
                if (tipo.compareTo("D") == 0) {
                    key = ""+ CuentasInfo.getInt(0);
                    value = CuentasInfo.getString(1);
                    catalogo.put(key, value);
                }
                if (tipo.compareTo("C") == 0) {
                    key = ""+ CuentasInfo.getInt(0);
                    value = CuentasInfo.getString(2);
                    catalogo.put(key, value);
                }
                if (tipo.compareTo("A") == 0) {
                    key = ""+ CuentasInfo.getInt(0);
                    value = CuentasInfo.getString(1);
                    value = value + "  [" + CuentasInfo.getString(2) + "]";
                    catalogo.put(key, value);
                }
            } while (CuentasInfo.moveToNext());
        }
        CuentasInfo.close();

        return catalogo;
    }

    /**
     * Picks the upload host by accountId: 1 uses altHost, 2 uses altLink, and any other value
     * leaves it "". Returns "" on success or the exception message, after resetting the error
     * reporter.
     */
    public String uploadAccountFile(String fullImageLocation, int accountId, int actionType, String[] keys, Cursor values, Context ctx) {
        appPedidos.currentMethod = "funciones.SubirArchivoCuentaContacto()";

        Endpoints sm = getSessionManager(ctx);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fullImageLocation);
        } catch (Exception ex) {
        }

        String hostLink = "";

        if (accountId == 1) {
            // The cast assumes the current endpoints are CipherEndpoints; any other type throws
            // ClassCastException, which this try catches.
            CipherEndpoints pep = (CipherEndpoints) sm;
            try {
                hostLink = pep.altHost();
            } catch (Exception ex) {
                AppComponents.errorReporter.reset();
                return ex.getMessage();
            }
        }

        if (accountId == 2) {
            CipherEndpoints pep = (CipherEndpoints) sm;
            try {
                hostLink = pep.altLink();
            } catch (Exception ex) {
                AppComponents.errorReporter.reset();
                return ex.getMessage();
            }
        }

        try {

            AccountContactUploader nfu = new AccountContactUploader(hostLink, accountId, actionType, keys, values, ctx);
            nfu.uploadFile(fis);
        } catch (Exception ex) {
            AppComponents.errorReporter.reset();
            return ex.getMessage();
        }
        return "";
    }

    /**
     * Returns the hour in 24-hour form. With am true, 14 gives 2 and 0 gives 12; otherwise
     * meridiano decides: "PM" adds 12 (3 gives 15), and "AM" turns 12 into 0. A null meridiano is
     * caught and the hour comes back unchanged.
     */
    public int convertTo24Hour(int hora, boolean am, String meridiano) {
        if (hora > 12 && am)
            hora = hora - 12;
        else if (hora == 0 && am)
            hora = 12;
        else {
            try {
                if (meridiano.equals("PM")) {
                    hora = hora + 12;
                } else {
                    if (hora == 12 && meridiano.equals("AM"))
                        hora = 0;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return hora;
    }

    /**
     * Linear scan comparing column 0 with id. A miss, a null cursor or an empty cursor all return
     * 0, the same as a match on the first row, and the cursor is left on the match or past the
     * end.
     */
    public int getCursorPositionById(int id, Cursor c) {
        appPedidos.currentMethod = "funciones.getPosCursor()";
        int i = 0;

        if (c != null && c.moveToFirst()) {
            int idActual = 0;

            do {
                idActual = c.getInt(0);
                if (id == idActual) {
                    i = c.getPosition();
                    break;
                }
            } while (c.moveToNext());
        }

        return i;

    }

    /**
     * Synchronous upload to altUrl + "?fn=" + idMovil. A file that can't be opened returns its
     * message before any network work; "" means the upload call returned without throwing.
     */
    public String uploadFile(String idMovil, String fullImageLocation, SyncRecord tipoRegistro, Context ctx) {
        appPedidos.currentMethod = "funciones.SubirArchivo()";

        Endpoints sm = getSessionManager(ctx);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fullImageLocation);
        } catch (Exception ex) {
     return ex.getMessage();
        }

        // This cast sits outside the try, so endpoints that aren't CipherEndpoints throw to the
        // caller instead of returning a message.
        CipherEndpoints pep = (CipherEndpoints) sm;
        try {
            String hostLink = pep.altUrl();
            String nombreimgURL = hostLink + "?fn=" + idMovil;
            HttpFileUpload nfu = new HttpFileUpload(nombreimgURL, idMovil, tipoRegistro, ctx);
            nfu.upload(fis);
        } catch (Exception ex) {
     return ex.getMessage();
        }
        return "";
    }

    /**
     * Same URL as uploadFile, but hands the open stream to ATFileUploadTask, which takes over the
     * upload and the stream.
     */
    public String uploadFileAsync(String idMovil, String fullImageLocation, SyncRecord tipoRegistro, Activity activity) {
        appPedidos.currentMethod = "funciones.SubirArchivo()";

        Endpoints sm = getSessionManager(activity);

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(fullImageLocation);
        } catch (Exception ex) {
            Timber.e(ex);

           return ex.getMessage();
        }

        CipherEndpoints pep = (CipherEndpoints) sm;
        try {
            String hostLink = pep.altUrl();
            String nombreimgURL = hostLink + "?fn=" + idMovil;

            ATFileUploadTask nfu = new ATFileUploadTask(activity, fis, nombreimgURL, idMovil, tipoRegistro);


            // The "" returned after this reflects only that the task was built and started;
            // whatever the task reports later is not passed back.
            nfu.execute(new String[0]);

        } catch (Exception ex) {
            Timber.e(ex);

           return ex.getMessage();
        }
        return "";
    }

    /**
     * Raises a reminder notification: ns picks the title and channel. Section ordinal 1 opens
     * frmActividad; every other section opens the check-in/out screen. extras must be non-null,
     * since module data is added to it.
     */
    public void notifyActivity(Context ctx, Section s, String ns, String subject, Bundle extras) {
        appPedidos.currentMethod = "funciones.NotificaActividad()";
        RemoteViews views;
        Intent intent;
        String idNotificacion;
        int ptFlag;
        NotificationType channel;

        // A null ns throws NullPointerException from the string switch; any unknown value falls to
        // the visits title and CHANNEL_13.
        switch (ns) {
            case "call":
                idNotificacion = "Realizar " + getModuleName(ctx,Section.Llamadas);
                channel = NotificationType.CHANNEL_11;
                break;
            case "mail":
                idNotificacion = "Envio de " + getModuleName(ctx,Section.Correo);
                channel = NotificationType.CHANNEL_10;
                break;
            case "task":
                idNotificacion = getModuleName(ctx,Section.Tareas);
                channel = NotificationType.CHANNEL_12;
                break;
            case "CheckInActividad":
                idNotificacion = "Recordatorio Actividad!";
                channel = NotificationType.CHANNEL_14;
                break;
            case "CheckInRecorrido":
                idNotificacion = "Recordatorio Recorrido!";
                channel = NotificationType.CHANNEL_15;
                break;
            default:
                idNotificacion = getModuleName(ctx,Section.Visitas);
                channel = NotificationType.CHANNEL_13;
                break;
        }

        // Ordinal 1 uses FLAG_UPDATE_CURRENT, so an earlier reminder's intent keeps its identity
        // but takes the new extras. The check-in branch uses FLAG_CANCEL_CURRENT, so the older
        // PendingIntent stops working.
        if (s.ordinal() == 1) {
            views = new RemoteViews(ctx.getPackageName(), R.layout.itemnotificacion);
            views.setTextViewText(R.id.tvRecordatorio, "Recordatorio de " + idNotificacion);
            intent = new Intent(ctx, frmActividad.class);
            ptFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            views = new RemoteViews(ctx.getPackageName(), R.layout.itemnotificacioncheckinout);
            String strHora = AppComponents.dates.getLocalHour();
            views.setTextViewText(R.id.tvHora, strHora);

            if (ns.equals("CheckInRecorrido"))
                views.setTextViewText(R.id.tvRecordatorio, "Tienes un recorrido activo");
            else
                views.setTextViewText(R.id.tvRecordatorio, "Tienes una actividad activa");
            extras.putString("tipo_checkIn", ns);
            intent = new Intent(ctx, frmCheckInOutActivity.class);
            ptFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        String strNombreModulo = getModuleName(ctx, s);
        int idModulo = s.getCode();
        int idSubModulo = ScreenId.ModuloPadre.getCode();
        extras.putString("nombreModulo", strNombreModulo);
        extras.putInt("idModulo", idModulo);
        extras.putInt("subModulo", idSubModulo);

        views.setTextViewText(R.id.tvTitulo, ctx.getString(R.string.app_name));
        views.setTextViewText(R.id.tvAsunto, subject);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extras);
        // Request code 0 is shared, so PendingIntents for the same target activity replace each
        // other instead of coexisting.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, ptFlag);

        channel.show(ctx, ctx.getString(R.string.app_name),
                idNotificacion, pendingIntent, views);
    }

    /**
     * Maps notification ids to channels and cancels that channel. 1537 and every id outside
     * 1536–1542 fall to CHANNEL_15.
     */
    public void clearNotification(Context ctx, int idNotificacion) {
        appPedidos.currentMethod = "funciones.LimpiarNotificacion()";
        NotificationType channel;
        switch (idNotificacion) {
            case 1536:
                channel = NotificationType.CHANNEL_09;
                break;
            case 1538:
                channel = NotificationType.CHANNEL_10;
                break;
            case 1539:
                channel = NotificationType.CHANNEL_11;
                break;
            case 1540:
                channel = NotificationType.CHANNEL_12;
                break;
            case 1541:
                channel = NotificationType.CHANNEL_13;
                break;
            case 1542:
                channel = NotificationType.CHANNEL_14;
                break;
            default:
                channel = NotificationType.CHANNEL_15;
        }
        channel.cancel(ctx);
    }

    /**
     * Recolors a screen: status bar through AppComponents.theme, then texts and backgrounds found
     * by numbered resource names, the toolbar, and the module title taken from the launching
     * intent's nombreModulo extra.
     */
    public void applyTheme(Activity activity) {
        appPedidos.currentMethod = "funciones.CambiarTema()";
        AppComponents.theme.applyStatusBarColor(activity);

        // Colorea los textos tvTexto_000 a tvTexto_099 presentes en la vista
        for (int i = 0; i <= 99; i++) {
            String idName = "tvTexto_" + padThreeDigits(i);
            // Each lookup has its own try, so a name the layout lacks only logs and the loop goes
            // on to the next number.
            try {
                ((TextView) activity.findViewById(activity.getResources()
                        .getIdentifier(idName, "id", activity.getPackageName()))).setTextColor(getAppColor(activity));
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        // Colorea los fondos flBackground_000 a flBackground_099 presentes en la vista
        for (int i = 0; i <= 99; i++) {
            String idName = "flBackground_" + padThreeDigits(i);
            int identifier = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            try {
                ((FrameLayout) activity.findViewById(identifier)).setBackgroundColor(getAppColor(activity));
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        try {
            ((Toolbar) activity.findViewById(R.id.toolbar)).setBackgroundColor(getAppColor(activity));
        } catch (Exception ex) {
            Timber.e(ex);
        }
        // A missing extras bundle or title view throws here and is only logged, leaving the title
        // as the layout set it.
        try {
            ((AppCompatTextView) activity.findViewById(R.id.nombreModulo))
                    .setText(activity.getIntent().getExtras().getString("nombreModulo"));
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Left-pads to three digits for the tvTexto_/flBackground_ ids: 5 gives "005", 42 gives "042",
     * and 100 or more keeps its digits.
     */
    public String padThreeDigits(int i) {
        appPedidos.currentMethod = "funciones.RellenaDigitosTema()";
        String s = i >= 100 ? String.valueOf(i) : "000";
        String s1 = i < 100 && i >= 10 ? "0" + String.valueOf(i) : s;
        return i < 10 ? "00" + String.valueOf(i) : s1;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that declare the DEFAULT category, the ones
     * startActivity can reach with an implicit intent.
     */
    public boolean isIntentAvailable(Context ctx, Intent intent) {
        appPedidos.currentMethod = "funciones.isIntentAvailable()";
        return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Trims only the debug log text; the length limit is applied unchanged.
     */
    public void setTrimmedInputLength(String log, EditText ed, int length) {
        setInputLength(log.trim(), ed, length);
    }

    /**
     * Replaces the field's key listener and all filters, so a later setInputLength would remove
     * the DecimalInputFilter again.
     */
    public void setDecimalInput(EditText ed, int digits) {
        ed.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ed.setKeyListener(new DigitsKeyListener(false, false));
        ed.setFilters(new InputFilter[]{new DecimalInputFilter(digits, 0)});
    }

    /**
     * Time only, as "hh:mm a" with English AM/PM.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatTime(Date date) {
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
    }

    /**
     * Display pattern back to storage pattern; the seconds always come out as "00", and any
     * failure returns "".
     */
    @SuppressLint("SimpleDateFormat")
    public String convertDisplayDateTime(String strFecha) {
        appPedidos.currentMethod = "funciones.ChangeDateToStrDate()";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(formatter.parse(strFecha));
        } catch (Exception ex) {
            Timber.e(ex);
            return "";
        }
    }

    /**
     * Debug log under a custom tag.
     */
    public void logMessage(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    /**
     * Starts itServInfoSincroniza with the SyncType code under "tipo". The bundle is merged
     * afterwards, so a "tipo" key in it overrides the code.
     */
    public void startServiceSync(Context context, SyncType tipo, Bundle bundle) {
        final Intent intent = new Intent(context, itServInfoSincroniza.class);
        intent.putExtra("tipo", tipo.getCode());

        if (bundle != null)
            intent.putExtras(bundle);

        context.startService(intent);
    }

    /**
     * Maps ServerEnvironment by position, so reordering its constants changes the labels. Ordinal
     * 5 and anything above 6 return "".
     */
    public String getEnvironmentName(ServerEnvironment env) {
        switch (env.ordinal()) {
            case 0:
                return "MSC PRO";
            case 1:
                return "MSC LATAM";
            case 2:
                return "MSC CORP";
            case 3:
                return "MSC QA";
            case 4:
                return "MSC RD";
            case 6:
                return "MSC ALPHA";
            default:
                return "";
        }
    }

    /**
     * Like the Drawable overload, but loadImage fills the picture, so a remote image streams in
     * after the dialog is already shown.
     */
    public void showDrawableDialog(String imgName, Activity activity, LayoutInflater inflater, int defaultDrawableId, Section section) {
        appPedidos.currentMethod = "funciones.dImagenBox()";

        View viewDialog = inflater.inflate(R.layout.dcimagen, null);

        ImageView imgDrawable = (ImageView) viewDialog.findViewById(R.id.imgFoto);
        Button btnOk = (Button) viewDialog.findViewById(R.id.btnCancel);
        btnOk.setBackgroundColor(getAppColor(activity));

        loadImage(activity.getApplicationContext(), imgDrawable, imgName, defaultDrawableId, section);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(viewDialog);
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills imgView from a URL, a local path or the default drawable. Remote loads also record
     * their traffic for section through MscUtils.recordUsage, passing the saved connection state.
     */
    public void loadImage(Context ctx, ImageView imgView, String imgName, int defaultDrawableId, Section section) {

        final ImageView imgOrigin = imgView;


        // On API 19 and below the default drawable is always shown, whatever imgName is.
        if (Build.VERSION.SDK_INT <= 19) {
            imgOrigin.setImageResource(defaultDrawableId);
            return;
        }

        try {
            if (imgName.trim().length() > 0) {


                if ((imgName.substring(0, 7).equals("http://")) || (imgName.substring(0, 8).equals("https://"))) {

                    GeoPreferences prefs = new GeoPreferences(ctx);
                    int dataNetworkEnabled = prefs.getConnectionState();

                    final Context finalCtx = ctx;
                    final int finalDefaultDrawableId = defaultDrawableId;
                    final NetworkUsageTracker nut = new NetworkUsageTracker();
                    // Traffic is snapshotted before the request starts, so updateTraffic in the
                    // callbacks can measure what the load used.
                    nut.snapshotTraffic();

                    final String url = imgName;
                    final Section sec = section;

                    final int finalDataNetworkEnabled = dataNetworkEnabled;

                    RequestCreator operation = Picasso.get().load(imgName);
                    operation.resize(500, 500);
                    operation.placeholder(defaultDrawableId);
                    operation.into(imgOrigin, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {

                                    // Success marks the tracker active, so the flag passed to
                                    // recordUsage is 0; onError sets it inactive, which passes 1.
                                    nut.active = true;
                                    nut.updateTraffic();

                                    MscUtils.recordUsage(finalCtx, url, "", "", sec, nut.txDeltaKb,
                                            nut.rxDeltaKb, nut.txKb, nut.rxKb, nut.lastTxKb, nut.lastRxKb, (!nut.active) ? 1 : 0,
                                            finalDataNetworkEnabled);
                                }

                                @Override
                                public void onError(Exception ex) {

                                    nut.active = false;
                                    nut.updateTraffic();

                                    imgOrigin.setImageResource(finalDefaultDrawableId);
                                    MscUtils.recordUsage(finalCtx, url, "", "", sec, nut.txDeltaKb,
                                            nut.rxDeltaKb, nut.txKb, nut.rxKb, nut.lastTxKb, nut.lastRxKb, (!nut.active) ? 1 : 0,
                                            finalDataNetworkEnabled);

                                }
                            }
                    );

                } else {

                    // decodeFile returns null for a missing or unreadable file, which clears the
                    // view instead of showing the default.
                    Bitmap bmImage = BitmapFactory.decodeFile(imgName);
                    imgOrigin.setImageBitmap(bmImage);

                }

            } else {
                imgOrigin.setImageResource(defaultDrawableId);
            }

        } catch (Exception ex) {
            imgOrigin.setImageResource(defaultDrawableId);
        }
    }

    /**
     * Downloads products only when the Productos module is in the package and sync is enabled for
     * the temp user's priority. Each remaining version id is requested again while
     * syncRunner.syncProducts returns true.
     */
    public void syncProducts(appPedidos msc, SyncRunner syncRunner) {
      if (! msc.getOrderDatabase().hasModule(Section.Productos, msc.getPackageId()))
          return;
        int perfil= msc.getUserRepository().getTempUser().getPriority();
        if (!msc.getOrderDatabase().isSyncEnabled(perfil))
            return;

        int totalProductos = new RecordCounter(msc, perfil, 0).getSessionId();
        List<Long> versiones = msc.getReplicationInfo(msc.getApplicationContext(), "PRODUCTOS");
        if (versiones != null && versiones.size() != 0) {
            long valor;
            int minValue;

            // With no local products, only the first replication entry counts and minValue is 1;
            // otherwise the first two are summed and minValue is 0. For example, entries 0 and 5
            // with products present give 5, so sync runs.
            if (totalProductos == 0) {
                valor = versiones.get(0).longValue();
                minValue = 1;
            } else {
                valor = versiones.get(0).longValue() + versiones.get(1).longValue();
                minValue = 0;
            }

            if (valor > 0) {
                // When valor > 0, the first four entries are dropped and the rest are treated as
                // version ids; the list must hold at least four entries, or remove(0) throws
                // IndexOutOfBoundsException.
                for (int i = 0; i < 4; i++)
                    versiones.remove(0);

                for (Long valorActual: versiones) {
                    long vActual = valorActual;
                    int idVersion;
                    String[] parametrosPeticion;
                    // Se repite la petición mientras el proceso lo indique
                    do {
                        // The range is fetched again on each pass, so a range changed by the
                        // previous syncProducts call is used in the next request.
                        idVersion = (int) vActual;
                        parametrosPeticion = msc.getOrderDatabase().getProductRange(perfil, idVersion);
                    } while (syncRunner.syncProducts(minValue, parametrosPeticion[0], parametrosPeticion[1], idVersion));
                }
            }
        }
    }

    /**
     * Same as updateDbEntry but passes true as setDate's third argument.
     */
    public boolean updateDbValue(Context ctx, String key, long value) {
        boolean result = false;
        VersionStore vs=new VersionStore(ctx);
        result= vs.setDate(key, value, true);
        vs.close();
        return result;
    }

    /**
     * Returns whatever VersionStore.getVersion gives for the entity; -1 is only the initial value,
     * overwritten by that call.
     */
    public long insertObject(Context ctx, SyncEntity val){
        long result = -1;
        VersionStore pt=new VersionStore(ctx);
        result= pt.getVersion(val);
        pt.close();

        return result;
    }

    /**
     * Both messages replace the placeholder "usuari@" with the user's nick. showConfirmation shows
     * the restricted text with only an accept button; otherwise the unrestricted text runs
     * confirmHandler on accept.
     */
    public void showRestrictionMessage(Activity parentActivity, View.OnClickListener confirmHandler, boolean showConfirmation) {
        // Obtención del nick para la notificación de mensaje sin restricción
        String nick= ((appPedidos)parentActivity.getApplicationContext()).getUserRepository().getTempUserName();
        String noRestrictionMessage= parentActivity.getString(R.string.sin_restriccion).replace("usuari@", nick);

        if (showConfirmation) {
            String restrictionMessage= parentActivity.getString(R.string.con_restriccion).replace("usuari@", nick);
            showYesNoDialog(parentActivity.getString(R.string.app_name),
                    restrictionMessage, parentActivity, true, false, "Aceptar", "", null, null);
        } else
            showConfirmDialog(parentActivity.getString(R.string.app_name), noRestrictionMessage,  parentActivity, parentActivity.getLayoutInflater(), confirmHandler);
    }

    /**
     * Stores the flag as 1 or 0; the third putInt argument is 1 when cifrar is true.
     */
    public void setFlagPreference(Context context, String strClave, boolean valor, boolean cifrar) {
        ((appPedidos)context.getApplicationContext()).getPreferenceStore().putInt(strClave, valor ? 1 : 0, cifrar ? 1 : 0);
    }

    /**
     * Stores 1 or 0 under the key using the two-argument putInt.
     */
    public void setBooleanPref(Context context, String strClave, boolean valor) {
        ((appPedidos)context.getApplicationContext()).getPreferenceStore().putInt(strClave, valor ? 1 : 0);
    }

    /**
     * True when a schedule is in effect. When none is and extFlag is true, it tries to extend the
     * schedule, but only if the CheckIn module exists. Any exception, including a null extFlag,
     * yields true.
     */
    public boolean checkScheduleEnabled(Context ctx, Boolean extFlag) {
        boolean est;
        try {
            appPedidos msc = (appPedidos)ctx.getApplicationContext();

            // Estado del horario
            est=msc.getScheduleDao().getCurrentStatus() != ScheduleDao.ScheduleStatus.NO_HAY_HORARIOS.ordinal();

            // A null extFlag throws on unboxing here, and the catch returns true.
            boolean extDesactivada = !extFlag;

            if (!est && !extDesactivada)
            {
                OrderDatabase getPkg = msc.getOrderDatabase();

                // Valida que exista el modulo con el que se está trabajando
                if (getPkg.hasModule(Section.CheckIn, msc.getPackageId()))
                {
                    // The extension result replaces est, so a failed extension reports no
                    // schedule.
                    est = extendSchedule(ctx);
                }
            }
        }
        catch (Exception ex){
            est=true;
        }

        return est;
    }

    /**
     * Builds the logo URL from the endpoints' path URL plus strLogo and loads it like any remote
     * image, with the default logo on failure. An empty name or a null view does nothing, but a
     * null strLogo throws.
     */
    public void loadCompanyLogo(Context context, String strLogo, ImageView imgLogotipo) {
       Endpoints sm= getSessionManager(context);

        if (!strLogo.equals("")){
            if(imgLogotipo != null){
                String drawableUrl = sm.buildPathUrl() + strLogo;
                loadImage(context, imgLogotipo, drawableUrl, R.drawable.logo, Section.DatosEmpresa);
            }

        }
    }

    /**
     * Scales by densityDpi / 160 and rounds: 16 dp at 480 dpi gives 48 px.
     */
    public int dpToPx(int dp, Context ctx) {
        int density = ctx.getResources().getDisplayMetrics().densityDpi;
        return Math.round(dp * density / 160f);
    }

    /**
     * Whole days from fecha2 to fecha1, after both are cut to their date part; the later first
     * argument gives a positive result, and swapped arguments give the negative.
     */
    public static int daysBetween(Date fecha1, Date fecha2) {
        int dias = 0;

        fecha1 = AppComponents.dialogs.parseDate(AppComponents.dates.formatDateOnly(fecha1));
        fecha2 = AppComponents.dialogs.parseDate(AppComponents.dates.formatDateOnly(fecha2));

        // Dividing by the day length as a double and rounding absorbs days of 23 or 25 hours at
        // clock changes, so two midnights a day apart still give 1.
        dias = (int) Math.round((fecha1.getTime() - fecha2.getTime()) / 86400000.0);

        return dias;
    }

    /**
     * Checks permissions with frmPrincipal as the screen named in the dialog's extras.
     */
    public boolean checkPrincipalPermissions (Context ctx) {
       return checkPermissionsAndOpen(ctx, frmPrincipal.class.getName());
    }

    /**
     * When PermissionManager lists missing permissions, frmDialogPermissions is opened (or brought
     * forward) with className in CLASS_NAME_INTENT, and true is returned; with none missing,
     * nothing starts and the result is false.
     */
    public boolean checkPermissionsAndOpen (Context ctx, String className){
        boolean processed=false;
        PermissionManager prr=
                PermissionManager.getInstance(ctx);
        int pendingPermissions=prr.getMissingPermissions().size();
        if (pendingPermissions>0){
            Intent intent = new Intent(ctx, frmDialogPermissions.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("CLASS_NAME_INTENT", className);
            ctx.startActivity(intent);
            processed=true;
        }
        return processed;
    }

    public void syncMessages()
    {

    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Resolves "grid" plus the lower-cased name, e.g. "Pedidos" to gridpedidos. An unknown name or
     * a null imgName yields gridhome.
     */
    public int getDrawableIdForName(String imgName, Context ctx) {
        int id = R.drawable.gridhome;

        try {

            Resources res = ctx.getResources();
            id = res.getIdentifier("grid" + imgName.toLowerCase(), "drawable", ctx.getPackageName());
            if (id <= 0)
                id = R.drawable.gridhome;

        } catch (Exception e) {
        }

        return id;
    }

    /**
     * Turns Calendar's Sunday=1…Saturday=7 into Monday=1…Sunday=7: Monday (2) gives 1, and Sunday
     * (1) gives 0, then 7.
     */
    public int getDayOfWeek(Calendar cal) {
        int dia = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (dia == 0)
            dia = 7;

        return dia;
    }

    /**
     * Keeps the stored isActiveLine value and the app's in-memory flag in step;
     * getAccountStatusMessage reads the in-memory one.
     */
    public void setActiveLine(Context context, boolean value){
        appPedidos app=(appPedidos) context.getApplicationContext();
        app.getPreferenceStore().putInt("isActiveLine", value ? 1 : 0);
        app.setLineActive(value);
    }

    /**
     * Moves modulo and nombreModulo only when both are present, then removes them from the intent
     * so a later pass over the same intent does not copy them again. bundle must be non-null.
     */
    public void moveModuleExtras(Intent intent, Bundle bundle) {
        if (intent != null && intent.hasExtra("modulo") && intent.hasExtra("nombreModulo")) {
            bundle.putInt("modulo", intent.getExtras().getInt("modulo"));
            bundle.putString("nombreModulo", intent.getExtras().getString("nombreModulo"));
            Timber.d("IdmMdulo:" + intent.getExtras().getInt("modulo") + ", m\u00f3dulo:"
                    + intent.getExtras().getString("nombreModulo"), new Object[0]);
            intent.removeExtra("modulo");
            intent.removeExtra("nombreModulo");
        }
    }

    /**
     * Looks up an account's nom by id and falls back to defaultName when there is no row or the
     * query fails; the cursor is always closed.
     */
    public String getAccountName(String defaultName, Context ctx, int accountId) {
        Cursor cursor = null;
        try {
            cursor = ((appPedidos) ctx.getApplicationContext()).getDataDao()
                    .runQuery("SELECT nom FROM CNTAS WHERE _id=" + accountId);
            if (cursor != null && cursor.moveToFirst()) {
                defaultName = cursor.getString(cursor.getColumnIndex("nom"));
            }
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultName;
    }

    /**
     * Copies the named database file to a timestamped file under a dbmsc folder, showing a toast
     * at the start and one at success; any failure is only logged and the success toast is
     * skipped.
     */
    public void backupDatabase(String dataBaseName, Context context) {
        FileInputStream fis = null;
        OutputStream salida = null;
        try {
            Toast.makeText(context, "RESPALDANDO BASE DE DATOS",
                    Toast.LENGTH_SHORT).show();

            String DB_DIR = context.getDatabasePath(dataBaseName).getParent() + "/";
            String backupDBPath;
            final String TIME_STAMP = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());

            DB_DIR = DB_DIR + dataBaseName;
            Timber.d("DB_DIR = %s", DB_DIR);

            File currentDB = new File(DB_DIR);
            fis = new FileInputStream(currentDB);

            String DIRECTORIO;
            // From API 29 the copy goes to the app's private files folder; before that, to the
            // root of external storage.
            if (Build.VERSION.SDK_INT >= 29)
                DIRECTORIO = appPedidos.instance.getFilesDir() + "/dbmsc/";
            else
                DIRECTORIO = Environment.getExternalStorageDirectory() + "/dbmsc/";

            Timber.d("DIRECTORIO = %s", DIRECTORIO);

            File directorio = new File(DIRECTORIO);
            if (!(directorio.exists()))
                directorio.mkdir();

            // The name becomes dataBaseName + "_" + ddMMyyyy_HHmmss, so backups made in the same
            // second share a name and the newer overwrites.
            backupDBPath = DIRECTORIO + "/" + dataBaseName + "_" + TIME_STAMP;

            Timber.i("BACKUP_DIR = %s", backupDBPath);

            salida = new FileOutputStream(backupDBPath);

            // Transferir bytes desde el inputfile al outputfile
            byte[] buffer = new byte[1024];
            int longitud;

            // Copies in 1 KB chunks until read reports end of file.
            while ((longitud = fis.read(buffer)) > 0) {
                salida.write(buffer, 0, longitud);
            }

            // Close the streams
            salida.flush();
            salida.close();
            fis.close();

            Toast.makeText(context,
                    "BASE DE DATOS RESPALDADA CON EXITO", Toast.LENGTH_SHORT)
                    .show();

        } catch (Exception ex) {Timber.e(ex);}
        finally {
            // The streams may already be closed by the try; closing a file stream again has no
            // effect, and this pass also covers the early-failure paths.
            try { if (salida != null) salida.close(); } catch (Exception e) {Timber.e(e);}
            try { if (fis != null) fis.close(); } catch (Exception e) {Timber.e(e);}
        }
    }

    /**
     * Turns the storage timestamp into yyyyMMdd_HHmmss and prefixes the profile: profile 3 with
     * ".zip" gives "3_yyyyMMdd_HHmmss.zip".
     */
    public String buildBackupName(int perfil, String extension) {

        String strLocalDateTime = formatDateTime(new Date());
        strLocalDateTime = strLocalDateTime.replace("-","").replace(":","").replace(" ","_");

        return perfil + "_" + strLocalDateTime + extension;
    }

    /**
     * Like checkScheduleEnabled, but it reads isWithinSchedule and extends only when checkIn is
     * true. Any exception returns false, and a null checkIn ends up there too.
     */
    public boolean checkSchedule(Context context, Boolean checkIn) {
        boolean status=false;
        try {
            appPedidos msc=(appPedidos)context.getApplicationContext();

            // Estado del horario
            status = msc.getScheduleDao().isWithinSchedule();

            if (checkIn) {
                if (!status)
                {
                    OrderDatabase getPkg = msc.getOrderDatabase();

                    // Valida que exista el modulo con el que se está trabajando
                    if (getPkg.hasModule(Section.CheckIn, msc.getPackageId()))
                    {
                        status = extendSchedule(context);
                    }
                }
            }
        }
        catch (Exception ex){
            // status keeps what it held when the exception occurred: false if isWithinSchedule
            // threw, but its own answer when a later step failed, for example a null checkIn
            // unboxed after a true status.
            Timber.e(ex);
        }
        return status;
    }

    /**
     * Info box from dcmensajeinfo with an HTML message and title and button in the app color; the
     * view is set with no padding, and the button's listener holds the dialog to dismiss.
     */
    public void showInfoBox(String titulo, String mensaje,
                            Context ctx, LayoutInflater li) {
        appPedidos.currentMethod = "funciones.dInfoBox()";
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        AlertDialog alerta;

        View vista = li.inflate(R.layout.dcmensajeinfo, null);

        TextView tv = (TextView) vista.findViewById(R.id.tvTitulo);
        TextView mensajetv = (TextView) vista.findViewById(R.id.tvMensaje);

        Button btnCancel = (Button) vista.findViewById(R.id.btnCancel);

        tv.setText(titulo);

        mensajetv.setText(Html.fromHtml(mensaje));

        tv.setBackgroundColor(getAppColor(ctx));
        btnCancel.setBackgroundColor(getAppColor(ctx));

        alerta = builder.create();
        alerta.setView(vista, 0, 0, 0, 0);
        alerta.show();

        final AlertDialog finalAlerta = alerta;
        btnCancel.setOnClickListener(new DialogDismissListener(this, finalAlerta));

    }

    /**
     * Shows a light-theme list of options; a tapped item goes through ItemClickAdapter to
     * clickHandler. A failure while building is only logged.
     */
    public void createIntentFor(String message, List<?> options, Context context, AdapterView.OnItemClickListener clickHandler) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title(message);
            builder.theme(Theme.LIGHT);
            builder.items(options);
            builder.itemsCallback(new ItemClickAdapter(this, clickHandler));

            builder.show();
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Reads the module's configured name from the order database by the Section code.
     */
    public String getModuleName(Context ctx, Section module) {

        appPedidos msc = (appPedidos) ctx.getApplicationContext();
        OrderDatabase sm = msc.getOrderDatabase();
        return sm.getModuleName(module.getCode());
    }

    /**
     * Fades the view from transparent to opaque over the platform's medium animation time.
     */
    public void fadeIn(Context ctx, View view) {
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(ctx.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        view.startAnimation(animation);
    }

    /**
     * When the update-type preference equals "1", the app is marked as needing the update before
     * the new-version screen opens.
     */
    public void showNewVersion(appPedidos msc) {
        Intent intent = new Intent(msc.getApplicationContext(), frmNuevaVersion.class);
        if (getStringPref(msc.getApplicationContext(),
                msc.getApplicationContext().getResources().getString(R.string.KEY_TYPE_UPDATE)).equals("1")) {
            msc.setUpdateRequired(true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        msc.getApplicationContext().startActivity(intent);
    }

    /**
     * Checks the module and action against the app's current package id.
     */
    public boolean isModuleActionAllowed(appPedidos msc, int moduleId, int actionId) {
        return msc.getOrderDatabase().isActionAllowed(moduleId, msc.getPackageId(), actionId);
    }

    /**
     * Same explicit target and stopped-package flag as the other broadcasts; the boolean tells the
     * receiver in consultaVersionMSCS whether to check the version.
     */
    public void sendAppCloseBroadcast(Context ctx, boolean checkVersion) {
        Intent intent = new Intent();
        intent.setAction("com.msc.bcr.MscAppCloseReceiver");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("consultaVersionMSCS", checkVersion);
        intent.setComponent(new ComponentName("com.msc.androidsystemservices", "com.msc.androidsystemservices" +
                ".Broadcasts.MSCServiceBroadcast"));
        ctx.sendBroadcast(intent);
    }

    /**
     * Recolors a TextInputLayout's label, hint, highlight and underline with the app color. The
     * label part depends on private field and method names; if any is missing, the exception skips
     * every remaining step.
     */
    public void tintTextInputLayout(Context ctx, TextInputLayout layout) {
        try {
            // Se cambian por reflexión los colores internos de la etiqueta
            Field focusedField = layout.getClass().getDeclaredField("mFocusedTextColor");
            focusedField.setAccessible(true);
            // One empty state set matches every state, so the single color applies whether the
            // field is focused or not.
            int[][] states = {new int[0]};
            int[] colors = {getAppColor(ctx)};
            ColorStateList colorList = new ColorStateList(states, colors);
            focusedField.set(layout, colorList);
            // This field is looked up on TextInputLayout itself, while mFocusedTextColor above is
            // looked up on the runtime class, which must declare it directly.
            Field defaultField = TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            defaultField.setAccessible(true);
            defaultField.set(layout, colorList);
            Method updateMethod = layout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            updateMethod.setAccessible(true);
            updateMethod.invoke(layout, true);
            if (layout.getEditText() == null) {
                return;
            }
            layout.getEditText().setHighlightColor(getAppColor(ctx));
            layout.getEditText().setHintTextColor(getAppColor(ctx));
            Drawable background = layout.getEditText().getBackground();
            DrawableCompat.setTint(background.mutate(), getAppColor(ctx));
            int sdk = Build.VERSION.SDK_INT;
            layout.getEditText().setBackground(background);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 21 the same Slide is used for enter, return and exit, with the status bar
     * background excluded so it stays in place.
     */
    public void setupSlideTransitions(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Slide slide = new Slide();
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            activity.getWindow().setEnterTransition(slide);
            activity.getWindow().setReturnTransition(slide);
            activity.getWindow().setExitTransition(slide);
        }
    }

    /**
     * activity must be a frmMasterPage or the cast throws, and fragment is updated before
     * the transaction calls run.
     */
    public void replaceFragment(Fragment fragment, boolean isRoot, AppCompatActivity activity) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        ((frmMasterPage) activity).fragment = fragment;
        // Non-root fragments slide in and go on the back stack, so back returns to the previous
        // one; a root replace has no animation and no back entry.
        if (!isRoot) {
            transaction.setCustomAnimations(R.anim.enter_from_right, 0, R.anim.enter_from_left, 0);
            transaction.addToBackStack((String) null);
        }
        transaction.replace(R.id.contenido, fragment, null);
        transaction.commit();
    }

    /**
     * Starts activityClass with a copy of the bundle's extras.
     */
    public void startActivityWithExtras(Context ctx, Bundle bundle, Class<?> activityClass) {
        Intent intent = new Intent(ctx, activityClass);
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    /**
     * Builds the navigation drawer for the module and then styles its top and bottom sections.
     * MenuBuilder's setup must run before initMenu.
     */
    public void setupNavigationMenu(AppCompatActivity activity, int moduleId) {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.menuNavigation);
        ListView lvMenu = (ListView) activity.findViewById(R.id.lvMenuNavigation);
        LinearLayout closeNavigation = (LinearLayout) activity.findViewById(R.id.closeNavigation);
        CircleImageView imaLogo = (CircleImageView) activity.findViewById(R.id.imaLogo);
        TextView tvUsuario = (TextView) activity.findViewById(R.id.tvUsuario);
        TextView imgCloseNavigation = (TextView) activity.findViewById(R.id.imgCloseNavigation);
        MenuBuilder menuBuilder = new MenuBuilder(activity, Section.fromCode(moduleId), drawerLayout, closeNavigation,
                navigationView, lvMenu, imaLogo, null, null, null, null, null, null, tvUsuario, imgCloseNavigation);
        menuBuilder.setup();
        menuBuilder.initMenu();

        appPedidos app = (appPedidos) activity.getApplicationContext();
        MenuPosition.MenuTheme bottomStyle = app.getOrderDatabase().getTheme(MenuPosition.BottomVersion);
        MenuPosition.MenuTheme topStyle = app.getOrderDatabase().getTheme(MenuPosition.TopDefault);
        LinearLayout bottomVersion = (LinearLayout) activity.findViewById(R.id.BottomVersion);
        ImageView bottomVersionLogo = (ImageView) activity.findViewById(R.id.BottomVersionLogo);
        TextView tvVersionNav = (TextView) activity.findViewById(R.id.tvVersionNav);
        TextView tvSaludo = (TextView) activity.findViewById(R.id.tvSaludo);
        LinearLayout topMenuDefault = (LinearLayout) activity.findViewById(R.id.TopMenuDefault);
        tvVersionNav.setText("Versi\u00f3n" + AppComponents.device.getAppVersion(activity.getApplicationContext()));

        // A section shows only when its theme exists and has non-zero padding; colors go through
        // parseColorSafe, so a bad value paints transparent instead of throwing.
        if (bottomStyle != null && bottomStyle.getPadding() != 0) {
            bottomVersion.setVisibility(View.VISIBLE);
            bottomVersion.setBackgroundColor(parseColorSafe(bottomStyle.getPrimaryColor()));
            bottomVersionLogo.setColorFilter(parseColorSafe(bottomStyle.getIconColor()));
            tvVersionNav.setTextColor(parseColorSafe(bottomStyle.getTextColor()));
        } else {
            bottomVersion.setVisibility(View.GONE);
        }

        if (topStyle != null && topStyle.getPadding() != 0) {
            topMenuDefault.setVisibility(View.VISIBLE);
            topMenuDefault.setBackgroundColor(parseColorSafe(topStyle.getPrimaryColor()));
            tvSaludo.setTextColor(parseColorSafe(topStyle.getTextColor()));
            tvUsuario.setTextColor(parseColorSafe(topStyle.getTextColor()));
            closeNavigation.setBackgroundColor(parseColorSafe(topStyle.getAccentColor()));
            imgCloseNavigation.setTextColor(parseColorSafe(topStyle.getIconColor()));
        } else {
            topMenuDefault.setVisibility(View.GONE);
        }
    }

    public String validateRestriction(appPedidos msc, int coordinateId, String accountKey, Section section,
                                      ActivityAction action) {
        // A null restriction from the database throws NullPointerException at ordinal().
        NotificationRestriction status = msc.getOrderDatabase().getRestriction(msc.getPackageId(), section.getCode(), action.getCode());
        int ordinal = status.ordinal();
        String result = "Exito";
        // Depends on NotificationRestriction order. Ordinal 0 means no restriction, 1 and 2 require the
        // location check, and any higher ordinal always fails.
        if (ordinal != 0) {
            if (ordinal != 1 && ordinal != 2) {
                result = "no cumple";
            } else if (!isWithinRestriction(msc, coordinateId, accountKey)) {
                result = status.name();
            }
        }
        return result;
    }

    /**
     * Reports true unless both sides have coordinates and today's last location is over 100 m from
     * the account. A missing location or an empty account field counts as within.
     */
    private boolean isWithinRestriction(appPedidos msc, int coordinateId, String accountKey) {
        Location location = msc.getCoordinateStore().getLastLocationToday(coordinateId);
        AccountModel account = msc.getDataDao().getCntasById(accountKey);
        boolean within = true;
        // A null account throws here, and non-numeric coordinates throw NumberFormatException from
        // parseDouble; neither is caught in this method.
        if (location != null && !account.getLatitud().equals("") && !account.getDataJson().equals("")) {
            Location restriction = new Location("restriccion");
            // The account's getDataJson value is parsed as the longitude.
            restriction.setLatitude(Double.parseDouble(account.getLatitud()));
            restriction.setLongitude(Double.parseDouble(account.getDataJson()));
            // Fuera de un radio de 100 metros no se cumple la restricción
            if (!(location.distanceTo(restriction) <= 100.0F)) {
                within = false;
            }
        }
        return within;
    }

    /**
     * Opens the system screen for enabling BrcDeviceAdmin with an explanation string; the answer
     * arrives in the activity's onActivityResult with activityIntentId.
     */
    public void requestDeviceAdmin (Activity activity, int activityIntentId){
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            final Context ctx = activity.getApplicationContext();
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(ctx, BrcDeviceAdmin.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    activity.getApplicationContext().getString(R.string.DevicePolicyManagerExplanation));
            activity.startActivityForResult(intent, activityIntentId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets only the characters of allowedChars be typed, e.g. "+()- 0123456789" for phone numbers,
     * and caps the text at length. Like setInputLength it replaces every earlier filter.
     */
    public void setCharsFilter(String allowedChars, EditText ed, int length) {
        // The key listener is set first, then setInputLength replaces all filters with one length
        // filter, so only the typing restriction and the length cap remain.
        ed.setKeyListener(DigitsKeyListener.getInstance(allowedChars));
        setInputLength(allowedChars, ed, length);
    }
}
