package com.lannotra.suara.air.mp3.offline;

import android.os.AsyncTask;

/**
 * The common base of the cancellable track-info tasks, so a screen keeps any of them in one field.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
