package com.mivilor.client.facetones.util;

import android.media.MediaPlayer;

import com.mivilor.shared.Log;

import java.io.File;

/**
 * Deletes the clip that failed to play, so it is not offered again.
 */
public class MediaDeleter implements MediaPlayer.OnErrorListener {
    private final File file;

    public MediaDeleter(File file) {
        this.file = file;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.log("ERROR", "playback error " + what + "/" + extra + ", deleting " + file);
        file.delete();
        return true;
    }
}
