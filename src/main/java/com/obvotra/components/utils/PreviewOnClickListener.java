/*
 * Plays an audio preview on click. The constructor creates the player and sets the source. The
 * first click starts async preparation, and the prepared callback starts playback. Later clicks
 * start it again only when it is not already playing.
 */
package com.obvotra.components.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

/**Listener to play a preview whenever you click. **/
public class PreviewOnClickListener implements View.OnClickListener {

    private MediaPlayer mp = null;
    /**
     * Set only inside the prepared callback, so clicks made while preparation is running call
     * prepareAsync again; any exception from that is caught and logged.
     */
    private boolean prepared = false;
    private String audio_preview;

    public PreviewOnClickListener(String preview) {
        audio_preview = preview;
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();

            }
        });

        try {
            // A bad source is only logged; later prepare attempts then fail and are logged as
            // well.
            mp.setDataSource(audio_preview);
        } catch (Exception e) {
            Utils.log_printStackTrace(e);
        }
    }

    @Override
    public void onClick(View v) {

        if (!prepared) {
            try {
                mp.prepareAsync();
            } catch (Exception e) {Utils.log_printStackTrace(e);}
        }else if (!mp.isPlaying()){
            mp.start();
        }

    }

}
