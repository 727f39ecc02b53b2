package com.quavebex.corp.msc15.pedidos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.itServInfoSincroniza;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The orders, products and receivables a full sync downloads for user 1 (the steps frmSincroniza
 * runs for the Cuentas, Productos and Pedidos modules), and the session home sets up; then the
 * screens as the app starts them.
 */
public final class OrdersSession {

    private OrdersSession() {
    }

    public static void synced(appPedidos app) throws Exception {
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Productos, Section.Pedidos);
        SyncRunner sync = new SyncRunner(app);
        StandInSession.offMain(() -> {
            app.getWebService().syncParameters("jperez", "Ventas2024", app);
            sync.syncLabels();
            sync.syncAccountRecords(1);
            sync.syncWarehouses();
            String[] marks = app.getOrderDatabase().getProductRange(1, 1);
            sync.syncProducts(1, marks[0], marks[1], 1);
            sync.syncOrders();
            sync.syncDiscountCatalog();
            sync.syncOrderTotals();
            sync.syncReceivables();
            sync.syncBranches();
            sync.syncProductDiscounts();
            sync.syncPriceList();
            return null;
        });
        // what the home screen (MenuBuilder.setup) keeps for the session
        app.setCurrentRoute(app.getParameterStore().getParams(1));
    }

    /** The extras MenuBuilder gives a module of the home menu. */
    public static Bundle home(String module) {
        Bundle b = new Bundle();
        b.putInt("idu", 1);
        b.putInt("ide", 1);
        b.putInt("ida", 1);
        b.putInt("idp", 1);
        b.putString("mnd", "US$");
        b.putString("nombreModulo", module);
        return b;
    }

    /** Starts the Activity the app asked for last, as Android would. */
    public static <T extends Activity> ActivityController<T> next(appPedidos app, Class<T> cls) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getSimpleName() + ", started " + intent);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return c;
    }

    /** Lets the screen's AsyncTasks finish and the main looper run. */
    public static void settle() throws InterruptedException {
        StandInSession.idleUntil(StandInSession::tasksDone, 30_000);
    }

    /** Runs the targeted sync of this type the app asked for (AppHelper.startServiceSync), as its service does. */
    public static void runSyncService(appPedidos app, SyncType type) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getIntExtra("tipo", 0) != type.getCode());
        if (intent == null)
            throw new AssertionError("no " + type + " sync was asked for");
        itServInfoSincroniza service = Robolectric.buildIntentService(itServInfoSincroniza.class, intent).create().get();
        Method handle = itServInfoSincroniza.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent sent = intent;
        StandInSession.offMain(() -> handle.invoke(service, sent)); // on the IntentService's worker thread
    }

    /** A list laid out tall enough to hold all its rows. */
    public static <V extends View> V laidOut(V list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row of a list (RecyclerView or ListView) that shows this text. */
    public static View row(View list, String text) {
        View v = withText(list, text);
        while (v != null && v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** The message the app showed last (AppHelper.showMsgboxInflater, a toast with its own layout). */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(corp.msc.pro.R.id.tvTitulo)).getText().toString();
    }

    /** The shown view whose text is text. */
    public static TextView withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }
}
