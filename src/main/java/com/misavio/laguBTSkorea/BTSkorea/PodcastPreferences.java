/*
 * Shows podcast preferences by placing PodcastPreferencesFragment in this activity's layout under
 * a toolbar whose up button closes the screen. Also provides getDefaultPlayMode, which reads the
 * saved play mode from the default shared preferences, and notifies AdHelper when the activity
 * stops.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Displays podcast preferences
 */

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /** returns the current default play mode selected by the user - must be passed a valid Context */
    public static PlayerType getDefaultPlayMode(Context context){
        // STREAM is returned when the preferences are null or the key is absent.
        PlayerType defaultPlayMode = PlayerType.STREAM;
        SharedPreferences s = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if(s != null) {
            // The stored string must be the name of a PlayerType constant, because valueOf throws
            // otherwise.
            defaultPlayMode = PlayerType.valueOf(s.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment is placed into podcast_pref_content on every create, replacing whatever is
        // already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; without it, the action bar setup below runs only if the theme
        // provides one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity, and the item is still passed on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }
}
