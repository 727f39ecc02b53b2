/*
 * Countdown that drives a recording on an Audio screen. Each tick rewrites the screen's duration
 * label with the seconds left, and when time runs out it stops the recording and then calls
 * finishRecordingTime, in that order.
 */
package com.quavebex.encuestasV2;

import android.os.CountDownTimer;

import com.quavebex.corp.orders.appPedidos;

class AudioCountdownTimer extends CountDownTimer {
    AudioCountdownTimer(Audio audioActivity, long totalTime, long intervalTime) {
        super(totalTime, intervalTime);
        this.audio = audioActivity;
    }

    final Audio audio;

    @Override
    public void onTick(long millisUntilFinished)
    {
        appPedidos.currentMethod = "Audio.Contador.CountDownTimer.onTick(long millisUntilFinished)";
        // Shows whole seconds left, zero-padded to two digits: 5000 ms gives "05" and 65000 ms
        // gives "65".
        audio.durationText.setText(new StringBuilder("Tiempo: ").append(String.format("%02d", millisUntilFinished / 1000)).toString());
    }

    @Override
    public void onFinish()
    {
        audio.stopRecording();
        audio.finishRecordingTime();
    }
}
