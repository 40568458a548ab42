/*
 * Builds the app's settings screen in code and keeps each preference item in step with the shared
 * GlobalConfig.settings store. onCreate loads resource arrays, opens the database helper and
 * builds the hierarchy. Click and change listeners either write a key at once or open a dialog
 * whose choice is committed and echoed into the item's summary. The default-account item starts
 * AccountActivity for a result, which onActivityResult stores and onResume reconciles. Backup and
 * restore go through a permission check, folder creation and an AsyncTask that closes the database
 * helper, copies the database file to or from the Backups folder, then reopens the helper.
 */
package com.zenberia.expmngr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenberia.expmngr.Permissions.FileAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Every setting is read and written through GlobalConfig.settings, which onCreate assigns before
 * building any preference, so all listeners and dialogs here depend on onCreate having run first.
 */
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Request code that links the startActivityForResult call in the default-account listener to
	 * the matching case in onActivityResult.
	 */
	private final static int GET_ACC_REQUEST = 1;
	/**
	 * Values stored under "BUDGET_VAL"; they equal the item positions of the weekly, monthly and
	 * yearly array built in showDialogForBudget, which is why the dialog can store its item index
	 * directly.
	 */
	private final static int BUDGET_WEEKLY = 0;
	private final static int BUDGET_MONTHLY = 1;
	private final static int BUDGET_YEARLY = 2;
	
	/**
	 * Parallel to the R.array.currency_option list shown in showDialogForCurrencyList: the chosen
	 * position indexes both arrays, so the two resources must keep the same order and length.
	 */
	String[] currencysymbolArr;
	/**
	 * Set by createFoldersInSD to the Backups folder under external storage.
	 */
	File backupDir;
	/**
	 * Created hidden in onCreate; both AsyncTasks show it in onPreExecute and hide it in
	 * onPostExecute.
	 */
	ProgressBar progressBar;
	/**
	 * Opened in onCreate, closed around each file copy so the database file is not held open,
	 * reopened afterwards, and closed and nulled in onDestroy.
	 */
	ExpensoDB mDbHelper;
	
	Permissions permission;
	CheckBoxPreference defaultAccPref;
	Preference dayOfWeekPref;
	Preference iconShapePref;
	Preference keepNoOfBackupPref;
	Preference showBudgetPref;
	
	/**
	 * Day names indexed by the stored "firstDayOfWeek" value, which is always written as a
	 * position in this same array.
	 */
	String[] weekFullStr;
	/**
	 * Labels for the backup-count dialog; the chosen position is stored and
	 * GlobalConfig.getNumberOfBackupVal turns it into a count, or -1 for unlimited.
	 */
	String[] numberOfBackupArr;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		// The progress bar, settings handle, arrays, permission helper and database must exist
		// before createPreferenceHierarchy runs, since it reads them while building summaries.
		super.onCreate(savedInstanceState);
		
		RelativeLayout rl = new RelativeLayout(getActivity()); 
	    // Large-style spinner sized 100 by 100 and centred in the layout; it stays GONE until a
	    // backup or restore task starts.
	    progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
	    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(100, 100);
	    layout.addRule(RelativeLayout.CENTER_IN_PARENT);
	    
	    rl.addView(progressBar, layout); // 100 is width and 100 is height of spinner
	    progressBar.setVisibility(View.GONE);
		
	    // Stores the private "myPref" preferences in the shared GlobalConfig field that every
	    // handler in this class reads and writes.
	    GlobalConfig.settings = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
	    
	    currencysymbolArr = getResources().getStringArray(R.array.currency_symbol_arr);
	    weekFullStr = getResources().getStringArray(R.array.weekFullStr);
	    numberOfBackupArr = getResources().getStringArray(R.array.numberOfBackupToKeep);
	    
	    permission = new Permissions(getActivity());
	    
	    // The helper is opened here and paired with close in onDestroy; the async tasks
	    // temporarily close and reopen it.
	    mDbHelper = new ExpensoDB(getActivity());
	    mDbHelper.open();
	    
	    // Load Settings (UI) views
	    setPreferenceScreen(createPreferenceHierarchy());
		
		
	} // onCreate
	
	/**
	 * Creates the views for the preference screen. It is called
	 * from onCreate.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		// CREATE ROOT LEVEL
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		// #---------------------------------------------------------#
		// GENERAL OPTIONS 
		// #---------------------------------------------------------#
		PreferenceCategory generalCat = new PreferenceCategory(getActivity());
		// General category holds icon shape, first day of week, hide-closed-accounts and budget
		// period.
		generalCat.setTitle(getString(R.string.gen_settings));
		root.addPreference(generalCat);
		
		// Icon shape Preference (Circle or Square)
		iconShapePref = new Preference(getActivity());
		iconShapePref.setKey("kIconShape");
		iconShapePref.setTitle(getString(R.string.select_icon_shape));
		// A missing "ICON_SHAPE_CIRCLE" key counts as true, so a fresh install shows Circle.
		if(GlobalConfig.settings.getBoolean("ICON_SHAPE_CIRCLE", true)) {
			iconShapePref.setSummary(getString(R.string.circle));
		} else {
			iconShapePref.setSummary(getString(R.string.square));
		}
		generalCat.addPreference(iconShapePref);
		iconShapePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialogForIconShape();
				
				return true;
			}
			
		});
		
		// First Day of Week Preference
		dayOfWeekPref = new Preference(getActivity());
		dayOfWeekPref.setKey("kDayOfWeekPref");
		dayOfWeekPref.setTitle(getString(R.string.first_day_of_week));
		// A missing "firstDayOfWeek" key gives index 0, the first entry of weekFullStr.
		dayOfWeekPref.setSummary(weekFullStr[GlobalConfig.settings.getInt("firstDayOfWeek", 0)]);
		generalCat.addPreference(dayOfWeekPref);
		dayOfWeekPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialogForDayOfWeek();
				
				return true;
			}
			
		});
		
		// "Hide Closed Account" option
		CheckBoxPreference closedAccPref = new CheckBoxPreference(getActivity());
		closedAccPref.setKey("kClosedAcc");
		closedAccPref.setTitle(getString(R.string.hide_closed_accounts));
		generalCat.addPreference(closedAccPref);
		
		// The checkbox is set from "HIDE_CLOSED_ACCOUNT" itself, so its state and the key stay in
		// step across visits.
		if(GlobalConfig.settings.getBoolean("HIDE_CLOSED_ACCOUNT", false))
			closedAccPref.setChecked(true);
		else
			closedAccPref.setChecked(false);
			
		closedAccPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue arrives as a Boolean object; toString and parseBoolean turn it back
				// into the primitive stored under "HIDE_CLOSED_ACCOUNT".
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putBoolean("HIDE_CLOSED_ACCOUNT", Boolean.parseBoolean(newValue.toString()));
				edit.commit();
				 
				return true;
			}
		});
		
		// "Show Budget" option
		showBudgetPref = new Preference(getActivity());
		showBudgetPref.setTitle(getString(R.string.budget));
		// The summary comes from getBudgetSummary so it reads the stored period the same way after
		// the budget dialog changes it.
		showBudgetPref.setSummary(getBudgetSummary());
		
		generalCat.addPreference(showBudgetPref);
		showBudgetPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialogForBudget();		
				
				return true;
			}
		});
		
		// #---------------------------------------------------------#
		// DEFAULT VALUES
		// #---------------------------------------------------------#
		PreferenceCategory defaultCat = new PreferenceCategory(getActivity());
		defaultCat.setTitle(getString(R.string.defaults));
		root.addPreference(defaultCat);

		defaultAccPref = new CheckBoxPreference(getActivity());
		defaultAccPref.setKey("kDefaultAccPref");
		defaultAccPref.setTitle(getString(R.string.default_acc));
		// Shows the stored account name, or the "select account" text when no default has been
		// chosen.
		defaultAccPref.setSummary(GlobalConfig.settings.getString("DEFAULT_ACC_NAME",getString(R.string.select_acc)));
		defaultCat.addPreference(defaultAccPref);
		
		// This initial state is overwritten in onResume from "DEFAULT_ACC_ID", which is the value
		// that decides whether the box ends up checked.
		if(GlobalConfig.settings.getBoolean("IS_ACC_SETUP", false))
			defaultAccPref.setChecked(true);
		else
			defaultAccPref.setChecked(false);
		
		defaultAccPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putBoolean("IS_ACC_SETUP", Boolean.parseBoolean(newValue.toString()));

				// Checking opens AccountActivity in dialog mode and waits for onActivityResult to
				// supply the account; unchecking resets the ID to -1 and the stored name so
				// onResume will keep the box cleared. Both branches share one commit below.
				if(Boolean.parseBoolean(newValue.toString())) {
					Intent accIntent = new Intent(SettingsFragment.this.getActivity(), AccountActivity.class);
					accIntent.putExtra("FROM_TRANSACTION", true);
					accIntent.putExtra("SHOW_DIALOG_MODE", true);
					// If the user returns without choosing, "DEFAULT_ACC_ID" stays -1 and onResume
					// unchecks the box and sets "IS_ACC_SETUP" back to false.
					startActivityForResult(accIntent,GET_ACC_REQUEST);
				} else {
					// Clear DEFAULT value of account details
					edit.putInt("DEFAULT_ACC_ID", -1);
					edit.putString("DEFAULT_ACC_NAME",getString(R.string.account));
					defaultAccPref.setSummary(getString(R.string.select_acc));
				}
				
				edit.commit();
				return true;
			}
		});
		
		// "Default isCleared" Preference (if will transaction be cleared or not)
		CheckBoxPreference clearedTransPref = new CheckBoxPreference(getActivity());
		clearedTransPref.setKey("kDefaultClrPref");
		clearedTransPref.setTitle(getString(R.string.cleared));
		defaultCat.addPreference(clearedTransPref);
		
		if(GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false))
			clearedTransPref.setChecked(true);
		else
			clearedTransPref.setChecked(false);
		
		clearedTransPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putBoolean("DEFAULT_IS_CLEARED", Boolean.parseBoolean(newValue.toString()));
				edit.commit();
				return true;
			}
		});
		
		// #---------------------------------------------------------#
		// CURRENCY OPTIONS 
		// #---------------------------------------------------------#
		PreferenceCategory currCat = new PreferenceCategory(getActivity());
		currCat.setTitle(getResources().getString(R.string.currency));
		root.addPreference(currCat);

		// get phone's currency
		Currency c = Currency.getInstance(Locale.getDefault());
		
		// "Use currency of Region" Preference
		CheckBoxPreference defaultCurrPref = new CheckBoxPreference(getActivity());
		defaultCurrPref.setKey("kDefaultCurrency");
		defaultCurrPref.setTitle(getResources().getString(R.string.use_phone_currency));
		// Appends the code of the currency for Locale.getDefault(), so the summary names the
		// region currency that applies while the box is checked.
		defaultCurrPref.setSummary(getResources().getString(R.string.use_phone_default_currency) + " " + c.getCurrencyCode());
		currCat.addPreference(defaultCurrPref);
		
		// "CurrencyIndex" equal to -1 means the region currency is used; any other value is a
		// position picked in showDialogForCurrencyList.
		if(GlobalConfig.settings.getInt("CurrencyIndex", -1) == -1)
			defaultCurrPref.setChecked(true);
		else 
			defaultCurrPref.setChecked(false);
		
		// "Set Currency Manually" Preference
		Preference currencyPref = new Preference(getActivity());
		currencyPref.setKey("kCurrency");
		currencyPref.setTitle(getResources().getString(R.string.set_currency_manually));
		currencyPref.setSummary(getResources().getString(R.string.set_currency_manually_summary));
		currCat.addPreference(currencyPref);
		
		// The manual currency item is enabled exactly when the region checkbox is cleared, and the
		// change listener below keeps it that way.
		if(GlobalConfig.settings.getInt("CurrencyIndex", -1) == -1)
			currencyPref.setEnabled(false);
		else
			currencyPref.setEnabled(true);
		
		// #---------------------------------------------------------#
		// BACKUP/RESTORE OPTIONS 
		// #---------------------------------------------------------#
		PreferenceCategory backupRestoreCat = new PreferenceCategory(getActivity());
		backupRestoreCat.setTitle(getString(R.string.backup_restore));
		root.addPreference(backupRestoreCat);
		
		// Backup DB TO SDCard Preference
		Preference backupPref = new Preference(getActivity());
		backupPref.setKey("kbackup");
		backupPref.setTitle(getString(R.string.backup_db));
		backupRestoreCat.addPreference(backupPref);
		
		backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Storage readiness is checked before asking for permission, so a missing card
				// gives a toast and no permission prompt.
				if (GlobalConfig.isExternalStorageReady())
					performWithPermissions(FileAction.WRITE);
				else 
					Toast.makeText(getActivity(), getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
				
				return true;
			}
		});
		
		Preference restorePref = new Preference(getActivity());
		restorePref.setKey("kbackup");
		restorePref.setTitle(getString(R.string.restore_db));
		backupRestoreCat.addPreference(restorePref);
		
		
		restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (GlobalConfig.isExternalStorageReady())
					performWithPermissions(FileAction.READ);
				else
					Toast.makeText(getActivity(), getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();

				return true;
			}
		});
		
		// Keep no. of Backup to Keep Preference
		int val = GlobalConfig.getNumberOfBackupVal();
		
		// The summary shows "unlimited" when getNumberOfBackupVal gives -1 and the count
		// otherwise; showDialogForNumberOfBackup uses the same rule after each change.
		keepNoOfBackupPref = new Preference(getActivity());
		keepNoOfBackupPref.setKey("kNoOfBackup");
		keepNoOfBackupPref.setTitle(getString(R.string.keep_no_of_backup));
		
		if(val == -1) {
			keepNoOfBackupPref.setSummary(getString(R.string.unlimited));
		} else {
			keepNoOfBackupPref.setSummary(getString(R.string.keep_no_of_backup_summary) + " : " + val);
		}
		
		backupRestoreCat.addPreference(keepNoOfBackupPref);
		keepNoOfBackupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialogForNumberOfBackup();
				
				return true;
			}
		});
		
		
		// Use Currency of region
		defaultCurrPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
								
								@Override
								public boolean onPreferenceChange(Preference preference, Object newValue) {
									// Checking resets "CurrencyIndex" to -1 and clears the custom
									// symbol. Unchecking writes nothing and only enables the
									// manual item, so the stored index stays -1 until a currency
									// is picked and the box shows checked again on the next visit.
									if(Boolean.parseBoolean(newValue.toString())) {
										SharedPreferences.Editor edit = GlobalConfig.settings.edit();
										edit.putInt("CurrencyIndex", -1);
										edit.putString("CustomCurrencySymbol", "");
										edit.commit();
									}
									
									// Keeps the manual item disabled while the region currency is
									// on.
									currencyPref.setEnabled(!Boolean.parseBoolean(newValue.toString()));
									
									return true;
								}
							});
		
		// Set Currency Manually
		currencyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialogForCurrencyList();
				
				return true;
			}
		});
		
		return root;
		
	}
	
	
	/**
	 * Single-choice currency list whose OK button commits the checked position and its symbol;
	 * Cancel and dismissal change nothing.
	 */
	private void showDialogForCurrencyList() {
		String[] currencyCodeArr = getResources().getStringArray(R.array.currency_option);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// An initial index of -1 means no row starts checked, which is the region-currency case.
		builder.setSingleChoiceItems(currencyCodeArr, GlobalConfig.settings.getInt("CurrencyIndex", -1), null)
			   .setCancelable(true)
			   .setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The checked position is read from the dialog's list at OK time; with
							// no row checked it is negative and nothing is saved.
							int val = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							// nothing selected
							if(val < 0) {
								return;
							}
							
							SharedPreferences.Editor edit = GlobalConfig.settings.edit();
							edit.putInt("CurrencyIndex", val);
							// Example: picking row 3 stores "CurrencyIndex" = 3 and the symbol at
							// currencysymbolArr[3].
							edit.putString("CustomCurrencySymbol", currencysymbolArr[val]);
							edit.commit();
													
						}
					}
			   )
			   .setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}
			   );
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Tapping a day saves its position and updates the summary at once; there is no confirm step.
	 */
	private void showDialogForDayOfWeek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true)
			   .setItems(weekFullStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The item index doubles as the stored value, so onCreate can index
						// weekFullStr with it on the next visit.
						dayOfWeekPref.setSummary(weekFullStr[id]);
						
						SharedPreferences.Editor edit = GlobalConfig.settings.edit();
						edit.putInt("firstDayOfWeek", id);
						edit.commit();
					}
				})
		   .setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}
		);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// User selects shape of icon while displayed
	private void showDialogForIconShape() {
		// Position 0 is Circle and 1 is Square; the click handler relies on this order.
		String[] option = {getString(R.string.circle), getString(R.string.square)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.select_icon_shape))
			   .setCancelable(true)
			   .setItems(option, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor edit = GlobalConfig.settings.edit();
						
						// Any index other than 0 is treated as Square.
						if(id == 0) {
							edit.putBoolean("ICON_SHAPE_CIRCLE", true);
							iconShapePref.setSummary(getString(R.string.circle));
						} else {
							edit.putBoolean("ICON_SHAPE_CIRCLE", false);
							iconShapePref.setSummary(getString(R.string.square));
						}
						
						edit.commit();
					}
			    })
			    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
			    });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Stores the tapped position under "NumberOfBackupToKeep" and rebuilds the summary from the
	 * converted count.
	 */
	private void showDialogForNumberOfBackup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(numberOfBackupArr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				// The raw list position is stored; the count shown is whatever
				// GlobalConfig.getNumberOfBackupVal derives from it.
				edit.putInt("NumberOfBackupToKeep", id);
				edit.commit();
				
				// Reading back through GlobalConfig after commit keeps the summary consistent with
				// what the backup pruning in keepNoOfBackupFiles uses.
				int numberOfFile = GlobalConfig.getNumberOfBackupVal();
				
				if(numberOfFile == -1) {
					keepNoOfBackupPref.setSummary(getString(R.string.unlimited));
				} else {
					keepNoOfBackupPref.setSummary(getString(R.string.keep_no_of_backup_summary) + " : " + numberOfFile);
				}
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		}
		);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Item order weekly, monthly, yearly matches BUDGET_WEEKLY, BUDGET_MONTHLY and BUDGET_YEARLY,
	 * so the tapped index is stored as is.
	 */
	private void showDialogForBudget() {
		String arr[] = {getString(R.string.weekly), getString(R.string.monthly), getString(R.string.yearly)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(arr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putInt("BUDGET_VAL", id);
				edit.commit();
				
				showBudgetPref.setSummary(getBudgetSummary());
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		}
		);
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Builds the budget summary text with the period in parentheses.
	 */
	private String getBudgetSummary() {
		String str = getString(R.string.monthly);
		
		// A missing key defaults to monthly; an out-of-range stored value hits default and keeps
		// the monthly text set above.
		switch(GlobalConfig.settings.getInt("BUDGET_VAL", BUDGET_MONTHLY)) {
			case BUDGET_WEEKLY: 
				str = getString(R.string.weekly);
				break;
			case BUDGET_MONTHLY: 
				str = getString(R.string.monthly);
				break;
			case BUDGET_YEARLY: 
				str = getString(R.string.yearly);
				break;
			default: break;
		}
		
		return getString(R.string.budget_summary) + " (" + str + ")";
	}

	protected void moveToCursor() {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The null check lets onDestroy run safely if a task already reopened or replaced the
		// helper; nulling it makes a later onPostExecute create a new one.
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs after returning from AccountActivity, once the result has been stored, and derives
		// both the checkbox and "IS_ACC_SETUP" from "DEFAULT_ACC_ID"; -1 means no default account.
		if(GlobalConfig.settings.getInt("DEFAULT_ACC_ID",-1) == -1) {
			defaultAccPref.setChecked(false);
			defaultAccPref.setSummary(getString(R.string.select_acc));
			SharedPreferences.Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("IS_ACC_SETUP", false);
			edit.commit();
		} else {
			defaultAccPref.setChecked(true);
			SharedPreferences.Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("IS_ACC_SETUP", true);
			edit.commit();
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case GET_ACC_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					SharedPreferences.Editor edit = GlobalConfig.settings.edit();					 
					// Stores the account ID, name and colour returned by AccountActivity; a
					// missing "ACC_ID" extra stores -1, which onResume then treats as no account.
					edit.putInt("DEFAULT_ACC_ID",(data.getIntExtra("ACC_ID", -1)));
					edit.putString("DEFAULT_ACC_NAME",data.getStringExtra("ACC_NAME"));
					edit.putString("DEFAULT_ACC_COLOR",data.getStringExtra("ACC_COLOR"));
					edit.commit();
					
					defaultAccPref.setSummary(data.getStringExtra("ACC_NAME"));
					
				} 
					 
				break;
			
			default:
				break;
		}
	}
	
	/****
	 *  Copies the file inFileName to outFileName
	 */
	private boolean copyDBFile(String inFileName, String outFileName) throws IOException {
        // Stays false unless every read, write and close succeeds, so any exception makes the
        // method return false rather than throw.
        boolean copied = false;
        
        try {
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);
            OutputStream output = new FileOutputStream(outFileName);
            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            // Close the streams
            output.flush();
            output.close();
            fis.close();
            // Only reached after both streams are closed without error.
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copied;
    }
    
    /**
     * Builds a file-name stem from the current date in the user's chosen format plus the hour and
     * minute, turning separators into underscores.
     */
    private String getFileTitle() {
		String s = GlobalConfig.getSelectedDateFormat(getActivity(), GlobalConfig.getCurrentDate(), 0);
		
		// Each listed separator becomes "_" in turn. Example: ", " first becomes ",_" when the
		// space is replaced, then "__" when the comma is, then "_" in the final step.
		if(s.contains("/")) {s = s.replaceAll("/", "_");}
		if(s.contains("-")) {s = s.replaceAll("-", "_");}
		// replace is used for the dot because replaceAll takes a regex, where "." would match
		// every character.
		if(s.contains(".")) {s = s.replace(".", "_");}
		if(s.contains(" ")) {s = s.replaceAll(" ", "_");}
		if(s.contains(",")) {s = s.replaceAll(",", "_");}
		// One pass of replaceAll matches non-overlapping pairs, so "__" becomes "_" but a run of
		// three underscores leaves two.
		if(s.contains("__")) {s = s.replaceAll("__", "_");}
		// Backups made in the same minute share a name, and the later copy overwrites the earlier
		// file.
		s = s + "_" + getHour() + "_" + getMin();
		
		return s;
		
	}
	
	/**
	 * Returns the 24-hour hour zero-padded to two digits, e.g. 7 becomes "07" and 14 stays "14".
	 */
	private String getHour() {
		Calendar c = Calendar.getInstance();
		int val = c.get(Calendar.HOUR_OF_DAY);
		String retVal = val + "";
		if(val < 10) {
			retVal = "0" + val;
		}
		
		return retVal;
	}
	
	/**
	 * Same padding for the minute, e.g. 5 becomes "05"; it reads its own Calendar instance,
	 * separate from getHour.
	 */
	private String getMin() {
		Calendar c = Calendar.getInstance();
		int val = c.get(Calendar.MINUTE);
		String retVal = val + "";
		if(val < 10) {
			retVal = "0" + val;
		}
		
		return retVal;
	}
	
	// Show list of files in sdcard
	private void showRestoreListDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.restore_db));
		// The same Expense_Manager/Backups path that the backup task writes to and
		// createFoldersInSD creates.
		final File backupFolder = new File(Environment.getExternalStorageDirectory() + 
								      File.separator + "Expense_Manager" + 
								      File.separator + "Backups");
		
		final File[] files = backupFolder.listFiles();
		
		// Names are built from the same array that the click handler indexes, so list position id
		// maps straight to files[id].
		final String[] backupFiles = getAllBackupFiles(files);
		if(backupFiles.length > 0) {
			builder.setCancelable(true).setItems(backupFiles, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Passes the full path, not the displayed name, to the confirm dialog
							// and on to the restore task.
							showRestoreConfirmDialog(files[id].getPath());		
							dialog.dismiss();
			}
		});
		} else {
			builder.setMessage(getString(R.string.no_backup_files));
		}
		
		builder.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
		});
			
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// get all files in the backup folder and store in string[]
		// array so that when used in AlertDialog Builder to display
		// the files
		private String[] getAllBackupFiles(File[] files) {
			// Keeps listFiles order so display positions and file positions stay aligned.
			String[] backupFileArr = new String[files.length];
			for(int i=0 ; i < files.length; i++) {
				backupFileArr[i] = files[i].getName();
			}
			
			return backupFileArr;
		}
		
		// Once a file is selected, a confirmation dialog is
		// shown to ensure user wants to continue restoring
		// from the selected file.
		private void showRestoreConfirmDialog(final String fileName) {
			// Nothing is copied until OK is pressed; Cancel leaves the database untouched.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.restore_db_info);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton){
								// The restore task receives the path as its single execute
								// argument, read as paths[0].
								new SDRestoreDBSync(getActivity()).execute(fileName); 
								dialog.dismiss();
							}
					});
			
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// BACKUP DATABASE TO SDCARD **** (ASYNC TASK)
	private class SDBackupDBSync extends AsyncTask<String, String, Boolean>
	{
			
		/**
		 * Holds the real outcome of the copy; onPostExecute chooses its toast from this field.
		 */
		boolean isBackupCompleted = false;
		Context context;

        public SDBackupDBSync(Context context) 
	    {
	        this.context = context;
	    }
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the copy; closing the helper keeps it from holding the
			// database file open while it is read.
			progressBar.setVisibility(View.VISIBLE);
			if(mDbHelper != null) {
				mDbHelper.close();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... urls)
		{
			// Source is the app's "ExpensoDB" database file; the destination name is the
			// getFileTitle stem plus "_ExpensoDB".
			String inFileName = context.getDatabasePath("ExpensoDB").toString();
			String outFileName = Environment.getExternalStorageDirectory() + 
								 File.separator + "Expense_Manager" + 
							     File.separator + "Backups" + 
							     File.separator + getFileTitle() + "_ExpensoDB";
			
			
			try {
		        // copyDBFile catches its own exceptions and reports failure by returning false,
		        // which is stored here.
		        isBackupCompleted = copyDBFile(inFileName, outFileName);
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) 
		{
			// After the spinner is hidden, older backups are pruned to the configured count, the
			// helper is reopened or recreated, and a toast reports isBackupCompleted.
			progressBar.setVisibility(View.GONE);
			// after creating the file, delete older backups
			GlobalConfig.keepNoOfBackupFiles();
				
			// A null helper means onDestroy ran during the copy, so a new one is created before
			// reopening.
			if(mDbHelper == null) {
				mDbHelper = new ExpensoDB(getActivity());
			}
			mDbHelper.open();
		    if(isBackupCompleted)
		    	Toast.makeText(SettingsFragment.this.getActivity(), "Backup Database Completed. \n File saved in: Expense_Manager > Backups", Toast.LENGTH_SHORT).show();
		    else 
		    	Toast.makeText(SettingsFragment.this.getActivity(), "Unable to backup database. Retry", Toast.LENGTH_SHORT).show();
		}
	}
	
	// RESTORE DATABASE FROM SDCARD *** (ASYNC TASK)
	private class SDRestoreDBSync extends AsyncTask<String, String, Boolean>
	{
		/**
		 * Set from copyDBFile's result and used by onPostExecute to choose its message.
		 */
		boolean isRestoreCompleted = false;
		Context context;

        public SDRestoreDBSync(Context context) 
	    {
	        this.context = context;
	    }
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Closes the helper before the database file is overwritten and shows the spinner.
			progressBar.setVisibility(View.VISIBLE);
			if(mDbHelper != null) {
				mDbHelper.close();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... paths)
		{
			// Copies the chosen backup file over the live database file at the "ExpensoDB" path.
			String inFileName = paths[0];
			String outFileName = context.getDatabasePath("ExpensoDB").toString();
			
			try {
		        	isRestoreCompleted = copyDBFile(inFileName, outFileName);
		    } catch (IOException e) {
		        	e.printStackTrace();
		    }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean success) 
		{
			progressBar.setVisibility(View.GONE);
				
			// Reopens on the restored file; if onDestroy nulled the helper a new one is made
			// first.
			if(mDbHelper == null) {
				mDbHelper = new ExpensoDB(getActivity());
			}
			mDbHelper.open();
				
			if(isRestoreCompleted)
				Toast.makeText(SettingsFragment.this.getActivity(), "Restore Database Completed.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(SettingsFragment.this.getActivity(), "Unable to restore database. Retry", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called only once permission is held; the folders are created first so the copy destination
	 * or listing source exists.
	 */
	private void performAction(FileAction action) {
		
		boolean success = createFoldersInSD();
		
		if (success) {
		   switch (action) {
			case WRITE:
				// The backup task takes no input, so an empty string is passed as its argument.
				new SDBackupDBSync(getActivity()).execute("");
			    break;
			case READ:
				// Restore first shows the file list, so the copy waits for the user's choice and
				// confirmation.
				showRestoreListDialog();
			    break;
			default:
			    break;
		  }
		}
		else 
			Toast.makeText(getActivity(), "Unable to create directory. Retry", Toast.LENGTH_SHORT).show();
						

	}
			
			/**
			 * Runs the action at once when permission is held; otherwise it asks for permission,
			 * first showing the rationale dialog when the helper says to, and does not itself run
			 * the action afterwards.
			 */
			private void performWithPermissions(final FileAction action) {
			    if (permission.hasPermissionsForAction(action)) {
			        performAction(action);
			    }
			    else if (permission.shouldDisplayRationaleForAction(action)) {
			        // Pressing OK makes the same permission request as the plain branch below;
			        // Cancel does nothing.
			        new AlertDialog.Builder(getActivity())
			                .setMessage("This app requires storage access to backup and restore database.")
			                .setPositiveButton(getString(android.R.string.ok), 
			                		new DialogInterface.OnClickListener() {
					                        @Override
					                        public void onClick(DialogInterface dialog, int which) {
					                            permission.requestPermissionsForAction(action);
					                        }
				                     })
			                .setNegativeButton(getString(android.R.string.cancel), null)
			                .create()
			                .show();
			    }
			    else {
			        permission.requestPermissionsForAction(action);
			    }
			}
	
		/**
		 * Creates Expense_Manager, then Export and Backups inside it, and reports whether the root
		 * and Backups folders exist or were made.
		 */
		private boolean createFoldersInSD() {
			// Starts true, so when storage is not ready the method creates nothing and still
			// returns true; both callers check readiness before reaching it.
			boolean success = true;
			
			if(GlobalConfig.isExternalStorageReady()) {
				try {
					File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Expense_Manager");
		            boolean success1 = true;
		            if (!folder.exists()) {
		                success1 = folder.mkdirs();
		            }
		            
		            // Only a failure to create the root or the Backups folder makes the result
		            // false; the Export mkdir result is not checked.
		            if (success1) {
		            	// Create export folder
		            	folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Expense_Manager" + File.separator + "Export");
		            	if(!folder.exists()) {
		            		folder.mkdir();
		            	}
		   
		            	// Create Backup folder
		            	backupDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Expense_Manager" + File.separator + "Backups");
		            	// An existing Backups folder counts as success without a new mkdir.
		            	if(!backupDir.exists()) {
		            		success1 = backupDir.mkdir();
		            	
		            		if(!success1)
		            			success = false;
		            	}
		            
		            } else {
		                // Directory creation failed
		            	success = false;
		            }
		        } catch (Exception e) {
		        	success = false;
		        }
			}
			
			return success;
		}
	
}
