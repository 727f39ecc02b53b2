/*
 * Opens the Audio activity for a survey attachment when clicked. It hides the form's keyboard,
 * passes the record's subject as the file name with the file marked as a non-editable attachment,
 * and starts the activity for a result with request code 1.
 */
package com.quavebex.encuestasV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavebex.encuestasV2.model.VisitRecord;

/**
 * Listens clicks for audio files.
 */
class AudioClickListener implements android.view.View.OnClickListener {
    final VisitRecord item;
    final frmEncuesta encuesta;

    AudioClickListener(final frmEncuesta _encuesta, final VisitRecord _item) {
        this.encuesta = _encuesta;
        this.item = _item;
    }

    @Override
    public void onClick(View view) {
        encuesta.ocultarTeclado();
        Intent intent = new Intent(encuesta, Audio.class);
        Bundle bundle = new Bundle();
        // Unlike the video listener, the subject is passed as is, with no attachment folder
        // prefixed.
        bundle.putString("mscPollAudioFilename", item.subject);
        bundle.putBoolean("mscPollMediaFileEditable", false);
        bundle.putBoolean("mscPollMediaFileAttachment", true);
        intent.putExtras(bundle);
        encuesta.startActivityForResult(intent, 1);
    }
}
