/*
 * Runs the login screen. On creation it checks the local user tables to decide whether the sync
 * button is needed, fills in remembered credentials, labels the device, version and server, and
 * plays entrance animations. The login button validates the input and starts LoginTask, which
 * checks connectivity and matches the credentials through the user repository. On a match it
 * stores the current user and route on the application object and opens frmSincroniza with the
 * user's fields in a Bundle. The sync button runs SyncUsersTask, which pulls labels and parameters
 * from the server and then recomputes the userLoaded and userSynced flags that onCreate also sets.
 */
package com.quavebex.corp.orders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import corp.msc.pro.R;

import app.network.Endpoints;
import app.network.EndpointsFactory;
import app.records.ContactRecord;
import app.records.RouteRecord;
import app.sync.remote.ServerSyncTask;

import timber.log.Timber;

public class frmLogin extends Activity  {
        
    EditText etUser, etPass;
    CheckBox chkRemember;
    Button btnLogin, btnExit;
    ImageView btnSync;
    appPedidos app;
    TextView tvCompany, tvServer;
    /**
     * Holds this activity so the anonymous listeners can pass it as the dialog parent.
     */
    Activity activity;

    /**
     * Built from the application's server environment and used here only to read back the path URL
     * that picks the server label.
     */
    private Endpoints session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmlogin);
        this.activity = this;
        app = (appPedidos) getApplicationContext();
        this.session = EndpointsFactory.forServer(app.getServerEnvironment());

        this.btnLogin = findViewById(R.id.btnEntrar);
        btnExit = findViewById(R.id.btnSalir);
        etUser = findViewById(R.id.txtUser);
        etPass = findViewById(R.id.txtPass);
        chkRemember = findViewById(R.id.chkRemember);
        btnSync = findViewById(R.id.btnSincroniza);
        tvCompany = findViewById(R.id.tvEmpresa);
        tvServer = findViewById(R.id.tvServidor);

        // Only the first USR row with a non-empty log is examined. It counts as loaded, and it
        // also counts as synced when the parameter store returns a record for its ide column. When
        // both hold, the sync button is hidden.
        Cursor ce = app.getUserRepository().query("Select * from USR where log <> ''");
        if (ce.moveToFirst()) {
            userLoaded = true;
            int idecon = ce.getInt(ce.getColumnIndex("ide"));
            RouteRecord upr = app.getParameterStore().getParams(idecon);
            if (upr != null) {
                userSynced = true;
            }
        }
        ce.close();
        if (userLoaded && userSynced) {
            btnSync.setVisibility(View.GONE);
        }

        ImageView iv = findViewById(R.id.imageView2);
        // The password field serves as its own hint. Grey text reading contrasena is cleared and
        // turned black when focus arrives, and it is put back in grey when focus leaves an empty
        // field.
        etPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(etPass.getText().toString().trim().equals("contrasena")){
                        etPass.setTextColor(Color.parseColor("#000000"));
                        etPass.setText("");
                    }
                }else{
                    if(etPass.getText().toString().trim().equals("")){
                        etPass.setTextColor(Color.parseColor("#aaaaaa"));
                        etPass.setText("contrasena");
                    }
                }
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects blank fields and the grey hint text. Because of the colour test, a typed
                // password that equals the hint text in black still passes.
                if (etUser.getText().toString().trim().equals("") || etPass.getText().toString().trim().equals("")
                        || (etPass.getText().toString().trim().equals("contrasena")
                            && etPass.getCurrentTextColor() == Color.parseColor("#aaaaaa"))) {
                    AppComponents.dialogs.showMsgboxInflater("Introduzca la credencial",activity,getLayoutInflater());
                    return;
                }
                // Hides the keyboard for both fields before the progress dialog appears.
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etUser.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etPass.getWindowToken(),0);
                new LoginTask().execute();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SyncUsersTask().execute();
            }
        });

        Cursor cursor;
        // Credentials come from the first TMPUSR row flagged rem=1, which also ticks the remember
        // box. With no such row, the fields keep their layout text.
        cursor = app.getUserRepository().query("Select log, con from TMPUSR where rem=1");
        if (cursor.moveToFirst()) {
            etUser.setText(cursor.getString(0));
            etPass.setText(cursor.getString(1));
            chkRemember.setChecked(true);
        }
        cursor.close();

        TextView tvIMEI = findViewById(R.id.tvIMEI);
        tvIMEI.setText(AppComponents.device.getImei(this));
        TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(AppComponents.device.getAppVersion(getApplicationContext()));
        tvCompany.setText("Example Orders");

        // The label checks run in order, so a later host-name match overwrites an earlier one.
        // With no match, the label keeps its layout text.
        String ipport = session.buildPathUrl();
        if (ipport.contains("customer-one.example")) {
            tvServer.setText("customer-one.example");
        }
        if (ipport.contains("customer-two.example")) {
            tvServer.setText("customer-two.example");
        }
        if (ipport.contains("customer-three.example")) {
            tvServer.setText("customer-three.example");
        }

        // When credentials were filled in from storage, the keyboard is kept hidden on entry.
        if (chkRemember.isChecked()) {
            this.activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        //Animaciones de entrada
        final LinearLayout llLogin  = findViewById(R.id.llLogin);
        final LinearLayout llPass   = findViewById(R.id.llPass);
        // The login row slides in from 250 px right of its place over 500 ms, while the password
        // row does the same over 750 ms.
        ObjectAnimator ox = ObjectAnimator.ofFloat(llLogin, "translationX", 250f, 0f).setDuration(500);
        ox.start();
        final ObjectAnimator oy = ObjectAnimator.ofFloat(llPass, "translationX", 250f, 0f);
        final AnimatorSet asp = new AnimatorSet();
        final AnimatorSet aspe = new AnimatorSet();
        asp.playTogether(
                ObjectAnimator.ofFloat(btnLogin, "scaleX", 0,1.4f,1),
                ObjectAnimator.ofFloat(btnLogin, "scaleY", 0,1.4f,1)
        );
        aspe.playTogether(
                ObjectAnimator.ofFloat(btnExit, "scaleX", 0,1.4f,1),
                ObjectAnimator.ofFloat(btnExit, "scaleY", 0,1.4f,1)
        );
        // The animations are chained. The password slide's listener is given asp, the login button
        // pop that scales from 0 to 1.4 and back to 1. The listener on asp is given aspe, the same
        // pop for the exit button.
        oy.setDuration(750).start();
        oy.addListener(new LoginAnimationListener(this, asp));
        asp.addListener(new LoginAnimationListener(this, aspe));
    }

    /**
     * Shared by onCreate and SyncUsersTask. The code only ever sets them from false to true, and
     * the sync button is hidden only when both are true.
     */
    boolean userLoaded = false, userSynced = false;

    /**
     * Fetches user data from the server behind a modal progress dialog, then re-reads the local
     * tables to report whether the user is now ready.
     */
    private class SyncUsersTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... params) {
            // The device check always runs first. Labels are fetched with the task's userCode and
            // authKey only when no user row was loaded and the device is online.
            ServerSyncTask s = new ServerSyncTask(app);
            s.checkDeviceActive(frmLogin.this);
            if (!userLoaded && AppComponents.dialogs.isOnline(frmLogin.this)) {
                s.syncLabels(s.userCode, s.authKey, frmLogin.this);
            }
            // Parameters are requested with the log and con values of the first USR row that has a
            // login. They are skipped when offline or when no such row exists.
            if (!userSynced) {
                //Data users to sync
                Cursor ce = app.getUserRepository().query("Select * from USR where log <> ''");
                if (AppComponents.dialogs.isOnline(frmLogin.this) && ce.moveToFirst()) {
                    ce.getInt(ce.getColumnIndex("ide"));
                    s.syncParameters(
                            ce.getString(ce.getColumnIndex("log")),
                            ce.getString(ce.getColumnIndex("con")),
                            frmLogin.this);
                }
                ce.close();
            }
            // The returned value is not read. onPostExecute decides success by querying the tables
            // again.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer n) {
            // progressDialog was created in onPreExecute, which runs before doInBackground.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Repeats the loaded and synced check from onCreate against the freshly synced tables.
            Cursor ce = app.getUserRepository().query("Select * from USR where log <> ''");
            if (ce.moveToFirst()) {
                userLoaded = true;
                int idecon = ce.getInt(ce.getColumnIndex("ide"));
                RouteRecord upr = app.getParameterStore().getParams(idecon);
                if (upr != null) {
                    userSynced = true;
                }
            }
            // The toast and the button visibility reflect the two flags. The button reappears only
            // when the flags are still incomplete.
            if (userLoaded && userSynced) {
                Toast.makeText(app, "Datos de Usuario Sincronizados!", Toast.LENGTH_LONG).show();
                btnSync.setVisibility(View.GONE);
            } else {
                Toast.makeText(app, "No se pudo sincronizar los datos del usuario!", Toast.LENGTH_LONG).show();
                btnSync.setVisibility(View.VISIBLE);
            }
            ce.close();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(frmLogin.this);
            progressDialog.setMessage("Sincronizando Usuarios...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Result codes: 0 means login succeeded and the next screen has started, 1 means no matching
     * user, 3 means the user matched but has no setup record, and 4 means the device is offline.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = 0;
            // Connectivity is checked before anything is read, so an offline attempt never touches
            // the repository.
            if (!AppComponents.dialogs.isOnline(frmLogin.this)) {
                result = 4;
                return result;
            }
            // The remember box is passed as 1 or 0. The returned record's type is then used as the
            // ide key for the data rows, the order database and the parameter lookup.
            ContactRecord cr = app.getUserRepository().loginUser(
                    etUser.getText().toString(),
                    etPass.getText().toString(),
                    chkRemember.isChecked()? 1 : 0);
            if (cr != null) { //Login
                int idc = cr.getId();
                int ide = cr.getType();
                // The data rows, order assignment and current user are set before the route check,
                // so they still take effect when the result is 3.
                app.getDataDao().initVerRows(idc, ide);
                app.getOrderDatabase().assignUser(idc, ide);
                appPedidos appP = (appPedidos) getApplicationContext();
                appP.setCurrentUser(cr);
                RouteRecord rr = app.getParameterStore().getParams(ide);
                if (rr == null) {
                    result = 3;
                    return result;
                }
                appP.setCurrentRoute(rr);
                String nt = rr.getNotes();
                // The next screen is started from this background method. Its Bundle carries the
                // user's id, type, name, phone, email, state and priority, together with the route
                // notes under mnd. This activity's own launch intent is also handed to
                // moveModuleExtras along with the Bundle.
                Intent i = new Intent(frmLogin.this, frmSincroniza.class);
                Bundle b = new Bundle();
                b.putInt("idu", cr.getId());
                b.putInt("ide", cr.getType());
                b.putString("user", cr.getName());
                b.putString("pass", cr.getPhone());
                b.putString("nomc", cr.getEmail());
                b.putString("mnd", nt);
                b.putInt("ida", cr.getState());
                b.putInt("idp", cr.getPriority());
                b.putBoolean("fromLogin", true);
                AppComponents.dialogs.moveModuleExtras(frmLogin.this.getIntent(), b);
                app.setFromLogin(true);
                i.putExtras(b);
                startActivity(i);
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer n) {
            // The dismiss call is guarded because onPreExecute catches a failure to show the
            // dialog, which leaves the field null.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            // Each code is tested on its own. An offline result shows the message and closes the
            // login screen.
            if (n.intValue() == 4) {
                AppComponents.dialogs.showMsgboxInflater(
                        "Por favor verifique su conexión de datos o wifi.",
                        frmLogin.this,frmLogin.this.getLayoutInflater());
                finish();
            }
            if (n.intValue() == 3) {
                AppComponents.dialogs.showMsgboxInflater(
                        "Favor sincronice los datos del Usuario.",
                        frmLogin.this,frmLogin.this.getLayoutInflater());
            }
            // A failed match is split two ways. An empty USR table asks for a sync, and otherwise
            // the message asks the user to check the credentials.
            if (n.intValue() == 1) {
                Cursor c = app.getUserRepository().query("Select * from USR");
                if (!c.moveToFirst()) {
                    AppComponents.dialogs.showMsgboxInflater(
                            "Favor sincronice los datos del Usuario.",
                            frmLogin.this,frmLogin.this.getLayoutInflater());
                } else {
                    AppComponents.dialogs.showMsgboxInflater(
                            "Verifique el usuario y la contraseña.",
                            frmLogin.this,frmLogin.this.getLayoutInflater());
                }
                c.close();
            }
            // On success the next screen is already running, so the login screen closes.
            if (n.intValue() == 0) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                        frmLogin.this, "", "Iniciando Sesión...", true, false);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
