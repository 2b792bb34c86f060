/*
 * Inflates the podcast_preferences XML into this fragment's preference screen when the support
 * library creates it. The preferences and their keys are defined in that resource.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Shows the podcast preferences: the default play mode. */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
