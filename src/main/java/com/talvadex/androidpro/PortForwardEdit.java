/*
 * Edit screen for a single port-forward rule, static or dynamic. Its intent carries a request type
 * and, for edits, the rule's current values and list position. onCreate fills the fields; for
 * dynamic rules the local port and remote IP are fixed and cannot be edited. OnButtonClicked
 * validates the input and returns it as extras with RESULT_OK, returns only the position with
 * RESULT_DELETE, or returns RESULT_CANCELED; the caller finds the entry by the position sent back.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvadex.jni.Utility;

public class PortForwardEdit extends Activity {
	// constants
	public final static int REQUESTTYPE_ADD_STATIC = 0;
	public final static int REQUESTTYPE_EDIT_STATIC = 1;
	public final static int REQUESTTYPE_ADD_DYNAMIC = 2;
	public final static int REQUESTTYPE_EDIT_DYNAMIC = 3;

	public final static String DescriptionProperty = "Description";
	public final static String LocalPortProperty = "LocalPort";
	public final static String RemoteIPProperty = "RemoteIP";
	public final static String RemotePortProperty = "RemotePort";
	/**
	 * A missing request type counts as adding a static rule.
	 */
	public final static String RequestTypeProperty = "RequestType";
	/**
	 * Sent back unchanged in the result; it stays -1 when the screen was opened to add a rule.
	 */
	public final static String EntryPositionProperty = "EntryPosition";
	
	// return values
	public final static int RESULT_DELETE = RESULT_FIRST_USER;
	
	// private member data
	private int m_nEntryPosition = -1;
	
	@Override   
	public void onCreate(Bundle savedInstanceState)   
	{  
			super.onCreate(savedInstanceState);
			
			// load layout
            setContentView(R.layout.portforward_edit);
            setTitle(String.format(
					getString(R.string.activity_editpf), 
					getString(R.string.app_name)));

            // retrieve properties
			int nRequestType = getIntent().getIntExtra(PortForwardEdit.RequestTypeProperty, REQUESTTYPE_ADD_STATIC);
			// Both edit types fill in the description and remote port and keep the entry's
			// position.
			if( REQUESTTYPE_EDIT_STATIC == nRequestType || REQUESTTYPE_EDIT_DYNAMIC == nRequestType )
			{
				String name = getIntent().getStringExtra(PortForwardEdit.DescriptionProperty);
				EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
				txtDescription.setText( name );
				
				int nRemotePort = getIntent().getIntExtra(PortForwardEdit.RemotePortProperty, 0);
				EditText txtRemotePort = (EditText) findViewById(R.id.txtRemotePort);
				txtRemotePort.setText( Integer.toString(nRemotePort) );

				// retrieve entry position
				m_nEntryPosition = getIntent().getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
			}
			// Only static edits fill in the local port and remote IP; adds keep the layout's
			// defaults.
			if( REQUESTTYPE_EDIT_STATIC == nRequestType )
			{
				int nLocalPort = getIntent().getIntExtra(PortForwardEdit.LocalPortProperty, 0);
				EditText txtLocalPort = (EditText) findViewById(R.id.txtLocalPort);
				txtLocalPort.setText( Integer.toString(nLocalPort) );
				
				String remoteIP = getIntent().getStringExtra(PortForwardEdit.RemoteIPProperty);
				EditText txtRemoteIP = (EditText) findViewById(R.id.txtRemoteIP);
				txtRemoteIP.setText( remoteIP );
			}
			else
			if( REQUESTTYPE_ADD_DYNAMIC == nRequestType || REQUESTTYPE_EDIT_DYNAMIC == nRequestType)
			{
				EditText txtLocalPort = (EditText) findViewById(R.id.txtLocalPort);
				// client primary port
				txtLocalPort.setText( Integer.toString(32973) );
				// Disabled and unfocusable, so the user cannot change it, yet it is still
				// validated on save: 32973 passes the 1025 to 65535 local-port check.
				txtLocalPort.setEnabled(false);
				txtLocalPort.setFocusable(false);
				
				EditText txtRemoteIP = (EditText) findViewById(R.id.txtRemoteIP);
				txtRemoteIP.setText( "$NRIPAddress" );
				txtRemoteIP.setEnabled(false);
				// The fixed text passes the remote IP check by exact match, not through
				// ValidateIP.
				txtRemoteIP.setFocusable(false);

				// hide static port forward edit box warning
				TextView lbStaticPFRestart = (TextView) findViewById(R.id.lbStaticPFRestartWarning);
				// INVISIBLE hides the warning but keeps its space in the layout.
				lbStaticPFRestart.setVisibility(View.INVISIBLE);
			}
			// hide port forward input error text view
			TextView lbInputError = (TextView) findViewById(R.id.lbPFInputError);
			// The error label stays hidden until a save fails.
			lbInputError.setVisibility(View.INVISIBLE);
	 } 

    /**
     * Each check on save runs only if the ones before it passed, so the first failure stops the
     * chain; the partly filled result intent is then dropped, and the screen stays open with the
     * error label shown.
     */
    public void OnButtonClicked(View view) {
		switch( view.getId() )
    	{
    	case R.id.btnSavePF:
    	{
   			Intent intentResult = new Intent();
    		boolean fSuccess = true;

			// get description text
			EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
			// Text is trimmed, so a description of only spaces fails.
			String strDescription = txtDescription.getText().toString().trim();
			if( strDescription.length() > 0 )
				intentResult.putExtra(DescriptionProperty, strDescription);
			else
				fSuccess = false;

			if( fSuccess )
			{
	    		// get local port
	    		EditText txtLocalPort = (EditText) findViewById(R.id.txtLocalPort);
	    		String strLocalPort = txtLocalPort.getText().toString().trim();
	    		try
	    		{
	    			int nLocalPort = Integer.parseInt( strLocalPort );
	    			// The local port must be 1025 to 65535: 1024 fails and 8080 passes; text that
	    			// is not a number fails through the catch.
	    			if( nLocalPort > 1024 && nLocalPort <= 65535 )
	    				intentResult.putExtra(LocalPortProperty, nLocalPort);
	    			else
	    				fSuccess = false;
	    		}
	    		catch(NumberFormatException ex)
	    		{
	    			fSuccess = false;
	    		}
			}
			
			// get remote ip
			if( fSuccess )
			{
				EditText txtRemoteIP = (EditText) findViewById(R.id.txtRemoteIP);
				String strRemoteIP = txtRemoteIP.getText().toString().trim();
				// The remote IP passes if it exactly matches the fixed dynamic text or if
				// Utility.ValidateIP accepts it; empty text fails.
				if( strRemoteIP.length() > 0 && (strRemoteIP.equals("$NRIPAddress") || Utility.ValidateIP(strRemoteIP)) )
					intentResult.putExtra(RemoteIPProperty, strRemoteIP);
				else
					fSuccess = false;
			}

    		
    		if( fSuccess )
    		{
	    		// get remote port
	    		EditText txtRemotePort = (EditText) findViewById(R.id.txtRemotePort);
	    		String strRemotePort = txtRemotePort.getText().toString().trim();
	    		try
	    		{
	    			int nRemotePort = Integer.parseInt( strRemotePort );
	    			// Accepted when it parses and is 1 to 65535.
	    			if( nRemotePort > 0 && nRemotePort <= 65535 )
	    				intentResult.putExtra(RemotePortProperty, nRemotePort);
	    			else
	    				fSuccess = false;
	    		}
	    		catch(NumberFormatException ex)
	    		{
	    			fSuccess = false;
	    		}
    		}
    			
    		
    		if( fSuccess )
    		{
    			// pass back entry position
				intentResult.putExtra(EntryPositionProperty, m_nEntryPosition);
    			// The position goes back alongside the values, so the caller knows which entry to
    			// replace, or -1 for a new one.
    			setResult(RESULT_OK, intentResult);
    			finish();
    		}
    		else
    		{
    			TextView lbInputError = (TextView) findViewById(R.id.lbPFInputError);
				lbInputError.setVisibility(View.VISIBLE);
    		}
    		break;
    	}
    	case R.id.btnDeletePF:
    	{
   			Intent intentResult = new Intent();
			// A delete returns only the position, which is -1 if the screen was opened to add a
			// rule.
			intentResult.putExtra(EntryPositionProperty, m_nEntryPosition);
			setResult(RESULT_DELETE, intentResult);
			finish();
    		break;
    	}
    	case R.id.btnCancelPF:
    	{
			// A cancel returns no data.
			setResult(RESULT_CANCELED, null);
			finish();
    		break;
    	}
    	default:
    		break;
    	}
    	
    }

}
