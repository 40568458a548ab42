/*
 * Shows the settings fragment full screen with the action bar hidden, after pointing
 * GlobalConfig.settings at the private "myPref" preferences.
 */
package com.zenberia.expmngr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: hosts SettingsFragment, a framework PreferenceFragment.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		// On recreation the framework restores the fragment, so it is put in only on a fresh
		// start.
		if(savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
