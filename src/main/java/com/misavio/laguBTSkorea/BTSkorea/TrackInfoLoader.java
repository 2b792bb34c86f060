package com.misavio.laguBTSkorea.BTSkorea;

import android.os.AsyncTask;

/** A track-info lookup that runs off the main thread and answers its callback on it. */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
