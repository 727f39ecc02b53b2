package com.quavebex.corp.msc15.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The app's error log: the day's log file, and the error rows itServSendErrors sends to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class itServSendErrorsTest {

    @Test
    public void anErrorLogLineReachesTheStandInAndLeavesTheDevice() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        StubServer server = StandInSession.startServer(app);
        try {
            StandInSession.signedInPastGates(app);
            // a failed upload, as MscUtils.sendFile logs it and asks for the errors to be sent
            app.getErrorsDb().logError("EnviaArchivo()", "java.io.IOException: closed, URL:" + server.baseUrl(), 1);
            app.startService(new Intent(app, itServSendErrors.class));

            Intent send = shadowOf(app).getNextStartedService();
            assertEquals(itServSendErrors.class.getName(), send.getComponent().getClassName());
            Robolectric.buildIntentService(itServSendErrors.class, send).create().handleIntent();
            List<JsonObject> errors = server.table("ERRORES");
            assertEquals(1, errors.size());
            assertEquals("EnviaArchivo()", errors.get(0).get("Metodo").getAsString());
            assertEquals(app.getPackageName(), errors.get(0).get("Paquete").getAsString());
            assertTrue(errors.get(0).get("Mensaje").getAsString().startsWith("java.io.IOException: closed"));
            assertEquals(1, errors.get(0).get("IdUsuario").getAsInt());
            // the server has it: the device's copy is gone
            assertFalse(app.getErrorsDb().rawQuery("SELECT * FROM ERROR").moveToFirst());
        } finally {
            StandInSession.stop(server);
        }
    }

    @Test
    public void theLogFileIsWrittenOnlyWhileTheLogIsOn() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "FieldApp/LogFile/logMscApp_" + AppComponents.dates.getCurrentDate().replace("-", "") + ".txt");
        AppComponents.errorReporter.writeLog(app, "ChatSync", "fnObtADatosChat", "off");
        assertFalse(log.exists());
        AppComponents.dialogs.setBooleanPref(app, app.getString(R.string.KEY_ACTIVE_LOG), true);
        AppComponents.errorReporter.writeLog(app, "ChatSync", "fnObtADatosChat", "IdMovil: M-1");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("| ChatSync.fnObtADatosChat | Mensaje: IdMovil: M-1"));
    }
}
