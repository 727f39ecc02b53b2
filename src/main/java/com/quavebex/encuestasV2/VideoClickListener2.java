/*
 * Opens the Video activity for a survey attachment on click. It hides the keyboard, builds the
 * path from the form's attachmentFolder plus the record's subject, marks the file as a
 * non-editable attachment, and starts the activity for a result.
 */
package com.quavebex.encuestasV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavebex.encuestasV2.model.VisitRecord;

/**
 * Listens clicks for video files.
 */
class VideoClickListener2 implements android.view.View.OnClickListener {
    final VisitRecord item;
    final frmEncuesta encuesta;

    VideoClickListener2(final frmEncuesta _encuesta, final VisitRecord _item) {
        this.encuesta = _encuesta;
        this.item = _item;
    }

    @Override
    public void onClick(View view) {
        encuesta.ocultarTeclado();
        Intent intent = new Intent(encuesta, Video.class);
        Bundle bundle = new Bundle();
        bundle.putString("mscPollVideoFilename", encuesta.attachmentFolder + item.subject);
        bundle.putBoolean("mscPollMediaFileEditable", false);
        bundle.putBoolean("mscPollMediaFileAttachment", true);
        intent.putExtras(bundle);
        // Request code 2 here, while the audio listener uses 1.
        encuesta.startActivityForResult(intent, 2);
    }
}
