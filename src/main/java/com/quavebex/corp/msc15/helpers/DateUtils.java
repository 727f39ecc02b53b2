/*
 * Formats, parses and compares date-time strings for the app, mostly converting between the
 * "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" forms and display forms, and building strings for the
 * current time. Each method creates its own SimpleDateFormat, so the class keeps no state between
 * calls. Many methods first write a label into the shared static appPedidos.currentMethod. Parsing
 * methods catch every exception, log it through Timber and return a fallback: "" for strings, 0
 * for millisecond values, or the current instant for Date results. daysBetween builds on
 * parseDate, and elapsedTimeBetween builds on padTwoDigits.
 */
package com.quavebex.corp.msc15.helpers;

import android.annotation.SuppressLint;

import com.quavebex.corp.orders.appPedidos;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
  @SuppressLint("SimpleDateFormat")
  public String elapsedTimeBetween(String dateStart, String dateStop) {
    String diff = "";
    appPedidos.currentMethod = "funciones.CalculaTiempo()";
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date d1 = format.parse(dateStart);
      Date d2 = format.parse(dateStop);
      //milliseconds
      long different = d2.getTime() - d1.getTime();
      long secondsInMilli = 1000;
      long totalSeconds = different / secondsInMilli;
      long elapsedHours = 0L;
      long elapsedMinutes = 0L;
      long elapsedSeconds;
      // Both checks can be skipped: under 60 s everything stays in seconds, and under 60 min the
      // hours stay at 0.
      if (totalSeconds >= 60) {
        elapsedMinutes = totalSeconds / 60;
      }
      if (elapsedMinutes >= 60) {
        elapsedHours = elapsedMinutes / 60;
        elapsedMinutes = elapsedMinutes - (elapsedHours * 60);
      }
      elapsedSeconds = totalSeconds - (elapsedHours*3600 + elapsedMinutes*60);
      diff = padTwoDigits(elapsedHours) + ":" + padTwoDigits(elapsedMinutes) + ":" + padTwoDigits(elapsedSeconds);
    } catch (Exception ex) {
      Timber.e(ex);
    }
    return diff;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatHourMinute(Date datetofrmt) {
    appPedidos.currentMethod = "funciones.ChangeDateToSTRHourNoSec()";
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:00",Locale.ENGLISH);
    return formatter.format(datetofrmt);
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateOnly(Date dateToFormat) {
    appPedidos.currentMethod = "funciones.ChangeDateToSTRNoTime()";
    // No locale is given, so the device's default locale is used for formatting.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    return formatter.format(dateToFormat);
  }

  @SuppressLint("SimpleDateFormat")
  public Date parseDate(String dateStr) {
    appPedidos.currentMethod = "funciones.ChangeSTRtoDateDate()";
    Date convertedDate;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      convertedDate = formatter.parse(dateStr);
    } catch (Exception ex) {
      Timber.e(ex);
      convertedDate = new Date();
    }
    return convertedDate;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateLong(String i_date) {
    appPedidos.currentMethod = "funciones.ChangeSTRtoDateRuta()";
    String date;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      Date date1 = formatter.parse(i_date);
      // The month is spelled out using the default locale's month names.
      SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMMM yyyy");
      date = formatter2.format(date1);
    } catch (Exception ex) {
      Timber.e(ex);
      date = "";
    }
    return date;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateTime(String i_date) {
    appPedidos.currentMethod = "funciones.ChangeSTRtoDateTime()";
    String date;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date date1 = formatter.parse(i_date);
      SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
      date = formatter2.format(date1);
    } catch (Exception ex) {
      Timber.e(ex);
      date = "";
    }
    return date;
  }

  @SuppressLint("SimpleDateFormat")
  public String normalizeDate(String date) {
    appPedidos.currentMethod = "funciones.ChangeDateToSTRNoSec()";
    try {
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
      Date date1 = dateFormatter.parse(date);
      date = dateFormatter.format(date1);
    } catch (Exception ex) {
      Timber.e(ex);
      date = "";
    }
    return date;
  }

  @SuppressLint("SimpleDateFormat")
  public Date parseDateMinutes(String dateStr) {
    appPedidos.currentMethod = "funciones.ChangeSTRtoDateDateHHMM()";
    Date convertedDate;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
      convertedDate = formatter.parse(dateStr);
    } catch (Exception ex) {
      Timber.e(ex);
      convertedDate = new Date();
    }
    return convertedDate;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateDayFirst(String i_date) {
    appPedidos.currentMethod = "funciones.ChangeSTRtoDate()";
    String date;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date date1 = formatter.parse(i_date);
      SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
      date = formatter2.format(date1);
    } catch (Exception ex) {
      Timber.e(ex);
      date = "";
    }
    return date;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateTimeSlash(Date addSeconds) {
    appPedidos.currentMethod = "funciones.ChangeDateToSTR()";
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
    return formatter.format(addSeconds);
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateTimeMinutes(Date dateToFormat) {
    appPedidos.currentMethod = "funciones.ChangeDateToSTRHHMM()";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    return formatter.format(dateToFormat);
  }

  /**
   * Pads only values below 10: 7 gives "07", while 12 and 125 are returned unchanged.
   */
  private String padTwoDigits(long num) {
    String result;
    appPedidos.currentMethod = "funciones.ancho()";
    if (num < 10) {
      result = new StringBuilder("0").append(String.valueOf(num)).toString();
    } else {
      result = String.valueOf(num);
    }
    return result;
  }

  @SuppressLint("SimpleDateFormat")
  public long parseSlashDateTimeMillis(String i_Date) {
    long result = 0;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.ENGLISH);
      Date date = formatter.parse(i_Date);
      result = date.getTime();
    }
    catch (Exception ex) {
      Timber.e(ex);
    }
    return result;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateTimeMillis(long dateInMillis) {
    String result;
    try {
      // With three y letters the full year is still printed, because SimpleDateFormat formats any
      // count other than two as a plain number.
      SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date date = new Date(dateInMillis);
      result = formatter.format(date);
    }
    catch (Exception ex) {
      Timber.e(ex);
      result = "";
    }
    return result;
  }

  @SuppressLint("SimpleDateFormat")
  public long parseDateTimeMillis(String i_Date) {
    long result = 0;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date date = formatter.parse(i_Date);
      result = date.getTime();
    }
    catch (Exception ex) {
      Timber.e(ex);
    }
    return result;
  }

  @SuppressLint("SimpleDateFormat")
  public String formatTime12h(String i_date) {
    appPedidos.currentMethod = "funciones.ChangeDateToTime()";
    String time;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      Date date = formatter.parse(i_date);
      // Gives a 12-hour clock with an English marker, so 13:05:09 becomes "1:05:09 PM".
      SimpleDateFormat formatter2 = new SimpleDateFormat("h:mm:ss aa", Locale.ENGLISH);
      time = formatter2.format(date);
    } catch (Exception ex) {
      Timber.e(ex);
      time = "";
    }
    return time;
  }

  @SuppressLint("SimpleDateFormat")
  public String getLocalDate() {
    appPedidos.currentMethod = "funciones.getLocalDateYMD()";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    String strdate = formatter.format(new Date());
    return strdate;
  }

  @SuppressLint("SimpleDateFormat")
  public long currentTimestampNumber() {
    // Produces a 17-digit number, well within the range of a long. Numeric order matches time
    // order because every field has a fixed width.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
    String timeStamp = formatter.format(new Date());
    return Long.parseLong(timeStamp);
  }

  @SuppressLint("SimpleDateFormat")
  public String getLocalHour() {
    appPedidos.currentMethod = "funciones.getLocalHour()";
    // Unlike getLocalHour-style 24-hour output elsewhere, this pads the hour to two digits in
    // 12-hour form, so 13:05 gives "01:05 PM".
    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa",Locale.ENGLISH);
    String strHour = formatter.format(new Date());
    return strHour;
  }

  @SuppressLint("SimpleDateFormat")
  public String getLocalDateTime() {
    appPedidos.currentMethod = "funciones.getLocalDate()";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
    String strdate = formatter.format(new Date());
    return strdate;
  }

  @SuppressLint("SimpleDateFormat")
  public String getLocalDateTimeString() {
    appPedidos.currentMethod = "funciones.getDateChatLocal()";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    String strdate = formatter.format(new Date());
    return strdate;
  }

  public Date getNow() {
    return new Date();
  }

  /**
   * Expects month 1 to 12 and returns the Spanish name. Any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getMonthName(int month) {
    String[] months = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre",
        "Octubre", "Noviembre", "Diciembre"};
    return months[month-1];
  }

  @SuppressLint("SimpleDateFormat")
  public String formatDateTimeOffsetMinutes(final int minutesToAdd) {
    appPedidos.currentMethod = "funciones.getLocalDate()";
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    // The L suffix keeps the multiplication in long arithmetic. For example, 90 minutes adds
    // 5,400,000 ms, and a negative value moves the time back.
    long added = new Date().getTime() + (minutesToAdd * 60000L);
    return formatter.format(new Date(added));
  }

  /**
   * The result is positive when sqlDate is later than currSqlDate.
   */
  public int daysBetween(String currSqlDate, String sqlDate) {
    Calendar cal1 = Calendar.getInstance();
    Calendar cal2 = Calendar.getInstance();
    cal1.setTime(parseDate(currSqlDate));
    cal2.setTime(parseDate(sqlDate));
    // Division truncates toward zero. Each time is shifted by its zone and daylight-saving offset,
    // so a day across a daylight-saving change still counts as one. Unparseable input falls back
    // to the current time via parseDate, time of day included.
    long local1 = cal1.getTimeInMillis() + cal1.get(Calendar.ZONE_OFFSET) + cal1.get(Calendar.DST_OFFSET);
    long local2 = cal2.getTimeInMillis() + cal2.get(Calendar.ZONE_OFFSET) + cal2.get(Calendar.DST_OFFSET);
    // Converting through a string throws NumberFormatException if the day count doesn't fit in an
    // int.
    return Integer.parseInt(String.valueOf((local2 - local1) / (24 * 60 * 60 * 1000)));
  }

  @SuppressLint("SimpleDateFormat")
  public String formatTimeAmPm(String dateStr) {
    appPedidos.currentMethod = "funciones.CahngeStrDateToTime()";
    String newDate;
    try {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date convertedDate = formatter.parse(dateStr);
      formatter = new SimpleDateFormat("h:mma");
      newDate = formatter.format(convertedDate).toUpperCase();
    } catch (Exception ex) {
      Timber.e(ex);
      newDate = "";
    }
    return newDate;
  }

  /**
   * The caller supplies the pattern. An invalid pattern throws IllegalArgumentException, which is
   * not caught here.
   */
  public String formatTimeMillis(long millis, String format) {
    SimpleDateFormat dt = new SimpleDateFormat(format);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    return dt.format(calendar.getTime());
  }

  /**
   * criterio 1 tests whether the first date is strictly after the second, and 2 tests whether it
   * is strictly before. Equal dates and any other criterio return false.
   */
  public boolean compareDates(Date fechaAComparar, Date fechaAntesDe, int criterio) {
    boolean resultado = false;
    switch(criterio)
    {
      case 1: // si fechaAComparar es mayor que fechaAntesde devuelve (fechaAComparar = 1)
        if(fechaAComparar.compareTo(fechaAntesDe) > 0) resultado = true;
        break;
      case 2: // si fechaAComparar es menor que fechaAntesde devuelve (fechaAComparar = -1)
        if(fechaAComparar.compareTo(fechaAntesDe) < 0) resultado = true;
        break;
    }
    return resultado;
  }

  public Date getDateSevenDaysAgo(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar.add rolls across month and year boundaries and keeps the time of day.
    cal.add(Calendar.DATE, -7);
    Date dateSevenDaysAgo = cal.getTime();
    return dateSevenDaysAgo;
  }

  @SuppressLint("SimpleDateFormat")
  public String getCurrentDate() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    String strDate = formatter.format(new Date());
    return strDate;
  }


}
