/*
 * Callers choose whether the action runs around showing, waits for the ad to close, or also runs
 * when it fails to show.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** When an interstitial's pending action runs, relative to the ad being shown. */
public enum ShowTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
