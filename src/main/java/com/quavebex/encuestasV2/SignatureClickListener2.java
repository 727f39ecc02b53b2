package com.quavebex.encuestasV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Opens the signature capture screen for one question, after recording which image view and
 * question index should receive the signature.
 */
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
        survey.analyticsParams = new Bundle();
        survey.analyticsParams.putString("module_id", "dynamics_forms");
        survey.analyticsParams.putString("view_type", "vertical_view_type");
        survey.analyticsParams.putString("question_type", "firm_question");
        survey.analytics.logEvent(survey.getApplicationContext(), "add_item", survey.analyticsParams);

        // These fields are set before the space check, so they change even when the capture screen
        // is not opened.
        survey.signatureView = imageView;
        survey.pendingQuestionId = itemIndex;

        // Below 100 MB free, only the no-space alert is shown and the capture screen is not
        // started.
        if (FileManager.getFreeSpaceMb() < 100) {
            survey.showNoSpaceAlert();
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
