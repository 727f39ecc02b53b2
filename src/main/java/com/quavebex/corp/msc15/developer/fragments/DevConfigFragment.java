/*
 * Developer settings screen. Most buttons carry a preference key as their tag, and a click flips
 * that boolean preference and recolors the button to match. onViewCreated wires the listeners,
 * tags and first colors before any click can arrive. Two buttons ask for input in a dialog first:
 * a static IMEI and a database export name. The doze button cycles a stored interruption level and
 * restarts the doze alarm. A radio group built from ServerEnvironment values stores the chosen
 * server id, and a separate button opens ConfAmbienteActivity.
 */
package com.quavebex.corp.msc15.developer.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actions.InterruptionLevel;
import com.quavebex.corp.msc15.actions.ServerEnvironment;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.developer.serversconfig.ConfAmbienteActivity;
import com.quavebex.util.DozeAlarmScheduler;

import corp.msc.pro.R;

/**
 * Serves as the shared click listener for seven setting buttons. The environment button and the
 * radio buttons use their own lambdas.
 */
public class DevConfigFragment extends Fragment implements View.OnClickListener {

    private Button imeiButton;
    private Button testingButton;
    private Button demoButton;
    private Button exportButton;
    private Button adminPermissionButton;
    private Button activeLogButton;
    private Button dozeModeButton;
    private Button confAmbienteButton;


    /**
     * Reads the boolean preference named by the view's tag and paints the on color when it is
     * true, the off color when false. The tag must be set before this runs, since toString on a
     * null tag throws.
     */
    private void updateButtonColor(View v) {
        if (AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString())) {
            v.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#4bd765"));
        } else {
            v.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#d9dadc"));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dev_configurations, container, false);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnImeiEstatic:

                // While the IMEI flag is off, a click opens the dialog, and only OK with non-blank
                // text turns the flag on. While it is on, this if is skipped and control falls
                // through to the testing/demo case, which flips it off without asking.
                if (!AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString())) {
                    final AlertDialog imeiDialog = AppComponents.dialogs.showConfigDialog(getActivity(), "Ingrese el IMEI");
                    final EditText txtEdit = (EditText) imeiDialog.findViewById(R.id.txtEditar);
                    // Prefills the dialog with the stored IMEI, which lives under its own key,
                    // separate from the on/off flag named by the tag.
                    txtEdit.setText(AppComponents.dialogs.getStringPref(getContext(), getResources().getString(R.string.KEY_STATIC_IMEI)));
                    Button btnOk = (Button) imeiDialog.findViewById(R.id.btnOk);
                    btnOk.setText("REGISTRAR");

                    btnOk.setOnClickListener(view -> {

                        // Blank or whitespace-only input shows a message and leaves the dialog
                        // open without changing the flag.
                        if (txtEdit.getText().toString().trim().isEmpty()) {
                            AppComponents.dialogs.showMsgboxInflater("Tiene que ingresar un imei", getActivity(), getActivity().getLayoutInflater());
                        } else {
                            // Stores the untrimmed text, then flips the flag. This branch only
                            // runs while the flag was off, so the flip turns it on.
                            AppComponents.dialogs.setPreference(getContext(), getResources().getString(R.string.KEY_STATIC_IMEI), txtEdit.getText().toString());
                            AppComponents.dialogs.setBooleanPref(getContext(), v.getTag().toString(), !AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString()));
                            updateButtonColor(v);
                            imeiDialog.dismiss();
                        }
                    });

                    break;
                }
            case R.id.btnIsTesting:

            case R.id.btnIsDemo:

                // Shared toggle for testing and demo, and for IMEI when it falls through. It reads
                // the current value and writes its negation, e.g. false becomes true, then
                // recolors.
                AppComponents.dialogs.setBooleanPref(getContext(), v.getTag().toString(), !AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString()));
                updateButtonColor(v);

                break;
            case R.id.btnExportBd:

                // Export toggles no preference. Its tag is still read by updateButtonColor during
                // setup, so its color reflects whatever that preference holds.
                final AlertDialog dbDialog = AppComponents.dialogs.showConfigDialog(getActivity(), "Ingrese el Nombre de la BD!");
                final EditText name = (EditText) dbDialog.findViewById(R.id.txtEditar);
                Button btnOk = (Button) dbDialog.findViewById(R.id.btnOk);
                btnOk.setText("EXPORTAR");

                btnOk.setOnClickListener(view -> {

                    // Blank names are rejected. Otherwise backupDatabase gets the untrimmed name
                    // and the dialog closes.
                    if (name.getText().toString().trim().isEmpty()) {
                        AppComponents.dialogs.showMsgboxInflater("Tiene que ingresar el nombre de la base de datos", getActivity(), getActivity().getLayoutInflater());
                    } else {
                        AppComponents.dialogs.backupDatabase(name.getText().toString(), getContext());
                        dbDialog.dismiss();
                    }
                });

                break;
            case R.id.btnAdminPermission:

                AppComponents.dialogs.setBooleanPref(getContext(), v.getTag().toString(), !AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString()));
                updateButtonColor(v);
                // The flag is flipped before checkDeviceAdmin reads the new value.
                AppComponents.device.checkDeviceAdmin(getContext());

                break;
            case R.id.btnDozeMode:

                // The stored long is cast to int and mapped to a level. NotInterruption switches
                // to InterruptionMedium, and any other stored level, not only InterruptionMedium,
                // switches back to NotInterruption.
                if (InterruptionLevel.fromCode((int) AppComponents.dialogs.getDbLong(getContext(), getContext().getString(R.string.KEY_TYPE_DOZEMODE)))
                        .equals(InterruptionLevel.NotInterruption)) {
                    AppComponents.dialogs.updateDbValue(getContext(), getContext().getString(R.string.KEY_TYPE_DOZEMODE), InterruptionLevel.InterruptionMedium.getCode());
                    v.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#4bd765"));
                } else {
                    AppComponents.dialogs.updateDbValue(getContext(), getContext().getString(R.string.KEY_TYPE_DOZEMODE), InterruptionLevel.NotInterruption.getCode());
                    v.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#d9dadc"));
                }
                // Called after the new level is stored in either branch.
                DozeAlarmScheduler.getInstance(getContext()).restartDozeAlarm();

                break;

            default:

                // Reached only by the active-log button, the one wired button with no case of its
                // own. It uses the plain flip.
                AppComponents.dialogs.setBooleanPref(getContext(), v.getTag().toString(), !AppComponents.dialogs.getBooleanPref(getContext(), v.getTag().toString()));
                updateButtonColor(v);

                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        confAmbienteButton = (Button) view.findViewById(R.id.btnConfAmbiente);
        // This button bypasses onClick and has no tag.
        confAmbienteButton.setOnClickListener(v -> {
            Intent serverConfIntent = new Intent(getActivity(), ConfAmbienteActivity.class);
            startActivity(serverConfIntent);
        });

        //Secuencia de valores estaticos!
        imeiButton = (Button) view.findViewById(R.id.btnImeiEstatic);
        testingButton = (Button) view.findViewById(R.id.btnIsTesting);
        demoButton = (Button) view.findViewById(R.id.btnIsDemo);
        exportButton = (Button) view.findViewById(R.id.btnExportBd);
        adminPermissionButton = (Button) view.findViewById(R.id.btnAdminPermission);
        activeLogButton = (Button) view.findViewById(R.id.btnActiveLog);
        dozeModeButton = (Button) view.findViewById(R.id.btnDozeMode);
        RadioGroup serverConfiguration = (RadioGroup) view.findViewById(R.id.groupServer);


        imeiButton.setOnClickListener(this);
        testingButton.setOnClickListener(this);
        demoButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        adminPermissionButton.setOnClickListener(this);
        activeLogButton.setOnClickListener(this);
        dozeModeButton.setOnClickListener(this);


        // Tags must be set before the first updateButtonColor and before any click, because both
        // read the preference key from the tag.
        imeiButton.setTag(getResources().getString(R.string.DEV_STATIC_IMEI));
        testingButton.setTag(getResources().getString(R.string.DEV_TESTING));
        demoButton.setTag(getResources().getString(R.string.DEV_DEMO));
        exportButton.setTag(getResources().getString(R.string.DEV_EXPORT_BD));
        adminPermissionButton.setTag(getResources().getString(R.string.KEY_ACTIVE_DEVICE_ADMIN));
        activeLogButton.setTag(getResources().getString(R.string.KEY_ACTIVE_LOG));
        // The doze tag is set, but its color comes from the stored level below, not from
        // updateButtonColor.
        dozeModeButton.setTag(getResources().getString(R.string.KEY_TYPE_DOZEMODE));

        updateButtonColor(imeiButton);
        updateButtonColor(testingButton);
        updateButtonColor(demoButton);
        updateButtonColor(exportButton);
        updateButtonColor(adminPermissionButton);
        updateButtonColor(activeLogButton);

        // Mirrors onClick: NotInterruption shows the off color, and any other level shows the on
        // color.
        if (InterruptionLevel.fromCode((int) AppComponents.dialogs.getDbLong(getContext(), getContext().getString(R.string.KEY_TYPE_DOZEMODE)))
                .equals(InterruptionLevel.NotInterruption)) {
            dozeModeButton.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#d9dadc"));
        } else {
            dozeModeButton.setBackgroundColor(AppComponents.dialogs.parseColorSafe("#4bd765"));
        }

        // Adds one radio button per ServerEnvironment value, in enum order, using each value's
        // code as the view id. The RadioGroup tracks the checked button by these ids, so each code
        // must be distinct.
        for (int i = 0; i < ServerEnvironment.values().length; i++) {
            RadioButton rdbtn = new AppCompatRadioButton(getContext());
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 0);
            rdbtn.setId(ServerEnvironment.values()[i].getCode());
            rdbtn.setText(ServerEnvironment.values()[i].toString());
            rdbtn.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
            rdbtn.setLayoutParams(params);

            // setButtonTintList needs API 21, so older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                Color.WHITE
                        }
                );
                rdbtn.setButtonTintList(colorStateList);//set the color tint list
                rdbtn.invalidate();
            }

            // Pre-checks the environment the application reports as current. This runs before the
            // listener is attached, so it writes nothing.
            if (((appPedidos) getContext().getApplicationContext()).getServerEnvironment().equals(ServerEnvironment.values()[i])) {
                rdbtn.setChecked(true);
            }

            rdbtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Stores the checked button's id, which is the environment code. Unchecking
                    // the previously selected button fires with isChecked false and is ignored.
                    AppComponents.dialogs.updateDbValue(getContext(), "MSC_SERVER_ID", buttonView.getId());
                }
            });

            serverConfiguration.addView(rdbtn);
        }
    }


}
