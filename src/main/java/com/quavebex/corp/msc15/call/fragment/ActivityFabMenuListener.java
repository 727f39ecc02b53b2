/*
 * Drives the floating speed-dial menu for an appointment held by AppointmentFragment.
 * onPrepareMenu adds four items with fixed ids (900, 1000, 1100, 1200) and hides them all. It then
 * shows a subset chosen by the status code stored under "est" in the owner's extras, and for some
 * statuses it also toggles the in-progress view or disables the form fields. onMenuItemSelected
 * routes the chosen id. Start and finish validate the appointment, check a restriction and then
 * run the owner's start or finish task. Cancel asks for confirmation first, and commitments opens
 * a separate screen that carries the appointment's identifiers.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.corp.msc.fabspeeddial.MenuListenerAdapter;
import com.google.android.material.internal.NavigationMenu;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.actividades.Activity.frmCompromisos;
import com.quavebex.corp.msc15.actions.ActivityAction;
import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.actions.NotificationRestriction;
import com.quavebex.corp.msc15.actions.ScreenId;
import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.msc15.modulemenu.Section;

import corp.msc.pro.R;

class ActivityFabMenuListener extends MenuListenerAdapter {
    /**
     * The fragment whose extras, views, labels, database and inner task classes both callbacks
     * read and act on.
     */
    final AppointmentFragment owner;

    ActivityFabMenuListener(AppointmentFragment owner) {
        this.owner = owner;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onPrepareMenu(NavigationMenu menu)
    {
        // Items are added on every prepare call with fixed ids that onMenuItemSelected switches
        // on, so the ids here and in that switch must stay in step.
        menu.add(0, 900, 1, "Iniciar" ).setIcon( R.drawable.ic_play_arrow_white_24dp );
        menu.add(0, 1000, 1, "Finalizar" ).setIcon( R.drawable.ic_stop_white_24dp );
        menu.add(0, 1100, 1, "Anular" ).setIcon( R.drawable.ic_block_white_24dp );
        menu.add(0, 1200, 1, "Compromisos" ).setIcon( R.drawable.ic_description_white_24dp );

        // Hiding everything first means a status that sets no visibility below, such as ordinal 3
        // or the default branch, ends with no items shown.
        menu.findItem(900).setVisible(false);
        menu.findItem(1000).setVisible(false);
        menu.findItem(1100).setVisible(false);
        menu.findItem(1200).setVisible(false);

        // The status is the integer passed in the owner's extras under "est"; the same value is
        // forwarded to the commitments screen.
        ActivityStatus actStat = ActivityStatus.fromCode(owner.extras.getInt("est"));

        // Cases follow the declaration order of ActivityStatus.
        switch (actStat.ordinal()) {
            // Ordinal 0 shows nothing and also hides the in-progress view.
            case 0:
                menu.findItem(900).setVisible(false);
                menu.findItem(1000).setVisible(false);
                menu.findItem(1100).setVisible(false);
                menu.findItem(1200).setVisible(false);
                owner.activity.inProgressView.setVisibility(View.GONE);
                break;
            // Ordinal 1 offers start and cancel only.
            case 1:
                menu.findItem(900).setVisible(true);
                menu.findItem(1000).setVisible(false);
                menu.findItem(1100).setVisible(true);
                menu.findItem(1200).setVisible(false);
                break;
            // Ordinals 2 and 6 offer only commitments and lock the form fields.
            case 2:
            case 6:
                menu.findItem(900).setVisible(false);
                menu.findItem(1000).setVisible(false);
                menu.findItem(1100).setVisible(false);
                menu.findItem(1200).setVisible(true);
                owner.disableFields();
                break;
            // Ordinal 3 keeps every item hidden, hides the in-progress view and locks the fields.
            case 3:
                owner.activity.inProgressView.setVisibility(View.GONE);
                owner.disableFields();
                break;
            // Ordinal 4 offers finish and commitments and shows the in-progress view.
            case 4:
                menu.findItem(900).setVisible(false);
                menu.findItem(1000).setVisible(true);
                menu.findItem(1100).setVisible(false);
                menu.findItem(1200).setVisible(true);
                owner.activity.inProgressView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem)
    {
        switch( menuItem.getItemId() ){
            case 1000: // Finalizar
                // A non-empty result from validateAppointment is the error text to show, and an
                // empty one means the checks passed; the start path differs by passing true as the
                // second flag.
                String valId = owner.validateAppointment(false, false, "Finalizar");

                if( valId.length() > 0 ){
                    AppComponents.dialogs.showMsgboxInflater(valId, owner.context, owner.getActivity().getLayoutInflater());
                    return false;
                }else{

                    // The restriction check has three outcomes: "Exito" runs the finish task at
                    // once; the ConRestriccion_ConNotificacion name shows the restriction message
                    // with a null listener, so no task is started here; any other result shows the
                    // message with a listener that runs the finish task when invoked.
                    String mRestriccion = AppComponents.dialogs.validateRestriction(owner.app, owner.extras.getInt("idu"),
                            owner.idContacto, Section.Visitas, ActivityAction.Realizar  );

                    if( mRestriccion.equals("Exito")) {
                        owner.new FinishAppointmentTask().execute();
                    } else if( !mRestriccion.equals( NotificationRestriction.ConRestriccion_ConNotificacion.name() )){
                        View.OnClickListener listener = v -> owner.new FinishAppointmentTask().execute();
                        FragmentActivity activity = owner.getActivity();
                        owner.labels.getLblCuenta();
                        AppComponents.dialogs.showRestrictionMessage(activity, listener, false );
                    } else {
                        FragmentActivity activity = owner.getActivity();
                        owner.labels.getLblCuenta();
                        AppComponents.dialogs.showRestrictionMessage(activity, null, true);
                    }

                }
                break;

            case 1100: // Anular

                // appPedidos.currentMethod is a shared static string; the start, cancel and
                // commitments branches each overwrite it with their own handler name.
                appPedidos.currentMethod = "frmActividad.tvAnular.setOnClickListener.onClick(View v)";

                /* A L E R T   D I A L O G*/

                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            owner.new CancelAppointmentTask().execute();
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
                // The question embeds the owner's visitaLabel, and both buttons share the one
                // listener above.
                builder.setMessage("Desea anular esta " + owner.visitaLabel + "?").setPositiveButton("S\u00ed", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                break;

            case 1200: // Compromisos

                appPedidos.currentMethod = "frmActividad.btnNotas.setOnClickListener.onClick(View v)";

                owner.logEvent( "show_activity_compromises" );
                // The new screen receives the appointment id, the mobile id, the current status
                // and fixed module ids for the Visitas section and the commitments screen; it is
                // started from the fragment.
                Bundle args = new Bundle();
                Intent frmCompromisos = new Intent(owner.context, frmCompromisos.class);

                int idModulo = Section.Visitas.getCode();
                int subModulo = ScreenId.FrmCitasCompromiso.getCode();

                args.putInt("_id", owner.citaId);
                args.putString("IdMovil", owner.idMovil);
                args.putInt("est", owner.extras.getInt("est"));

                args.putString("nombreModulo", "Compromisos" );
                args.putInt("idModulo", idModulo);
                args.putInt("subModulo", subModulo);

                frmCompromisos.putExtras(args);
                owner.startActivity(frmCompromisos);
                break;

            case 900: // Iniciar

                appPedidos.currentMethod = "frmActividad.tvIniciar.setOnClickListener.onClick(View v)";

                // Passing true as the second flag is what separates start validation from finish
                // validation.
                String validationMessage = owner.validateAppointment(false, true, "Iniciar");
                // A non-empty date from getStartedEventDate means another event is already
                // started; its message replaces whatever validation returned, so starting is
                // refused while that event exists.
                String mOtraFecha = owner.database.getStartedEventDate();
                if( !mOtraFecha.equals("")){
                    validationMessage = "Ya existe un evento de tipo " + owner.visitaLabel + " en estado inicado en la fecha " +
                            AppComponents.dialogs.formatDateTimeDisplay(mOtraFecha);
                }

                if( validationMessage.length() > 0 ){
                    AppComponents.dialogs.showMsgboxInflater(validationMessage, owner.context, owner.getActivity().getLayoutInflater());
                    return false;
                }else{
                    // Same three-way restriction handling as Finalizar, but running StartAppointmentTask.
                    String restrictionMessage = AppComponents.dialogs.validateRestriction(owner.app, owner.extras.getInt("idu"), owner.idContacto,
                            Section.Visitas, ActivityAction.Iniciar );
                    if( restrictionMessage.equals("Exito")) {
                        owner.new StartAppointmentTask().execute();
                    } else if(!restrictionMessage.equals(NotificationRestriction.ConRestriccion_ConNotificacion.name() )){
                        View.OnClickListener listener = view -> owner.new StartAppointmentTask().execute();
                        FragmentActivity activity = owner.getActivity();
                        owner.labels.getLblCuenta();
                        AppComponents.dialogs.showRestrictionMessage(activity, listener, false );
                    } else {
                        FragmentActivity activity = owner.getActivity();
                        owner.labels.getLblCuenta();
                        AppComponents.dialogs.showRestrictionMessage(activity, null, true);
                    }
                }
                break;

            default:
                // Unknown ids report false; each handled id reports true, including cancel, whose
                // prompt is still unanswered at that point.
                return false;
        }

        return true;
    }
}
