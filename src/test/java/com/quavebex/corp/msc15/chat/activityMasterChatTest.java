package com.quavebex.corp.msc15.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.items.model.ItemRecord;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.msc15.services.ItServChat;
import com.quavebex.corp.msc15.services.ItServSendChatRecibido;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.SyncRunner;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.bcrNotificacionChat;

import corp.msc.pro.R;

import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The chat of user 1 (jperez) against the stand-in: contacts, conversation, send and receive. */
@RunWith(RobolectricTestRunner.class)
public class activityMasterChatTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Chats);
        // the company parameters the first sync stored (the master pages read the currency)
        app.getParameterStore().saveParams(1, 1, "Q", "Departamento", "Municipio", "IVA", 12, 2, "US$", "",
                "14.6349", "-90.5069", "Adm#Andina24", 1, 1, 1, 60, 300, 15, 60, 1);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    /** The users and chat steps of the sync screen (the contacts, then the messages up and down). */
    private void syncChats() throws Exception {
        StandInSession.offMain(() -> {
            app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
            new SyncRunner(app).syncChats();
            return null;
        });
    }

    /** Runs the service of that class the app started, as Android does (on the IntentService's worker). */
    private void runStarted(Class<? extends Service> type) {
        Intent started = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent().getClassName().equals(type.getName())) started = i;
        assertNotNull(type.getSimpleName() + " not started", started);
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private static View find(View v, Predicate<View> p) {
        if (v.isShown() && p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    /** The shown view with this text (a chat bubble pads its text with non-breaking spaces). */
    private static View text(View root, String s) {
        return find(root, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString().replace('\u00a0', ' ').trim()));
    }

    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The row of a contact in the contacts list, once loaded. */
    private static View contact(View root, String name) throws InterruptedException {
        StandInSession.idleUntil(() -> text(root, name) != null && StandInSession.tasksDone(), 10_000);
        View row = text(root, name);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private JsonObject serverMessage(String text) {
        for (JsonObject m : server.table("MENSAJES")) if (m.get("Mensaje").getAsString().equals(text)) return m;
        return null;
    }

    private int envOfReply() {
        Cursor c = app.getChatDao().query("SELECT env FROM CHT WHERE idenv=1 AND idrec=3 AND msg='Hola Carlos, voy hacia El Trébol'");
        return c.moveToFirst() ? c.getInt(0) : -1;
    }

    @Test
    public void messageFromTheStandInNotifiesShowsUnreadAndAReplyGoesBack() throws Exception {
        syncChats();

        // the supervisor's message arrived: acknowledged as received, notified, counted unread
        runStarted(ItServSendChatRecibido.class);
        String greeting = "Buenos días Juan, recuerda visitar El Trébol hoy.";
        StandInSession.idleUntil(() -> serverMessage(greeting).get("Estado").getAsInt() == 2, 10_000);
        assertEquals(2, serverMessage(greeting).get("Estado").getAsInt());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1536);
        n.contentIntent.send();
        StandInSession.idleUntil(() -> false, 500);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(activityMasterChat.class.getName(), open.getComponent().getClassName());

        activityMasterChat screen = Robolectric.buildActivity(activityMasterChat.class, open).setup().get();
        View root = screen.getWindow().getDecorView();
        View row = contact(root, "Carlos Sánchez Díaz");
        assertEquals("1", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        assertEquals(greeting, ((TextView) row.findViewById(R.id.tvMensaje)).getText().toString());

        // the conversation opens read, and a reply goes through ItServChat to the stand-in
        tap(text(root, "Carlos Sánchez Díaz"));
        StandInSession.idleUntil(() -> text(root, "Entendido, paso después del mediodía.") != null, 5_000);
        assertNotNull(text(root, greeting));
        assertEquals(0, app.getChatDao().countUnread(1));
        ((TextView) screen.findViewById(R.id.txtMsg)).setText("Hola Carlos, voy hacia El Trébol");
        screen.findViewById(R.id.ibEnviarMensaje).performClick();
        StandInSession.idleUntil(() -> text(root, "Hola Carlos, voy hacia El Trébol") != null && StandInSession.tasksDone(), 10_000);
        assertEquals("", ((TextView) screen.findViewById(R.id.txtMsg)).getText().toString());
        runStarted(ItServChat.class);
        StandInSession.idleUntil(() -> envOfReply() == 1, 10_000);
        assertEquals(1, envOfReply()); // marked sent
        JsonObject sent = serverMessage("Hola Carlos, voy hacia El Trébol");
        assertEquals(1, sent.get("IdUsuarioEnvia").getAsInt());
        assertEquals(3, sent.get("IdUsuarioRecibe").getAsInt());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        syncChats();
        // as the home menu opens the module
        Intent chats = new Intent(app, activityMasterChat.class).putExtra("nombreModulo", "Chats").putExtra("idModulo", 8)
                .putExtra("subModulo", 1).putExtra("idu", 1).putExtra("ide", 1).putExtra("user", "jperez").putExtra("idp", 1);
        activityMasterChat screen = Robolectric.buildActivity(activityMasterChat.class, chats).setup().get();
        View root = screen.getWindow().getDecorView();
        contact(root, "María López Ruiz");
        tap(text(root, "María López Ruiz"));
        StandInSession.idleUntil(() -> screen.findViewById(R.id.txtMsg) != null, 5_000);
        shadowOf(app).clearStartedServices();

        ((TextView) screen.findViewById(R.id.txtMsg)).setText("   ");
        screen.findViewById(R.id.ibEnviarMensaje).performClick();
        StandInSession.idleUntil(StandInSession::tasksDone, 2_000);

        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ingrese el Mensaje!!!"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, app.getChatDao().getConversation(1, 2).size());
    }

    @Test
    public void onlyOthersNewMessagesCountUnreadAndOnce() throws Exception {
        syncChats();
        assertEquals(1, app.getChatDao().countUnread(1)); // the supervisor's; jperez's own reply is not new

        // a second download stores and counts nothing again
        assertEquals(0, (int) StandInSession.offMain(() -> app.getChatSync().downloadMessages(1, app)));
        assertEquals(2, app.getChatDao().getConversation(1, 3).size());

        // contacts: the last partner first with its unread count, the others after; search filters by name
        List<ItemRecord> contacts = app.getChatDao().getContacts(1, "");
        assertEquals(List.of("Carlos Sánchez Díaz", "María López Ruiz"), List.of(contacts.get(0).getSummary(), contacts.get(1).getSummary()));
        assertEquals(1, contacts.get(0).getTotal());
        assertEquals(List.of("María López Ruiz"), List.of(app.getChatDao().getContacts(1, "Marí").get(0).getSummary()));
        app.getChatDao().markRead(1, 3);
        assertEquals(0, app.getChatDao().getContacts(1, "").get(0).getTotal());
    }

    @Test
    public void theContactPreviewShowsTheNewestUnreadMessage() throws Exception {
        syncChats(); // the supervisor's greeting (07:45) arrives unread
        // a newer message from him, stored as the chat download stores a received one (new, sent)
        app.getChatDao().insertIfAbsent("3-20240115-0003", 1, 3, "Ahora sí, pasa por El Trébol", "2024-01-15 08:10:00",
                1, 1, "20240115081000000", 1, 1);

        ItemRecord carlos = app.getChatDao().getContacts(1, "").get(0);
        assertEquals("Carlos Sánchez Díaz", carlos.getSummary());
        assertEquals(2, carlos.getTotal());
        assertEquals("Ahora sí, pasa por El Trébol", carlos.getExtra()); // the newest, not the alphabetically largest
    }
}
