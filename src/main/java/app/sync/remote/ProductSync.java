/*
 * Pulls product data from a remote web service into the local order database and reports whether
 * stock remains. syncProductos sends the credentials with two numeric marks, a store number and a
 * sync id. It applies each product row as a delete, update or insert and raises the marks to the
 * highest values seen. After the product rows it handles the extra-field rows and the count rows
 * that decide the result. syncDescuentos fetches the discount rows after a given mark and inserts
 * each one, and both methods catch and log any failure instead of throwing.
 */
package app.sync.remote;

import android.content.Context;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.OrderDatabase;
import app.db.SyncEntity;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductSync extends SyncBase {
    /**
     * Base address of the product service, built from companyId in the constructor and shared by
     * both sync methods.
     */
    private String productosUrl;

    public ProductSync(appPedidos activity) {
        super(activity);
        productosUrl = companyId + "MSCProductos/";
    }

    /**
     * Returns true only when the response has at least one product row and the last CountProductos
     * entry has a greater than b. A null response, an empty product list or any exception gives
     * false. The two marks are raised locally as rows are read, and the finally block writes
     * whatever values they reached to the sync record for id_sync, even when an exception stopped
     * the loop partway.
     */
    public boolean syncProductos(long fechaNumAsignacion, long fechaNumDetAlm, int bodega,
            Context context, Integer id_sync) {
        boolean HayStock = false;
        List<BasicNameValuePair> params = new ArrayList<>();
        OrderDatabase bdpedidos = activity.getOrderDatabase();
        try {
            // The cast requires the context to be an appPedidos; any other context throws here,
            // the exception is caught and logged, and only the finally block runs.
            refreshSession((appPedidos) context);
            // Only the three credential values are encrypted; the marks, the store number and the
            // sync id are sent as plain strings.
            params.add(new BasicNameValuePair("str00", settings.encrypt(userName)));
            params.add(new BasicNameValuePair("str01", settings.encrypt(userCode)));
            params.add(new BasicNameValuePair("str02", settings.encrypt(authKey)));
            params.add(new BasicNameValuePair("str03", String.valueOf(fechaNumAsignacion)));
            params.add(new BasicNameValuePair("str04", String.valueOf(fechaNumDetAlm)));
            params.add(new BasicNameValuePair("str05", String.valueOf(bodega)));
            // A null id_sync goes through String.valueOf(Object) and is sent as the text null.
            params.add(new BasicNameValuePair("str06", String.valueOf(id_sync)));
            JSONObject jObj = callWebService(productosUrl, "ped_fnGPRDTSALM_1_06_003", params, "getProductosAlm", Section.Productos);
            if (jObj != null) {
                // All three arrays are read before any row is applied, so a response missing any
                // one of them throws and nothing is written except the unchanged marks.
                JSONArray JATmpProd = jObj.getJSONArray("CatProductos");
                JSONArray JACA = jObj.getJSONArray("CatProductosCamposAdicionales");
                JSONArray JATPcC = jObj.getJSONArray("CountProductos");
                Cursor tmpPrdts;
                for (int i = 0; i < JATmpProd.length(); i++) {
                    JSONObject tmpPrd = JATmpProd.getJSONObject(i);
                    // A row with Activo 0 is deleted by its (_id, ida) pair; any other value is
                    // upserted after a lookup of that pair in PRDTS.
                    if (tmpPrd.getInt("Activo") == 0) {
                        bdpedidos.deleteProducto(
                                tmpPrd.getInt("_id"),
                                tmpPrd.getInt("ida"));
                    } else {
                        //Verificamos si el producto ya existe en la tabla PRDTS
                        tmpPrdts = bdpedidos.query("Select _id from PRDTS where _id= " + tmpPrd.getInt("_id")
                                + " and ida = " + tmpPrd.getInt("ida"));
                        //Verificamos si existe el producto en la tabla PRDTS
                        if (tmpPrdts.moveToFirst()) {
                            // prc and costo are rounded to two places by roundValue and stored as
                            // strings, and img is prefixed with the session's path URL. The insert
                            // below uses the same argument order.
                            bdpedidos.updateProducto(
                                    tmpPrd.getInt("_id"), //_id,
                                    tmpPrd.getString("nom"), //nom,
                                    tmpPrd.getString("cod"), //cod,
                                    tmpPrd.getString("tipprdts"), //tipprdts,
                                    String.valueOf(AppComponents.dialogs.roundValue(tmpPrd.getDouble("prc"), 2)), //prc,
                                    tmpPrd.getInt("exist"), //exist,
                                    tmpPrd.getInt("disp"), //disp,
                                    tmpPrd.getString("codbrr"), //codbrr,
                                    tmpPrd.getString("unimed"), //unimed,
                                    sessionInfo.buildPathUrl() + tmpPrd.getString("img"), //img,
                                    tmpPrd.getInt("ida"), //ida,
                                    String.valueOf(AppComponents.dialogs.roundValue(tmpPrd.getDouble("costo"), 2)), //costo,
                                    tmpPrd.getInt("Activo"),
                                    tmpPrd.getInt("IdCategoria"));
                        } else {
                            bdpedidos.insertProducto(
                                    tmpPrd.getInt("_id"), //_id,
                                    tmpPrd.getString("nom"), //nom,
                                    tmpPrd.getString("cod"), //cod,
                                    tmpPrd.getString("tipprdts"), //tipprdts,
                                    String.valueOf(AppComponents.dialogs.roundValue(tmpPrd.getDouble("prc"), 2)), //prc,
                                    tmpPrd.getInt("exist"), //exist,
                                    tmpPrd.getInt("disp"), //disp,
                                    tmpPrd.getString("codbrr"), //codbrr,
                                    tmpPrd.getString("unimed"), //unimed,
                                    sessionInfo.buildPathUrl() + tmpPrd.getString("img"), //img,
                                    tmpPrd.getInt("ida"), //ida,
                                    String.valueOf(AppComponents.dialogs.roundValue(tmpPrd.getDouble("costo"), 2)), //costo,
                                    tmpPrd.getInt("Activo"),
                                    tmpPrd.getInt("IdCategoria"));
                        }
                        // Closed only on the upsert path, because the delete branch never opens a
                        // cursor.
                        tmpPrdts.close();
                    }
                    // Counts deleted and upserted rows alike in the static counter.
                    appPedidos.downloadedRecords++;
                    // Example: if the request mark is 100 and rows carry 150 and then 120, the
                    // mark becomes 150 and stays there.
                    if (tmpPrd.getLong("FechaNumericaAsignacion") > fechaNumAsignacion)
                        fechaNumAsignacion = tmpPrd.getLong("FechaNumericaAsignacion");
                    if (tmpPrd.getLong("FechaNumericaDetAlmacen") > fechaNumDetAlm)
                        fechaNumDetAlm = tmpPrd.getLong("FechaNumericaDetAlmacen");
                    // The maximum tracked above is saved, so the preference never moves back.
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.ProductoFechaNumAsign,
                            fechaNumAsignacion);
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.ProductoFechaDetAlm,
                            fechaNumDetAlm);
                }
                // Extra fields and the stock count are handled only when at least one product row
                // came back; otherwise HayStock stays false even if those arrays have entries.
                if (JATmpProd.length() > 0) {
                    Cursor cur;
                    for (int i = 0; i < JACA.length(); i++) {
                        JSONObject ca = JACA.getJSONObject(i);
                        // Uses the same delete-or-upsert scheme as products, keyed by (idp, idc)
                        // in PRDTSCA.
                        if (ca.getInt("Activo") == 0) {
                            bdpedidos.deleteCampoAdicional(ca.getInt("idp"), ca.getInt("idc"));
                        } else {
                            cur = bdpedidos.query("Select idp from PRDTSCA where idp= " + ca.getInt("idp")
                                    + " And idc=" + ca.getInt("idc"));
                            if (cur.moveToFirst()) {
                                bdpedidos.updateCampoAdicional(ca.getInt("idp"), ca.getInt("idc"),
                                        ca.getString("_desc"), ca.getString("val"));
                            } else {
                                bdpedidos.insertCampoAdicional(ca.getInt("idp"), ca.getInt("idc"),
                                        ca.getString("_desc"), ca.getString("val"));
                            }
                            cur.close();
                        }
                    }
                    // Only the last entry decides, and only once all entries were read
                    boolean hayStockTmp = false;
                    for (int i = 0; i < JATPcC.length(); i++) {
                        JSONObject ca = JATPcC.getJSONObject(i);
                        // Example: entries {a:5,b:3} and then {a:2,b:4} give false, because the
                        // second overwrites the first.
                        hayStockTmp = ca.getInt("a") > ca.getInt("b");
                    }
                    HayStock = hayStockTmp;
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            try {
                // Runs on success and on failure alike. A failure of this write is only printed,
                // so it cannot replace the value returned.
                bdpedidos.updateSyncFechas(id_sync, String.valueOf(fechaNumAsignacion), String.valueOf(fechaNumDetAlm));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Llamamos al recolector de basura
            System.gc();
        }
        return HayStock;
    }

    /**
     * Inserts every row of MstDescuentosProductos without looking for existing ids. This method
     * updates no sync mark and logs any failure.
     */
    public void syncDescuentos(Long FechaNumerica, Context context) {
        List<BasicNameValuePair> params = new ArrayList<>();
        OrderDatabase bdpedidos = activity.getOrderDatabase();
        try {
            refreshSession((appPedidos) context);
            // Uses t_str-prefixed parameter names, unlike the str-prefixed names in syncProductos.
            // A null FechaNumerica is sent as the text null.
            params.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            params.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            params.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            params.add(new BasicNameValuePair("t_str03", String.valueOf(FechaNumerica)));
            JSONObject jObj = callWebService(productosUrl, "fnGETDESCPRD", params, "getDescuentosProductos",
                    Section.Productos);
            if (jObj != null) {

                JSONArray descuentos = jObj.getJSONArray("MstDescuentosProductos");
                for (int i = 0; i < descuentos.length(); i++) {
                    JSONObject desc = descuentos.getJSONObject(i);
                    // IdProducto, both date fields and FechaNum are read as strings. Activo is
                    // passed to insertDescuento and not checked here.
                    bdpedidos.insertDescuento(desc.getInt("IdDescuento"),
                            desc.getString("IdProducto"),
                            desc.getInt("PorcentajeDescuento"),
                            desc.getString("FechaInicia"),
                            desc.getString("FechaFin"),
                            desc.getInt("ProductosMin"),
                            desc.getInt("ProductosMax"),
                            desc.getString("Observación"),
                            desc.getString("FechaNum"),
                            desc.getInt("Activo"));
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            //Llamamos al recolector de basura
            System.gc();
        }
    }
}
