package com.quavebex.corp.orders;

import timber.log.Timber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.quavebex.entidades.ContactInfo;
import com.quavebex.util.MscUtils;

import java.util.Date;

/**
 * Confirms the date and time dialog for frmTareaInfo. It writes the picked moment into the owner's
 * repository, service and inputs: from the start field, as the start with the end an hour later;
 * from the end field, as the end alone.
 */
class DateTimeConfirmListener implements View.OnClickListener {


    final DatePicker datePicker;
    final AlertDialog dialog;
    final TimePicker timePicker;
    final frmTareaInfo owner;
    final boolean isStart;

    DateTimeConfirmListener(frmTareaInfo frmtareainfo, boolean isStart, DatePicker datepicker, TimePicker timepicker, AlertDialog alertdialog) {
        super();

        owner = frmtareainfo;
        this.isStart = isStart;
        datePicker = datepicker;
        timePicker = timepicker;
        dialog = alertdialog;
    }

    public void onClick(View view) {
        ContactInfo contactinfo;
        try {
            this.datePicker.requestFocus();
            this.timePicker.requestFocus();
            // Date takes the year minus 1900 and a 0-based month, which matches DatePicker's month
            // directly. Seconds are set to 0.
            contactinfo = MscUtils.buildDateStrings(new Date(this.datePicker.getYear() - 1900, this.datePicker.getMonth(), this.datePicker.getDayOfMonth(), timePicker.getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue(), 0), true);
            if (isStart) {
                owner.taskRepo.setTempStart(contactinfo.getMobile());
                owner.taskRepo.setTempEnd(contactinfo.getAddress());
                owner.taskService.setTmpNoticeDate(contactinfo.getPhone());
                owner.txtFecIni.setText(contactinfo.getName());
                owner.txtFecFin.setText(contactinfo.getEmail());
            } else {
                owner.taskRepo.setTempEnd(contactinfo.getMobile());
                owner.txtFecFin.setText(contactinfo.getName());
            }
            // If any earlier step throws, the dialog stays open.
            this.dialog.dismiss();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
