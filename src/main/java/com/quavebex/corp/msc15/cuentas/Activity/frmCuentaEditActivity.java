package com.quavebex.corp.msc15.cuentas.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.db.DataDao;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.actions.SyncType;
import com.quavebex.corp.msc15.cuentas.fragments.AccountLocationFragment;
import com.quavebex.corp.msc15.cuentas.fragments.AccountMapFragment;
import com.quavebex.corp.msc15.cuentas.fragments.CuentaInfoFragment;
import com.quavebex.corp.msc15.master.adapters.TabsPagerAdapter;
import com.quavebex.corp.msc15.master.frmMasterPageTabs;

import corp.msc.pro.R;

/**
 * Account create and edit screen. Its INFO, LOCALIZACION and MAPA tabs all edit the single
 * TMPCNTAS row, which is filled here from CNTAS (empty for a new account). Guardar copies that row
 * into CNTAS, refreshes the account lists and asks for the accounts to be sent.
 * Extras: idMovil ("0" for a new account), idu, ide, nombreModulo, idModulo, subModulo.
 */
public class frmCuentaEditActivity extends frmMasterPageTabs {
    private static final int MENU_GUARDAR = 500;

    private String idMovil = "0";
    /**
     * CNTAS _id of the account being edited; stays "0" for a new account.
     */
    private String accountId = "0";
    private int userId;
    private CuentaInfoFragment infoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmCuentaEditActivity.onCreate";
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("idMovil") != null) {
                idMovil = extras.getString("idMovil");
            }
            userId = extras.getInt("idu");
        }

        DataDao dataDao = ((appPedidos) getApplicationContext()).getDataDao();
        if (!idMovil.equals("0")) {
            accountId = dataDao.getCntasIdByIdMovil(idMovil);
        }
        // Without a matching CNTAS row the temporary row starts empty, as for a new account.
        dataDao.copyCntasToTmp(accountId);

        infoModulo.setText(idMovil.equals("0") ? "Nueva cuenta" : "Edición de cuenta");
        fabSpeedDial.setVisibility(View.GONE);

        // CuentaInfoFragment reads idu and ide, AccountMapFragment reads idMovil.
        infoFragment = new CuentaInfoFragment();
        infoFragment.setArguments(extras);
        AccountMapFragment mapFragment = new AccountMapFragment();
        mapFragment.setArguments(extras);

        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(infoFragment, "INFO");
        pagerAdapter.addFragment(new AccountLocationFragment(), "LOCALIZACIÓN");
        pagerAdapter.addFragment(mapFragment, "MAPA");
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_GUARDAR, 1, "Guardar").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_GUARDAR) {
            return super.onOptionsItemSelected(item);
        }
        saveAccount();
        return true;
    }

    /**
     * A new account gets a fresh mobile id and is stored as tipo "M", tag 1; an edited one is
     * updated with tag 2. Either way PendingSync.sendAccounts picks it up on the next send.
     */
    private void saveAccount() {
        appPedidos.currentMethod = "frmCuentaEditActivity.saveAccount";
        DataDao dataDao = ((appPedidos) getApplicationContext()).getDataDao();

        Cursor tmp = null;
        try {
            tmp = dataDao.runQuery("SELECT nom FROM TMPCNTAS");
            if (tmp == null || !tmp.moveToFirst() || tmp.getString(0) == null || tmp.getString(0).trim().isEmpty()) {
                AppComponents.dialogs.showMsgboxInflater("Introduzca el nombre de la cuenta", this, getLayoutInflater());
                return;
            }
        } finally {
            if (tmp != null) {
                tmp.close();
            }
        }

        if (idMovil.equals("0")) {
            dataDao.insertCntasFromTmp(userId, AppComponents.dialogs.createMobileId(userId, this));
        } else {
            dataDao.updateCntasFromTmp(accountId);
        }

        AppComponents.broadcasts.sendModuloRefresh(this);
        AppComponents.dialogs.startServiceSync(this, SyncType.SendCuentas, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        View.OnClickListener confirm = v -> finish();
        AppComponents.dialogs.showConfirmDialog(getString(R.string.app_name), "\u00bfDesea salir de la edici\u00f3n?",
                this, getLayoutInflater(), confirm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera is started for this activity (request 1500), so its result goes on to the
        // info tab, which stores the photo.
        if (infoFragment != null) {
            infoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
