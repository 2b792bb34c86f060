/*
 * Runs a caller-supplied action around an interstitial ad, at the moment chosen by the subclass's
 * ShowTiming: before showing, after showing, on close, or on close or failure. The show method
 * stores the action, runs it at any point its timing or a failed show calls for, and calls
 * AdHelper.onInterstitialFinished. The onClosed and onFailed methods, which subclasses call when
 * the ad reports back, run any action still pending. Separately, one static broadcast receiver
 * listens for playback state changes and captures the current AudioItem. All static fields are
 * shared by every subclass.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Provides a consistent, minimal way to show a supported interstitial ad.
 */
public abstract class InterstitialHelperBase {
    static Context appContext;
    private Runnable pendingAction;

    static boolean adLoaded;
    /**
     * While set, the next Paused broadcast stores its item in currentItem and clears this flag, so
     * only one item is captured per request.
     */
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;

    boolean enabled = true;

    static void registerReceiver(Context context) {
        // Guards against a second registration: while a receiver is held, later calls do nothing
        // until unregisterReceiver clears it.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioServiceReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if(audioServiceReceiver != null) {
            try {
                context.unregisterReceiver(audioServiceReceiver);
            } catch(IllegalArgumentException e) {
                //report exception but continue on
                e.printStackTrace();
            }

            //the receiver is cleared whether or not the unregister call was successful
            audioServiceReceiver = null;
        }
    }

    private static AudioServiceReceiver audioServiceReceiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            if ((intent == null) || !"com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
            String audioState = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATE");
            // The state extra must hold the exact name of a PlaybackState constant, because
            // valueOf throws on null or unknown names.
            switch(AudioService.PlaybackState.valueOf(audioState)) {
                case Paused:
                    if(awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.misavio.laguBTSkorea.BTSkorea.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected abstract boolean isReady();

    protected abstract void loadAd();

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract ShowTiming getShowTiming();

    private void runPendingAction() {
        if(pendingAction != null) {
            // The action is cleared after it runs, so later calls in the same show, onClosed or
            // onFailed cycle find nothing to run, and the action runs at most once.
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Show the ad, and return the result of showAd
    public final boolean show(Activity activity, Runnable action) {
        boolean showingAd;
        pendingAction = action;
        if(getShowTiming() == ShowTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }

        showingAd = showAd(activity);

        // A failed show runs the action at once whatever the timing, so it is not left waiting for
        // a close that will never come.
        if(!showingAd || (getShowTiming() == ShowTiming.RUN_AFTER_SHOWING)) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }

        return showingAd;
    }

    protected void onReset() {}

    protected final void onClosed() {
        if ((getShowTiming() == ShowTiming.RUN_ON_CLOSED) ||
            (getShowTiming() == ShowTiming.RUN_ON_CLOSED_OR_FAILED)) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    protected final void onFailed() {
        // Under RUN_ON_CLOSED, a failure does not run the action; only RUN_ON_CLOSED_OR_FAILED
        // does.
        if (getShowTiming() == ShowTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }
}
