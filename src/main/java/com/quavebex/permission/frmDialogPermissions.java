package com.quavebex.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import corp.msc.pro.R;
import timber.log.Timber;

/**
 * Asks for the runtime permissions the app still lacks (AppHelper.checkPermissionsAndOpen opens it)
 * and, once all are granted, opens the screen named in CLASS_NAME_INTENT.
 */
public class frmDialogPermissions extends Activity implements PermissionResultListener {

    private TextView tvPermissionDescription;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmdialogpermissions);
        className = getIntent().getStringExtra("CLASS_NAME_INTENT");
        tvPermissionDescription = (TextView) findViewById(R.id.tvPermissionDescription);
        Button btnRequestPermission = (Button) findViewById(R.id.btnRequestPermission);
        btnRequestPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> missing = PermissionManager.getInstance(frmDialogPermissions.this).getMissingPermissions();
                PermissionManager.getInstance(frmDialogPermissions.this)
                        .requestPermissions(missing.toArray(new String[0]), false, frmDialogPermissions.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers the return from the app settings screen.
        List<String> missing = PermissionManager.getInstance(this).getMissingPermissions();
        if (missing.isEmpty()) {
            continueToScreen();
            return;
        }
        StringBuilder names = new StringBuilder();
        PackageManager pm = getPackageManager();
        for (String permission : missing) {
            CharSequence label;
            try {
                label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                label = permission.substring(permission.lastIndexOf('.') + 1);
            }
            names.append("• ").append(label).append('\n');
        }
        tvPermissionDescription.setText(names.toString().trim());
    }

    @Override
    public void onPermissionResult(boolean showRationale, boolean granted, boolean permanentlyDeclined, String permission) {
        if (granted && PermissionManager.getInstance(this).getMissingPermissions().isEmpty()) {
            continueToScreen();
        } else if (permanentlyDeclined) {
            PermissionManager.getInstance(this).openAppSettings();
        }
    }

    private void continueToScreen() {
        if (className != null && !className.isEmpty()) {
            try {
                startActivity(new Intent(this, Class.forName(className)));
            } catch (ClassNotFoundException e) {
                Timber.e(e);
            }
        }
        finish();
    }
}
