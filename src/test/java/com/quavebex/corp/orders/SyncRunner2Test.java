package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.GcmCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Server commands: a pending command runs its sync, and the next sync step tells the server it is done. */
@RunWith(RobolectricTestRunner.class)
public class SyncRunner2Test {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Actividades, Section.Tareas);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    private int count(Cursor c) {
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return n;
    }

    @Test
    public void commandRunsItsSyncAndIsAcknowledgedToTheServer() throws Exception {
        // command 1 of the stand-in (type 3: synchronise the tasks), as the push message stores it
        GcmCommand command = new GcmCommand();
        command.setTypeId(3);
        command.setCommandId(1);
        command.setDate("2024-01-15 08:00:00");
        app.getGcmCommandDao().insertCommand(command);

        StandInSession.offMain(() -> { new SyncRunner2(app).runPendingSync(); return null; });

        assertEquals(0, app.getGcmCommandDao().getPendingCommands().size());
        assertEquals(1, count(app.getTaskRepository().queryCursor("SELECT COUNT(1) FROM TSK WHERE idu=1")));

        StandInSession.offMain(() -> { new SyncRunner(app).sendDeviceLogs(); return null; });

        for (JsonObject c : server.table("COMANDOS"))
            assertEquals(c.get("IdComandoDispositivo").getAsInt() == 1 ? 2 : 0, c.get("Estado").getAsInt());
        assertEquals(1, server.table("COMANDOS_FINALIZADOS").size());
        assertEquals(0, new app.db.FinishedGcmCommandDao(app).getPendingFinished().size());
    }
}
