package app.sync.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The subscription-package check of the module-menu load, which the stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTaskTest {

    private appPedidos app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        server = StandInSession.startServer(app);
        StandInSession.signedInPastGates(app, Section.Cuentas, Section.Pedidos, Section.Sincronizar);
    }

    @After
    public void tearDown() throws Exception {
        StandInSession.stop(server);
    }

    @Test
    public void refusedPackageEmptiesTheMenuAndMarksThePackageInactive() throws Exception {
        assertTrue(app.isConfigured());

        StandInSession.offMain(() -> { app.getWebService().loadMenu(app); return null; });

        assertFalse(app.isConfigured());
        assertEquals(List.of(), app.getOrderDatabase().getMenuModules(1));
    }
}
