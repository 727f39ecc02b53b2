/*
 * Moves order data between the device's OrderDatabase and a remote web service. The sync methods
 * pull warehouses, discount types, price lists with categories, orders with their lines, and order
 * totals, and the send methods push orders and payments. Every call follows the same path: refresh
 * the session, send the encrypted user name, user code and auth key plus call-specific values,
 * pass them to callWebService, then walk the JSON arrays in the reply and write each row. Each
 * pull sends the last stored version stamp and saves the newest stamp it receives, so the next
 * call asks only for later changes. Exceptions are logged and swallowed, and the boolean results
 * report whether the reply was fully processed.
 */
package app.sync.remote;

import timber.log.Timber;

import android.content.Context;
import android.database.Cursor;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import app.db.OrderDatabase;
import app.db.SyncEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersSync extends SyncBase {

    /**
     * Field initializers run after the SyncBase constructor returns, so companyId must already be
     * set by then; the prefix is fixed once per instance.
     */
    private String endpointPath = companyId + "MSCPedidos/";

    /**
     * Passes the activity to SyncBase, which supplies the activity, settings and credential fields
     * used by every call below.
     */
    public OrdersSync(appPedidos mainActivity) {
        super(mainActivity);
    }

    public void syncWarehouses(Context context) {
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        JSONObject responseData;
        OrderDatabase database = activity.getOrderDatabase();

        try {
            // The version stamp for the "ALMS" key goes to the server as str03, so it returns only
            // warehouse changes made after that stamp.
            long lastVersion = database.getVersionDate("ALMS");
            refreshSession((appPedidos) context);

            queryParams.add(new BasicNameValuePair("str00", settings.encrypt(userName)));
            queryParams.add(new BasicNameValuePair("str01", settings.encrypt(userCode)));
            queryParams.add(new BasicNameValuePair("str02", settings.encrypt(authKey)));
            queryParams.add(new BasicNameValuePair("str03", String.valueOf(lastVersion)));

            responseData = callWebService(endpointPath, "ped_fnGALMsV2", queryParams, "getAlmacenes", Section.Productos);

            if (responseData != null) {

                JSONArray arrConsultaGralSAL = responseData.getJSONArray("MstAlmacenes");
                JSONArray arrConsultaGralSALVersion = responseData.getJSONArray("MstAlmacenesVersion");

                // idUltimo ends as the idu of the last array element, not the largest one; with
                // items whose idu values are 5 then 7, it is 7.
                int idUltimo = 0;
                long fechaUltimoRegistro = 0;

                // If the version array is empty, the stamp stays 0, yet it is still stored
                // whenever idUltimo is nonzero.
                if (arrConsultaGralSALVersion.length() > 0)
                    fechaUltimoRegistro = arrConsultaGralSALVersion.getJSONObject(0).getLong("FechaNum");

                for (int i = 0; i < arrConsultaGralSAL.length(); i++) {

                    JSONObject item = arrConsultaGralSAL.getJSONObject(i);

                    // An Activo value of 0 deletes the row by ida and idu, and any other value
                    // inserts or updates it.
                    if(item.getInt("Activo")==0)
                        database.deleteStore(item.getInt("ida"),item.getInt("idu"));
                    else
                        database.saveStore(item.getInt("ida"), item.getString("alm"),item.getInt("idu"));

                    idUltimo = item.getInt("idu");
                }

                // The version is saved only after the loop has finished, so an exception in any
                // item leaves the old stamp in place and the whole batch is requested again next
                // time.
                if(idUltimo!=0)
                {
                    database.updateVersionDate("ALMS",idUltimo, fechaUltimoRegistro);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            System.gc();
        }
    }

    public void syncDiscounts(Context context) {
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        OrderDatabase database = activity.getOrderDatabase();
        JSONObject jsonResult = null;

        try {
            // This reads the stored Descuento version through the dialogs helper rather than
            // getVersionDate, and the result is sent as t_str03.
            long lastVersion = AppComponents.dialogs.insertObject(context, SyncEntity.Descuento);
            refreshSession((appPedidos) context);

            //Obtener listado de tipo de descuento
            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastVersion)));
            // t_str04 is always sent as 0 from this method.
            queryParams.add(new BasicNameValuePair("t_str04", String.valueOf(0)));

            jsonResult = callWebService(endpointPath, "ped_fCDESC_1_5", queryParams, "getDescuentosGeneral", Section.Pedidos);

            if (jsonResult != null) {
                JSONArray arrDescuento = jsonResult.getJSONArray("CatDescuentos");
                JSONArray arrDescuentoVersion = jsonResult.getJSONArray("CatDescuentosVersion");

                for (int i = 0; i < arrDescuento.length(); i++) {

                    JSONObject item = arrDescuento.getJSONObject(i);

                    // TAG is trimmed before comparison, so padded values still match; rows tagged
                    // neither DEL nor INS are skipped.
                    if (item.getString("TAG").trim().equals("DEL"))
                        database.deleteDescription(item.getInt("_id"));

                    if (item.getString("TAG").trim().equals("INS")) {
                        database.saveDescription(item.getInt("_id"), item.getString("_desc"), item.getInt("ide"));
                    }
                }

                if (arrDescuentoVersion.length() > 0) {
                    // updateDbValue is called once per version entry in array order, so the last
                    // entry is the final value written.
                    for (int i = 0; i < arrDescuentoVersion.length(); i++) {

                        JSONObject item = arrDescuentoVersion.getJSONObject(i);
                        AppComponents.dialogs.updateDbValue(context, SyncEntity.Descuento, item.getLong("fec"));
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            System.gc();
        }
    }

    public void syncPriceLists(Context context) {
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        OrderDatabase database = activity.getOrderDatabase();
        JSONObject jsonResult = null;
        // Both version reads happen before the try, so an exception here is not caught by this
        // method.
        long lastVersion = AppComponents.dialogs.insertObject(context, SyncEntity.DetListaPrecio);
        long lastVersionCat = AppComponents.dialogs.insertObject(context, SyncEntity.CatCategoria);

        try {
            refreshSession((appPedidos) context);

            //Obtener listado de lista de precios
            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastVersion)));
            queryParams.add(new BasicNameValuePair("t_str04", String.valueOf(lastVersionCat)));

            jsonResult = callWebService(endpointPath, "fnGETLISTPREC", queryParams, "getDetListaPrecio", Section.Pedidos);

            // On a null reply the method returns without touching either entity's version.
            if (jsonResult == null)
                return;

            try {
                // A category version of -1 skips the whole category block, although the price-list
                // rows are still read.
                if (lastVersionCat != -1) {
                    JSONArray arrCategoriaPedido = jsonResult.getJSONArray("CatCategoria");

                    for (int i = 0; i < arrCategoriaPedido.length(); i++) {
                        JSONObject item = arrCategoriaPedido.getJSONObject(i);

                        database.saveCategory(item.getInt("_id"), item.getString("Descripcion"), item.getString("Codigo"),
                                item.getString("FechaNum"), item.getInt("Activo"));

                        // The category version is advanced after each saved row, so a failure
                        // part-way keeps the progress made up to that row.
                        AppComponents.dialogs.updateDbValue(context, SyncEntity.CatCategoria, item.getLong("FechaNum"));
                    }
                }

                // This shares the inner try with the category loop, so an exception while saving
                // categories also skips every price-list row.
                JSONArray arrListaPrecios = jsonResult.getJSONArray("DetListaPrecios");

                for (int i = 0; i < arrListaPrecios.length(); i++) {
                    JSONObject item = arrListaPrecios.getJSONObject(i);

                    database.savePriceList(item.getInt("IdDetalle"), item.getInt("IdLista"), item.getString("Lista"),
                            item.getString("IdProducto"), item.getString("Precio"), item.getString("FechaNum"),
                            item.getInt("Activo"));

                    // This increments a static counter on appPedidos once for each price-list row
                    // saved.
                    appPedidos.downloadedRecords++;

                    AppComponents.dialogs.updateDbValue(context, SyncEntity.DetListaPrecio, item.getLong("FechaNum"));
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public boolean syncOrders(long lastVersion, int storeId, Context context) {

        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        JSONObject jsonResult = null;
        boolean result = false;
        OrderDatabase database = activity.getOrderDatabase();

        try {

            // lastVersion and storeId come from the caller, so this method neither reads nor
            // computes its own starting stamp.
            refreshSession((appPedidos) context);

            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(lastVersion)));
            queryParams.add(new BasicNameValuePair("t_str04", String.valueOf(storeId)));

            jsonResult = callWebService(endpointPath, "ped_fCPEDDSALM_1_5", queryParams, "getPedidosAlm", Section.Pedidos);

            if (jsonResult != null) {
                JSONArray arrPedidos = jsonResult.getJSONArray("MstPedidos");
                JSONArray arrPedidosDetalle = jsonResult.getJSONArray("DetPedidos");

                for (int i = 0; i < arrPedidos.length(); i++) {

                    JSONObject item = arrPedidos.getJSONObject(i);
                    // Local detail lines for the order are removed before the header is saved; the
                    // fresh lines come from the separate DetPedidos array written after all
                    // headers.
                    database.deleteOrderDetails(item.getInt("_id"));

                    // An empty IdMovil2 makes the number prefix + "-" + _id; for example, a prefix
                    // P with _id 42 gives P-42.
                    String orderNumber = item.getString("IdMovil2").compareTo("") != 0 ? item.getString("IdMovil2") : (database.getMobileIdPrefix(item.getInt("idu"), item.getInt("_id"), context) + "-" + item.getString("_id"));

                    database.saveOrder(
                            item.getInt("_id"),
                            orderNumber,
                            item.getString("fec"),
                            String.valueOf(item.getInt("idcont")),
                            item.getString("cont"),
                            String.valueOf(AppComponents.dialogs.roundValue(item.getDouble("descu"), 2)),
                            item.getString("imp"),
                            item.getString("total"),
                            item.getInt("ida"),
                            0,
                            "S",
                            item.getInt("idest"),
                            item.getInt("idu"),
                            item.getString("docped"),
                            item.getString("fecpro"),
                            item.getString("obs"),
                            item.getInt("idconpag"),
                            item.getInt("iddesc"),
                            item.getInt("Pagado"),
                            item.getInt("DiasCartera"),
                            item.getInt("IdSucursal"),
                            item.getString("Sucursal"),
                            item.getInt("IdListaPedido"),
                            item.getInt("IdCategoriaPedido")
                    );

                    // Each row is compared with the lastVersion argument, not with earlier rows,
                    // so every newer row writes its own date and the final write comes from the
                    // last qualifying row in array order.
                    if (item.getLong("FechaNumerica") > lastVersion)
                        database.saveStoreVersionDate(storeId, item.getLong("FechaNumerica"));
                }

                for (int i = 0; i < arrPedidosDetalle.length(); i++) {

                    JSONObject item = arrPedidosDetalle.getJSONObject(i);
                    // Price and cost are rounded to two decimals and saved as strings, while
                    // quantity and discount values are read as ints.
                    database.saveOrderDetail(
                            item.getInt("_id"),
                            item.getInt("idpedd"),
                            item.getInt("idprdts"),
                            item.getString("prdts"),
                            String.valueOf(AppComponents.dialogs.roundValue(item.getDouble("prc"), 2)),
                            item.getInt("cant"),
                            String.valueOf(AppComponents.dialogs.roundValue(item.getDouble("costo"), 2)),
                            item.getInt("IdDescuento"),
                            item.getInt("ValorDescuento"));
                }

                // true is returned only when the reply was non-null and every header and detail
                // row was saved without an exception.
                result = true;
            }

        } catch (Exception e) {
            Timber.e(e);
        } finally {
            System.gc();
        }

        return result;
    }

    public boolean sendOrder(long idOrder, String orderNumber, long idAccount, String accountDesc, int paymentCondsAccount,
                             int discountId, BigDecimal totalAmount, String note, int orderStatusId, int status,
                             Cursor cursor, OrderDatabase database, int saleType, int paidType, int storeId,
                             String deliverDate, String observations, String recolectionId, Context context) {
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        JSONObject jsonResult = null;
        // This builder collects one JSON object per cursor row under the "Detalle" key.
        JSONObject jsonDetail = new JSONObject();
        JSONObject jsonItem = null;
        boolean mustUpdate = false;

        try {
            // If the cursor has no rows, t_str12 is sent as this empty string.
            String itemsInfo = "";

            refreshSession((appPedidos) context);

            //Sección donde se arman los parametros
            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));  //UserName
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));  //Code
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(idAccount)));  //idCuenta
            queryParams.add(new BasicNameValuePair("t_str04", accountDesc));  //cuenta
            queryParams.add(new BasicNameValuePair("t_str05", String.valueOf(paymentCondsAccount)));  //IdTipoCondicionPagoCuenta
            queryParams.add(new BasicNameValuePair("t_str06", String.valueOf(discountId)));  //IdDescuento
            queryParams.add(new BasicNameValuePair("t_str07", AppComponents.dialogs.formatDecimalFloorPlain(totalAmount)));  //Total
            queryParams.add(new BasicNameValuePair("t_str08", note));
            queryParams.add(new BasicNameValuePair("t_str09", String.valueOf(orderStatusId)));  //orderStatusId
            queryParams.add(new BasicNameValuePair("t_str10", orderNumber));  //OrderNumber

            // The cursor columns must be laid out as 1 product id, 2 price text, 3 quantity, 4
            // cost, 5 discount id and 6 discount value; column 0 is not read.
            if (cursor.moveToFirst()) {
                do {
                    jsonItem = new JSONObject();

                    jsonItem.put("idpedido", idOrder);
                    jsonItem.put("idproducto", cursor.getInt(1));
                    // The price column is parsed as text into a BigDecimal, so a non-numeric value
                    // throws and the order is not sent.
                    jsonItem.put("precio", AppComponents.dialogs.formatDecimalFloorPlain(new BigDecimal(cursor.getString(2))));
                    jsonItem.put("cantidad", cursor.getInt(3));
                    jsonItem.put("ValorDescuento", cursor.getInt(6));
                    jsonItem.put("costo", cursor.getDouble(4));
                    jsonItem.put("IdDescuento", cursor.getString(5));

                    // Under org.json's accumulate, a single line leaves "Detalle" as one object,
                    // while two or more lines turn it into an array.
                    jsonDetail.accumulate("Detalle", jsonItem);

                } while (cursor.moveToNext());

                itemsInfo = jsonDetail.toString();
                cursor.close();
            }

            queryParams.add(new BasicNameValuePair("t_str11", String.valueOf(idOrder)));  //orderId
            queryParams.add(new BasicNameValuePair("t_str12", itemsInfo));  //order items
            queryParams.add(new BasicNameValuePair("t_str13", String.valueOf(saleType)));
            queryParams.add(new BasicNameValuePair("t_str14", String.valueOf(paidType)));
            queryParams.add(new BasicNameValuePair("t_str15", String.valueOf(storeId)));
            queryParams.add(new BasicNameValuePair("t_str16", deliverDate));
            queryParams.add(new BasicNameValuePair("t_str17", observations));
            queryParams.add(new BasicNameValuePair("t_str18", recolectionId));

            //Consumir
            jsonResult = callWebService(endpointPath, "ped_fAPEDDS_V6", queryParams, "sendPedido", Section.Pedidos);

            if (jsonResult != null) {

                JSONArray arrResult = jsonResult.getJSONArray("DATA");

                for (int i = 0; i < arrResult.length(); i++) {
                    JSONObject item = arrResult.getJSONObject(i);

                    // fec is a numeric date (e.g. 20240101120000) and is parsed as a long; a
                    // non-numeric value throws, the remaining entries are skipped and false is
                    // returned even though the server answered.
                    database.updateVersionDate("PEDD", item.getInt("vs"), Long.parseLong(item.getString("fec")));

                    int idOnline = item.getInt("_id");

                    // A status of zero or below renumbers the local order using the server's tipo,
                    // id and document, and a positive status only sets the tag for the online id
                    // to 0.
                    if (status <= 0)
                        database.renumberOrder(idOrder, item.getString("tipo"), idOnline, item.getString("docped"));
                    else
                        database.setOrderTag((long) idOnline, 0);
                }

                // This is set once the DATA array has been walked, even when the array is empty.
                mustUpdate = true;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            System.gc();
        }

        return mustUpdate;
    }

    public boolean sendOrderPayment(int idOnlineOrder, String userName, String responseId, String amount,
                                    Long idOrderPayment, Context context) {
        // The userName parameter shadows the field, so this.userName is used for the encrypted
        // credential and the parameter is sent as plain t_str04.
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        JSONObject jsonResult = null;
        boolean mustUpdate = false;
        OrderDatabase database = activity.getOrderDatabase();

        try {

            refreshSession((appPedidos) context);

            //Sección donde se arman los parametros
            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(this.userName)));
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(this.userCode)));
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(this.authKey)));
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(idOnlineOrder)));
            queryParams.add(new BasicNameValuePair("t_str04", userName));
            queryParams.add(new BasicNameValuePair("t_str05", responseId));
            queryParams.add(new BasicNameValuePair("t_str06", String.valueOf(amount)));

            //Consumir
            jsonResult = callWebService(endpointPath, "fnINSPAGO", queryParams, "sendPagoPedido", Section.Pedidos);

            // A null reply makes this call throw, so the catch returns false.
            JSONArray arrResult = jsonResult.getJSONArray("MstPagos");

            for (int i = 0; i < arrResult.length(); i++) {
                JSONObject item = arrResult.getJSONObject(i);

                // Each returned Id above zero marks the same local payment as sent, and one
                // positive Id is enough for true.
                if (item.getLong("Id") > 0) {
                    database.markPaymentSent(idOrderPayment, item.getLong("Id"));
                    mustUpdate = true;
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
            // This early return still lets the finally block run before the method exits.
            return false;
        } finally {
            System.gc();
        }

        return mustUpdate;
    }

    /**
     * Sends the payments recorded on this device (frmPagoPedidos) one by one: the server order,
     * the user, the payment's device id and its amount.
     */
    public void sendPayments(Context context) {
        // Column 0 of each unsent row is used both as the response id string and as the local
        // payment id.
        Cursor c = activity.getOrderDatabase().getUnsentPayments();
        // Each row is sent on its own and its boolean result is ignored, so a failed payment stays
        // unsent and is picked up on a later pass.
        while (c != null && c.moveToNext())
            sendOrderPayment(c.getInt(1), activity.getCurrentUser().getName(), c.getString(0), c.getString(2), c.getLong(0), context);
        if (c != null)
            c.close();
    }

    public void syncOrderTotals(Context context, Integer orderId) {
        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        JSONObject jsonResult = null;
        OrderDatabase database = activity.getOrderDatabase();
        // The PedidosTotales version is read before the try, outside the catch.
        long lastVersion = AppComponents.dialogs.insertObject(context, SyncEntity.PedidosTotales);

        try {

            refreshSession((appPedidos) context);

            queryParams.add(new BasicNameValuePair("t_str00", settings.encrypt(userName)));
            queryParams.add(new BasicNameValuePair("t_str01", settings.encrypt(userCode)));
            queryParams.add(new BasicNameValuePair("t_str02", settings.encrypt(authKey)));

            // orderId is an Integer, so a null value becomes the text "null" through
            // String.valueOf(Object).
            queryParams.add(new BasicNameValuePair("t_str03", String.valueOf(orderId)));
            queryParams.add(new BasicNameValuePair("t_str04", String.valueOf(lastVersion)));

            jsonResult = callWebService(endpointPath, "getPedidoTotal", queryParams, "getPedidoTotal", Section.Pedidos);

            if (jsonResult != null) {
                JSONArray arrPedidoTotal = jsonResult.getJSONArray("PedidosTotales");

                for (int i = 0; i < arrPedidoTotal.length(); i++) {
                    JSONObject item = arrPedidoTotal.getJSONObject(i);

                    // Totals are written per order with the server's status, payment condition,
                    // portfolio days and paid flag.
                    database.saveAccountTotals(
                            item.getInt("IdPedido"),
                            item.getString("IdCuenta"),
                            item.getString("Total"),
                            item.getString("IdMovil2"),
                            item.getInt("IdEstadoActual"),
                            item.getInt("IdCondicionPago"),
                            item.getInt("DiaCarteraWS"),
                            item.getInt("Pagado")
                    );

                    // The version is advanced after each row, so rows saved before a failure are
                    // not requested again.
                    AppComponents.dialogs.updateDbValue(context, SyncEntity.PedidosTotales, item.getLong("FechaNumerica"));
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }
}
