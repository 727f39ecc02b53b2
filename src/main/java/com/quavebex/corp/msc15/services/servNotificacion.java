/*
 * Raises notifications for the current user's alarms that have come due, and keeps the tour and
 * activity check-in flags in step with them. onHandleIntent takes the user id from the temporary
 * user fields and then calls notifyAlarms. notifyAlarms reads each due ALARM row and maps its type
 * string to a numbered case. When the user's menu modules allow that case, it loads the source
 * record, which produces a notification; check-in types also set a flag and broadcast a refresh.
 * If no check-in alarm fired, the pending check-in state sets or clears the flags instead.
 */
package com.quavebex.corp.msc15.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.CheckInOutPreferences;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.Date;
import java.util.List;

import timber.log.Timber;


/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. userId and
 * alarmCursor are fields shared with notifyAlarms, so userId must be set before notifyAlarms runs.
 */
public class servNotificacion extends IntentService {
    int userId;
    appPedidos app;
    Cursor alarmCursor;
    public servNotificacion() {
        super(servNotificacion.class.getSimpleName());
    }


    /**
     * Index 2 of the credential array is parsed as the user id. A null array skips the alarm pass,
     * and a non-numeric value throws NumberFormatException, which is caught and logged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        appPedidos.currentMethod = "servNotificacion.onHandleIntent()";
        app = (appPedidos) getApplicationContext();
        try{
            String[] credential = app.getUserRepository().getTempUserFields();
            if (credential!=null)
            {
                userId = Integer.valueOf(credential[2]);
                notifyAlarms();
            }
        }catch (Exception e){
            Timber.e(e);
        }
    }



    private void notifyAlarms() {
        try{
            appPedidos.currentMethod = "servNotificacion.Notifica()";
            List<Section> sections = app.getOrderDatabase().getMenuModules(app.getPackageId());
            if (sections == null)
                return;

            // Stays true until a check-in alarm is notified (set false below); while true, the
            // pending check-in block after the loop runs.
            Boolean alarmFound = true;
            Cursor alarmSourceCursor = null;
            CheckInOutPreferences checkInOutPreferences = new CheckInOutPreferences(getApplicationContext());
            // Only alarms of this user whose fechora is at or before the current time, formatted
            // by formatDateTime, are returned.
            alarmCursor = app.getAlarmDao().queryAlarms("Select * from ALARM where fechora <= '"+  AppComponents.dialogs.formatDateTime(new Date()) +"' And idusr="+userId);
            if (alarmCursor!=null && alarmCursor.moveToFirst())
            {
                Timber.d("hay Alarmas = %s", alarmCursor.getCount());
                String s = "";
                do
                {
                    // Each alarm looks up its own source row
                    alarmSourceCursor = null;
                    // Column 0 holds the alarm type string and column 1 the _id of the row it
                    // points to in the source table.
                    String tipoStr = alarmCursor.getString(0);
                    int id = alarmCursor.getInt(1);
                    int checkInTypeId = -1;

                    // For example, "mail" gives 2, and case 2 reads the EMAIL table. Any unlisted
                    // string leaves -1, which matches no case below, so that alarm is skipped.
                    switch (tipoStr){
                        case "CheckInRecorrido":
                            checkInTypeId = 4;
                            break;
                        case "CheckInActividad":
                            checkInTypeId = 5;
                            break;
                        case "task":
                            checkInTypeId = 3;
                            break;
                        case "mail":
                            checkInTypeId = 2;
                            break;
                        case "call":
                            checkInTypeId = 1;
                            break;
                        case "cit":
                            checkInTypeId = 0;
                            break;
                    }

                    // Activity cases query only if the module is in the menu or allowed as an
                    // action under Actividades; check-in cases need the CheckIn section. Every
                    // query returns text, date and mobile id in columns 0 to 2, and the code below
                    // reads them by those indexes.
                    switch (checkInTypeId)
                    {
                        case 0: if(sections.contains(Section.Visitas) || AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Visitas.getCode()))
                            alarmSourceCursor = app.getAgendaDao().rawQuery2("SELECT cont, fecini, IdMovil FROM CIT Where est=1 and _id = " + id);
                            break;

                        case 1: if(sections.contains(Section.Llamadas) || AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Llamadas.getCode()))
                            alarmSourceCursor = app.getAgendaDao().rawQuery2("SELECT cont, fec, '' AS IdMovil FROM CALL Where est=1 and _id = " + id);
                            break;

                        case 2: if(sections.contains(Section.Correo) || AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Correo.getCode()))
                            alarmSourceCursor = app.getAgendaDao().rawQuery2("SELECT cont, fec, '' AS IdMovil FROM EMAIL Where est=1 and _id = " + id);
                            break;

                        case 3: if(sections.contains(Section.Tareas) || AppComponents.dialogs.isModuleActionAllowed(app, Section.Actividades.getCode(), Section.Tareas.getCode()))
                            alarmSourceCursor = app.getTaskRepository().queryCursor("SELECT asn, fecini, '' AS IdMovil FROM TSK Where est=1 and _id = " + id);
                            break;

                        case 4: if(sections.contains(Section.CheckIn))
                            alarmSourceCursor = app.getCheckInOutRepository().queryCursor("SELECT 'Recorrido ' || ordenDia || ' | ' || _desc, fecha, idMovil FROM MSTCHECK WHERE estado = 0 and _id = " + id);
                            break;

                        case 5: if(sections.contains(Section.CheckIn))
                            alarmSourceCursor = app.getCheckInOutRepository().queryCursor("SELECT cuenta || ' | ' || _desc, fecha, idMovil FROM MSTCHECK WHERE estado = 0 and _id = " + id);
                            break;

                    }

                    if (alarmSourceCursor != null){
                        // No row, because the record is gone or fails its state filter, means no
                        // notification for this alarm.
                        if (alarmSourceCursor.moveToFirst())
                        {
                            Bundle data = new Bundle();

                            // For activity types, the message is the text followed by the date
                            // reformatted with formatDateTimeDisplay. The Bundle carries the user,
                            // type, row id, est, user type and mobile id.
                            if (!(tipoStr.equals("CheckInRecorrido") || tipoStr.equals("CheckInActividad"))) {
                                s = alarmSourceCursor.getString(0) + " " + AppComponents.dialogs.formatDateTimeDisplay(alarmSourceCursor.getString(1));
                                data.putInt("idu", userId);
                                data.putString("tipo",tipoStr);
                                data.putInt("_id", id);
                                data.putInt("est", 1);
                                data.putInt("ide", app.getCurrentUser().getType());
                                data.putString("IdMovil", alarmSourceCursor.getString(2));
                                AppComponents.dialogs.notifyActivity(getApplicationContext(), Section.Actividades, tipoStr, s, data);

                            }else {
                                // For check-in types, the message is the composed text alone and
                                // the Bundle passed on stays empty.
                                s = alarmSourceCursor.getString(0);
                                if(tipoStr.equals("CheckInRecorrido")){
                                    checkInOutPreferences.setTour(true);
                                }else {
                                    checkInOutPreferences.setActivity(true);
                                }
                                // Marks that a check-in alarm fired, so the flags just set are not
                                // overwritten by the pending check-in block after the loop.
                                alarmFound = false;
                                getApplicationContext().sendBroadcast(new Intent("com.quavebex.corp.msc15.checkinout.refresh"));
                                AppComponents.dialogs.notifyActivity(getApplicationContext(), Section.CheckIn,tipoStr,s, data);

                            }
                            Timber.d("tipo:" + tipoStr + ", id:" + String.valueOf(id) +
                                    ", asunto:" + s);
                            alarmSourceCursor.close();
                        }

                    }

                } while (alarmCursor.moveToNext());
            } else {Timber.d("No hay Alarmas");
            }
            // Reached both when alarms were found and when the cursor was empty or null.
            AppComponents.sqlQuery.closeCursor(alarmCursor);


            // Runs only if no check-in alarm fired in this pass and the CheckIn module is present.
            // The pending type then decides which flag is set.
            if (alarmFound && sections.contains(Section.CheckIn)){
                CheckInOutManager checkInOutManager = new CheckInOutManager(getApplicationContext());

                // 0: pending tour check-in, 1: pending activity check-in
                int pendingCheckIn = checkInOutManager.getPendingType();
                if (pendingCheckIn == 0) {
                    Timber.d("CheckInRecorrido Pendiente!");
                    checkInOutPreferences.setTour(true);
                    getApplicationContext().sendBroadcast(new Intent("com.quavebex.corp.msc15.checkinout.refresh"));
                } else if (pendingCheckIn == 1) {
                    Timber.d("CheckInActividad Pendiente!");
                    checkInOutPreferences.setActivity(true);
                    getApplicationContext().sendBroadcast(new Intent("com.quavebex.corp.msc15.checkinout.refresh"));
                } else {
                    // Any value other than 0 or 1 clears both flags, so a flag set on an earlier
                    // pass does not persist.
                    Timber.d("No hay checkIn Pendiente");
                    checkInOutPreferences.setTour(false);
                    checkInOutPreferences.setActivity(false);
                }

            }



        }catch (Exception e){
            // Any failure ends the pass, so alarms after the failing one are not handled until the
            // next intent.
            Timber.e(e);
        }
    }

}
