/*
 * Sends a check-in/out record and its events to the check-in web service, and downloads check
 * schedule parameters into the local PRMCHECK table. sendCheckIn posts the header first and reuses
 * the server's returned id in every event call. It marks the local record as sent only after the
 * header and every event report EXITO. loadSchedules upserts each returned schedule row by tipo
 * and updates two flags on the shared application object. Both methods log failures and return or
 * stop instead of throwing.
 */
package com.quavebex.corp.msc15.checkInOut.sync;

import timber.log.Timber;

import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.checkInOut.dao.CheckInOutRepository;
import com.quavebex.corp.msc15.checkInOut.model.CheckInEvent;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import app.sync.remote.SyncBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInOutSender extends SyncBase {
    appPedidos app;
    private String baseUrl;

    public CheckInOutSender(appPedidos app) {
        super(app);

        this.app = app;
        // Every call made by this class goes to this base, built from the inherited companyId.
        this.baseUrl = companyId + "MSCCheckInOut/";
    }

    /**
     * Returns true only when the header call and each event call return EXITO. Any null response,
     * non-EXITO key or exception returns false and leaves env unchanged, so the record is not
     * marked sent even if some events already went out.
     */
    public boolean sendCheckIn(CheckInOut checkInOut, ArrayList<CheckInEvent> eventRows) {
        try {
            String pphId = "", comentarios = checkInOut.getCuenta();

            // Type 1 sends the account name as the comment. Any other type sends the route title
            // plus the day order, e.g. ordenDia 3 gives "<title> 3".
            if (checkInOut.getTipoCheck() != 1) {
                comentarios = app.getResources().getString(R.string.recorrido_item_list_titulo) + " " + checkInOut.getOrdenDia();
            }

            List<BasicNameValuePair> data = new ArrayList<>();
            // Only the three credential fields are passed through settings.encrypt; the check data
            // is sent as-is.
            data.add(new BasicNameValuePair("t_str00", this.settings.encrypt(userName)));
            data.add(new BasicNameValuePair("t_str01", this.settings.encrypt(userCode)));
            data.add(new BasicNameValuePair("t_str02", this.settings.encrypt(authKey)));
            data.add(new BasicNameValuePair("t_str03", String.valueOf(checkInOut.getTipoCheck())));
            data.add(new BasicNameValuePair("t_str04", checkInOut.getFecha()));
            data.add(new BasicNameValuePair("t_str05", comentarios));
            data.add(new BasicNameValuePair("t_str06", checkInOut.getLatitudC()));
            data.add(new BasicNameValuePair("t_str07", checkInOut.getLongitudC()));
            data.add(new BasicNameValuePair("t_str08", checkInOut.getDesc()));
            data.add(new BasicNameValuePair("t_str09", checkInOut.getIdCuenta()));

            // A null result counts as a failed send, and the method returns false.
            JSONObject responseJson = this.callWebService(this.baseUrl, "InsMstCheckInOut_1_06_000", data, "SendCheckInOut", Section.CheckIn);

            if (responseJson != null) {
                JSONArray sendResponse = responseJson.getJSONArray("MstCheckInOut");
                JSONObject oneResponse = sendResponse.getJSONObject(0);
                // The server id is read before key_ is checked; it links each event to this header
                // through t_str03.
                pphId = oneResponse.getString("_id");

                if (oneResponse.getString("key_").equals("EXITO")) {
                    for (CheckInEvent eventRow : eventRows) {
                        data = new ArrayList<>();

                        data.add(new BasicNameValuePair("t_str00", this.settings.encrypt(userName)));
                        data.add(new BasicNameValuePair("t_str01", this.settings.encrypt(userCode)));
                        data.add(new BasicNameValuePair("t_str02", this.settings.encrypt(authKey)));
                        data.add(new BasicNameValuePair("t_str03", pphId));
                        data.add(new BasicNameValuePair("t_str04", eventRow.latitud));
                        data.add(new BasicNameValuePair("t_str05", eventRow.longitud));
                        data.add(new BasicNameValuePair("t_str06", eventRow.fecha));
                        // Sends "true" only for event type 1 and "false" for any other type.
                        data.add(new BasicNameValuePair("t_str07", String.valueOf(eventRow.tipoEvento == 1)));
                        data.add(new BasicNameValuePair("t_str08", checkInOut.getIdCuenta()));
                        data.add(new BasicNameValuePair("t_str09", checkInOut.getCuenta()));
                        // The check record holds no result or observations, so both go out empty.
                        data.add(new BasicNameValuePair("t_str10", ""));
                        data.add(new BasicNameValuePair("t_str11", ""));
                        data.add(new BasicNameValuePair("t_str12", String.valueOf(checkInOut.getEstado())));
                        data.add(new BasicNameValuePair("t_str13", eventRow.fechaCoordenada));
                        data.add(new BasicNameValuePair("t_str14", String.valueOf(eventRow.origen)));

                        responseJson = this.callWebService(this.baseUrl, "InsDetCheckOActiv_1_06_000", data, "SendCheckInOut", Section.CheckIn);

                        if (responseJson != null) {
                            JSONArray detResponse = responseJson.getJSONArray("DetCheckOActiv");
                            JSONObject oneDetResponse = detResponse.getJSONObject(0);
                            String key = oneDetResponse.getString("key_");

                            if (key.equals("EXITO")) {
                                // Adopts the origin the server reports, but only on the in-memory
                                // event; this method saves only checkInOut, not the event rows.
                                if (oneDetResponse.getInt("_origen") != eventRow.origen)
                                    eventRow.origen = oneDetResponse.getInt("_origen");
                            } else
                                return false;
                        } else
                            return false;
                    }
                } else
                    return false;
            } else
                return false;

            // Reached only after every call succeeded. An empty eventRows list still counts as
            // success once the header returns EXITO.
            checkInOut.setEnv(1);
            CheckInOutRepository ppRepository = new CheckInOutRepository(this.app);
            ppRepository.updateRecord(checkInOut);

            return true;
        } catch (Exception e) {
            Timber.e(e);
            AppComponents.errorReporter.reset();
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the try.
            System.gc();
        }
    }

    /**
     * Sends the highest local fnum as t_str03 and writes back each schedule row returned.
     * Exceptions are logged and swallowed, so rows handled before a failure stay written.
     */
    public void loadSchedules() {
        List<BasicNameValuePair> data = new ArrayList<>();
        CheckInOutRepository repository = this.app.getCheckInOutRepository();
        long fnum;

        try {
            fnum = repository.getMaxFnum();

            data.add(new BasicNameValuePair("t_str00", this.settings.encrypt(userName)));
            data.add(new BasicNameValuePair("t_str01", this.settings.encrypt(userCode)));
            data.add(new BasicNameValuePair("t_str02", this.settings.encrypt(authKey)));
            data.add(new BasicNameValuePair("t_str03", String.valueOf(fnum)));

            JSONObject webServiceResult = this.callWebService(this.baseUrl, "getHorCheckIntOut_1_06_000", data, "getHorCheckIntOut", Section.CheckIn);

            if (webServiceResult != null) {
                JSONArray jsonArray = webServiceResult.getJSONArray("CatHorariosCheckInOut");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // tipo comes from the JSON as an int, so it is concatenated straight into the
                    // existence query.
                    Cursor c = repository.queryCursor("SELECT * FROM PRMCHECK Where tipo = " + jsonObject.getInt("tipo"));

                    // The cursor is closed before the write, whether or not a row matched.
                    boolean exists = c != null && c.moveToFirst();
                    if (c != null)
                        c.close();

                    if (exists) {
                        repository.updateParam(jsonObject.getString("_desc"), jsonObject.getInt("tipo"), jsonObject.getInt("t_max"), jsonObject.getInt("t_min"), jsonObject.getLong("fnum"), jsonObject.getInt("ext"), jsonObject.getInt("fin"));
                    } else {
                        repository.insertParam(jsonObject.getString("_desc"), jsonObject.getInt("tipo"), jsonObject.getInt("t_max"), jsonObject.getInt("t_min"), jsonObject.getLong("fnum"), jsonObject.getInt("ext"), jsonObject.getInt("fin"));
                    }

                    // These flags are set on every element, so autoFinish ends as the last
                    // element's "fin" (PRMCHECK autoFin). An empty array or a null result leaves
                    // both flags unchanged.
                    app.horariosPendientes = false;
                    app.autoFinish = jsonObject.getInt("fin") == 1;
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            System.gc();
        }
    }
}
