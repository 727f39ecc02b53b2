/*
 * Gathers per-user counts from the order database and the agenda and contact DAOs once, in the
 * constructor; the getters only return those stored numbers. The counts are taken when the object
 * is built, so a later change in the data needs a new RecordCounter. Every per-user query is
 * filtered by idu.
 */
package app.records;

import android.content.Context;

import com.quavebex.corp.orders.appPedidos;

public class RecordCounter {
    int orderCount;
    int sessionId;
    int pedidoTypeCount;
    int visitCount;
    int citCount;
    int mailCount;
    int callCount;
    int contactCount;

    public RecordCounter(Context con, int idu, int ida) {
        int n = 0;
        this.orderCount = n;
        this.sessionId = n;
        this.pedidoTypeCount = n;
        this.visitCount = n;
        this.citCount = n;
        this.mailCount = n;
        this.callCount = n;
        this.contactCount = n;
        // Sets a static label on appPedidos before the database calls.
        appPedidos.currentMethod = "datConteoRegistros.datConteoRegistros(Context con, String user, String pass, int idu, int ida)";
        // The application context must be an appPedidos instance, or this cast throws
        // ClassCastException.
        appPedidos app = (appPedidos) con.getApplicationContext();
        this.orderCount = app.getOrderDatabase().countOrders(idu);
        // sessionId holds the number of products stored on the device.
        this.sessionId = app.getOrderDatabase().countProducts();
        // Same query as orderCount, so pedidoTypeCount always equals orderCount.
        this.pedidoTypeCount = app.getOrderDatabase().countOrders(idu);
        this.citCount = app.getAgendaDao().countByKind(idu, "cit");
        this.mailCount = app.getAgendaDao().countByKind(idu, "mail");
        this.callCount = app.getAgendaDao().countByKind(idu, "call");
        // Uses the "cit" kind like citCount, so visitCount always equals citCount.
        this.visitCount = app.getAgendaDao().countByKind(idu, "cit");
        this.contactCount = app.getContactDao().countByUser(idu);

    }

    public int getContactCount() {
        return contactCount;
    }

    public int getMailCount() {
        return mailCount;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public int getCallCount() {
        return callCount;
    }

    public int getPedidoTypeCount() {
        return pedidoTypeCount;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public int getCitCount() {
        return citCount;
    }
}
