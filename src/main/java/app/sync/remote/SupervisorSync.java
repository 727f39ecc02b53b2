/*
 * Exchanges supervisor data with a remote service: it downloads goals and goal progress into the
 * local order database and sends and receives user location reports. Each web call refreshes the
 * session, calls loadBaseParams, appends its own t_str entries to the shared baseParams and calls
 * callWebServiceWithFlag with the shared methodName field. Download methods start from a numeric
 * mark obtained from AppComponents.dialogs and store the response's mark back under the same key.
 * A location report is recorded locally, sent by sendUbicacion and marked sent only when the
 * service answers EXITO. sendPendingUbicaciones resends the current user's unsent rows.
 */
package app.sync.remote;

import android.content.Context;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.ComparisonOperator;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.SyncEntity;

import logging.core.Logger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupervisorSync extends SyncBase {
    /**
     * Service base address, built from companyId in the constructor and used by every request in
     * this class.
     */
    private String supervisorUrl;

    public SupervisorSync(appPedidos activity) {
        super(activity);
        supervisorUrl = companyId + "MSCSupervisor/Supervisor/";
    }

    /**
     * Builds a mobile id from idSupervisor and records a PREGUNTA row locally. It then sends that
     * row at once with an empty address, coordinates "0", every status flag 0 (sent as false) and
     * the current local time.
     */
    public void sendPregunta(Context context, int idSupervisor, int idUsuario) {
        String idMovil = AppComponents.dialogs.createMobileId(idSupervisor, context);
        activity.getOrderDatabase().insertMonitoreoUsuario(idSupervisor, idUsuario, idMovil, "PREGUNTA");
        sendUbicacion(context, idSupervisor, idUsuario, idMovil, "PREGUNTA", "", "0", "0", 0, 0, 0, 0, 0, AppComponents.dates.getLocalDateTime());
    }

    public void syncMetas(Context ctx) {
        // methodName is an instance field shared by every call here, so each method sets it just
        // before use.
        methodName = "getMetas_1_07_002";
        // insertObject supplies the last stored mark for Metas. The same entity key receives the
        // response's FechaNumerica at the end, so the next call asks only for newer data.
        long lastSync = AppComponents.dialogs.insertObject(ctx, SyncEntity.Metas);
        try {
            refreshSession((appPedidos) ctx);
            // loadBaseParams is called before the method's own entries are appended to the shared
            // baseParams list; t_str03 carries the mark.
            loadBaseParams();
            baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));
            JSONObject jObj = callWebServiceWithFlag(supervisorUrl, methodName, baseParams, methodName, Section.KPIDashBoard, false);
            if (jObj != null) {
                // The three goal arrays are handled in order: general, then group, then user. A
                // missing array throws, which skips the later arrays and the mark update, so the
                // next call sends the same mark again.
                JSONArray metas = jObj.getJSONArray("MetasGeneral");
                JSONObject m;
                for (int i = 0; i < metas.length(); i++) {
                    m = metas.getJSONObject(i);
                    activity.getOrderDatabase().insertMeta(
                            m.getInt("IdMetaModulo"),
                            m.getInt("IdModulo"),
                            m.getString("Descripcion"),
                            m.getInt("Cantidad"),
                            m.getDouble("Monto"),
                            m.getString("FechaInicio"),
                            m.getString("FechaFin"),
                            m.getInt("IdPeriodicidad"),
                            m.getInt("IdTipoMeta"),
                            m.getInt("IdEstado")
                    );
                }
                JSONArray metasGrupo = jObj.getJSONArray("MetasGrupo");
                for (int i = 0; i < metasGrupo.length(); i++) {
                    m = metasGrupo.getJSONObject(i);
                    activity.getOrderDatabase().insertMetaGrupo(
                            m.getInt("IdMetaGrupo"),
                            m.getInt("IdGrupo"),
                            m.getInt("IdMetaModulo"),
                            m.getInt("Cantidad"),
                            m.getDouble("Monto"),
                            m.getInt("IdPeriodicidad")
                    );
                }
                JSONArray metasUsuario = jObj.getJSONArray("MetasUsuario");
                for (int i = 0; i < metasUsuario.length(); i++) {
                    m = metasUsuario.getJSONObject(i);
                    activity.getOrderDatabase().insertMetaUsuario(
                            m.getInt("IdMetaUsuario"),
                            m.getInt("IdMetaModulo"),
                            m.getInt("IdUsuario"),
                            m.getInt("Cantidad"),
                            m.getDouble("Monto"),
                            m.getInt("IdPeriodicidad")
                    );
                }
                JSONArray jaFecNumerica = jObj.getJSONArray("FechaNumerica");
                // Only the first FechaNumerica entry is used. It is stored after all inserts, so a
                // failure partway keeps the old mark.
                JSONObject jFecNumerica = jaFecNumerica.getJSONObject(0);
                AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Metas, jFecNumerica.getLong("FechaNumerica"));
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public void syncMonitoreo(Context ctx) {
        methodName = "getUbicacionUsuario_1_07_002";
        long lastSync = AppComponents.dialogs.insertObject(ctx, SyncEntity.MonitoreoUsuario);
        try {
            refreshSession((appPedidos) ctx);
            loadBaseParams();
            baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastSync)));
            JSONObject jObj = callWebServiceWithFlag(supervisorUrl, methodName, baseParams, methodName, Section.Monitoreo, false);
            if (jObj != null) {
                // The current user's id decides each row's handling. Rows naming this user as
                // IdSuperVisado are inserted as RESPUESTA entries, which sendPendingUbicaciones
                // can later resend if unsent. Any other row updates the entry matched by IdMovil
                // with the reported location and device state.
                int idSupervisor = activity.getCurrentUser().getId();
                JSONArray resultado = jObj.getJSONArray("Resultado");
                JSONObject result;
                for (int i = 0; i < resultado.length(); i++) {
                    result = resultado.getJSONObject(i);
                    if (idSupervisor == result.getInt("IdSuperVisado")) {
                        activity.getOrderDatabase().insertMonitoreoUsuario(
                                result.getInt("IdSupervisor"),
                                result.getInt("IdSuperVisado"),
                                result.getString("IdMovil"),
                                "RESPUESTA");
                    } else {
                        activity.getOrderDatabase().updateMonitoreoUsuario(
                                result.getString("IdMovil"),
                                result.getString("Observacion"),
                                result.getString("Latitud"),
                                result.getString("Longitud"),
                                result.getBoolean("GPSActivo"),
                                result.getBoolean("DataActivo"),
                                result.getBoolean("WiFiActivo"),
                                result.getInt("Bateria"),
                                result.getBoolean("Cargando"),
                                result.getString("FechaRespuesta"));
                    }
                    // The mark is saved and a refresh is broadcast once per row. Rows already
                    // applied keep their mark if a later row fails, and an empty result broadcasts
                    // nothing.
                    AppComponents.dialogs.updateDbValue(ctx, SyncEntity.MonitoreoUsuario, result.getLong("FechaNumerica"));
                    AppComponents.broadcasts.sendMonitoreoRefresh(ctx);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Resends as RESPUESTA each local row for the current user with enviado=0, one request per
     * row. This method has no catch, so a query failure reaches the caller, while each send
     * failure is logged inside sendUbicacion.
     */
    public void sendPendingUbicaciones(Context ctx) {
        Cursor c = null;
        int idSupervisor = activity.getCurrentUser().getId();
        try {
            c = activity.getOrderDatabase().query("SELECT * FROM tblMonitoreoUsuario WHERE idsupervisado=" + idSupervisor + " AND enviado=0");
            if (c != null && c.moveToFirst()) {
                do {
                    sendUbicacion(ctx,
                            c.getInt(c.getColumnIndex("idsupervisor")),
                            idSupervisor,
                            c.getString(c.getColumnIndex("idmovil")),
                            "RESPUESTA",
                            c.getString(c.getColumnIndex("direccion")),
                            c.getString(c.getColumnIndex("lat")),
                            c.getString(c.getColumnIndex("lon")),
                            c.getInt(c.getColumnIndex("gps")),
                            c.getInt(c.getColumnIndex("datos")),
                            c.getInt(c.getColumnIndex("wifi")),
                            c.getInt(c.getColumnIndex("nivelbateria")),
                            c.getInt(c.getColumnIndex("cargandobateria")),
                            c.getString(c.getColumnIndex("fecharespuesta")));
                } while (c.moveToNext());
            }
        } finally {
            // Runs in finally, so the cursor is released even if reading a row or a send throws.
            AppComponents.sqlQuery.closeCursor(c);
        }
    }

    /**
     * Each int flag becomes "true" only when it is 1, so 0 or any other value is sent as "false".
     * Example: gps 1 and datos 0 send t_str11 true and t_str10 false. Note that t_str10 carries
     * datos and t_str11 carries gps.
     */
    public void sendUbicacion(Context ctx, int idSupervisor, int idUsuario, String idMovil, String tipo, String direccion, String lat, String lon, int gps, int datos, int wifi, int nivelBateria, int cargando, String fechaRespuesta) {
        methodName = "sendUbicacionUsuario_1_07_002";
        try {
            refreshSession((appPedidos) ctx);
            loadBaseParams();
            baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(idSupervisor)));
            baseParams.add(new BasicNameValuePair("t_str04", String.valueOf(idUsuario)));
            baseParams.add(new BasicNameValuePair("t_str05", idMovil));
            baseParams.add(new BasicNameValuePair("t_str06", tipo));
            baseParams.add(new BasicNameValuePair("t_str07", direccion));
            baseParams.add(new BasicNameValuePair("t_str08", lat));
            baseParams.add(new BasicNameValuePair("t_str09", lon));
            baseParams.add(new BasicNameValuePair("t_str10", String.valueOf(datos == 1)));
            baseParams.add(new BasicNameValuePair("t_str11", String.valueOf(gps == 1)));
            baseParams.add(new BasicNameValuePair("t_str12", String.valueOf(wifi == 1)));
            baseParams.add(new BasicNameValuePair("t_str13", String.valueOf(nivelBateria)));
            baseParams.add(new BasicNameValuePair("t_str14", String.valueOf(cargando == 1)));
            baseParams.add(new BasicNameValuePair("t_str15", fechaRespuesta));
            JSONObject jObj = callWebServiceWithFlag(supervisorUrl, methodName, baseParams, methodName, Section.Monitoreo, false);
            if (jObj != null) {
                JSONArray jaResultado = jObj.getJSONArray("Resultado");
                JSONObject result = jaResultado.getJSONObject(0);
                // Only when the first Resultado entry's key_ is EXITO is the row with this idMovil
                // marked sent. Any other reply, a null response or an exception leaves the row
                // unsent for sendPendingUbicaciones.
                if (result.getString("key_").equals("EXITO")) {
                    activity.getOrderDatabase().markMonitoreoEnviado(idMovil);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public void syncCumplimientoMetas(Context ctx, int idModulo, int idUsuario, int idComparador, int total, int idPeriod) {
        methodName = "getCumplimientoMetasModulo_1_07_002";
        // The mark is stored once for each combination of the five arguments. Example: module 3,
        // user 7, comparator 1, total 10 and period 2 use key META_3_7_1_10_2, so each combination
        // keeps its own progress.
        String metaKey = "META_" + idModulo + "_" + idUsuario + "_" + idComparador + "_" + total + "_" + idPeriod;
        long lastSync = AppComponents.dialogs.getDbLong(ctx, metaKey);
        try {
            refreshSession((appPedidos) ctx);
            loadBaseParams();
            baseParams.add(new BasicNameValuePair("t_str03", String.valueOf(idModulo)));
            baseParams.add(new BasicNameValuePair("t_str04", String.valueOf(idUsuario)));
            baseParams.add(new BasicNameValuePair("t_str05", String.valueOf(idComparador)));
            baseParams.add(new BasicNameValuePair("t_str06", String.valueOf(total)));
            baseParams.add(new BasicNameValuePair("t_str07", String.valueOf(idPeriod)));
            baseParams.add(new BasicNameValuePair("t_str08", String.valueOf(lastSync)));
            JSONObject jObj = callWebServiceWithFlag(supervisorUrl, methodName, baseParams, methodName, Section.KPIDashBoard, false);
            if (jObj != null) {
                JSONArray array = jObj.getJSONArray("Resultado");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // When the operator is not the first enum constant, the rows are skipped but
                    // the mark below still advances, so those rows are not asked for again.
                    ComparisonOperator operator = ComparisonOperator.fromCode(idComparador);
                    // Only the first operator of the enum is handled
                    if (operator.ordinal() == 0) {
                        // The requested idUsuario and the row's IdUsuario are both passed, along
                        // with the requested total.
                        activity.getOrderDatabase().insertCumplimientoMeta(idUsuario,
                                obj.getInt("IdUsuario"),
                                obj.getInt("Total"),
                                obj.getDouble("Monto"),
                                obj.getString("Fecha"),
                                total);
                    }
                }
                JSONArray jaFecNumerica = jObj.getJSONArray("FechaNumerica");
                JSONObject jFecNumerica = jaFecNumerica.getJSONObject(0);
                AppComponents.dialogs.updateDbValue(ctx, metaKey, jFecNumerica.getLong("FechaNumerica"));
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
