package com.zenberia.expmngr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Lists the payees (0), payers (1) or notes (-1) given by NOTE_PAYEE_PAYER, with NotesFragment shown
 * in the screen, where they are added and deleted.
 */
public class ManageNotes extends AppCompatActivity implements NotesFragment.OnDataPassNotes {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		if(savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					NotesFragment.newInstance(getIntent().getIntExtra("NOTE_PAYEE_PAYER", -1), 0)).commit();
		}
	}

	// A tapped row closes the fragment, so the screen closes with it.
	@Override
	public void onDataPassForNotes(String data, int comeFrom) {
		finish();
	}
}
