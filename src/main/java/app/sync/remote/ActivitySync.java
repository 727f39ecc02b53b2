/*
 * Pulls agenda activities (emails and calls) from the remote activities service into the local
 * AgendaDao tables, and pushes single email or call records up to it. syncActivities sends the
 * user and the caller's two version date/id pairs, deletes rows tagged DEL, upserts the rest as
 * tipo 'S' rows, and stamps version dates for CIT, EMAIL and CALL only if no row upsert failed.
 * sendEmail and sendCall pick an insert or update procedure from tipo. From each reply entry they
 * stamp that table's version date and update the local row. All web calls go through
 * callWebService, inherited from SyncBase, under the path built in the constructor, and the three
 * methods log exceptions rather than throw them.
 */
package app.sync.remote;

import android.database.Cursor;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.AgendaDao;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySync extends SyncBase {

    /**
     * Service path for every call in this class. It is fixed at construction, so a later change to
     * companyId does not reach it.
     */
    private String activitiesPath;

    public ActivitySync(appPedidos app) {
        super(app);
        this.activitiesPath = companyId + "MSCActividades/";
    }

    /**
     * Sincroniza actividades desde el servidor remoto
     */
    public void syncActivities(String codEJS, String idVsd, long fechaC, int idC, long fechaL, int idL, AgendaDao agendaDao) {
        // User, codEJS and idVsd are passed through settings.encrypt, while the two date/id pairs
        // go as plain decimal text. Any exception, including a missing key in the reply, is caught
        // at the end and only logged, so the caller gets no sign of failure.
        try{
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("str00", settings.encrypt(userName)));
            parametros.add(new BasicNameValuePair("str01", settings.encrypt(codEJS)));
            parametros.add(new BasicNameValuePair("str02", settings.encrypt(idVsd)));
            parametros.add(new BasicNameValuePair("str03", String.valueOf(fechaC)));
            parametros.add(new BasicNameValuePair("str04", String.valueOf(idC)));
            parametros.add(new BasicNameValuePair("str05", String.valueOf(fechaL)));
            parametros.add(new BasicNameValuePair("str06", String.valueOf(idL)));
            final JSONObject oJson = callWebService(activitiesPath,
                    "fnGACTALL_1_5", parametros, "getActividades", Section.Actividades);

            // A null reply is treated as nothing to apply, and no table is touched.
            if (oJson != null) {
                // All three arrays are read before any local change. If one is missing,
                // getJSONArray throws and the local tables stay as they were.
                JSONArray itemJSON_Emails = oJson.getJSONArray("MstActEmail");
                JSONArray itemJSON_Llamados = oJson.getJSONArray("MstActLlamar");
                JSONArray itemJSON_Versionado = oJson.getJSONArray("MstVersion");

                agendaDao.touch();

                Cursor c = null;
                // Set when an insert or update throws. It stops the version dates from being
                // stamped, while the remaining rows are still processed.
                boolean rowFailed = false;

                for (int i = 0; i < itemJSON_Emails.length(); i++) {
                    JSONObject oEmail = itemJSON_Emails.getJSONObject(i);
                    String tag = oEmail.getString("TAG").trim();
                    // The tag is trimmed and compared case-sensitively, so "DEL " deletes but
                    // "del" is upserted. A failing delete is not caught here and ends the whole
                    // sync through the outer catch.
                    if (tag.equals("DEL")) {
                        agendaDao.deleteEmail(oEmail.getInt("_id"));
                    } else {
                        // Only rows with tipo 'S' count as existing. If _id 42 is stored only
                        // under another tipo, the lookup finds nothing and a new 'S' row with _id
                        // 42 is inserted. This query runs outside the inner try, so if it throws,
                        // the sync stops instead of setting rowFailed.
                        c = agendaDao.rawQuery2("Select * from EMAIL where _id= " + oEmail.getInt("_id") + " And tipo = 'S'");
                        try {
                            if (c.moveToFirst()) {
                                // Both branches pass 0 as the same trailing value, and the insert
                                // also passes tipo "S" to match the lookup above.
                                agendaDao.updateEmail(oEmail.getInt("_id"), String.valueOf(oEmail.getInt("idcont")), oEmail.getString("cont"), oEmail.getString("asn"), oEmail.getInt("idpri"), oEmail.getString("pri"), oEmail.getString("cc"), oEmail.getString("fec"), oEmail.getString("_desc"), oEmail.getString("fecavi"), oEmail.getInt("per"), oEmail.getInt("idu"), oEmail.getInt("est"), 0);
                            } else {
                                agendaDao.insertEmail(oEmail.getInt("_id"), String.valueOf(oEmail.getInt("idcont")), oEmail.getString("cont"), oEmail.getString("asn"), oEmail.getInt("idpri"), oEmail.getString("pri"), oEmail.getString("cc"), oEmail.getString("fec"), oEmail.getString("_desc"), oEmail.getString("fecavi"), oEmail.getInt("per"), oEmail.getInt("idu"), oEmail.getInt("est"), 0, "S");
                            }
                        } catch (Exception ex) {
                            rowFailed = true;
                            Logger.log(ex);
                        } finally {
                            if (c != null) {
                                c.close();
                                c = null;
                            }
                            // refresh runs after every upserted email, whether it succeeded or
                            // failed, once the cursor is closed.
                            agendaDao.refresh();
                        }
                    }
                }

                for (int i = 0; i < itemJSON_Llamados.length(); i++) {
                    // Calls follow the email flow but have no cc. Here the lookup query sits
                    // inside the try, so a failing lookup only sets rowFailed and moves on to the
                    // next call.
                    JSONObject oEmail = itemJSON_Llamados.getJSONObject(i);
                    String tag = oEmail.getString("TAG").trim();
                    if (tag.equals("DEL")) {
                        agendaDao.deleteCall(oEmail.getInt("_id"));
                    } else {
                        try {
                            c = agendaDao.rawQuery2("Select * from CALL where _id= " + oEmail.getInt("_id") + " And tipo = 'S'");
                            if (c.moveToFirst()) {
                                agendaDao.updateCall(oEmail.getInt("_id"), String.valueOf(oEmail.getInt("idcont")), oEmail.getString("cont"), oEmail.getString("asn"), oEmail.getInt("idpri"), oEmail.getString("pri"), oEmail.getString("fec"), oEmail.getString("_desc"), oEmail.getString("fecavi"), oEmail.getInt("per"), oEmail.getInt("idu"), oEmail.getInt("est"), 0);
                            } else {
                                agendaDao.insertCall(oEmail.getInt("_id"), String.valueOf(oEmail.getInt("idcont")), oEmail.getString("cont"), oEmail.getString("asn"), oEmail.getInt("idpri"), oEmail.getString("pri"), oEmail.getString("fec"), oEmail.getString("_desc"), oEmail.getString("fecavi"), oEmail.getInt("per"), oEmail.getInt("idu"), oEmail.getInt("est"), 0, "S");
                            }
                        } catch (Exception ex) {
                            rowFailed = true;
                            Logger.log(ex);
                        } finally {
                            if (c != null) {
                                c.close();
                                c = null;
                            }
                            agendaDao.refresh();
                        }
                    }
                }

                // Version dates are stamped only after every email and call row has been applied.
                // Each entry writes the same fec to CIT, EMAIL and CALL, so with several entries
                // the last one wins.
                for (int i = 0; !rowFailed && i < itemJSON_Versionado.length(); i++) {
                    JSONObject oEmail = itemJSON_Versionado.getJSONObject(i);
                    // fec is read as a long, so a non-numeric value throws and ends the method
                    // through the outer catch, possibly after earlier entries were already
                    // stamped.
                    agendaDao.setVersionDate("CIT", oEmail.getLong("fec"));
                    agendaDao.setVersionDate("EMAIL", oEmail.getLong("fec"));
                    agendaDao.setVersionDate("CALL", oEmail.getLong("fec"));
                }
            }
        }catch(Exception ex){
            Logger.log(ex);
        }
    }

    /**
     * Envia un mail al servidor remoto para ser grabado
     */
    public boolean sendEmail(String codEJS, String idv, int idCont, String cont, int tipoEvento, String idPriori, String cc, String fecha, String desc, int idcli, int codcli, int estado, int tipo, AgendaDao agendaDao){
        // str03 and str05 to str08 go as given, unencrypted; only the two identifiers and the user
        // name pass through settings.encrypt. Returns true once every reply entry has been
        // applied, even when the reply array is empty.
        try{
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();

            parametros.add(new BasicNameValuePair("str00", settings.encrypt(codEJS)));
            parametros.add(new BasicNameValuePair("str01", settings.encrypt(idv)));
            parametros.add(new BasicNameValuePair("str02", String.valueOf(idCont)));
            parametros.add(new BasicNameValuePair("str03", cont));
            parametros.add(new BasicNameValuePair("str04", String.valueOf(tipoEvento)));
            parametros.add(new BasicNameValuePair("str05", idPriori));
            parametros.add(new BasicNameValuePair("str06", cc));
            parametros.add(new BasicNameValuePair("str07", fecha));
            parametros.add(new BasicNameValuePair("str08", desc));
            parametros.add(new BasicNameValuePair("str09", String.valueOf(idcli)));
            parametros.add(new BasicNameValuePair("str10", String.valueOf(codcli)));

            JSONObject oJson;

            // tipo 0: alta (INS); otro valor: modificación (UPD)
            if(tipo == 0) {
                parametros.add(new BasicNameValuePair("str11", settings.encrypt(userName)));
                oJson = callWebService(activitiesPath,"prcACTMAILINS", parametros, "sendEMAIL", Section.Actividades);
            }
            else {
                // For an update the user name moves from str11 to str12, so that estado can take
                // str11.
                parametros.add(new BasicNameValuePair("str11", String.valueOf(estado)));
                parametros.add(new BasicNameValuePair("str12", settings.encrypt(userName)));
                oJson = callWebService(activitiesPath,"prcACTMAILUPD", parametros, "sendEMAIL", Section.Actividades);
            }

            // The reply is not null-checked, so a null reply throws here and the method returns
            // false with no local change.
            JSONArray itemJSON_Emails = oJson.getJSONArray("MstActEmail");

            for (int i = 0; i < itemJSON_Emails.length(); i++) {
                JSONObject oEmail = itemJSON_Emails.getJSONObject(i);
                // Email replies stamp the EMAIL version. fec arrives as a string and is parsed, so
                // a non-numeric value throws and the method returns false.
                agendaDao.setVersionDate("EMAIL", Long.parseLong(oEmail.getString("fec")));
                if(tipo == 0) {
                    // An insert applies the server-assigned _id through updateEmailId, passing
                    // estado and tipo "S". An update instead calls setEmailTag with estado and 0,
                    // without reading the reply's _id.
                    agendaDao.updateEmailId(estado, "S", oEmail.getInt("_id"));
                }
                else { agendaDao.setEmailTag(estado, 0); }
            }
            return true;
        }catch(Exception ex){
            Logger.log(ex);
        }
        return false;
    }

    /**
     * Envia un llamado al servidor remoto para ser grabado
     */
    public boolean sendCall(String codEJS, String idv, int idCont, String cont, int tipoEvento, String idPriori, String fecha, String desc, int idcli, int codcli, int estado, int tipo, AgendaDao agendaDao){
        // Mirrors sendEmail without the cc field, so every parameter after str05 sits one index
        // lower, and the reply is read from MstActLlamar instead of MstActEmail.
        try{
            List<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();

            parametros.add(new BasicNameValuePair("str00", settings.encrypt(codEJS)));
            parametros.add(new BasicNameValuePair("str01", settings.encrypt(idv)));
            parametros.add(new BasicNameValuePair("str02", String.valueOf(idCont)));
            parametros.add(new BasicNameValuePair("str03", cont));
            parametros.add(new BasicNameValuePair("str04", String.valueOf(tipoEvento)));
            parametros.add(new BasicNameValuePair("str05", idPriori));
            parametros.add(new BasicNameValuePair("str06", fecha));
            parametros.add(new BasicNameValuePair("str07", desc));
            parametros.add(new BasicNameValuePair("str08", String.valueOf(idcli)));
            parametros.add(new BasicNameValuePair("str09", String.valueOf(codcli)));

            JSONObject oJson;

            // tipo 0: alta (INS); otro valor: modificación (UPD)
            if(tipo == 0) {
                parametros.add(new BasicNameValuePair("str10", settings.encrypt(userName)));
                oJson = callWebService(activitiesPath,"prcACTCALLINS", parametros, "sendCALL", Section.Actividades);
            }
            else{
                parametros.add(new BasicNameValuePair("str10", String.valueOf(estado)));
                parametros.add(new BasicNameValuePair("str11", settings.encrypt(userName)));
                oJson = callWebService(activitiesPath,"prcACTCALLUPD", parametros, "sendCALL", Section.Actividades);
            }

            JSONArray itemJSON_Llamados = oJson.getJSONArray("MstActLlamar");
            for (int i = 0; i < itemJSON_Llamados.length(); i++) {
                JSONObject oCall = itemJSON_Llamados.getJSONObject(i);
                // Stamps the CALL version from each reply entry. As in sendEmail, a non-numeric
                // fec throws and the method returns false, possibly after earlier entries were
                // already applied.
                agendaDao.setVersionDate("CALL", Long.parseLong(oCall.getString("fec")));
                if(tipo == 0) {
                    // New calls apply the server _id with changeCallId, while updates call
                    // setCallTag with estado and 0.
                    agendaDao.changeCallId(estado, "S", oCall.getInt("_id"));
                }
                else{agendaDao.setCallTag(estado, 0);}
            }
            return true;
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return false;
    }
}
