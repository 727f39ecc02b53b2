package com.quavebex.corp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** About, as the home menu opens it, once the sync stored the user's data from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheStoredUserCompanyAndVersion() throws Exception {
        appPedidos app = (appPedidos) RuntimeEnvironment.getApplication();
        StubServer server = StandInSession.startServer(app);
        try {
            StandInSession.signedInPastGates(app);
            StandInSession.offMain(() -> {
                app.getWebService().syncUsers(app.getUserRepository().getVersionDate(), app.getUserRepository().getMaxUserId(), app);
                return null;
            });
            app.onSyncFinished(); // as the sync screen does at its end
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent().putExtra("nombreModulo", "Acerca de")
                    .putExtra("idModulo", Section.AcercaDe.getCode())).setup().get();
            String info = ((TextView) about.findViewById(R.id.tvUsuarioGrupoEmpresa)).getText().toString();
            assertEquals(app.getString(R.string.usuario_x_grupo_x_empresa_x, "jperez", "Vendedor", "Distribuidora Andina S.A.",
                    StandInSession.IMEI), info);
            assertEquals("Versión 1.0.0 PRO" + app.getString(R.string.donwload_origin) + " OTA",
                    ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
            assertTrue(((TextView) about.findViewById(R.id.tvFechaSincro)).getText().toString().matches(".*\\d{4}-\\d{2}-\\d{2} .*"));
        } finally {
            StandInSession.stop(server);
        }
    }
}
