/*
 * Synchronizes appointment data between the local database and a remote web service rooted at
 * citasUrl. downloadCitas pulls appointments and their detail rows and upserts them through an
 * AgendaDao. sendCitaUpdate pushes one appointment together with its stored DETCIT detail rows and
 * unsent HISTORICOACT entries, and marks them sent when the server accepts it. The three
 * syncTiposVisitas methods pull three levels of visit-type catalogs into a DataDao, send a local
 * and a stored remote timestamp, and pass each processed item's fechanum to
 * AppComponents.dialogs.updateDbValue. Every request goes through SyncBase.callWebService, and
 * every method except downloadCitas calls refreshSession first so the encrypted credentials match
 * the current user.
 */
package app.sync.remote;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;

import app.db.AgendaDao;
import app.db.DataDao;
import app.db.SyncEntity;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentSync extends SyncBase {



    /**
     * Base URL for every appointment call: companyId followed by the MSCCitas/Citas/ path.
     * invokeWebService appends the method name to it, e.g. base + "prcOBTCIT".
     */
    String citasUrl;

    /**
     * The SyncBase constructor sets companyId, so citasUrl can only be built after super has run.
     */
    public AppointmentSync(appPedidos main) {
        super(main);
        this.citasUrl = companyId + "MSCCitas/Citas/";
    }

    /**
     * Downloads appointments and their detail rows for the given credentials and writes them
     * through dao. The device identity, usuario and pass are encrypted into t_str00 to t_str02,
     * and timestamp is sent as plain text in t_str03. The method returns false only when an
     * exception escapes, for example a missing key in an item. That stops the remaining items, and
     * rows already written stay written.
     */
    public boolean downloadCitas(String usuario, String pass, long timestamp, AgendaDao dao) {
        boolean res = false;

        try {
            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("t_str00", this.settings.encrypt(userName)));
            params.add(new BasicNameValuePair("t_str01", this.settings.encrypt(usuario)));
            params.add(new BasicNameValuePair("t_str02", this.settings.encrypt(pass)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(timestamp)));


            JSONObject result = this.callWebService(citasUrl, "prcOBTCIT", params, "getCitas", Section.Actividades);

            if (result != null) {

                // Both arrays must be present. A missing Data or DetData key throws before any row
                // is written.
                JSONArray response = result.getJSONArray("Data");
                JSONArray responseDet = result.getJSONArray("DetData");

                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);
                    // Looks up the local appointment whose IdMovil equals the item's x value.
                    // Single quotes are doubled so the value stays one SQL string literal, e.g.
                    // a'b becomes a''b.
                    String query = "SELECT * FROM CIT Where IdMovil = '" + item.getString("x").replace("'", "''") + "'";
                    Cursor c = dao.rawQuery2(query);
                    // If a row matches, it is updated in place under its own _id. Otherwise a new
                    // row is inserted.
                    if (c.moveToFirst()) {
                        int cId = c.getInt(c.getColumnIndex("_id"));

                        String b_ = String.valueOf(item.getInt("b"));
                        String c_ = item.getString("c");
                        String d_ = item.getString("d");
                        String e_ = item.getString("e");
                        String z_ = item.getString("z");
                        String f_ = item.getString("f");
                        String g_ = item.getString("g");
                        String j_ = item.getString("j");
                        int n_ = item.getInt("n");
                        String o_ = item.getString("o");
                        int p_ = item.getInt("p");
                        String q_ = item.getString("q");

                        int r_ = item.getInt("r");
                        int s_ = item.getInt("s");
                        int t_ = item.getInt("t");
                        String u_ = item.getString("u");
                        int w_ = item.getInt("w");
                        // The JSON keys do not all match the variable letters: h feeds XO_, i
                        // feeds IT_, k feeds hora5AM_ and m feeds at_.
                        int XO_ = item.getInt("h");

                        String IT_ = item.getString("i");
                        String hora5AM_ = item.getString("k");
                        int l_ = item.getInt("l");
                        int at_ = item.getInt("m");
                        String consecutivo_ = item.getString("x");
                        item.getString("v");
                        long feccalken_ = item.getLong("y");
                        dao.updateCit(cId, b_, c_, d_, e_, z_, f_, g_, j_, n_, o_, p_, q_, r_, s_, t_, u_, w_, XO_,
                                IT_, hora5AM_, l_, at_, 1, consecutivo_, feccalken_);
                    } else {

                        // A new row gets a locally computed id: one less than what getFirstId
                        // returns for CIT and the item's w value. For example, a return of 10
                        // gives 9.
                        int cId = dao.getFirstId("CIT", item.getInt("w")) - 1;

                        String b_ = String.valueOf(item.getInt("b"));
                        String c_ = item.getString("c");
                        String d_ = item.getString("d");
                        String e_ = item.getString("e");
                        String z_ = item.getString("z");
                        String f_ = item.getString("f");
                        String g_ = item.getString("g");
                        String j_ = item.getString("j");
                        int n_ = item.getInt("n");
                        String o_ = item.getString("o");
                        int p_ = item.getInt("p");
                        String q_ = item.getString("q");
                        int r_ = item.getInt("r");
                        int s_ = item.getInt("s");
                        int t_ = item.getInt("t");
                        String u_ = item.getString("u");
                        int w_ = item.getInt("w");
                        int XO_ = item.getInt("h");
                        String IT_ = item.getString("i");
                        String hora5AM_ = item.getString("k");
                        int l_ = item.getInt("l");
                        int at_ = item.getInt("m");
                        String consecutivo_ = item.getString("x");
                        // Only the insert branch passes origen_, read from key v, to the dao.
                        String origen_ = item.getString("v");
                        long feccalken_ = item.getLong("y");
                        dao.insertCit(cId, b_, c_, d_, e_, z_, f_, g_, j_, n_, o_, p_, q_, r_, s_, t_, u_, w_, XO_,
                                IT_, hora5AM_, l_, at_, 1, consecutivo_, origen_, feccalken_);
                    }
                    // The cursor is closed for each item, so every lookup releases it before the
                    // next query.
                    c.close();
                }

                // Detail rows are handled only after all appointments. Each one is saved under the
                // consecutivo read from key a.
                for (int i = 0; i < responseDet.length(); i++) {
                    JSONObject item = responseDet.getJSONObject(i);

                    String consecutivo = item.getString("a");
                    String idUs = item.getString("c");
                    String FHU_ = item.getString("d");
                    String latitud_ = item.getString("e");
                    String longitud_ = item.getString("f");
                    int velocidad = item.getInt("g");
                    int bateria = item.getInt("h");

                    // Each value under its DETCIT column (which keeps no user); the server sends no state: 0.
                    dao.saveDetail(consecutivo, FHU_, latitud_, longitud_, String.valueOf(velocidad), bateria, 0);

                }

            }
            res = true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return res;
    }


    /**
     * Uploads one appointment with its detail and history rows. The encrypted device identity,
     * userCode and authKey go in str00 to str02. The remaining arguments follow unencrypted as
     * str03 to str20 in argument order. The method returns true only if some MstActCita entry has
     * key_ EXITO.
     */
    public boolean sendCitaUpdate(String id, String fecha, String horain, String horafin,
                                  String subject, String body, int actividad, String inv1, String inv2, int estado,
                                  int reminder, int remtime, int ubicacion, int tipoVisita, int nivelVisita2,
                                  int nivelVisita3, String idMovilCita, String idMovil, AgendaDao dao, Context context) {

        boolean res = false;
        try {
            List<BasicNameValuePair> params = new ArrayList<>();
            // Refreshes userName, userCode and authKey before they are encrypted, so a user change
            // since construction is picked up.
            this.refreshSession((appPedidos) context);
            params.add(new BasicNameValuePair("str00", this.settings.encrypt(this.userName)));
            params.add(new BasicNameValuePair("str01", this.settings.encrypt(this.userCode)));
            params.add(new BasicNameValuePair("str02", this.settings.encrypt(this.authKey)));
            params.add(new BasicNameValuePair("str03", String.valueOf(id)));
            params.add(new BasicNameValuePair("str04", fecha));
            params.add(new BasicNameValuePair("str05", horain));
            params.add(new BasicNameValuePair("str06", horafin));
            params.add(new BasicNameValuePair("str07", subject));
            params.add(new BasicNameValuePair("str08", body));
            params.add(new BasicNameValuePair("str09", String.valueOf(actividad)));
            params.add(new BasicNameValuePair("str10", inv1));
            params.add(new BasicNameValuePair("str11", inv2));
            params.add(new BasicNameValuePair("str12", String.valueOf(estado)));
            params.add(new BasicNameValuePair("str13", String.valueOf(reminder)));
            params.add(new BasicNameValuePair("str14", String.valueOf(remtime)));
            params.add(new BasicNameValuePair("str15", String.valueOf(ubicacion)));
            params.add(new BasicNameValuePair("str16", String.valueOf(tipoVisita)));
            params.add(new BasicNameValuePair("str17", String.valueOf(nivelVisita2)));
            params.add(new BasicNameValuePair("str18", String.valueOf(nivelVisita3)));
            params.add(new BasicNameValuePair("str19", idMovilCita));
            params.add(new BasicNameValuePair("str20", idMovil));

            // Detail rows are matched by idMovil, the same id later used for the history query and
            // the sent flags. idMovilCita is only forwarded as str19.
            String query = "SELECT * FROM DETCIT where IdMovilCita='" + String.valueOf(idMovil).replace("'", "''") + "'";
            Cursor c = dao.rawQuery2(query);
            JSONObject cDetalles = null;
            String json = "";
            // JSONObject.accumulate stores the first row under Detalle as a plain object and
            // switches to an array from the second row on. One row therefore arrives as an object,
            // and several arrive as an array.
            if (c.moveToFirst()) {
                cDetalles = new JSONObject();
                do {
                    JSONObject cDetalle = new JSONObject();
                    cDetalle.put("FechaHora", c.getString(c.getColumnIndex("fec")));
                    cDetalle.put("Latitud", c.getString(c.getColumnIndex("lat")));
                    cDetalle.put("Longitud", c.getString(c.getColumnIndex("lng")));
                    cDetalle.put("Velocidad", c.getString(c.getColumnIndex("spd")));
                    cDetalle.put("Bateria", c.getString(c.getColumnIndex("bat")));
                    cDetalle.put("Estado", c.getString(c.getColumnIndex("est")));
                    cDetalles.accumulate("Detalle", cDetalle);

                }
                while (c.moveToNext());
                // With no detail rows, json stays empty, so str21 is sent as an empty string.
                json = cDetalles.toString();
            }
            c.close();
            params.add(new BasicNameValuePair("str21", json));

            JSONArray jResponse = null;

            // Only history rows with enviado=0 are sent. After an EXITO reply, markHistorySent is
            // called for this same id.
            String query_h = "SELECT idestado, fecha FROM HISTORICOACT WHERE idcita='" + String.valueOf(idMovil).replace("'", "''") + "' AND enviado=0";
            Cursor h = dao.rawQuery2(query_h);

            JSONObject jHistoricos = null;
            String json_historicos = "";
            // Historico has the same accumulate shape as Detalle: one row gives an object, and two
            // or more give an array. An empty string is sent as str22 when there are none.
            if (h != null && h.moveToFirst()) {
                jHistoricos = new JSONObject();
                do {
                    JSONObject jHistorico = new JSONObject();
                    jHistorico.put("IdEstado", h.getString(h.getColumnIndex("idestado")));
                    jHistorico.put("FechaHora", h.getString(h.getColumnIndex("fecha")));
                    jHistoricos.accumulate("Historico", jHistorico);
                } while (h.moveToNext());
                json_historicos = jHistoricos.toString();
            }
            if (h != null)
                h.close();
            params.add(new BasicNameValuePair("str22", json_historicos));

            // The call returns null when the device is offline or the reply is empty. getJSONArray
            // then throws, the catch logs it, and false is returned.
            JSONObject jObjectResponse = this.callWebService(citasUrl, "prcCITINS_1_05_006", params, "setCita", Section.Actividades);
            jResponse = jObjectResponse.getJSONArray("MstActCita");
            for (int i = 0; i < jResponse.length(); i++) {
                JSONObject jItem = jResponse.getJSONObject(i);
                String result = jItem.getString("key_");
                // One EXITO entry is enough. Other keys leave res unchanged, and a repeated EXITO
                // only repeats the dao calls.
                if (result.equals("EXITO")) {
                    dao.setCitSent(idMovil, 1);
                    dao.markHistorySent(idMovil);
                    res = true;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return res;
    }


    /**
     * Pulls the visit types for user idu into TIPVIS. t_str03 carries the value insertObject
     * returns for this entity, and t_str04 carries the first element of getTipvisMaxValues.
     */
    public void syncTiposVisitas(int idu, Context context) {
        try {

            List<BasicNameValuePair> params = new ArrayList<>();
            DataDao dao = this.activity.getDataDao();
            long[] local = dao.getTipvisMaxValues(idu);
            long local_timestamp = local[0];
            long remote_timestamp = AppComponents.dialogs.insertObject(context, SyncEntity.TiposVisitas);

            this.refreshSession((appPedidos) context);
            params.add(new BasicNameValuePair("t_str00", this.settings.encrypt(this.userName)));
            params.add(new BasicNameValuePair("t_str01", this.settings.encrypt(this.userCode)));
            params.add(new BasicNameValuePair("t_str02", this.settings.encrypt(this.authKey)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(remote_timestamp)));
            params.add(new BasicNameValuePair("t_str04", String.valueOf(local_timestamp)));

            JSONObject response = this.callWebService(citasUrl, "ped_fCTIPVIS_1_5", params, "getTiposVisitas", Section.Actividades);
            if (response == null) {
                return;
            }
            JSONArray items = response.getJSONArray("Data");
            // An empty Data array, or a status key_ other than 1, ends the sync without any local
            // change.
            if (items.length() <= 0) {
                return;
            }
            // the first item carries the status of the request
            JSONObject status = items.getJSONObject(0);
            int result = status.getInt("key_");
            if (result != 1) {
                return;
            }
            // Iteration starts at index 0, so the status item is also handled as a record. A TAG
            // lookup failure on any item sits outside the inner try and ends the whole loop
            // through the outer catch.
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                Cursor cursor = null;
                // A DEL item is deleted by _id and still reports its fechanum to updateDbValue
                // before the loop moves on.
                if (json.getString("TAG").trim().equals("DEL")) {
                    dao.deleteTipvis(json.getInt("_id"));
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitas, json.getLong("fechanum"));
                    continue;
                }
                // _id comes from getInt, so it is concatenated without quotes.
                String query = "Select * from TIPVIS where _id= " + json.getInt("_id");
                try {
                    cursor = dao.runQuery(query);
                    if (cursor.moveToFirst()) {
                        // If a row with this _id exists, it is updated; otherwise it is inserted
                        // with the server's _id.
                        dao.updateTipvis(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                                json.getInt("ide"),json.getInt("MuestraLinea"));
                    } else {
                        dao.insertTipvis(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                                json.getInt("ide"),json.getInt("MuestraLinea"));
                    }
                    // This runs only after the write succeeds. A failed write is logged by the
                    // inner catch, and the loop continues with the next item.
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitas, json.getLong("fechanum"));
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }



    /**
     * Follows the same flow as syncTiposVisitas for TIPVISNIV2, using getTipvisNiv2MaxValues for
     * the local timestamp. Each row stores idtipvis and ide instead of ide and MuestraLinea.
     */
    public void syncTiposVisitasNivel2(int idu, Context context) {
        try {

            List<BasicNameValuePair> params = new ArrayList<>();
            DataDao dao = this.activity.getDataDao();
            long[] local = dao.getTipvisNiv2MaxValues(idu);
            long local_timestamp = local[0];
            long remote_timestamp = AppComponents.dialogs.insertObject(context, SyncEntity.TiposVisitasNivel2);


            this.refreshSession((appPedidos) context);
            params.add(new BasicNameValuePair("t_str00", this.settings.encrypt(this.userName)));
            params.add(new BasicNameValuePair("t_str01", this.settings.encrypt(this.userCode)));
            params.add(new BasicNameValuePair("t_str02", this.settings.encrypt(this.authKey)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(remote_timestamp)));
            params.add(new BasicNameValuePair("t_str04", String.valueOf(local_timestamp)));

            JSONObject response = this.callWebService(citasUrl, "ped_fCTIPVISNIV2_1_5", params, "getTiposVisitasNivel2", Section.Actividades);
            if (response == null) {
                return;
            }
            JSONArray items = response.getJSONArray("Data");
            if (items.length() <= 0) {
                return;
            }
            JSONObject status = items.getJSONObject(0);
            int result = status.getInt("key_");
            if (result != 1) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                Cursor cursor = null;
                // Deletion here also skips the inner try, so releaseDatabase below is not reached
                // for DEL items.
                if (json.getString("TAG").trim().equals("DEL")) {
                    dao.deleteTipvisNiv2(json.getInt("_id"));
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitasNivel2, json.getLong("fechanum"));
                    continue;
                }
                String query = "Select * from TIPVISNIV2 where _id= " + json.getInt("_id");
                try {
                    cursor = dao.runQuery(query);
                    if (cursor.moveToFirst()) {
                        dao.updateTipvisNiv2(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                               json.getInt("idtipvis"), json.getInt("ide"));
                    } else {
                        dao.insertTipvisNiv2(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                                json.getInt("idtipvis"), json.getInt("ide"));
                    }
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitasNivel2, json.getLong("fechanum"));
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                    // Runs after every non-DEL item, whether its write succeeded or failed.
                    dao.releaseDatabase();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }



    /**
     * Follows the same flow for TIPVISNIV3, storing idtipvis2 and ide with each row.
     */
    public void syncTiposVisitasNivel3(int idu, Context context) {
        try {

            List<BasicNameValuePair> params = new ArrayList<>();
            DataDao dao = this.activity.getDataDao();
            long[] local = dao.getTipvisNiv3MaxValues(idu);
            long local_timestamp = local[0];
            long remote_timestamp = AppComponents.dialogs.insertObject(context, SyncEntity.TiposVisitasNivel3);


            this.refreshSession((appPedidos) context);
            params.add(new BasicNameValuePair("t_str00", this.settings.encrypt(this.userName)));
            params.add(new BasicNameValuePair("t_str01", this.settings.encrypt(this.userCode)));
            params.add(new BasicNameValuePair("t_str02", this.settings.encrypt(this.authKey)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(remote_timestamp)));
            params.add(new BasicNameValuePair("t_str04", String.valueOf(local_timestamp)));

            JSONObject response = this.callWebService(citasUrl, "ped_fCTIPVISNIV3_1_5", params, "getTiposVisitasNivel3", Section.Actividades);
            if (response == null) {
                return;
            }
            JSONArray items = response.getJSONArray("Data");
            if (items.length() <= 0) {
                return;
            }
            JSONObject status = items.getJSONObject(0);
            int result = status.getInt("key_");
            if (result != 1) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                Cursor cursor = null;
                // As in level 2, DEL items continue before the try, so they bypass the finally
                // block.
                if (json.getString("TAG").trim().equals("DEL")) {
                    dao.deleteTipvisNiv3(json.getInt("_id"));
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitasNivel3, json.getLong("fechanum"));
                    continue;
                }
                String query = "Select * from TIPVISNIV3 where _id= " + json.getInt("_id");
                try {
                    cursor = dao.runQuery(query);
                    if (cursor.moveToFirst()) {
                        dao.updateTipvisNiv3(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                                json.getInt("idtipvis2"), json.getInt("ide"));
                    } else {
                        dao.insertTipvisNiv3(json.getInt("_id"), json.getString("descripcion"), json.getLong("fechanum"),
                                json.getInt("idtipvis2"), json.getInt("ide"));
                    }
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.TiposVisitasNivel3, json.getLong("fechanum"));
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                    dao.releaseDatabase();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }




}
