/*
 * Hosts the home screen of the orders app. On creation it logs usage, checks the installed version
 * against the server minimum, binds the layout views and hands them to a MenuBuilder that builds
 * the drawer, grid and footer menus. Each resume repeats the version and package checks, verifies
 * permissions, refreshes data, opens any module requested through intent extras, records the GPS
 * state and starts ScreenConfigTask. That task reads toolbar, footer and header themes from the
 * order database in the background, applies them and then initializes the menu. The back key
 * passes through the MenuBuilder's drawer and grid states before default handling.
 */
package com.quavebex.corp.orders;

import timber.log.Timber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.LifecycleEvent;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.location.GeoPreferences;
import com.quavebex.corp.msc15.menu.dynamicgrid.DynamicGridView;
import com.quavebex.corp.msc15.modulemenu.MenuBuilder;
import com.quavebex.corp.msc15.modulemenu.MenuPosition;
import com.quavebex.corp.msc15.modulemenu.Module;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;
import de.hdodenhof.circleimageview.CircleImageView;
import app.system.PackageChecker;

/**
 * Most behaviour is delegated to menuBuilder, which is created in setupNavigator during onCreate.
 * onResume, onKeyDown and onDestroy all use it, so they rely on onCreate having reached
 * setupNavigator.
 */
public class frmPrincipal extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // =========================================================================
    // Fields
    // =========================================================================

    private LinearLayout lvMenuCabecera;
    private LinearLayout lvMenuPie;
    private LinearLayout BottomVersion;
    private LinearLayout TopMenuDefault;
    private LinearLayout flAlertaCheckInOut;
    private NavigationView menuNavigation;
    private ListView lvMenuNavigation;
    private TextView tvUsuario;
    private TextView tvVersion;
    private TextView tvVersionNav;
    private TextView tvSaludo;
    private TextView imgCloseNavigation;
    private ImageView logoMSC;
    private ImageView BottomVersionLogo;
    private CircleImageView imaLogo;
    private FrameLayout ToolbarPrincipal;
    private DynamicGridView gridContainerMenu;
    appPedidos app;
    private MenuBuilder menuBuilder;
    private DrawerLayout drawer;
    private LinearLayout lvMenuCabeceraLeft;
    private LinearLayout closeNavigation;
    /**
     * Section code and display name of the last module requested through the intent extras; 0 and
     * empty mean none has been read yet.
     */
    private int modulo = 0;
    private String nombreModulo = "";
    /**
     * Set true in onCreate just before setupNavigator runs and cleared at the end of onResume, so
     * it is true only during the first setup and resume after creation. setupNavigator uses it to
     * decide the footer visibility, and openModuleFromIntent uses it to load modules before
     * launching one.
     */
    private boolean pantallaPrincipalCargada = false;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the resume path so version checks, themes and the menu are rebuilt for the new
        // configuration.
        onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmPrincipal.onCreate(Bundle savedInstanceState)";
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);

        // Creation stops here when MscUtils.closeIfLauncher returns false, before any view or
        // application state is touched.
        if (!MscUtils.closeIfLauncher(this)) return;

        setContentView(R.layout.frmprincipal2);

        Section section = Section.Home;
        ScreenId screenId = ScreenId.ModuloPadre;
        ActivityAction activityAction = ActivityAction.Entrar_mostrar;
        LifecycleEvent lifecycleEvent = LifecycleEvent.onCreate;
        section.getCode();
        screenId.getCode();
        // Records a Home/ModuloPadre entry event for onCreate; onPause and onResume log the same
        // triple with their own lifecycle event.
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);

        app = (appPedidos) getApplicationContext();
        AppComponents.dialogs.sendAppCloseBroadcast(getApplicationContext(), true);
        // With false only the minimum-version comparison runs; the package-conflict dialog is left
        // to onResume.
        checkInstalledVersion(false);

        if (!app.getServerEnvironment().equals(ServerEnvironment.rdServer)) {
            // Orientation 1 is portrait; only the rdServer environment keeps free rotation.
            setRequestedOrientation(1);
        }

        if (!app.isInitialized()) {
            // An application that has not finished initializing cannot serve this screen, so the
            // whole process is ended.
            android.os.Process.killProcess(android.os.Process.myPid());
            finish();
        }

        lvMenuCabecera = (LinearLayout) findViewById(R.id.lvMenuCabecera);
        lvMenuPie = (LinearLayout) findViewById(R.id.lvMenuPie);
        lvMenuCabeceraLeft = (LinearLayout) findViewById(R.id.lvMenuCabeceraLeft);
        closeNavigation = (LinearLayout) findViewById(R.id.closeNavigation);
        menuNavigation = (NavigationView) findViewById(R.id.menuNavigation);
        lvMenuNavigation = (ListView) findViewById(R.id.lvMenuNavigation);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ToolbarPrincipal = (FrameLayout) findViewById(R.id.ToolbarPrincipal);
        BottomVersion = (LinearLayout) findViewById(R.id.BottomVersion);
        TopMenuDefault = (LinearLayout) findViewById(R.id.TopMenuDefault);
        flAlertaCheckInOut = (LinearLayout) findViewById(R.id.flAlertaCheckInOut);
        gridContainerMenu = (DynamicGridView) findViewById(R.id.gridContainerMenu);
        tvUsuario = (TextView) findViewById(R.id.tvUsuario);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersionNav = (TextView) findViewById(R.id.tvVersionNav);
        tvSaludo = (TextView) findViewById(R.id.tvSaludo);
        imgCloseNavigation = (TextView) findViewById(R.id.imgCloseNavigation);
        imaLogo = (CircleImageView) findViewById(R.id.imaLogo);
        logoMSC = (ImageView) findViewById(R.id.logoMSC);
        BottomVersionLogo = (ImageView) findViewById(R.id.BottomVersionLogo);

        // Both labels show the same version string, one in the toolbar and one in the navigation
        // footer; ScreenConfigTask later colors them from separate themes.
        tvVersion.setText("Versi\u00f3n" + AppComponents.device.getAppVersion(getApplicationContext()));
        tvVersionNav.setText("Versi\u00f3n" + AppComponents.device.getAppVersion(getApplicationContext()));

        AppComponents.dialogs.applyTheme(this);
        pantallaPrincipalCargada = true;

        // The current network type is stored on the application before the widget is refreshed, so
        // the widget sees the new connection mode.
        int modoConexion = AppComponents.network.getNetworkType(this);
        app.setConnectionMode(modoConexion);
        AppComponents.dialogs.updateWidget(this);

        // Only the package "corp.msc.rd" registers the Developer module as an invisible but active
        // navigation-drawer entry and adds a second drawer.
        if (TextUtils.equals(getPackageName(), "corp.msc.rd")) {
            app.getOrderDatabase().saveModule(Section.Developer.getCode(), "", "", 1);
            app.getOrderDatabase().saveMenuConfig(Section.Developer.getCode(), MenuPosition.NavigationDrawer.getCode(), app.getPackageId(), 0,
                    Module.ModuleState.invisible_activo.getCode());

            NavigationView devNav = new NavigationView(this);
            // The second drawer is 120dp wide and wraps its height (-2). Gravity 21 combines right
            // (5) and center-vertical (16), so DrawerLayout opens it from the right edge.
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(AppComponents.dialogs.dpToPx(120, getApplicationContext()), -2);
            layoutParams.gravity = 21;
            devNav.setLayoutParams(layoutParams);
            drawer.addView(devNav);

            devNav.addHeaderView(getLayoutInflater().inflate(R.layout.nav_header_dev, null));
            devNav.inflateMenu(R.menu.frm_dev_drawer);
            // Item taps in this drawer arrive in onNavigationItemSelected.
            devNav.setNavigationItemSelectedListener(this);
        }

        // Must run after the views are bound and pantallaPrincipalCargada is set, since the
        // MenuBuilder receives these views and setupNavigator reads the flag.
        setupNavigator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered by the MenuBuilder.
        menuBuilder.unregisterReceiver2();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checks run in order. An open drawer is closed first, then an expanded grid collapses
        // back to grid mode, then a grid in edit mode handles the key. Only when none applies is a
        // first, non-repeated back press (key code 4) passed to handleBackPress. Returning false
        // in the drawer case leaves the event unconsumed.
        if (menuBuilder.closeDrawerIfOpen()) {
            return false;
        }
        if (menuBuilder.gridExpanded) {
            menuBuilder.showGridMode();
            return true;
        }
        if (gridContainerMenu.isEditing()) {
            return menuBuilder.handleGridBack();
        }
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            menuBuilder.handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read new "modulo", "nombreModulo" and
        // "finishApplication" extras through getIntent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Section section = Section.Home;
        ScreenId screenId = ScreenId.ModuloPadre;
        ActivityAction activityAction = ActivityAction.Entrar_mostrar;
        LifecycleEvent lifecycleEvent = LifecycleEvent.onPause;
        section.getCode();
        screenId.getCode();
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With true the full check runs on each resume, including the package-conflict dialog.
        checkInstalledVersion(true);
        AppComponents.device.checkDeviceAdmin(getApplicationContext());
        Section section = Section.Home;
        ScreenId screenId = ScreenId.ModuloPadre;
        ActivityAction activityAction = ActivityAction.Entrar_mostrar;
        LifecycleEvent lifecycleEvent = LifecycleEvent.onResume;
        section.getCode();
        screenId.getCode();
        MscUtils.recordAppUse(getApplicationContext(), section.getCode(), screenId.getCode(), activityAction, lifecycleEvent);

        // Without the required permissions the screen closes and skips the rest of the resume
        // work.
        if (!AppComponents.device.checkPermissions(getApplicationContext(), "")) {
            finish();
            return;
        }

        app.refreshData();
        // Opens a module requested by an intent delivered through onNewIntent; extras from the
        // launching intent were already consumed in setupNavigator.
        openModuleFromIntent();

        GeoPreferences geoPrefs = new GeoPreferences(getApplicationContext());
        // The GPS dialog is shown only when GPS is off, the schedule check passes and the menu
        // contains a geolocation module. In each of the three branches the stored GPS flag matches
        // whether GPS is currently enabled.
        if (!AppComponents.network.isGpsEnabled(getApplicationContext())
                && AppComponents.dialogs.checkSchedule(getApplicationContext(), Boolean.valueOf(true))
                && menuBuilder.hasGeolocation()) {
            geoPrefs.setGpsActive(false);
            AppComponents.dialogs.showGpsDialog(this);
        } else if (AppComponents.network.isGpsEnabled(getApplicationContext())) {
            geoPrefs.setGpsActive(true);
        } else {
            geoPrefs.setGpsActive(false);
        }

        // Theme loading runs off the main thread. The flag is cleared right after the task starts,
        // so later calls to openModuleFromIntent skip loadModules.
        new ScreenConfigTask(this).execute(new Void[0]);
        pantallaPrincipalCargada = false;

        // Visibility 8 is GONE, so the check-in status is refreshed only while the check-in alert
        // is hidden.
        if (flAlertaCheckInOut.getVisibility() == 8) {
            menuBuilder.refreshCheckInStatus();
        }

        // An intent carrying finishApplication=true closes this screen once the resume work is
        // done.
        if (getIntent().getBooleanExtra("finishApplication", false)) {
            finish();
        }
    }

    // =========================================================================
    // Setup / Module launching
    // =========================================================================

    public void setupNavigator() {
        // When the flag is true and the bottom theme is missing or has zero padding, the footer
        // menu is set GONE (8). When the flag is true and the theme has padding, it is set
        // INVISIBLE (4), which keeps its space. With the flag false the footer is left unchanged.
        MenuPosition.MenuTheme bottomMenuTheme = app.getOrderDatabase().getTheme(MenuPosition.BottomMenu);
        if (!pantallaPrincipalCargada || bottomMenuTheme == null || bottomMenuTheme.getPadding() == 0) {
            if (pantallaPrincipalCargada) {
                lvMenuPie.setVisibility(8);
            }
        } else {
            lvMenuPie.setVisibility(4);
        }

        // From here on the builder owns the drawer, grid, header, footer and check-in views; one
        // slot is passed as null.
        menuBuilder = new MenuBuilder(this, Section.Home, drawer, closeNavigation,
                menuNavigation, lvMenuNavigation, imaLogo, lvMenuCabeceraLeft,
                lvMenuCabecera, lvMenuPie, gridContainerMenu, null,
                flAlertaCheckInOut, tvUsuario, imgCloseNavigation);
        menuBuilder.setup();

        // Coming from login with fromLogin true while no user is logged in starts the login flow
        // with argument 1.
        if (getIntent().hasExtra("fromLogin")) {
            boolean fromLogin = getIntent().getExtras().getBoolean("fromLogin");
            if (!app.isLoggedIn() && fromLogin) {
                menuBuilder.startLogInOut(1);
            }
        }

        openModuleFromIntent();
    }

    public void openModuleFromIntent() {
        // Both extras must be present. They are removed as soon as they are read, so each request
        // opens its module once even though both setupNavigator and onResume call this method.
        if (getIntent().getExtras() != null
                && getIntent().hasExtra("modulo")
                && getIntent().hasExtra("nombreModulo")) {

            modulo = getIntent().getExtras().getInt("modulo");
            nombreModulo = getIntent().getExtras().getString("nombreModulo");
            getIntent().removeExtra("modulo");
            getIntent().removeExtra("nombreModulo");

            Timber.d("IdmMdulo:" + modulo + ", m\u00f3dulo:" + nombreModulo, new Object[0]);

            // Module code 0 means no module. For example, modulo=5 with a name builds the intent
            // for Section.fromCode(5) and starts it, loading the module list first only during the
            // initial setup pass.
            if (modulo != 0 && nombreModulo != null) {
                if (pantallaPrincipalCargada) {
                    menuBuilder.loadModules();
                }
                menuBuilder.startIntent(menuBuilder.createIntentFor(Section.fromCode(modulo), this, nombreModulo));
            }
        }
    }

    // =========================================================================
    // Version / package checking
    // =========================================================================

    private void checkInstalledVersion(boolean showAlert) {
        final String currentVersion = AppComponents.device.getAppVersion(getApplicationContext());
        // Versions are compared by deleting the dots and parsing the digits as one integer. A
        // minimum of "2.1.0" becomes 210 and an installed "2.0.9" becomes 209, so 210 > 209 shows
        // the new-version notice and closes the screen.
        int serverVersionNum = Integer.parseInt(app.getMinimumVersion().replace(".", ""));
        int currentVersionNum = Integer.parseInt(currentVersion.replace(".", ""));

        if (serverVersionNum > currentVersionNum) {
            AppComponents.dialogs.showNewVersion(app);
            finish();
        }

        if (showAlert) {
            // A package-monitor broadcast is sent before the conflicting packages are resolved.
            AppComponents.dialogs.sendPackageMonitorBroadcast(getApplicationContext());

            // The result array holds whether an update is needed at index 0, the package to act on
            // at index 1, and at index 2 a package name that is compared with this app's own.
            final Object[] info = AppComponents.dialogs.resolveUpdatePackage(getApplicationContext());
            boolean needsUpdate = ((Boolean) info[0]).booleanValue();
            final String packageToUpdate = (String) info[1];

            if (needsUpdate) {
                // When index 2 names this app, the copy at packageToUpdate is the one to remove:
                // it is asked by broadcast to deactivate and the dialog offers to uninstall it.
                // Otherwise index 2 names a different installed app, which the dialog offers to
                // open.
                boolean isSamePackage = getPackageName().equals((String) info[2]);
                final boolean launchNewApp = !isSamePackage;
                String title = "Aviso importante";
                int positiveButtonId;
                String message;

                if (isSamePackage) {
                    // Ask the other installed copy to deactivate itself
                    Intent intent = new Intent();
                    intent.setAction("com.msc.bcr.MSC_DAMSC");
                    // The broadcast is addressed explicitly to a receiver component inside
                    // packageToUpdate and carries this app's package name.
                    intent.setComponent(new ComponentName(packageToUpdate, "com.quavebex.permission.BrcDeactivateDAMSC"));
                    intent.putExtra("D_DAMSC_Bcr_D", "1vn8sSK86Zu6opycaGM+7b3AMidS3HrjixD5Gn4LPuM=");
                    intent.putExtra("D_DAMSC_Bcr_P", getPackageName());
                    sendBroadcast(intent);

                    message = "Se ha encontrado instalada una versi\u00f3n anterior de PedidoPro." +
                            "<p><b>para poder utilizar satisfactoriamente la nueva versi\u00f3n instalada, " +
                            "presione aceptar para desinstalar la versi\u00f3n anterior, y si ya desinstal\u00f3 la versi\u00f3n anterior presione nuevamente aceptar para quitar este mensaje</p>";
                    positiveButtonId = R.string.aceptar_string;
                } else {
                    message = "Tiene instalada una versi\u00f3n m\u00e1s reciente de PedidoPro en su dispositivo, " +
                            "para evitar errores inesperados hemos deshabilitado esta app. \u00bfDesea abrir la nueva versi\u00f3n?";
                    positiveButtonId = R.string.aceptar_abrir_nueva_app;
                }

                // On accept, the launch branch opens the other app's launch intent in a new task
                // (0x10000000 is FLAG_ACTIVITY_NEW_TASK) and does nothing if that app has none.
                // The uninstall branch starts the system delete screen while the package is still
                // enabled, and once it is not, it re-runs onResume so the checks are repeated.
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (launchNewApp) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage((String) info[2]);
                            if (launchIntent != null) {
                                launchIntent.addFlags(0x10000000);
                                startActivity(launchIntent);
                            }
                            return;
                        }

                        if (PackageChecker.getInstance(getApplicationContext()).isPackageEnabled(packageToUpdate)) {
                            Intent uninstallIntent = new Intent("android.intent.action.DELETE");
                            uninstallIntent.setData(Uri.parse("package:" + packageToUpdate));
                            startActivity(uninstallIntent);
                        } else {
                            onResume();
                        }
                    }
                };

                AppHelper dialogs = AppComponents.dialogs;
                getLayoutInflater();
                // Shows the warning with the positive label chosen above and a cancel label.
                dialogs.buildAlertDialog(title, message, this, okListener, null, false, null, false, false, positiveButtonId, R.string.cancelar_string);
            }

            // When index 2 names another app and no update is needed, the preference for hiding
            // the device-admin message is reset to false.
            if (!getPackageName().equals((String) info[2]) && !needsUpdate) {
                AppComponents.dialogs.setBooleanPref(this, getResources().getString(R.string.KEY_OCULTAR_MNJ_ADMON_DISP), false);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Only the developer-mode item starts anything, and every item is reported as handled by
        // returning true.
        if (itemId == R.id.mode_dev) {
            menuBuilder.startIntent(
                    menuBuilder.createIntentFor(Section.Developer, this, "Dev Mode")
            );
        }
        return true;
    }

    // =========================================================================
    // Inner class: ScreenConfigTask
    // =========================================================================

    private class ScreenConfigTask extends AsyncTask<Void, Void, Void> {
        /**
         * Themes read in doInBackground and applied in onPostExecute; null means no theme is
         * stored for that position.
         */
        MenuPosition.MenuTheme toolbarTheme;
        MenuPosition.MenuTheme bottomVersionTheme;
        MenuPosition.MenuTheme topDefaultTheme;
        ProgressDialog dialog;

        public ScreenConfigTask(Activity activity) {
            // The progress dialog is bound to the activity passed in, shown in onPreExecute and
            // dismissed at the end of onPostExecute.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The database reads happen off the main thread, and the view changes wait for
            // onPostExecute.
            toolbarTheme = app.getOrderDatabase().getTheme(MenuPosition.ToolbarPrincipal);
            bottomVersionTheme = app.getOrderDatabase().getTheme(MenuPosition.BottomVersion);
            topDefaultTheme = app.getOrderDatabase().getTheme(MenuPosition.TopDefault);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Heights stay 0 for hidden bars, so those bars add no margin to the navigation list.
            int topMenuHeight = 0;
            int bottomVersionHeight = 0;

            // Each bar follows the same rule: a missing theme or zero padding hides it (8, GONE).
            // Otherwise it is made visible (0) and colored from the theme through parseColorSafe.
            if (toolbarTheme == null || toolbarTheme.getPadding() == 0) {
                ToolbarPrincipal.setVisibility(8);
            } else {
                ToolbarPrincipal.setVisibility(0);
                ToolbarPrincipal.setBackgroundColor(AppComponents.dialogs.parseColorSafe(toolbarTheme.getPrimaryColor()));
                logoMSC.setColorFilter(AppComponents.dialogs.parseColorSafe(toolbarTheme.getIconColor()));
                tvVersion.setTextColor(AppComponents.dialogs.parseColorSafe(toolbarTheme.getTextColor()));
            }

            if (bottomVersionTheme == null || bottomVersionTheme.getPadding() == 0) {
                BottomVersion.setVisibility(8);
            } else {
                // A visible footer reserves 56dp.
                bottomVersionHeight = AppComponents.dialogs.dpToPx(56, getApplicationContext());
                BottomVersion.setVisibility(0);
                BottomVersion.setBackgroundColor(AppComponents.dialogs.parseColorSafe(bottomVersionTheme.getPrimaryColor()));
                BottomVersionLogo.setColorFilter(AppComponents.dialogs.parseColorSafe(bottomVersionTheme.getIconColor()));
                tvVersionNav.setTextColor(AppComponents.dialogs.parseColorSafe(bottomVersionTheme.getTextColor()));
            }

            if (topDefaultTheme == null || topDefaultTheme.getPadding() == 0) {
                TopMenuDefault.setVisibility(8);
            } else {
                // A visible header reserves 70dp.
                topMenuHeight = AppComponents.dialogs.dpToPx(70, getApplicationContext());
                TopMenuDefault.setVisibility(0);
                TopMenuDefault.setBackgroundColor(AppComponents.dialogs.parseColorSafe(topDefaultTheme.getPrimaryColor()));
                tvSaludo.setTextColor(AppComponents.dialogs.parseColorSafe(topDefaultTheme.getTextColor()));
                tvUsuario.setTextColor(AppComponents.dialogs.parseColorSafe(topDefaultTheme.getTextColor()));
                closeNavigation.setBackgroundColor(AppComponents.dialogs.parseColorSafe(topDefaultTheme.getAccentColor()));
                imgCloseNavigation.setTextColor(AppComponents.dialogs.parseColorSafe(topDefaultTheme.getIconColor()));
            }

            // The list fills its parent (-1) with margins equal to the visible bars. With both
            // bars shown it gets 70dp on top and 56dp below; with only the header shown it gets
            // 70dp and 0.
            FrameLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(-1, -1);
            params.setMargins(0, topMenuHeight, 0, bottomVersionHeight);
            lvMenuNavigation.setLayoutParams(params);

            Timber.d("configurarPantallaPrincipal.onPostExecute", new Object[0]);
            // Menu contents are initialized only after the layout has been adjusted.
            menuBuilder.initMenu();

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background reads start.
            dialog.setMessage("Espere un momento...");
            dialog.show();
        }
    }
}
