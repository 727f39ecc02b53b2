package com.quavebex.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.StandInSession;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.frmPrincipal;

import corp.msc.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device-admin and runtime-permission screens as the home screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class ActivateDeviceAdminActivityTest {

    private static final Intent HOME = new Intent().putExtra("idu", 1).putExtra("ide", 1).putExtra("user", "jperez")
            .putExtra("ida", 1).putExtra("idp", 1).putExtra("fromLogin", true);
    private appPedidos app;

    @Before
    public void setUp() throws Exception {
        app = (appPedidos) RuntimeEnvironment.getApplication();
        StandInSession.newProcess();
        StandInSession.signedInPastGates(app);
        StandInSession.homeMenu(app);
    }

    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void theDeviceAdminScreenAsksForTheAdminAndClosesOnceGranted() throws Exception {
        grantAll();
        // the company's parameters ask for the device admin
        AppComponents.dialogs.setBooleanPref(app, app.getString(R.string.KEY_ACTIVE_DEVICE_ADMIN), true);
        Robolectric.buildActivity(frmPrincipal.class, HOME).setup();
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (ask != null && !ActivateDeviceAdminActivity.class.getName().equals(ask.getComponent().getClassName()))
            ask = shadowOf(app).getNextStartedActivity();
        ActivateDeviceAdminActivity screen = Robolectric.buildActivity(ActivateDeviceAdminActivity.class, ask).setup().get();

        screen.findViewById(R.id.btnRequestPermission).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        ComponentName admin = new ComponentName(app, BrcDeviceAdmin.class);
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1550, request.requestCode);
        // refused: the screen stays and says it is needed
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.require_grant_admin_permission), ShadowToast.getTextOfLatestToast());
        // granted: the admin is active and the screen closes
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertTrue(AppComponents.dialogs.isDeviceAdminActive(app));
    }

    @Test
    public void aMissingPermissionIsAskedForAndOnceGrantedTheHomeScreenComesBack() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        frmPrincipal home = Robolectric.buildActivity(frmPrincipal.class, HOME).setup().get();
        assertTrue(home.isFinishing());
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (!frmDialogPermissions.class.getName().equals(ask.getComponent().getClassName()))
            ask = shadowOf(app).getNextStartedActivity();
        frmDialogPermissions screen = Robolectric.buildActivity(frmDialogPermissions.class, ask).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tvPermissionDescription)).getText().toString().contains("CAMERA"));

        screen.findViewById(R.id.btnRequestPermission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the system's permission dialog, and the user's yes
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        grantAll();
        screen.getFragmentManager().findFragmentByTag("com.quavebex.permission.request")
                .onRequestPermissionsResult(4711, asked, new int[asked.length]); // all PERMISSION_GRANTED (0)
        assertTrue(screen.isFinishing());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(frmPrincipal.class.getName(), back.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(frmPrincipal.class, back).setup().get().isFinishing());
    }
}
