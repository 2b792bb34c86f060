/*
 * Holds no ad state: setupAds only hides the given banner layout and skips a null one, while
 * refresh, onActivityStopped and onInterstitialFinished do nothing, so callers may call them at
 * any point.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: banners stay hidden and no ad is loaded
 * or shown.
 */
public class AdHelper {
    /** Hides the screen's banner area. */
    public static void setupAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialFinished() {
    }
}
