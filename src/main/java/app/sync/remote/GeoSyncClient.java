/*
 * Calls the geolocation web service methods under one URL and applies their replies to local
 * storage or reports whether the server accepted the data. Nearly every method follows the same
 * path: build a list of name/value parameters, call callWebService or invokeWebService, then read
 * named JSON arrays from the reply. Most methods put the encrypted inherited userName, userCode
 * and authKey first, and many call refreshSession just before reading them. The two sync methods
 * read a stored value per entity through AppComponents.dialogs.insertObject, send it, and then
 * overwrite it with each processed row's value through updateDbValue. Every method catches all
 * exceptions, so a caller only sees false, null or no effect.
 */
package app.sync.remote;

import timber.log.Timber;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.GeoRouteDao;
import app.db.LocationDao;
import app.db.ScheduleDao;
import app.db.SyncEntity;

import com.quavebex.entidades.CommandItem;
import com.quavebex.entidades.InterroganteData;
import com.quavebex.util.MscUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.db.RequestFuture;
import app.db.VolleyQueueManager;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import java.util.concurrent.TimeUnit;

/**
 * Cliente de sincronizacion con servicios de geolocalizacion.
 */
public class GeoSyncClient extends SyncBase {

    /**
     * Built once in the constructor; every request in this class goes to this address.
     */
    private String geoServiceUrl;

    public GeoSyncClient(appPedidos activity) {
        super(activity);
        // companyId is joined directly to the fixed path, so a later change to companyId does not
        // reach this URL.
        geoServiceUrl = companyId + "MSCGeolocalizacion/";
    }

    /**
     * Obtiene interrogantes geolocalizados del servidor.
     */
    public boolean fetchInterrogations(int funId, int usuCod, Context ctx) {
        // Stays false unless the try block reaches its end; any exception, including a missing
        // JSON key, makes the method return false.
        boolean success = false;
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            // Run before the credentials are read so the parameters carry current session values;
            // a ctx that is not an appPedidos throws ClassCastException, which is caught and gives
            // false.
            refreshSession((appPedidos) ctx);
            parameters.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            // funId is sent as plain text, unlike the three encrypted credentials.
            parameters.add(new BasicNameValuePair("t_str03", String.valueOf(funId)));

            // These inherited fields are overwritten here, and the call below receives them
            // explicitly.
            methodName = "ped_fCCGCM";
            methodTag = "getInterrogaciones";
            JSONObject response = callWebService(geoServiceUrl, methodName, parameters, methodTag, Section.Geolocalizacion);

            // A null reply skips the loop but still reaches success = true, so the method returns
            // true with nothing saved.
            if (response != null) {
                JSONArray result = response.getJSONArray("Comandos");
                for (int i = 0; i < result.length(); i++) {
                    JSONObject row = result.getJSONObject(i);
                    int id = row.getInt("IdComandoDispositivo");
                    // Each command id is saved as soon as it is read; if a later row fails, the
                    // earlier saves remain and the method returns false.
                    activity.saveCommand(id, usuCod);
                }
            }
            success = true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return success;
    }

    /**
     * Consulta el identificador SQLite del movil y lo guarda.
     */
    public boolean syncCompanyData(Context ctx) {
        boolean success = false;
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            refreshSession((appPedidos) ctx);
            parameters.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));

            methodName = "GL_fnGIM";
            methodTag = "getSQLite";
            JSONObject response = callWebService(geoServiceUrl, methodName, parameters, methodTag, Section.DatosEmpresa);

            // Unlike fetchInterrogations, success is set only for a non-null reply; an empty Movil
            // array or an MSG other than EXITO still returns true without storing anything.
            if (response != null) {
                JSONArray movil = response.getJSONArray("Movil");
                if (movil.length() > 0) {
                    JSONObject row = movil.getJSONObject(0);
                    boolean success2 = row.getString("MSG").equals("EXITO");
                    if (success2) {
                        // The stored consecutive is the server value plus one, e.g. an idSQLite of
                        // 41 saves 42.
                        int idSQLite = row.getInt("idSQLite") + 1;
                        // The consecutive is saved before the downloaded mark, so an exception
                        // from the save leaves the mark unset.
                        MscUtils.saveSqliteConsecutive(ctx, idSQLite);
                        MscUtils.markSqliteDownloaded(ctx);
                    }
                }
                success = true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return success;
    }

    /**
     * Envia respuesta de interrogante al servidor.
     */
    public boolean sendInterrogations(InterroganteData data, Context ctx) {
        boolean success = false;
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            refreshSession((appPedidos) ctx);
            parameters.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            // String.valueOf turns each field into text; if a field is an object reference holding
            // null, it sends the text "null", while the fields passed directly send the value as
            // it is.
            parameters.add(new BasicNameValuePair("t_str03", String.valueOf(data.tStr03)));
            parameters.add(new BasicNameValuePair("t_str04", String.valueOf(data.tStr04)));
            parameters.add(new BasicNameValuePair("t_str05", String.valueOf(data.tStr05)));
            parameters.add(new BasicNameValuePair("t_str06", String.valueOf(data.tStr06)));
            parameters.add(new BasicNameValuePair("t_str07", String.valueOf(data.tStr07)));
            parameters.add(new BasicNameValuePair("t_str08", data.tStr08));
            parameters.add(new BasicNameValuePair("t_str09", data.tStr09));
            parameters.add(new BasicNameValuePair("t_str10", String.valueOf(data.tStr10)));
            parameters.add(new BasicNameValuePair("t_str11", data.tStr11));
            parameters.add(new BasicNameValuePair("t_str12", data.tStr12));
            parameters.add(new BasicNameValuePair("t_str13", String.valueOf(data.tStr13)));
            parameters.add(new BasicNameValuePair("t_str14", String.valueOf(data.tStr14)));
            parameters.add(new BasicNameValuePair("t_str15", String.valueOf(data.tStr15)));
            parameters.add(new BasicNameValuePair("t_str16", String.valueOf(data.tStr16)));
            parameters.add(new BasicNameValuePair("t_str17", String.valueOf(data.tStr17)));
            parameters.add(new BasicNameValuePair("t_str18", data.tStr18));
            parameters.add(new BasicNameValuePair("t_str19", data.tStr19));
            parameters.add(new BasicNameValuePair("t_str20", String.valueOf(data.tStr20)));
            parameters.add(new BasicNameValuePair("t_str21", String.valueOf(data.tStr21)));
            parameters.add(new BasicNameValuePair("t_str22", String.valueOf(data.tStr22)));
            // This value comes from a getter rather than from a field like its neighbours.
            parameters.add(new BasicNameValuePair("t_str23", data.getTStr23()));
            parameters.add(new BasicNameValuePair("t_str24", String.valueOf(data.tStr24)));
            parameters.add(new BasicNameValuePair("t_str25", data.tStr25));
            parameters.add(new BasicNameValuePair("t_str26", data.tStr26));

            methodName = "ped_fIINT";
            methodTag = "sendInterrogantes";
            JSONObject response = callWebService(geoServiceUrl, methodName, parameters, methodTag, Section.DatosEmpresa);

            // The reply is not checked for null here; a null reply throws NullPointerException,
            // which is caught and returns false.
            JSONArray rows = response.getJSONArray("MstInterrogantes");
            boolean isOk = false;
            // isOk is overwritten on every row, so only the last row decides: keys OK then ERROR
            // give false, an empty array gives false, and trimming lets a padded "OK  " count.
            for (int i = 0; i < rows.length(); i++) {
                String key = rows.getJSONObject(i).getString("key_").trim();
                isOk = key.equals("OK");
            }
            success = isOk;
        } catch (Exception e) {
            Timber.e(e);
        }
        return success;
    }

    /**
     * Sincroniza rutas geograficas.
     */
    public void syncGeoRoutes(String usuCod, String authKey, int orgCod,
                              GeoRouteDao geoRouteDao, Context ctx) {
        // No refreshSession call here; usuCod and authKey come from the arguments, and the authKey
        // argument shadows the inherited field, while userName is still the inherited one.
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            // Both stored values are read before the request and sent as t_str03 and t_str04; the
            // loops below overwrite them row by row.
            long timeGeoroutes = AppComponents.dialogs.insertObject(ctx, SyncEntity.Georutas);
            long timeDetGeoRuta = AppComponents.dialogs.insertObject(ctx, SyncEntity.DetAsignacionGeoRuta);

            parameters.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("t_str01", settings.encrypt(usuCod)));
            parameters.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            parameters.add(new BasicNameValuePair("t_str03", String.valueOf(timeGeoroutes)));
            parameters.add(new BasicNameValuePair("t_str04", String.valueOf(timeDetGeoRuta)));
            parameters.add(new BasicNameValuePair("t_str05", String.valueOf(orgCod)));

            // Method name and tag are passed as literals, leaving the inherited methodName and
            // methodTag unchanged.
            JSONObject json = callWebService(geoServiceUrl, "GL_fnGGR", parameters, "getGeorutas", Section.Geolocalizacion);

            if (json != null) {
                // All three arrays must be present; a missing key throws before any local write,
                // so nothing changes.
                JSONArray jsonArrayMstGeoRuta = json.getJSONArray("MstGeoRuta");
                JSONArray jsonArrayDetGeoRuta = json.getJSONArray("DetGeoRuta");
                JSONArray jsonArrayDetAsignacion = json.getJSONArray("DetAsignacionGeoRuta");

                for (int i = 0; i < jsonArrayMstGeoRuta.length(); i++) {
                    JSONObject jsonObject = jsonArrayMstGeoRuta.getJSONObject(i);
                    // The tag is trimmed and compared with DEL; any other value, including an
                    // empty one, is treated as an insert or update.
                    if (!jsonObject.getString("TAG").trim().equals("DEL")) {
                        // The cursor only serves the existence check and is closed before any
                        // write.
                        Cursor cursor = geoRouteDao.query("Select * from GEORUTA where _idGeoRuta= " + jsonObject.getInt("IdGeoRuta"));
                        boolean exists = cursor.moveToFirst();
                        cursor.close();
                        if (exists) {
                            // An existing route has all its points deleted and then rebuilt from
                            // DetGeoRuta, so points are replaced rather than merged; a route with
                            // no matching detail rows ends with no points.
                            geoRouteDao.deleteRouteDetail(jsonObject.getInt("IdGeoRuta"));
                            geoRouteDao.updateRoute(jsonObject.getInt("IdGeoRuta"), jsonObject.getString("Descripcion"), jsonObject.getLong("FechaInsMod"));
                            // The whole detail array is scanned for each route row, so the work
                            // grows with routes times points.
                            for (int j = 0; j < jsonArrayDetGeoRuta.length(); j++) {
                                JSONObject jsonObjectDet = jsonArrayDetGeoRuta.getJSONObject(j);
                                if (jsonObjectDet.getInt("IdGeoRuta") == jsonObject.getInt("IdGeoRuta")) {
                                    geoRouteDao.insertRoutePoint(jsonObjectDet.getInt("IdDetGeoRuta"), jsonObjectDet.getInt("IdGeoRuta"), jsonObjectDet.getString("Latitud"), jsonObjectDet.getString("Longitud"), jsonObjectDet.getInt("Marcador"));
                                }
                            }
                        } else {
                            // A new route gets its header first, then its points from the same
                            // detail filter.
                            geoRouteDao.insertRoute(jsonObject.getInt("IdGeoRuta"), jsonObject.getString("Descripcion"), jsonObject.getLong("FechaInsMod"));
                            for (int j = 0; j < jsonArrayDetGeoRuta.length(); j++) {
                                JSONObject jsonObjectDet = jsonArrayDetGeoRuta.getJSONObject(j);
                                if (jsonObjectDet.getInt("IdGeoRuta") == jsonObject.getInt("IdGeoRuta")) {
                                    geoRouteDao.insertRoutePoint(jsonObjectDet.getInt("IdDetGeoRuta"), jsonObjectDet.getInt("IdGeoRuta"), jsonObjectDet.getString("Latitud"), jsonObjectDet.getString("Longitud"), jsonObjectDet.getInt("Marcador"));
                                }
                            }
                        }
                    } else {
                        // Points are removed before the route itself.
                        geoRouteDao.deleteRouteDetail(jsonObject.getInt("IdGeoRuta"));
                        geoRouteDao.deleteRoute(jsonObject.getInt("IdGeoRuta"));
                    }
                    // Updated after every row, deletes included; the stored value ends as the last
                    // processed row's FechaInsMod, not necessarily the largest, and a later
                    // exception leaves it at the last row that succeeded.
                    AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Georutas, jsonObject.getLong("FechaInsMod"));
                }

                // Assignments are handled only after every route row has been applied.
                for (int k = 0; k < jsonArrayDetAsignacion.length(); k++) {
                    JSONObject jsonObjectDetAsig = jsonArrayDetAsignacion.getJSONObject(k);
                    if (!jsonObjectDetAsig.getString("TAG").trim().equals("DEL")) {
                        geoRouteDao.insertAssignment(jsonObjectDetAsig.getInt("IdDetAsignacionRutaEmpleado"), jsonObjectDetAsig.getInt("IdGeoRuta"), jsonObjectDetAsig.getInt("IdEmpleado"), jsonObjectDetAsig.getInt("DiaAsignado"), jsonObjectDetAsig.getLong("FechaInsMod"));
                    } else {
                        // DEL rows remove the assignment by its own id, not by route.
                        geoRouteDao.deleteAssignmentDetail(jsonObjectDetAsig.getInt("IdDetAsignacionRutaEmpleado"));
                    }
                    AppComponents.dialogs.updateDbValue(ctx, SyncEntity.DetAsignacionGeoRuta, jsonObjectDetAsig.getLong("FechaInsMod"));
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal that the sync stopped partway.
            Timber.e(e);
        }
    }

    /**
     * Envia geofotos al servidor.
     */
    public boolean sendGeoPhotos(String s000, String s001, String s002, String s003,
                                 int s004, String s005, String SOAPAction, Context ctx) {
        // True only when the first COO row's Listo value is anything other than NODATA.
        boolean isList = false;
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            refreshSession((appPedidos) ctx);
            parameters.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            // Argument names and keys are offset by three: argument s000 is sent as s003, through
            // s005 sent as s008, with the int s004 turned into text.
            parameters.add(new BasicNameValuePair("s003", s000));
            parameters.add(new BasicNameValuePair("s004", s001));
            parameters.add(new BasicNameValuePair("s005", s002));
            parameters.add(new BasicNameValuePair("s006", s003));
            parameters.add(new BasicNameValuePair("s007", String.valueOf(s004)));
            parameters.add(new BasicNameValuePair("s008", s005));

            // SOAPAction is passed as the call's tag.
            JSONObject json = callWebService(geoServiceUrl, "GL_prcIER", parameters, SOAPAction, Section.Geofotos);
            // No null check: a null reply or an empty COO array throws, and the method returns
            // false.
            JSONArray jsonArray = json.getJSONArray("COO");
            String result = jsonArray.getJSONObject(0).getString("Listo");
            isList = !result.equals("NODATA");
        } catch (Exception e) {
            // The exception is not logged here; the error reporter is only reset.
            AppComponents.errorReporter.reset();
        }
        return isList;
    }

    /**
     * Sincroniza horarios de usuario.
     */
    public void syncSchedules(Context ctx) {
        // Sits outside the try, so a context whose application is not an appPedidos throws to the
        // caller, while ctx itself is later cast to appPedidos too.
        ScheduleDao scheduleDAO = ((appPedidos) ctx.getApplicationContext()).getScheduleDao();
        try {
            List<BasicNameValuePair> parameters = new ArrayList<>();
            // The stored schedule value is read before refreshSession and sent as s003.
            long horarioUlt = AppComponents.dialogs.insertObject(ctx, SyncEntity.Horario);
            refreshSession((appPedidos) ctx);

            parameters.add(new BasicNameValuePair("s000", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("s001", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("s002", settings.encrypt(authKey)));
            parameters.add(new BasicNameValuePair("s003", String.valueOf(horarioUlt)));

            JSONObject json = callWebService(geoServiceUrl, "GL_fnGHOR_1_008", parameters, "fnObtHorarios", Section.Geolocalizacion);

            if (json != null) {
                JSONArray arrHorarios = json.getJSONArray("Horarios");
                JSONArray arrHorariosFecha = json.getJSONArray("FechaNumerica");
                JSONArray arrJornadas = json.getJSONArray("Jornadas");

                if (arrHorarios.length() > 0) {
                    for (int i = 0; i < arrHorarios.length(); i++) {
                        JSONObject jsonObject = arrHorarios.getJSONObject(i);
                        // A schedule is removed when it is marked deleted, or either active flag
                        // is false; here the flags are read as booleans.
                        if (jsonObject.getBoolean("Eliminado") || !jsonObject.getBoolean("Activo") || !jsonObject.getBoolean("relActivo")) {
                            scheduleDAO.deleteHorarioByIdHorario(jsonObject.getLong("IdHorario"));
                        }
                    }
                }

                // Stays 0 when FechaNumerica is empty; the stored value is then left unchanged and
                // any inserted rows carry version 0.
                long versionHorario = 0;
                if (arrHorariosFecha.length() > 0) {
                    JSONObject jsonObject = arrHorariosFecha.getJSONObject(0);
                    versionHorario = jsonObject.getLong("Version");
                    AppComponents.dialogs.updateDbValue(ctx, SyncEntity.Horario, versionHorario);
                }

                if (arrJornadas.length() > 0) {
                    // The first shift's IdHorario is passed to deleteOtherHorarios before any
                    // insert; later shifts are still inserted with their own IdHorario.
                    long idHorario = arrJornadas.getJSONObject(0).getLong("IdHorario");
                    scheduleDAO.deleteOtherHorarios(idHorario);
                    for (int i = 0; i < arrJornadas.length(); i++) {
                        JSONObject jsonObject = arrJornadas.getJSONObject(i);
                        // Activo is read as an int here, unlike the booleans above: 0 removes the
                        // shift by IdJornada, any other value inserts it.
                        int activo = jsonObject.getInt("Activo");
                        if (activo == 0) {
                            scheduleDAO.deleteHorarioById(jsonObject.getLong("IdJornada"));
                        } else {
                            scheduleDAO.insertHorario(jsonObject.getLong("IdHorario"),
                                    jsonObject.getLong("IdJornada"), jsonObject.getString("HoraIni"),
                                    jsonObject.getString("HoraFin"), jsonObject.getInt("IdDia"),
                                    versionHorario);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Descarga por GET la URL dada (p. ej. la ruta de direcciones del mapa) y devuelve su
     * respuesta como JSONObject; devuelve null si falla.
     */
    public JSONObject buildJsonObject(String jsonResult) {
        try {
            // The future is both the success and error listener of the request, so get() below
            // returns on a response and throws on an error.
            RequestFuture<String> future = RequestFuture.create();
            Request<String> request = new StringRequest(Request.Method.GET, jsonResult, future, future);
            VolleyQueueManager.getInstance(activity).getRequestQueue().add(request);
            future.setRequest(request);
            // Blocks up to 120 seconds; a timeout, a request error or a body that is not a JSON
            // object ends in the catch and returns null.
            return new JSONObject(future.get(120, TimeUnit.SECONDS));
        } catch (Exception e) {
            // No logging on failure; the error reporter is reset and null is returned.
            AppComponents.errorReporter.reset();
        }
        return null;
    }

    /**
     * Envia una alerta al servidor y, si se registro, borra el registro local.
     */
    public boolean sendAlerts(int localCode, int idEntidadTipo, String idTipoExcesoVel,
                              String codUsuario, int velocidadAlerta, String latitud,
                              String longitud, String fecha, Context ctx, long timeOut) {
        boolean success = false;
        try {
            // No refreshSession call and only userName among the credentials; keys are added out
            // of numeric order, starting with s005.
            List<BasicNameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("s005", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("s002", String.valueOf(idEntidadTipo)));
            parameters.add(new BasicNameValuePair("s003", idTipoExcesoVel));
            parameters.add(new BasicNameValuePair("s001", codUsuario));
            parameters.add(new BasicNameValuePair("s004", String.valueOf(velocidadAlerta)));
            parameters.add(new BasicNameValuePair("s006", latitud));
            parameters.add(new BasicNameValuePair("s007", longitud));
            parameters.add(new BasicNameValuePair("s008", fecha));

            // Unlike the other methods this uses invokeWebService, which receives the caller's
            // timeOut.
            JSONObject json = invokeWebService(geoServiceUrl, "GL_prcILLSPD", parameters, Section.Alertas, true, timeOut);

            if (json != null) {
                JSONArray arrWSRes = json.getJSONArray("result");
                // Only the first row of result is read; an empty array throws and the method
                // returns false.
                String res = arrWSRes.getJSONObject(0).getString("Listo");
                // Any Listo value other than NODATA counts as registered and removes the local row
                // by localCode; if that delete throws, the method returns false even though the
                // server answered.
                if (!res.equals("NODATA")) {
                    new LocationDao(ctx).deleteLocation(localCode);
                    success = true;
                }
            }
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        }
        return success;
    }

    /**
     * Envia registro de kilometraje.
     */
    public boolean sendMileage(CommandItem command, Context ctx) {
        // True only when the first reply row's key_ is exactly EXITO.
        boolean diferent = false;
        try {
            // No refreshSession call, so the inherited credentials are used as they currently
            // stand.
            List<BasicNameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            parameters.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            parameters.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            parameters.add(new BasicNameValuePair("t_str03", command.code));
            parameters.add(new BasicNameValuePair("t_str04", command.label));
            parameters.add(new BasicNameValuePair("t_str05", command.description));
            parameters.add(new BasicNameValuePair("t_str06", command.unit));
            parameters.add(new BasicNameValuePair("t_str07", command.type));
            parameters.add(new BasicNameValuePair("t_str08", command.value));
            parameters.add(new BasicNameValuePair("t_str09", command.getText()));

            JSONObject jsonObject = callWebService(geoServiceUrl, "InsHstKilometrajeUsuario_1_08_000", parameters, "SendKilometraje", Section.Geolocalizacion);

            if (jsonObject != null) {
                JSONArray coordinates = jsonObject.getJSONArray("HstKilometrajeUsuario");
                JSONObject typecoordinate = coordinates.getJSONObject(0);

                // key_ is compared without trimming, unlike in sendInterrogations, so a padded
                // EXITO counts as failure.
                if (typecoordinate.getString("key_").equals("EXITO")) {
                    // The command's count is stored as IdUltimaCoordenada only after the server
                    // confirms; apply writes it to disk asynchronously.
                    int idCoordinate = command.getCount();
                    SharedPreferences prefs = ctx.getSharedPreferences("Kilometraje", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("IdUltimaCoordenada", idCoordinate);
                    editor.apply();
                    diferent = true;
                }
            }
        } catch (Exception e) {
            AppComponents.errorReporter.reset();
        } finally {
            // Runs on success and failure alike, and is only a request to the garbage collector.
            System.gc();
        }
        return diferent;
    }
}
