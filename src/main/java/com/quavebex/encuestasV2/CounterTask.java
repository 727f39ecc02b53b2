package com.quavebex.encuestasV2;

import com.quavebex.corp.orders.appPedidos;

import java.util.TimerTask;

/**
 * Timer task that counts the seconds while recording video.
 */
class CounterTask extends TimerTask {
    final Video video;

    CounterTask(final Video _video) {
        this.video = _video;
    }

    @Override
    public void run() {
        // Timer tasks run on a background thread, so the seek and the stop are posted to the UI
        // thread.
        video.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appPedidos.currentMethod = "Video.Contador.TimeRec.run()";
                // Counting stops at 30. That value is shown once, then the timer is cancelled, so
                // recordSeconds never goes above 30.
                video.setTextoDuracion(video.recordSeconds);
                // If the maximum time is reached, stop recording
                if (video.recordSeconds == 30) {
                    video.recordTimer.cancel();
                    video.stopRecording();
                }
                else {
                    video.recordSeconds++;
                }
            }});
    }
}
