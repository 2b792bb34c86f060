/*
 * Follows the path from the launcher's options menu to the preferences screen and back. The menu
 * item must start PodcastPreferences, whose fragment holds a DEFAULT_PLAY_MODE list. A value
 * chosen there must be what getDefaultPlayMode later returns through the launcher's own context.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void optionsMenuOpensThePreferencesAndTheChoiceIsReturned() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any choice is stored the default is STREAM, so this check has to come before the
        // preference is set.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(launcher));

        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.options_menu_preferences));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        // The started intent is reused to build the screen, as the system would deliver it.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertNotNull(playMode);
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());

        // setValue persists the enum name. getDefaultPlayMode then reads it through another
        // activity's context, which shows both sides use the same store.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(launcher));
    }
}
