/*
 * Checks that MainActivity's two store buttons start an ACTION_VIEW intent. The intent carries a
 * market: link when an activity handling that scheme is installed, and the matching web address
 * otherwise. The store activity is registered on the shadow package manager only in the test that
 * needs it.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Uri clickAndGetUri(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity returns and removes the intent, so each click is read on its own.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void storeButtonsOpenTheStoreWhenItIsInstalled() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        // The filter matches market: links in the default category, so an implicit view intent can
        // resolve to the registered activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);

        MainActivity activity = launch();
        assertEquals("market://details?id=com.misavio.laguBTSkorea.BTSkorea",
                clickAndGetUri(activity, R.id.market_222144).toString());
        assertEquals("market://developer?id=Misavio", clickAndGetUri(activity, R.id.market_222145).toString());
    }

    @Test
    public void storeButtonsFallBackToTheWebPage() {
        // With no store registered, nothing handles market: links, and both buttons fall back to
        // play.google.com addresses.
        MainActivity activity = launch();
        assertEquals("http://play.google.com/store/apps/details?id=com.misavio.laguBTSkorea.BTSkorea",
                clickAndGetUri(activity, R.id.market_222144).toString());
        assertEquals("http://play.google.com/store/apps/developer?id=Misavio",
                clickAndGetUri(activity, R.id.market_222145).toString());
    }
}
