/*
 * Handles Apply in the settings dialog. It logs the event, stores the format chosen by the
 * checkboxes and closes the dialog. When send pending is checked, it either asks for confirmation
 * listing the missing files or starts a load that sends pending surveys.
 */
package com.quavebex.encuestasV2.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.encuestasV2.PollUtils;

import corp.msc.pro.R;

import app.sync.remote.SurveySyncService;

class PollConfigAcceptListener implements View.OnClickListener {
    final FormListFragment fragment;

    PollConfigAcceptListener(FormListFragment formListFragment) {
        this.fragment = formListFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.analyticsParams = new Bundle();
        this.fragment.analyticsParams.putString("module_id", "dynamics_forms");
        this.fragment.analyticsLogger.logEvent(this.fragment.getContext(), "confirmation_accept", this.fragment.analyticsParams);
        // onClick keeps exactly one format box checked, so this choice matches what the dialog
        // shows.
        if (this.fragment.chkHorizontal.isChecked()) {
            PollUtils.saveFormat(this.fragment.context.getApplicationContext(), "mscPollConfigHorizontal");
        } else {
            PollUtils.saveFormat(this.fragment.context.getApplicationContext(), "mscPollConfigVertical");
        }
        try {
            this.fragment.dialog.dismiss();
        } catch (Exception e) {
            appPedidos.currentMethod = this.fragment.tracePrefix + "editConfiguration()";
        }
        // countMissingFiles returns text describing the missing files. Non-empty text opens a
        // confirmation whose first action is the send-all label that handleActionSelected matches.
        // Empty text sends right away with loadPolls(false, false), without overwrite.
        if (this.fragment.chkSendPending.isChecked()) {
            SurveySyncService surveySyncService = new SurveySyncService((appPedidos) this.fragment.context.getApplicationContext());
            String missingFiles = surveySyncService.countMissingFiles(this.fragment.context.getApplicationContext(), 0);
            if (!TextUtils.isEmpty(missingFiles)) {
                String[] actions = new String[]{this.fragment.getString(R.string.poll_action_send_all), this.fragment.getString(R.string.poll_action_cancel)};
                // Parts are joined with br tags because showConfirmDialog renders the message as
                // HTML.
                missingFiles = this.fragment.getString(R.string.poll_no_files_message) + ":<br />" + missingFiles;
                this.fragment.showConfirmDialog(this.fragment.getString(R.string.poll_config_title), missingFiles + "<br /><br />" + this.fragment.getString(R.string.poll_no_files_confirm), actions);
            } else {
                this.fragment.loadPolls(false, false);
            }
        }
    }
}
