/*
 * A Runnable that removes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lannotra.suara.air.mp3.offline;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio493506 owner;

    UnableToGetInfoTask(Audio493506 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
