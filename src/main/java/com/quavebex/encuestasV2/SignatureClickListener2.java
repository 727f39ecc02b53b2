/*
 * Signature question handler. It logs an analytics event and records on the survey which image
 * view and question the signature belongs to. When at least 100 MB are free, it starts the Firma
 * activity with the target file name in the "mscPollSignatureFilename" extra. startActivity is
 * used rather than startActivityForResult, so no request code comes back to this listener.
 */
package com.quavebex.encuestasV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import corp.msc.pro.R;

class SignatureClickListener2 implements View.OnClickListener {
    SignatureClickListener2(frmEncuestaVertical survey, ImageView imageView, int itemIndex, String filename){
        this.survey = survey;
        this.imageView = imageView;
        this.itemIndex = itemIndex;
        this.filename = filename;
    }
    final frmEncuestaVertical survey;
    final ImageView imageView;
    final int itemIndex;
    final String filename;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.eventParams = new Bundle();
        survey.eventParams.putString("module_id", "dynamics_forms");
        survey.eventParams.putString("view_type", "vertical_view_type");
        survey.eventParams.putString("question_type", "firm_question");
        survey.analyticsLogger.logEvent(survey.getApplicationContext(), "add_item", survey.eventParams);

        // Set before the space check, so even when the low-memory toast shows, the survey's
        // signature view and current question already point at this question.
        survey.signatureView = imageView;
        survey.currentQuestionId = itemIndex;

        if (FileManager.getFreeSpaceMb() < 100) {
            survey.showToast2(survey.getString(R.string.poll_memory_low_message));
        }
        else {
            Intent intent = new Intent(survey, Firma.class);
            Bundle bundle = new Bundle();
            bundle.putString("mscPollSignatureFilename", filename);

            intent.putExtras(bundle);
            survey.startActivity(intent);
        }
    }
}
