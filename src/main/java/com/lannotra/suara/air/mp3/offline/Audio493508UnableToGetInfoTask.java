/*
 * A Runnable that dismisses dialog 3 on the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.lannotra.suara.air.mp3.offline;

import android.widget.Toast;

final class Audio493508UnableToGetInfoTask implements Runnable {
    final Audio493508 audio;

    Audio493508UnableToGetInfoTask(Audio493508 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
