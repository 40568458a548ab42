/*
 * Dialog fragment that lists notes, payees or payers stored in ExpensoDB, depending on the
 * NOTE_PAYEE_PAYER argument (-1 notes, 0 payee, any other value payer). newInstance stores that
 * value and COME_FROM in the arguments, and onCreateView opens the database and builds the title,
 * progress bar and add-note bar. Each reload runs showNotesListAsync: doInBackground fills
 * noteArrList through getAllNotesFromDB, then onPostExecute rebuilds the rows on the UI thread
 * through getNoteListRow. Adding a note, deleting one and resuming the fragment all trigger a
 * reload. Tapping a row returns its text and COME_FROM to the host activity through
 * OnDataPassNotes, then closes the dialog.
 */
package com.zenberia.expmngr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NotesFragment extends DialogFragment {
	
	LinearLayout noteRowLay;
	/**
	 * Opened in onCreateView, or in onResume if still missing, and closed in onDestroy.
	 */
	ExpensoDB mDbHelper;
	/**
	 * Written by the background load and read by getNoteListRow after that load finishes.
	 */
	ArrayList<NoteDataHolder> noteArrList;
	EditText addNoteET;
	ProgressBar progressBar;
	View rootView;
	int notePayeePayer = -1;
	
	/**
	 * comeFrom is not used for display; it is only handed back to the host in passData so the host
	 * can tell which caller asked.
	 */
	public static NotesFragment newInstance(int note_payee_payer, int comeFrom) {
		NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        args.putInt("NOTE_PAYEE_PAYER", note_payee_payer);
        args.putInt("COME_FROM", comeFrom);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.category_list, container, false);
        GlobalConfig.settings = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        mDbHelper = new ExpensoDB(getActivity());
		mDbHelper.open();
		noteArrList = new ArrayList<NoteDataHolder>();
		 RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.catListLay);
		 // The progress bar is created in code, centred in a 100×100 box, and stays hidden until a
		 // load starts in onPreExecute.
		 progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
		 params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar,params);
		progressBar.setVisibility(View.GONE);
		noteRowLay = (LinearLayout)rootView.findViewById(R.id.cat_row);
    	TextView titleText = (TextView) rootView.findViewById(R.id.title);
    	// If the key is absent, the value falls back to -1, which shows notes.
    	notePayeePayer = getArguments().getInt("NOTE_PAYEE_PAYER", -1);
    	if(notePayeePayer == -1) {
    		titleText.setText(getString(R.string.notes));
    	} else if(notePayeePayer == 0) {
    		titleText.setText(getString(R.string.payee));
    	} else {
    		titleText.setText(getString(R.string.payer));
    	}
    	RelativeLayout bottomLay = (RelativeLayout) rootView.findViewById(R.id.bottomLay);
    	bottomLay.setVisibility(View.VISIBLE);
    	
    	ImageButton addButton = (ImageButton)rootView.findViewById(R.id.addBtn);
    	addButton.setVisibility(View.GONE);
    	addNoteET = (EditText) rootView.findViewById(R.id.noteET);
    	ImageButton addNoteBtn = (ImageButton)rootView.findViewById(R.id.addNoteBtn);
    	addNoteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String noteStr = addNoteET.getText().toString().trim();
				// Trimming first means input made only of spaces is ignored rather than saved as
				// an empty note.
				if(noteStr != null && !noteStr.equals("")) {
					mDbHelper.addNote(noteStr, notePayeePayer);
					// Reloads the list after the insert; doInBackground ignores the string
					// argument.
					new showNotesListAsync().execute(new String[]{""});
					addNoteET.setText("");
				}
			}
		});
        return rootView;
    }
	@Override
	public void onResume() {
		super.onResume();
		// Normally onCreateView has already opened the helper, so this only creates one if it is
		// missing.
		if(mDbHelper == null) {
        	mDbHelper = new ExpensoDB(getActivity());
        	mDbHelper.open();
        }
		// Reloading on every resume keeps the list in step with changes made while the fragment
		// was not in front.
		new showNotesListAsync().execute(new String[]{""});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper != null) {
			mDbHelper.close();
		}
	}

	class showNotesListAsync extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... aurl) {
			try {
				// Exceptions are caught and printed so that onPostExecute still runs, hides the
				// progress bar and shows whatever noteArrList holds.
				getAllNotesFromDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String unused) {
            // Rebuilds the views on the UI thread after the background fill has finished.
            getNoteListRow();
			progressBar.setVisibility(View.GONE);
		}
	}
	private void getAllNotesFromDB() {
		// Clearing first means repeated loads replace the list instead of appending duplicates.
		noteArrList.clear();
		Cursor cr = mDbHelper.fetchAllNotes(notePayeePayer);
		// A null or empty cursor leaves the list empty, so getNoteListRow builds no rows.
		if(cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				NoteDataHolder data = new NoteDataHolder();
		    	data.setNoteId(cr.getString(cr.getColumnIndexOrThrow("notey_id")));
		    	data.setNoteText(cr.getString(cr.getColumnIndexOrThrow("note_text")));
		    	noteArrList.add(data);
			}
		}
		if(cr != null) {
			cr.close();
		}		
	}
	private void getNoteListRow() {
		// Removes the previous rows and dividers so that each reload shows only the current list.
		noteRowLay.removeAllViews();
		for(int i=0; i<noteArrList.size(); i++) {
			final View listrowView = LayoutInflater.from(getActivity()).inflate(
					R.layout.category_row, null);
			TextView noteTV = (TextView)listrowView.findViewById(R.id.text);
			listrowView.findViewById(R.id.colorView).setVisibility(View.GONE);
			final ImageButton deleteBtn = (ImageButton)listrowView.findViewById(R.id.deleteBtn);
			deleteBtn.setVisibility(View.VISIBLE);
			noteTV.setText(noteArrList.get(i).getNoteText());
			// Each row stores its own holder as its tag, so the click handlers below read the id
			// and text from the view.
			listrowView.setTag(noteArrList.get(i));
			noteRowLay.addView(listrowView);
			
			View hRow = new View(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,1);
			hRow.setLayoutParams(params);
			hRow.setPadding(15, 5, 15, 5);
			hRow.setBackgroundColor(Color.LTGRAY);
			noteRowLay.addView(hRow);
			
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NoteDataHolder data = (NoteDataHolder) listrowView.getTag();
					// Deletes by the stored id and then reloads, so the row disappears only after
					// the database has changed.
					mDbHelper.deleteNote(data.getNoteId());
					new showNotesListAsync().execute(new String[]{""});
				}
			});
			listrowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NoteDataHolder data = (NoteDataHolder) listrowView.getTag();
					// COME_FROM is read from the arguments when the row is clicked; if the key is
					// absent, getInt returns 0.
					passData(data.getNoteText(), getArguments().getInt("COME_FROM"));
					dismiss();
				}
			});
		}
	}
	class NoteDataHolder {
		String noteId;
		String noteText;
		public String getNoteId() {
			return noteId;
		}
		public void setNoteId(String noteId) {
			this.noteId = noteId;
		}
		public String getNoteText() {
			return noteText;
		}
		public void setNoteText(String noteText) {
			this.noteText = noteText;
		}
	}
	
	  @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		  Dialog dialog = super.onCreateDialog(savedInstanceState);

		  // Removes the dialog's title bar; the window feature must be requested before the
		  // dialog's content is set.
		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		  return dialog;
	    }

    OnDataPassNotes dataPasser;
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDataPassNotes; otherwise this cast throws
		// ClassCastException when the fragment attaches.
		dataPasser = (OnDataPassNotes) activity;
	}
    /**
     * Callback through which the host receives the chosen text together with the caller code.
     */
    public interface OnDataPassNotes {
        public void onDataPassForNotes(String data, int comeFrom);
    }
    public void passData(String dataStr, int comeFrom) {
        dataPasser.onDataPassForNotes(dataStr, comeFrom);
    }
}
