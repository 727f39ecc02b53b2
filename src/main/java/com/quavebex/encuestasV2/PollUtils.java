/*
 * Static helpers for the survey module: string joining, date parsing and formatting, the saved
 * display format in shared preferences, and toasts. The date helpers never throw on bad input; a
 * null or unparseable string, or a null Date, falls back to the current time. The dd-MM-yyyy
 * helpers and formatDateTime use the device locale, while formatTimestamp uses Locale.US for both
 * parsing and output.
 */
package com.quavebex.encuestasV2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PollUtils {
    /**
     * Null pieces are skipped, so join("a", null, "b") gives "ab", and no pieces gives "".
     */
    public static String join(String... pieces) {
        StringBuilder sb = new StringBuilder("");
        sb.ensureCapacity(500);

        for(String s : pieces) {
            if( s != null ) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static boolean isBlank(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Expects a two-digit day, two-digit month and four-digit year separated by dashes. Null or
     * unparseable input returns the current date and time instead of null.
     */
    public static Date parseDate(String string) {
        Date date = new Date();
        if( string != null ) {
            try {
                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                date = formatter.parse(string);
            }
            catch (ParseException ex) {
                date = new Date();
            }
        }
        return date;
    }

    public static String formatDateTime(Date date) {
        if (date == null) {
            date = new Date();
        }
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Unlike join, a null piece is appended as the text "null", because
     * StringBuilder.append(Object) does that.
     */
    public static String joinObjects(Object... pieces) {
        StringBuilder sb = new StringBuilder("");
        sb.ensureCapacity(500);

        for(Object obj : pieces) {
            sb.append(obj);
        }

        return sb.toString();
    }

    public static String formatDate(Date date) {
        if( date == null ) {
            date = new Date();
        }

        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Turns a stored "yyyy-MM-dd HH:mm:ss" value into a 12-hour display string, so a time part of
     * 14:05:00 shows as "02:05 PM". Input that does not parse shows the current time instead.
     */
    public static String formatTimestamp(String string) {
        Date date = new Date();
        if( string != null ) {
            try {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
                date = formatter.parse(string);
            }
            catch (ParseException ex) {
                date = new Date();
            }
        }

        DateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy hh:mm a", locale);
        String displayDate = formatter2.format(date);

        return displayDate;
    }

    // Saves the poll display format
    public static boolean saveFormat(Context context, String configType) {
        // commit writes synchronously, so the caller blocks until the value is stored and gets
        // back whether the write succeeded.
        SharedPreferences preferences = context.getSharedPreferences("mscPollSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mscPollConfigFormat", configType);
        return editor.commit();
    }

    /**
     * Falls back to "mscPollConfigHorizontal" when nothing is saved, or when the value stored
     * under the key is not a string.
     */
    public static String loadFormat(Context context) {
        String result = "mscPollConfigHorizontal";

        SharedPreferences sharedPreferences = context.getSharedPreferences("mscPollSharedPreferences", Context.MODE_PRIVATE);

        try {
            result = sharedPreferences.getString("mscPollConfigFormat", "mscPollConfigHorizontal");
        }
        catch (ClassCastException e) {
            // the stored value is not a string
        }
        return String.valueOf(result);
    }

    // A length of 1 shows a short toast, any other value a long one
    public static void showToast(Context context, String text, int length) {
        if (length == Toast.LENGTH_LONG) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToast(Context context, CharSequence text, int length) {
        if (length == Toast.LENGTH_LONG) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used only by formatTimestamp. Fixing it to US keeps parsing and the AM/PM marker the same
     * whatever the device language.
     */
    private static final Locale locale = Locale.US;
}
