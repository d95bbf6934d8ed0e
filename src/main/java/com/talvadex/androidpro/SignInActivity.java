/*
 * Collects a username, password and domain for sign-in and hands them back to the launching
 * activity as a result. onCreate pre-fills the fields and two checkboxes from the incoming
 * intent's extras and focuses the first empty field. It then either shows a message for a previous
 * error code or schedules AutoStart 300 ms later. AutoStart presses the sign-in button when auto
 * sign-in, remember-password and a password are all present. OnSignInClicked returns RESULT_OK
 * with the same extra keys it was given, while the exit menu returns RESULT_CANCELED.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SignInActivity extends Activity {
	/**
	 * These keys name the extras of both the incoming intent and the result intent, so the caller
	 * reads results back under the same names it used to launch.
	 */
	public static final String UsernameProperty 			= "UsernameProperty";
	public static final String PasswordProperty 			= "PasswordProperty";
	public static final String DomainProperty 				= "DomainProperty";
	public static final String RememberPassword 			= "RememberPassword";
	public static final String AutoSignIn 					= "AutoSignIn";
	public static final String PreviousSignInError 			= "PreviousSignInError";
	
	/**
	 * Pairs a numeric status code with the string resource id of the message shown for it.
	 */
	private class _StatusToMsgMapEntry {
		public _StatusToMsgMapEntry(int hr, int msg) {
			m_hr = hr;
			m_msg = msg;
		}
		
		public int m_hr;
		public int m_msg;
	}
	
	// Maps sign-in error codes to user-facing messages
	private _StatusToMsgMapEntry[] c_SignInView_StatusToMsgMap = {
			new _StatusToMsgMapEntry(0x80820002, R.string.esProtocolNotMatch),
			new _StatusToMsgMapEntry(0x80820003, R.string.esSoftwareVersionNotMatch),
			new _StatusToMsgMapEntry(0x80820006, R.string.esSoftwareKeyNotMatch),
			new _StatusToMsgMapEntry(0x80820100, R.string.esUserSignInFail),
			new _StatusToMsgMapEntry(0x80820101, R.string.esUserSignInFail),
			new _StatusToMsgMapEntry(0x80820102, R.string.esUserSignInFail),
			new _StatusToMsgMapEntry(0x80820104, R.string.esUserSignInFail),
			new _StatusToMsgMapEntry(0x80820105, R.string.esWrongUserNameOrPassword),
			new _StatusToMsgMapEntry(0x80820106, R.string.esComputerExceededMaxComputer),
			new _StatusToMsgMapEntry(0x80820107, R.string.esComputerExceededMaxConnection),
			new _StatusToMsgMapEntry(0x80820108, R.string.esComputerExceededExpireDate),
			new _StatusToMsgMapEntry(0x8007006B, R.string.esUserSignInFail),
			new _StatusToMsgMapEntry(0x80810018, R.string.esSoftwareExpired),
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		
		setTitle(String.format(getString(R.string.activity_signin), getString(R.string.app_name)));
		
		EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
		String strUsername = getIntent().getStringExtra(UsernameProperty);
		txtUsername.setText(strUsername);
		
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		String strPassword = getIntent().getStringExtra(PasswordProperty);
		txtPassword.setText(strPassword);
		
		EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
		String strDomain = getIntent().getStringExtra(DomainProperty);
		txtDomain.setText(strDomain);
		
		CheckBox cbRememberPassword = (CheckBox)findViewById(R.id.cbRememberPassword);
		// With no extra present, remember-password starts checked and auto sign-in (below) starts
		// unchecked.
		cbRememberPassword.setChecked(getIntent().getBooleanExtra(RememberPassword, true));
		
		CheckBox cbAutoSignIn = (CheckBox)findViewById(R.id.cbAutoSignIn);
		cbAutoSignIn.setChecked(getIntent().getBooleanExtra(AutoSignIn, false));
		
		// Focus goes to the first empty field in the order username, password, domain; when all
		// three are filled, the sign-in button is focused instead.
		if (strUsername != null && strUsername.length() != 0) {
			if (strPassword != null && strPassword.length() != 0) {
				if (strDomain != null && strDomain.length() != 0) {
					Button btnSignIn = (Button)findViewById(R.id.btnSignIn);
					setFocus(btnSignIn);
				} else {
					setFocus(txtDomain);
				}
			} else {
				setFocus(txtPassword);
			}
		} else {
			setFocus(txtUsername);
		}

		TextView lbPreviousSignInError = (TextView)findViewById(R.id.PreviousSignInError);
		// Zero means no previous error was passed in.
		int hrPreviousSignInError = getIntent().getIntExtra(PreviousSignInError, 0);
		if (hrPreviousSignInError != 0) {
			String strErrorMsg = null;
			
			// Linear scan where the first match wins; several codes share the same message, so
			// order only matters if a code were listed twice.
			for (_StatusToMsgMapEntry entry : c_SignInView_StatusToMsgMap) {
				if (entry.m_hr == hrPreviousSignInError) {
					strErrorMsg = getString(entry.m_msg);
					break;
				}
			}
			
			// A code missing from the table is shown through the generic format string with the
			// raw int as its argument.
			if (strErrorMsg == null) {
				strErrorMsg = String.format(getString(R.string.esGenericSignInFailureFormat), hrPreviousSignInError);
			}
			
			lbPreviousSignInError.setText(strErrorMsg);
		} else {
			// Auto sign-in is only attempted when no error code arrived, so a caller reopening
			// this screen after a failed attempt does not trigger another automatic one.
			lbPreviousSignInError.setText(" ");
		
			// The Handler is bound to the thread running onCreate, so the delayed AutoStart runs
			// on the UI thread after the layout has been set up.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AutoStart();
				}
			}, 300);
		}
	}
	
	/**
	 * Reads the live widgets rather than the intent, so edits made during the 300 ms delay are
	 * honoured; only the password is tested here, and the other fields are validated by the click
	 * handling.
	 */
	protected void AutoStart() {
		EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
		String strUsername = txtUsername.getText().toString().trim();
		
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		String strPassword = txtPassword.getText().toString();
		
		EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
		String strDomain = txtDomain.getText().toString().trim();
		
		CheckBox cbRememberPassword = (CheckBox)findViewById(R.id.cbRememberPassword);
		boolean fRememberPassword = cbRememberPassword.isChecked();
		
		CheckBox cbAutoSignIn = (CheckBox)findViewById(R.id.cbAutoSignIn);
		boolean fAutoSignIn = cbAutoSignIn.isChecked();
		
		if (fRememberPassword && fAutoSignIn && strPassword != null && strPassword.length() != 0) {
			Button btnSignIn = (Button)findViewById(R.id.btnSignIn);
			btnSignIn.performClick();
		}
	}

	/**
	 * Username and domain are trimmed but the password is not, so a password of only spaces still
	 * counts as non-empty.
	 */
	public void OnSignInClicked(View view) {
		EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
		String strUsername = txtUsername.getText().toString().trim();
		
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		String strPassword = txtPassword.getText().toString();
		
		EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
		String strDomain = txtDomain.getText().toString().trim();
		
		CheckBox cbRememberPassword = (CheckBox)findViewById(R.id.cbRememberPassword);
		boolean fRememberPassword = cbRememberPassword.isChecked();
		
		CheckBox cbAutoSignIn = (CheckBox)findViewById(R.id.cbAutoSignIn);
		boolean fAutoSignIn = cbAutoSignIn.isChecked();
		
		if (strUsername.length() != 0 && strPassword.length() != 0 && strDomain.length() != 0) {
			Intent intentResult = new Intent();
			intentResult.putExtra(UsernameProperty, strUsername);
			intentResult.putExtra(PasswordProperty, strPassword);
			intentResult.putExtra(DomainProperty, strDomain);
			intentResult.putExtra(RememberPassword, fRememberPassword);
			intentResult.putExtra(AutoSignIn, fAutoSignIn);
			
			// The result must be set before finish() for the caller to receive these extras.
			setResult(RESULT_OK, intentResult);
			
			finish();
		} else {
			// The missing-field message reuses the label that shows previous sign-in errors.
			TextView lbPreviousSignInError = (TextView)findViewById(R.id.PreviousSignInError);
			lbPreviousSignInError.setText(getString(R.string.esRequiredFieldIsEmpty));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signin_menu, menu);
        return true;
    } 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle all of the possible menu actions.
        switch (menuItem.getItemId()) {
            case R.id.menu_help:
            	Mainframe.LaunchBrowser(this, Mainframe.URL_TALVADEX_HOME);
                return true;
            case R.id.menu_exit:
            {
            	Intent intentResult = new Intent();
            	// Exit reports RESULT_CANCELED with an empty intent, so the caller receives no
            	// credentials.
            	setResult(RESULT_CANCELED, intentResult);
            	
            	finish();
            	return true;
            }
        }

        // Unhandled items fall through to the default Activity handling.
        return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * A null view is ignored; the view is made focusable in touch mode as well so that
	 * requestFocus can take effect on touch devices.
	 */
	private static void setFocus(View v) {
		if (v != null) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
		}
	}
}
