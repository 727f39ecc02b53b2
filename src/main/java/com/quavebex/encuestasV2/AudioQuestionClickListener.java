/*
 * Click handler for an audio question on the vertical survey. It logs an analytics event, then
 * points the survey's shared audio fields (image view, duration and date labels, file name and
 * question id) at this question. After that it opens the recorder only when at least 100 MB are
 * free and the microphone permission is granted. Otherwise it shows a low-memory toast or asks for
 * the permission. Because these fields live on the survey, a click on another audio question
 * overwrites them.
 */
package com.quavebex.encuestasV2;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.permission.PermissionManager;

import corp.msc.pro.R;

class AudioQuestionClickListener implements View.OnClickListener {
    AudioQuestionClickListener(frmEncuestaVertical survey, ImageView imageView, TextView durationTxtview, TextView dateTxtview, boolean fileExists, int id){
        this.survey = survey;
        this.imageView = imageView;
        this.durationTxtview = durationTxtview;
        this.dateTxtview = dateTxtview;
        this.fileExists = fileExists;
        this.id = id;
        // The survey's file name is captured when the listener is built, so a question with an
        // existing file later reuses that name, not whatever the survey holds at click time.
        this.storedFileName = survey.audioFileName;
    }
    final frmEncuestaVertical survey;
    final ImageView imageView;
    final TextView durationTxtview;
    final TextView dateTxtview;
    final boolean fileExists;
    final int id;
    final String storedFileName;

    @Override
    public void onClick(View v) {
        //*** Analytics ********************************************************
        survey.eventParams = new Bundle();
        survey.eventParams.putString("module_id", "dynamics_forms");
        survey.eventParams.putString("view_type", "vertical_view_type");
        survey.eventParams.putString("question_type", "audio_question");
        survey.analyticsLogger.logEvent(survey.getApplicationContext(), "add_item", survey.eventParams);

        // From here on the survey's shared audio fields refer to this question's views, replacing
        // those of any audio question clicked before.
        survey.audioView = imageView;
        survey.tvAudioDuration = durationTxtview;
        survey.tvAudioDate = dateTxtview;

        // A question that already has a recording reuses its own file name; only one without a
        // file gets a new .mp3 name built from the user id.
        if (!fileExists) {
            survey.audioFileName = AppComponents.dialogs.buildBackupName(survey.userId, ".mp3");
        } else {
            survey.audioFileName = storedFileName;
        }
        survey.currentQuestionId = id;
        survey.ignoreMediaResult = false;

        // Space is checked before permission, so with less than 100 MB free no permission request
        // is made.
        if (FileManager.getFreeSpaceMb() < 100) {
            survey.showToast2(survey.getString(R.string.poll_memory_low_message));
        }
        else {
            if (PermissionManager.getInstance(survey).isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                survey.openAudioRecorder();
            }
            else {
                survey.requestMicrophonePermission();
            }
        }
    }
}
