/*
 * Manages the passcode switch and a security question and answer, stored in the preferences file
 * that GlobalConfig.settings holds. Checking the box writes IS_PASSWORD_SETUP as true, enables the
 * fields and opens PasswordActivity; unchecking it writes false, disables the fields and deletes
 * PASSCODE. onResume sets the checkbox from PASSCODE every time the screen returns: a non-empty
 * stored value means checked, anything else means unchecked. It then writes IS_PASSWORD_SETUP to
 * match, so the flag follows whatever PasswordActivity saved. Save stores SEC_Q and SEC_A only
 * when both trimmed fields are non-empty; cancel deletes both keys and clears the fields.
 */
package com.zenberia.expmngr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PasscodeScreen extends AppCompatActivity {
	
	CheckBox passcodeChk;
	EditText security_Q_ET, security_A_ET;
	Button saveBtn, cancelBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_screen);
		if(getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }
		
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		passcodeChk = (CheckBox)findViewById(R.id.passcodeCheckBtn);
		security_Q_ET = (EditText)findViewById(R.id.security_Q_ET);
		security_A_ET = (EditText)findViewById(R.id.security_A_ET);
		saveBtn = (Button)findViewById(R.id.saveBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		// Only the question is filled back in; the stored answer is never shown.
		if(GlobalConfig.settings.contains("SEC_Q")) {
			security_Q_ET.setText(GlobalConfig.settings.getString("SEC_Q", ""));
		}
		// Sets a first enabled state from the checkbox's initial state; onResume runs after
		// onCreate and sets the state from the stored PASSCODE.
		if(passcodeChk.isChecked()) {
			enable_disable_securityLay(true);
		} else {
			enable_disable_securityLay(false);
		}
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String quesStr = security_Q_ET.getText().toString().trim();
				String ansStr = security_A_ET.getText().toString().trim();
				
				// The question is checked first, so when both fields are empty only the question
				// shows an error and nothing is saved.
				if(quesStr == null || quesStr.equals("")) {
					security_Q_ET.setError(getString(R.string.missing_input));
					return;
				}
				if(ansStr == null || ansStr.equals("")) {
					security_A_ET.setError(getString(R.string.missing_input));
					return;
				}
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putString("SEC_Q", quesStr);
				editor.putString("SEC_A", ansStr);
				// commit writes synchronously, so both values are stored before finish closes the
				// screen.
				editor.commit();
				
				finish();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				// Each key is removed only if present, and a single commit applies both removals.
				if(GlobalConfig.settings.contains("SEC_Q")) {
					editor.remove("SEC_Q");
				}
				if(GlobalConfig.settings.contains("SEC_A")) {
					editor.remove("SEC_A");
				}
				editor.commit();
				security_Q_ET.setText("");
				security_A_ET.setText("");
			}
		});
		
		passcodeChk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				// By the time onClick runs, isChecked already reflects the state after the tap.
				editor.putBoolean("IS_PASSWORD_SETUP", ((CheckBox)v).isChecked());
				if(((CheckBox)v).isChecked()) {
					enable_disable_securityLay(true);
					startActivity(new Intent(PasscodeScreen.this, PasswordActivity.class));
				} else {
					enable_disable_securityLay(false);
					if(GlobalConfig.settings.contains("PASSCODE")) {
						editor.remove("PASSCODE");
					}
				}
				editor.commit();
			}
		});
	}
	
	void enable_disable_securityLay(boolean val) {
		security_Q_ET.setEnabled(val);
		security_A_ET.setEnabled(val);
		saveBtn.setEnabled(val);
		cancelBtn.setEnabled(val);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(GlobalConfig.settings.contains("PASSCODE")) {
			// check for passcode string
			String passcodeStr = GlobalConfig.settings.getString("PASSCODE", "");
			// A stored empty string is handled the same as a missing PASSCODE: the box is
			// unchecked and the fields are disabled.
			if(!passcodeStr.equals("")) {
				passcodeChk.setChecked(true);
				enable_disable_securityLay(true);
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putBoolean("IS_PASSWORD_SETUP", true);
				editor.commit();
			} else {
				passcodeChk.setChecked(false);
				enable_disable_securityLay(false);
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putBoolean("IS_PASSWORD_SETUP", false);
				editor.commit();
			}
		} else {
			passcodeChk.setChecked(false);
			enable_disable_securityLay(false);
			SharedPreferences.Editor editor = GlobalConfig.settings.edit();
			editor.putBoolean("IS_PASSWORD_SETUP", false);
			editor.commit();
		}
	}
}
