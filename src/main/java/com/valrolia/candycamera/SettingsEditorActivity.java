/*
 * A settings screen built from R.xml.preferences; the framework saves each change to the app's
 * default shared preferences as the user makes it.
 */
package com.valrolia.candycamera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that SettingsReader reads.
 */
public class SettingsEditorActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
