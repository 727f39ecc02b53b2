/*
 * Full-screen prompt for a new app version, with one button that either downloads the APK in-app
 * or opens the store listing, and one that closes the screen. The APK URL comes from the
 * preference file that VersionChecker.setUpdateUrl writes. Download progress reaches this screen
 * only through the percentage label: ApkDownloadTask writes "N %" or "Error" into it. A text
 * watcher on that label launches the system installer at "100 %" or restores the buttons on
 * "Error". The back key is swallowed, leaving the exit button and the install hand-off as the ways
 * this screen finishes itself.
 */
package com.quavebex.vas.corp.update.apk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import java.io.File;

public class frmNuevaVersion extends Activity {

    Button updateButton;
    Button exitButton;
    ProgressBar progressBar;
    TextView percentView;
    String apkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPedidos.currentMethod = "frmNuevaVersion.onCreate(Bundle savedInstanceState)";

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmnuevaversion);

        updateButton = (Button) findViewById(R.id.btnActualizar);
        exitButton = (Button) findViewById(R.id.btnSalir);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        percentView = (TextView) findViewById(R.id.tvPorcentaje);

        appPedidos.currentMethod = "clsVersion.clsVersion(Activity cont)";
        SharedPreferences versionPrefs = getApplicationContext().getSharedPreferences("VERSION_OFFLINE_VASCORP_18", MODE_PRIVATE);
        versionPrefs.edit();
        // Empty when no URL has been saved; it is passed to the download task unchanged.
        apkUrl = versionPrefs.getString("URL_ARCHIVO", "");

        updateButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strApkOrStore = AppComponents.dialogs.getStringPref(getApplicationContext(),
                        getApplicationContext().getResources().getString(R.string.KEY_TYPE_UPDATE));

                // The preference value "1" selects the in-app APK download. Any other value opens
                // the store page for the package name held in a second preference.
                if(strApkOrStore.equals("1")) {

                    if (AppComponents.dialogs.isOnline(frmNuevaVersion.this) == true) {
                        // Both buttons stay hidden during the download and return only when the
                        // label reads "Error".
                        updateButton.setVisibility(View.GONE);
                        exitButton.setVisibility(View.GONE);

                        ApkDownloadTask downloadTask = new ApkDownloadTask(frmNuevaVersion.this, progressBar, percentView);
                        downloadTask.execute(apkUrl);
                    } else {
                        AppComponents.dialogs.showMsgboxInflater("Conectese a Internet para Actualizar la aplicaci\u00f3n!", frmNuevaVersion.this,getLayoutInflater());
                    }
                }else{

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +  AppComponents.dialogs.getStringPref(getApplicationContext(),
                            getString(R.string.KEY_PACKAGE_PLAY_STORE))));
                    // Name of corporation app at the end
                    startActivity(intent);

                }
            }
        });

        exitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        percentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            @SuppressLint("SdCardPath")
            public void afterTextChanged(Editable s) {


                // Exact match against the label format written by
                // ApkDownloadTask.onProgressUpdate, so changing that format breaks the install
                // trigger.
                if (s.toString().equals("100 %")) {
                    // Records the download time and the still-running version before the installer
                    // replaces the app; VersionChecker later compares this stored version with the
                    // installed one.
                    appPedidos.currentMethod = "frmNuevaVersion.tvPorcentaje.afterTextChanged(Editable s)";
                    ((appPedidos) getApplicationContext()).setLastUpdate(AppComponents.dates.getLocalDateTime());
                    ((appPedidos) getApplicationContext()).setStoredVersion(AppComponents.device.getAppVersion(getApplicationContext()));

                    File final_apk = new File(getFilesDir(), "update.apk");

                    Intent promptInstall;
                    // From Android N the private file is shared through FileProvider with a read
                    // grant, and the authority given here must match a declared provider. Older
                    // versions pass a file URI directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(frmNuevaVersion.this, "corp.msc.pro", final_apk);
                        promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        promptInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setDataAndType(Uri.fromFile(final_apk), "application/vnd.android.package-archive");
                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    startActivity(promptInstall); //installation is using the promptInstall above
                    finish();


                }
                // Set by ApkDownloadTask.onPostExecute after a failed download, letting the user
                // retry or leave.
                if (s.toString().equals("Error") == true) {
                    updateButton.setVisibility(View.VISIBLE);
                    exitButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }




    /**
     * Returning true consumes every key press, not only back, so no key reaches the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //This will disable the back button from android
        return true;

    }


}
