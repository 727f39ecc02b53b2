package com.quavebex.corp.msc15.geofoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.geofoto.fragments.GeoFotoCameraFragment;
import com.quavebex.corp.msc15.master.callback.SelectionListener;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.util.ToolbarHelper;

import corp.msc.pro.R;

/**
 * Hosts GeoFotoCameraFragment and asks for confirmation before the user leaves it.
 */
public class frmGeoFotosActivity extends frmMasterPage implements SelectionListener {



    @Override
    public void onCreate(Bundle savedInstanceState) {


            // Set before super.onCreate so that a failure inside it is traced to this method.
            appPedidos.currentMethod = "frmGeoFotosActivity.onCreate";
            super.onCreate(savedInstanceState);
            // The photo is taken and sent from the menu; the page's own "+" has no use here.
            findViewById(R.id.llAgregar).setVisibility(View.GONE);
            // Null when the launching intent has no extras. It is passed to the fragment
            // unchanged.
            Bundle extras = getIntent().getExtras();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            ToolbarHelper.setupBackToolbarWithCallback(this, toolbar, this);

            Fragment fragment = new GeoFotoCameraFragment();
            fragment.setArguments(extras);

            AppComponents.dialogs.replaceFragment(fragment, true, this);


    }

    @Override
    public void onSelect(Object ab) {
        // Only the camera fragment, matched by simple class name, gets a confirmation. Any other
        // fragment ignores the request.
        if (fragment != null) {
            if (fragment.getClass().getSimpleName().equals(GeoFotoCameraFragment.class.getSimpleName())) {
                showExitConfirmation();
            }
        }
    }
    private void showExitConfirmation() {
        View.OnClickListener onYes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onBackPressed directly does not go through onKeyDown, so the dialog does
                // not open again.
                onBackPressed();
            }
        };
        String msg = "¿Está seguro(a) que desea salir del formulario de "
                + AppComponents.dialogs.getModuleName(getApplicationContext(), Section.Geofotos)
                + "?";
        AppComponents.dialogs.showConfirmDialogRes(getResources().getString(R.string.app_name), msg, this,
                getLayoutInflater(), onYes, R.string.label_Si, R.string.label_No);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. Only the first press (repeat count 0) can open the dialog,
        // and repeats from a held key go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (fragment != null) {
                if (fragment.getClass().getSimpleName().equals(GeoFotoCameraFragment.class.getSimpleName())) {
                    showExitConfirmation();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so that the fragment can handle its camera request, code 1500.
        if(fragment != null)   fragment.onActivityResult(requestCode,resultCode,data);
    }

}
