package com.quavebex.corp.orders;

import android.content.Context;

import app.db.FinishedGcmCommandDao;
import app.db.GcmCommandDao;

import com.quavebex.corp.msc15.modulemenu.Section;
import com.quavebex.entidades.CompletedGcmTask;
import com.quavebex.entidades.GcmCommand;

import java.util.ArrayList;

/**
 * Runs the sync for each pending GCM command by its type and drops commands that succeed.
 */
public class SyncRunner2 {
    private Context mContext;

    public SyncRunner2(Context context){
        mContext = context;
    }

    public void runPendingSync(){
        //Sincroniza los Comandos Pendientes por Notificaciones GCM
        final appPedidos app = (appPedidos) mContext.getApplicationContext();
        int diasSync = DataRetentionPrefs.getInstance(mContext).getRecorridoDays();

        final ArrayList<GcmCommand> commands = app.getGcmCommandDao().getPendingCommands();

        SyncRunner syncRunner = new SyncRunner(mContext.getApplicationContext());
        for (GcmCommand command : commands) {
            // Each command is marked processing before its sync and set back to pending if the
            // sync fails.
            app.getGcmCommandDao().markSent(command);
            boolean success = true;
            // Types 1, 2, 3, 5 and 7 map to appointments, contacts, tasks, accounts and unread
            // commands, and 4 to products. Any other type leaves success true, so it is neither
            // recorded nor set back to pending.
            switch (command.getTypeId()) {
                case 1: {
                    if (syncRunner.activitiesCheck()) {
                        recordCommand(command, app, diasSync);
                        AppComponents.broadcasts.sendModuloRefresh(mContext);
                        success = true;// delete original
                    } else {
                        success = false; //keep
                    }
                    break;
                }

                case 2: {
                    if (AppComponents.sync.sendActivities(app.getCurrentUser().getId(), mContext)) {
                        recordCommand(command, app, diasSync);
                        AppComponents.broadcasts.sendModuloRefresh(mContext);
                        success = true;// delete original
                    } else {
                        success = false; //keep
                    }
                    break;
                }

                case 3: {
                    if (syncRunner.syncTasks()) {
                        recordCommand(command, app, diasSync);
                        AppComponents.broadcasts.sendModuloRefresh(mContext);
                        success = true;// delete original
                    } else {
                        success = false; //keep
                    }
                    break;
                }
                case 4: {
                    boolean vSuccess = false;
                    appPedidos.currentMethod = "clsInfoSincroniza.Productos()";
                    // When the products section is not enabled, vSuccess stays false and the
                    // command goes back to pending.
                    if(syncRunner.enabledSections.contains(Section.Productos))
                            try {
                                AppComponents.dialogs.syncProducts(syncRunner.app, syncRunner);
                                vSuccess=true;
                            }
                            catch (Exception e)
                            {
                                // The exception is swallowed after resetting the error reporter,
                                // and the command is kept.
                                AppComponents.errorReporter.reset();
                            }

                    if (vSuccess) {
                        recordCommand(command, app, diasSync);
                        AppComponents.broadcasts.sendModuloRefresh(mContext);
                        success = true;// delete original
                    }
                    else{
                        success = false; //keep
                    }
                    break;
                }
                case 5: {
                    if (syncRunner.syncAccountRecords(1)) {
                        recordCommand(command, app, diasSync);
                        AppComponents.broadcasts.sendModuloRefresh(mContext);
                        success = true;// delete original
                    } else {
                        success = false; //keep
                    }
                    break;
                }
                case 7: {
                    // Type 7 sends no module refresh.
                    if (app.getLocationService().fetchInterrogations(0, app.getCurrentUser().getId(), app)) {
                        recordCommand(command, app, diasSync);
                        success = true;// delete original
                    } else {
                        success = false; //keep
                    }
                    break;
                }
            }

            if(!success) {
                app.getGcmCommandDao().markPending(command);
            }
        }

        AppComponents.dialogs.updateWidget(mContext);

        // The refresh is sent whenever any command was pending, whether or not its sync succeeded.
        if(commands.size()>0){
            AppComponents.broadcasts.sendPrincipalRefresh(mContext);
        }

    }


    /**
     * Stores a completed copy, unsent, before the original is acknowledged and deleted. It then
     * purges "MstComandos/" files for that type using diasSync.
     */
    private void recordCommand(GcmCommand mComando, appPedidos app, int diasSync){
        GcmCommandDao gcmComandDao = app.getGcmCommandDao();
        CompletedGcmTask completedTask = new CompletedGcmTask();
        completedTask.setTypeCommandId(mComando.getTypeId());
        completedTask.setCommandId(mComando.getCommandId());
        completedTask.setSentToServer(0);
        completedTask.setSending(0);
        completedTask.setDate(mComando.getDate());
        new FinishedGcmCommandDao(mContext.getApplicationContext()).insertFinished(completedTask);

        gcmComandDao.markAcknowledged(mComando);
        gcmComandDao.deleteCommand(mComando);

        app.purgeOldFiles(diasSync, String.valueOf(mComando.getTypeId()),"MstComandos/");

    }
}
