/*
 * Timer task for playback progress on an Audio screen. Each run is posted to the UI thread, where
 * it advances a minutes:seconds clock kept in the screen's playPosition and playState fields and
 * shows it as "Reproduciendo: mm:ss". Once the elapsed seconds pass totalDuration, it cancels the
 * timer, resets the clock and shows the total length.
 */
package com.quavebex.encuestasV2;

import com.quavebex.corp.orders.appPedidos;

import java.util.TimerTask;

class PlaybackTimerTask extends TimerTask {
    PlaybackTimerTask(Audio audio, int totalTime)
    {
        this.audio = audio;
        this.totalDuration = totalTime;
    }
    final Audio audio;
    final int totalDuration;

    @Override
    public void run()
    {
        // TimerTask runs on the timer's background thread, and views may only be changed on the UI
        // thread, hence runOnUiThread.
        audio.runOnUiThread(
            new Runnable() {
                public void run() {
                    appPedidos.currentMethod = "Audio.TimeUp.run()";
                    // When playState reaches 60, playPosition goes up by one and playState
                    // restarts at 0.
                    if (audio.playState == 60) {
                        ++audio.playPosition;
                        audio.playState = 0;
                    }

                    audio.durationText.setText(new StringBuilder("Reproduciendo: ").append(String.format("%02d", audio.playPosition)).append(":").append(String.format("%02d", audio.playState)).toString());
                    ++audio.playState;

                    // Elapsed seconds are playPosition * 60 + playState. With totalDuration 90,
                    // the stop comes when playPosition is 1 and playState is 31, since 91 > 90.
                    if (audio.playPosition * 60 + audio.playState > totalDuration) {
                        audio.playTimer.cancel();
                        audio.playState = 1;
                        audio.playPosition = 0;
                        // totalDuration is in seconds here: 90 gives 1 minute and 30 seconds,
                        // shown as "Duración: 01:30".
                        int minutes = totalDuration * 1000 / 60000;
                        int seconds = totalDuration * 1000 / 1000 % 60;
                        audio.durationText.setText(new StringBuilder("Duraci\u00f3n: ").append(String.format("%02d:%02d", minutes, seconds)).toString());
                    }
                }
            }
        );
    }
}
