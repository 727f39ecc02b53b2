package com.quavebex.encuestasV2;

import com.quavebex.corp.orders.appPedidos;

import java.util.TimerTask;

/**
 * Video player timer task.
 */
class PlayerTask extends TimerTask {
    final Video video;

    final int limit;

    PlayerTask(final Video _video, final int _limit)
    {
        this.video = _video;
        this.limit = _limit;
    }

    @Override
    public void run()
    {
        // The tick comes from a timer thread, so the UI work is posted to the UI thread.
        video.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appPedidos.currentMethod = "Video.ContReproductor.TimeReproductor.run()";
                // Seeks before incrementing. Starting from 0 with limit 5, positions 0 through 5
                // are shown and the timer is cancelled on the sixth tick.
                video.setTextoDuracion(video.playbackSeconds);
                // Increase one second to the current position
                video.playbackSeconds++;

                // If the video has finished, cancel the timer
                if (video.playbackSeconds > limit) {
                    video.playTimer.cancel();
                }
            }});
    }
}
