/*
 * Hosts the editing screen for one activity (an appointment, email, call or task) as a two-tab
 * pager: an info fragment chosen from the "tipo" intent extra, and a notification tab. onCreate
 * reads the extras, makes the module label singular, picks the fragment, action title and icon,
 * sets the heading and pager, then loads the account label before building the validation
 * messages. The save menu item (id 500) hands the save to the first tab if it is Checkable, and
 * setSaveVisible shows or hides that item. validateReminder checks the reminder row in TMPNOT, and
 * returns an error message, or an empty string when nothing fails.
 */
package com.quavebex.corp.msc15.actividades.Activity;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.master.frmMasterPageTabs;
import com.quavebex.corp.msc15.master.adapters.TabsPagerAdapter;
import com.quavebex.corp.msc15.call.fragment.AppointmentFragment;
import com.quavebex.corp.msc15.call.fragment.CallFragment;
import com.quavebex.corp.msc15.call.fragment.EmailFragment;
import com.quavebex.corp.msc15.call.fragment.NotificacionFragment;
import com.quavebex.corp.msc15.call.fragment.TaskFragment;
import com.quavebex.corp.msc15.contract.Checkable;
import com.quavebex.corp.msc15.contract.Tagged;
import com.quavebex.entidades.NotificationInfo;
import com.quavebex.util.MscUtils;

import app.db.AgendaDao;
import app.db.OrderDatabase;
import app.db.TaskRepository;

import corp.msc.pro.R;

import java.text.Normalizer;
import java.util.Date;

public class frmActividad extends frmMasterPageTabs {
    private AgendaDao db;
    private TaskRepository taskDb;
    private OrderDatabase settingsDb;
    private Bundle extras;
    private String accountLabel = "Cuenta";
    private String moduleLabel = "Tarea";
    /**
     * Stays 0 unless the intent carries a non-zero "_id". 0 means a new record: the heading says
     * "Nuev…" and the save item is always shown.
     */
    private int activityId = 0;
    public String actionTitle;
    public int actionIcon;
    public String moduleLabelText = "";

    private TabsPagerAdapter pagerAdapter;

    private Menu optionsMenu;
    /**
     * Kept so that a setSaveVisible call made before the menu exists still takes effect when
     * onCreateOptionsMenu runs.
     */
    private boolean saveEnabled = false;

    public String msgSelectField;
    public String msgSubjectRequired;
    public String msgInvalidEmail;
    public String msgDescriptionRequired;
    public String msgDateRequired;
    public String msgDateInPast;
    /** The "activity in progress" banner, shown while a visit is started (AppointmentFragment). */
    public View inProgressView;

    /**
     * The info fragment goes in at index 0, and onOptionsItemSelected looks for the Checkable at
     * that index. The notification tab is index 1.
     */
    private void setupViewPager(Fragment fragment) {
        this.pagerAdapter = new TabsPagerAdapter(this.getSupportFragmentManager());
        this.pagerAdapter.addFragment(fragment, "INFO");
        this.pagerAdapter.addFragment(new NotificacionFragment(), "NOTIFICACION");
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int i) {
                // Only pages that implement Tagged are handled. The cast below treats any Tagged
                // page as the NotificacionFragment, so that tab reloads its content each time it
                // is selected.
                if (pagerAdapter.instantiateItem(viewPager, i) == null || !(pagerAdapter.instantiateItem(viewPager, i) instanceof Tagged)) return;
                Tagged taggedFragment = (Tagged) pagerAdapter.instantiateItem(viewPager, i);
                if (taggedFragment != null) {
                    NotificacionFragment notificacioFra = (NotificacionFragment) taggedFragment;
                    notificacioFra.refresh();
                }
            }

            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) { }
        });
    }

    @Override
    public void onBackPressed() {

        View.OnClickListener listener = v -> frmActividad.this.finish();

        // Back is replaced by a confirmation dialog, and super.onBackPressed is never called. Only
        // the listener passed here closes the screen.
        AppComponents.dialogs.showConfirmDialogRes(frmActividad.this.getResources().getString(R.string.app_name), "¿Está seguro(a) que desea salir del formulario de " + moduleLabel + "?", frmActividad.this, frmActividad.this.getLayoutInflater(), listener
                , R.string.label_Si, R.string.label_No);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Looked up only after super.onCreate, so the base screen's setup runs first.
        inProgressView = findViewById(R.id.tvActividadEnCurso);

        Fragment fragment;

        try {
            appPedidos app = (appPedidos) this.getApplicationContext();

            if (this.getIntent().getExtras() != null) {
                this.extras = this.getIntent().getExtras();
                // getInt returns 0 when "_id" is missing, so such an intent is treated as a new
                // record.
                this.activityId = this.extras.getInt("_id");
            }

            this.db = app.getAgendaDao();
            this.taskDb = app.getTaskRepository();
            this.settingsDb = app.getOrderDatabase();

            // extras is set only when the intent carries extras. Without them, or without a
            // module name, the default label is kept.
            if (this.extras != null && this.extras.getString("nombreModulo") != null) {
                moduleLabel = this.extras.getString("nombreModulo");
            }

            // Strips a plural ending. Examples: "Actividades" ends in "es" and becomes
            // "Actividad"; "Tareas" ends only in "s" and becomes "Tarea". The default "Tarea" is
            // left unchanged.
            if (moduleLabel != null && moduleLabel.endsWith("es")) {
                moduleLabel = moduleLabel.substring(0, moduleLabel.length() - 2);
            } else if (moduleLabel != null && moduleLabel.endsWith("s")) {
                moduleLabel = moduleLabel.substring(0, moduleLabel.length() - 1);
            }

            moduleLabelText = moduleLabel;

            fragment = null;

            // Without a "tipo" extra, or with an unknown value (mapped to -1), no fragment is
            // made. The pager then gets no adapter and the save item does nothing.
            if (this.extras != null && this.extras.getString("tipo") != null) {
                String tipoPersonalizacion = this.extras.getString("tipo");
                int personalizacionTipoInt;
                switch (tipoPersonalizacion) {
                    case "cit":
                        personalizacionTipoInt = 0;
                        break;
                    case "call":
                        personalizacionTipoInt = 2;
                        break;
                    case "mail":
                        personalizacionTipoInt = 1;
                        break;
                    case "task":
                        personalizacionTipoInt = 3;
                        break;
                    default:
                        personalizacionTipoInt = -1;
                        break;
                }
                // The codes are 0 for appointment, 1 for email, 2 for call and 3 for task. Only
                // email uses the verb "Enviar". The appointment reuses the send icon.
                if (personalizacionTipoInt != 0) {
                    if (personalizacionTipoInt != 1) {
                        if (personalizacionTipoInt != 2) {
                            if (personalizacionTipoInt == 3) {
                                actionTitle = ("Realizar " + moduleLabel);
                                actionIcon = R.drawable.ic_task_programada;
                                fragment = new TaskFragment();

                            }
                        } else {
                            actionTitle = ("Realizar " + moduleLabel);
                            actionIcon = R.drawable.ic_call_black_24dp;
                            fragment = new CallFragment();
                        }
                    } else {
                        actionTitle = ("Enviar " + moduleLabel);
                        actionIcon = R.drawable.ic_send_black_24dp;
                        fragment = new EmailFragment();
                    }
                } else {
                    actionTitle = ("Realizar " + moduleLabel);
                    actionIcon = R.drawable.ic_send_black_24dp;
                    fragment = new AppointmentFragment();
                }
            }

            if (this.activityId != 0) {
                this.infoModulo.setText("Detalle de " + moduleLabel);
            } else {
                // A new record gets a title with a gendered adjective. For example, "Tarea" gives
                // "Nueva Tarea".
                this.infoModulo.setText(setTitle(moduleLabel, "Nuev"));
            }

            if (fragment != null) {
                setupViewPager(fragment);
            }

            // Runs even when setupViewPager was skipped, so the tabs are bound to a pager that may
            // have no adapter.
            tabLayout.setupWithViewPager(viewPager);

            // Must run before initMessages, because msgSelectField includes accountLabel. In the
            // other order the message would show the default "Cuenta".
            loadAccountLabel();
            initMessages();

        } catch (Exception ex) {

            // Any failure during setup is logged and the error reporter is reset. The screen stays
            // open with whatever was set up before the failure.
            Timber.e(ex);
            AppComponents.errorReporter
                    .reset();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Flag 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so the item appears in the action bar when
        // there is space.
        menu.add(0, 500, 1, "Guardar").setIcon(R.drawable.ic_save_white_24dp)
                .setShowAsActionFlags(1);
        if (this.activityId == 0) {
            menu.findItem(500).setVisible(true);
        } else {
            // activityId is non-zero only when extras was read, so extras is not null here. An
            // existing record shows save when its "est" value is 1, or when setSaveVisible(true)
            // was called earlier.
            if (this.extras.getInt("est") == 1 || saveEnabled) {
                menu.findItem(500).setVisible(true);
            } else {
                menu.findItem(500).setVisible(false);
            }
        }
        // Kept so that setSaveVisible can change the item after the menu is built.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != 500) {
            return super.onOptionsItemSelected(item);
        } else {
            // Returns true, consuming the click, but saves nothing when there is no pager or page
            // 0 is not Checkable.
            if (pagerAdapter == null || pagerAdapter.instantiateItem(this.viewPager, 0) == null || !(pagerAdapter.instantiateItem(this.viewPager, 0) instanceof Checkable))
                return true;

            Checkable checkableFragment = (Checkable) pagerAdapter.instantiateItem(this.viewPager, 0);

            if (checkableFragment != null) {
                // The item stays disabled for 2000 ms to block repeated taps. isChecked is called
                // for what it does, and its result is ignored.
                item.setEnabled(false);
                checkableFragment.isChecked();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        item.setEnabled(true);
                    }
                }, 2000);
            }
            return true;
        }
    }

    public void loadAccountLabel() {
        try {
            // If parsing fails, accountLabel keeps its previous value, which is "Cuenta" by
            // default.
            this.accountLabel = MscUtils.parseEtiquetas(this.settingsDb).getLblCuenta();
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public void initMessages() {
        this.msgSelectField = "Seleccione el campo " + this.accountLabel;
        this.msgSubjectRequired = "Introduzca el campo Asunto";
        this.msgInvalidEmail = "Email incorrecto en campo de texto \"Copia para\" ";
        this.msgDescriptionRequired = "Introduzca el campo Descripcion";
        this.msgDateRequired = "Introduzca el campo Fecha";
        this.msgDateInPast = "La Fecha tiene que ser mayor al día y hora actual del sistema";
    }

    public void setSaveVisible(boolean saveVisible) {
        // The flag is stored even when the menu does not exist yet. onCreateOptionsMenu then uses
        // it for existing records.
        this.saveEnabled = saveVisible;
        if (optionsMenu != null && optionsMenu.findItem(500) != null) {
            optionsMenu.findItem(500).setVisible(saveVisible);
        }
    }

    // Builds "Nueva <label>" or "Nuevo <label>" from the Spanish gender suggested by the label's ending.
    private String setTitle(String typeLabel, String suffix) {
        // Removes accents for matching. The text is upper-cased and decomposed with NFD. Every
        // non-ASCII character is removed except the combining tilde and diaeresis (and ¡, ¿, °),
        // so Ñ and Ü come back after NFC. The result is lower-cased. Example: "Reunión" becomes
        // "reunion".
        String SinAcentos = (typeLabel != null
                ? Normalizer.normalize(Normalizer.normalize(typeLabel.toUpperCase(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}(N\u0303)(n\u0303)(\u00a1)(\u00bf)(\u00b0)(U\u0308)(u\u0308)]", ""),
                Normalizer.Form.NFC) : null).toLowerCase();

        // Endings are checked against this lower-cased form. The title keeps the original
        // typeLabel. The first matching feminine ending wins, and then the masculine exceptions
        // can override it.
        String[] feminine = {"a", "d", "on", "z", "is", "ie","umbre","dad","cion","sion","tad"};
        String[] feminineExceptions = {"noche","piel","gente","clase","cama","coma","mama","imagen","nieve","mano","foto","carcel","parte","flor","moto","radio","mano"};
        String[] masculine = {"l", "o", "n", "e", "r","s","ma","ta","te","or"};
        String[] masculineExceptions = {"clima","cometa","problema","camion","corazon","planeta","dia","lapiz","sofa","camion","corazon","mapa"};

        boolean gender = false;
        String Title = "";
        // Example: "reunion" matches "on" and gives "Nueva Reunión". "problema" matches "a", but
        // the exception "problema" turns it into "Nuevo".
        for (String value : feminine) {
            if (SinAcentos.endsWith(value)) {
                gender = true;
                Title = suffix + "a " + typeLabel;
                for (String exception : masculineExceptions) {
                    if (SinAcentos.endsWith(exception)) {
                        Title = suffix + "o " + typeLabel;
                        break;
                    }
                }
                break;
            }
        }

        // The masculine list is checked only when no feminine ending matched. "evento" gives
        // "Nuevo evento", but "foto" is a feminine exception and gives "Nueva foto". A label
        // matching neither list gives an empty title.
        if (!gender) {
            for (String value : masculine) {
                if (SinAcentos.endsWith(value)) {
                    Title = suffix + "o " + typeLabel;
                    for (String exception : feminineExceptions) {
                        if (SinAcentos.endsWith(exception)) {
                            Title = suffix + "a " + typeLabel;
                            break;
                        }
                    }
                    break;
                }
            }
        }

        return Title;
    }

    /**
     * actionnn 1 checks every reminder field. Any other value, with a notificationInfo, checks
     * only the fields that differ from that stored notification. The first failing check returns
     * its message. An empty string means the reminder passed.
     */
    public String validateReminder(int actionnn, NotificationInfo notificationInfo) {
        appPedidos.currentMethod = "frmActividad.ValidaNot()";
        Cursor actividad = null;
        Cursor cursor2 = null;

        try {
            if (Debug.isDebuggerConnected()) {
                Debug.waitForDebugger();
            }

            // Only the first TMPNOT row is used: column 1 is the priority, column 2 is the notice
            // date, and "per" is the period.
            cursor2 = db.rawQuery2("SELECT * FROM TMPNOT");
            String priority;
            String notifiedDate;
            String period;
            Date notifiedTime;
            Date date2;
            Date date3;
            String notError;
            // If there is no reminder row, there is nothing to check, so the reminder passes.
            if (!cursor2.moveToFirst()) {
                notError = "";
                return notError;
            }
            priority = cursor2.getString(1).trim();
            notifiedDate = cursor2.getString(2).trim();
            period = cursor2.getString(cursor2.getColumnIndex("per")).trim();
            // The untrimmed date text is parsed here, and the same raw text is later used in the
            // activity-date queries.
            notifiedTime = AppComponents.dialogs.parseDate(cursor2.getString(2));
            date2 = new Date();
            // The lower limit is the current time minus 24 hours. So a notice set one hour ago is
            // still accepted, and one set 25 hours ago is rejected.
            date3 = new Date(date2.getTime() - (24 * 60 * 60 * 1000));
            Date compareDate = date3;

            // A field that is unchanged skips its check even when it is empty. With actionnn other
            // than 1 and a null notificationInfo, both branches are skipped and only the
            // activity-date checks run.
            if (actionnn != 1 && notificationInfo != null) {
                if (!notificationInfo.getPriority().trim().equals(priority) && priority.equals("")) {
                    notError = "Seleccione la prioridad";
                    return notError;
                } else if (!notificationInfo.getNotifiedDate().trim().equals(notifiedDate) && notifiedDate.equals("")) {
                    notError = "Introduzca la Fecha y Hora de Aviso";
                    return notError;
                } else if (!notificationInfo.getNotifiedDate().trim().equals(notifiedDate) && !notifiedDate.equals("") && notifiedTime.compareTo(compareDate) == -1) {
                    notError = "La Fecha y Hora de aviso tiene que ser mayor al día y hora actual del sistema";
                    return notError;
                } else if (!String.valueOf(notificationInfo.getPeriod()).trim().equals(period) && period.equals("")) {
                    notError = "La periodicidad debe de estar del rango 0 a 99";
                    return notError;
                } else if (!String.valueOf(notificationInfo.getPeriod()).trim().equals(period) && !period.equals("")) {
                    try {
                        int periodVal = Integer.parseInt(period);
                        if (periodVal < 0 || periodVal > 99) {
                            notError = "La periodicidad debe de estar del rango 0 a 99";
                            return notError;
                        }
                    } catch (Exception exception) {
                        notError = "El valor de periodicidad no es numérico";
                        return notError;
                    }
                }
            } else if (actionnn == 1) {
                if (priority.equals("")) {
                    notError = "Seleccione la prioridad";
                    return notError;
                } else if (notifiedDate.equals("")) {
                    notError = "Introduzca la Fecha y Hora de Aviso";
                    return notError;
                } else if (period.equals("")) {
                    notError = "La periodicidad debe de estar del rango 0 a 99";
                    return notError;
                }

                if (!period.equals("")) {
                    try {
                        int periodVal = Integer.parseInt(period);
                        if (periodVal < 0 || periodVal > 99) {
                            notError = "La periodicidad debe de estar del rango 0 a 99";
                            return notError;
                        }
                    } catch (Exception exception) {
                        notError = "El valor de periodicidad no es numérico";
                        return notError;
                    }
                }

                // The past-date check is skipped when the period is 0. Example: period "5" with a
                // notice two days old returns the error, but period "0" with the same date passes.
                if (Integer.parseInt(period) != 0 && !notifiedDate.equals("") && notifiedTime.compareTo(compareDate) == -1) {
                    notError = "La Fecha y Hora de aviso tiene que ser mayor al día y hora actual del sistema";
                    return notError;
                }
            }

            try {
                // Without a "tipo" extra, only the reminder fields above are checked.
                if (this.extras == null || this.extras.getString("tipo") == null) {
                    notError = "";
                    return notError;
                }

                if (this.extras.getString("tipo").equals("cit")) {
                    // Any row in the activity table whose start date is at or before the notice
                    // date rejects the reminder. The notice must come before the activity. The
                    // same rule applies to email, call and task below, each with its own table and
                    // date column.
                    actividad = db.rawQuery2("SELECT * FROM TMPCIT WHERE fecini <= '" + cursor2.getString(2) + "'");
                    if (actividad.moveToFirst()) {
                        notError = "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Inicio de la Cita";
                        return notError;
                    }
                }

                if (this.extras.getString("tipo").equals("mail")) {
                    //Correos
                    actividad = db.rawQuery2("SELECT * FROM TMPEMAIL WHERE fec <= '" + cursor2.getString(2) + "'");
                    if (actividad.moveToFirst()) {
                        notError = "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Email";
                        return notError;
                    }
                }

                if (this.extras.getString("tipo").equals("call")) {
                    //Llamada
                    actividad = db.rawQuery2("SELECT * FROM TMPCALL WHERE fec <= '" + cursor2.getString(2) + "'");
                    if (actividad.moveToFirst()) {
                        notError = "La Fecha y Hora de Aviso debe ser Menor a la Fecha de la Llamada";
                        return notError;
                    }
                }

                if (this.extras.getString("tipo").equals("task")) {
                    //Tarea
                    actividad = taskDb.queryCursor("SELECT * FROM TMPTSK WHERE fecini <= '" + cursor2.getString(2) + "'");
                    if (actividad.moveToFirst()) {
                        notError = "La Fecha y Hora de Aviso debe ser Menor a la Fecha de Inicio de la Tarea";
                        return notError;
                    }
                }

                notError = "";
                return notError;
            } catch (Exception exc) {
                Timber.e(exc);
                return "";
            } finally {
                // At most one query runs, because "tipo" matches a single branch. The finally
                // blocks close the cursors even after an early return.
                if (actividad != null) {
                    actividad.close();
                }

                db.refresh();
            }
        } catch (Exception exception) {
            // Any other failure is logged, and the reminder is treated as valid.
            Timber.e(exception);
            return "";
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }

            db.refresh();
        }
    }
}
