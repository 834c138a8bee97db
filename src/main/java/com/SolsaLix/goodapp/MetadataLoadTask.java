package com.SolsaLix.goodapp;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread. A screen keeps the running one so that it can
 * cancel it; a cancelled lookup answers nothing.
 */
abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
