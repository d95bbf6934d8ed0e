/*
 * Runs the client's main screen. It starts and binds a background client service:
 * ClientVpnService, looked up by name, on Ice Cream Sandwich or later, and ClientTunnelService
 * otherwise. Once bound, the service either carries out a sign-in that was waiting for it, or its
 * user status decides whether SignInActivity opens or the computer list is shown. Sign-in results
 * come back through onActivityResult; in VPN mode they first pass the system VPN consent step,
 * then signInActual hands the credentials to the service. The activity is the service's callback,
 * so a VPN disconnect closes it. Menus toggle auto sign-in and open the port-forward editors, and
 * long-pressing a computer offers wake-on-LAN, copy IP or a dynamic port forward.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOMException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The list adapter holds CategoryList groups of computers, and the service reaches this activity
 * through the callback interface from the moment onServiceConnected registers it until onDestroy
 * clears it.
 */
public class Mainframe extends ExpandableListActivity implements ClientService.IClientServiceCallback {
	// constants
	private static final int ACTIVITY_ID_SIGNIN = 0;
	/**
	 * Request code for the system VPN consent intent; prepareVpnService also passes it straight to
	 * onActivityResult when no consent screen is needed.
	 */
	private static final int ACTIVITY_ID_PREPARE_VPNSERVICE = 1;
	/**
	 * Dialog id for showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	private static final int DIALOG_ID_SIGNIN_PROGRESS = 0;
	public static final String LOG_TAG = "vpnclient";
	public static final String URL_TALVADEX_HOME = "http://www.vendor.example/android/";
	public static final String URL_TALVADEX_PORT_FORWARD = "http://www.vendor.example/android/portforward.html";

	// member data
	private Menu m_main_menu;
	/**
	 * Stays null until onServiceConnected and becomes null again after onServiceDisconnected, so
	 * code that can run before binding finishes must check it, as onActivityResult does.
	 */
	private ClientService.IClientService m_service = null;
	private ServiceConnection m_connection = null;
	/**
	 * Tracks whether the progress dialog is up, so ShowComputerListView or a failed signInActual
	 * removes it only once.
	 */
	private boolean m_fShownSignInProgressDialog = false;
	/**
	 * Set when a sign-in result arrives before the service is bound; onServiceConnected clears it
	 * and runs the sign-in that was put off.
	 */
	private boolean m_fSignInOnServiceConnected = false;
	private String m_username = null;
	private String m_password = null;
	private String m_domain = null;
	private boolean m_fRememberPassword = false;
	private boolean m_fAutoSignIn = false;
	/**
	 * Fixed per instance from the SDK level: API 14 or later gives true. It picks the service
	 * class, the menu resource, the title text and the context menu items.
	 */
	private boolean m_fVpnMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/**
	 * Dynamic port-forward entries, loaded on first use by onCreateContextMenu; menu item ids are
	 * indices into this array. It is set back to null when the dynamic editor opens, so edits are
	 * read again next time.
	 */
	private DynamicPortForward.Entry[] m_dynPortForward = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v(LOG_TAG,"MainFrame.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
         
        // start vpn service
        try {  
        	// Starting the service as well as binding it keeps the service running apart from this
        	// binding until ExitProcess stops it. If the VPN class is not found, the error is only
        	// logged.
        	startService(new Intent(this, m_fVpnMode ? 
        			Class.forName("com.talvadex.androidpro.ClientVpnService") :
        			ClientTunnelService.class));
        }
        catch (ClassNotFoundException e) {
        	Log.v(LOG_TAG,e.toString());
        }
        
        // service connection
        m_connection = new ServiceConnection() {
        	public void onServiceConnected(ComponentName className, IBinder service) {
        		// unmarshall service
        		Method fnGetService = null;
				try {
					// The binder must expose a public no-argument getService method; it is found
					// and called by reflection to get the IClientService.
					fnGetService = service.getClass().getMethod("getService");
				} 
				catch (NoSuchMethodException e) {
					Log.v(LOG_TAG,e.toString());
				}
	     		if (fnGetService != null) {
		        	try {
		        		// invoke on the object service.getService()
						m_service = (ClientService.IClientService) fnGetService.invoke(service);
					} catch (InvocationTargetException e) {
						Log.v(LOG_TAG,e.toString());
					} catch (IllegalAccessException e) {
						Log.v(LOG_TAG,e.toString());
					}
       		}
	       		
	       	// set handler of service
       		m_service.setCallback(Mainframe.this);
       		
       		// initiate signin operation if flag is set OR
       		// check status of connection and do UI stuff 
    		if (m_fSignInOnServiceConnected) {
    			// Cleared before the sign-in starts, so a later reconnect does not sign in a
    			// second time.
    			m_fSignInOnServiceConnected = false;
    			// kick start signin operation and get the backend to
    			// dump back signin status
		    	if (m_fVpnMode)
		    		prepareVpnService();
		    	else
		    		signInActual();
    		}
    		else {
    			// Any status other than these two leaves the screen as it is.
    			if (ClientService.USER_STATUS.US_NOTSIGNIN == m_service.getUserStatus())
    				ShowSignInView(0);
    			else 
    			if (ClientService.USER_STATUS.US_SIGNEDIN == m_service.getUserStatus()) {
    				// A reopened activity takes the sign-in info that the service holds.
    				m_username = m_service.getUsername();
    				m_password = m_service.getPassword();
    				m_domain = m_service.getDomain();
    				m_fRememberPassword = m_service.getRememberPassword();
    				m_fAutoSignIn = m_service.getAutoSignIn();
    				ShowComputerListView();
    			}
    		}
    		
        }
	
    	
        	public void onServiceDisconnected(ComponentName className) {
        		// Only the reference is dropped; later m_service checks treat the service as
        		// unbound.
        		m_service = null;
        	}
        };
        
        // bind service
        try {
            // Uses the same class choice as startService; BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindService(new Intent(Mainframe.this, m_fVpnMode ? 
            		Class.forName("com.talvadex.androidpro.ClientVpnService") :
            		ClientTunnelService.class), m_connection , Context.BIND_AUTO_CREATE);
        }
        catch (ClassNotFoundException e) {
        	Log.v(LOG_TAG,e.toString());
        }
    }
    
    /**
     * Clears the callback before unbinding, so a started service that goes on running no longer
     * calls into this finished activity.
     */
    public void onDestroy() {
    	Log.v(LOG_TAG,"MainFrame.onDestroy");
    	
    	if (m_service != null)
    		m_service.setCallback(null);
    	
    	// unbind service
    	unbindService(m_connection);

    	super.onDestroy();
    }
    
    /**
     * Fills the sign-in screen from the values the service holds, not from the local fields, and
     * passes the previous error code (callers pass 0 where nothing failed); the result returns
     * under ACTIVITY_ID_SIGNIN.
     */
    public void ShowSignInView(int hrPreviousSignInError) {
		Intent intent = new Intent(this, SignInActivity.class);
		intent.putExtra(NRConfig.REMEMBER_PASSWORD, m_service.getRememberPassword());
		intent.putExtra(NRConfig.AUTO_SIGNIN, m_service.getAutoSignIn());
		intent.putExtra(SignInActivity.UsernameProperty, m_service.getUsername());
		intent.putExtra(SignInActivity.PasswordProperty, m_service.getPassword());
		intent.putExtra(SignInActivity.DomainProperty, m_service.getDomain());
		intent.putExtra(SignInActivity.PreviousSignInError, hrPreviousSignInError);
		startActivityForResult(intent, ACTIVITY_ID_SIGNIN);
    }
    
    /**
     * Closes the progress dialog if it is up, then shows the signed-in view: a title built from
     * app name, mode, user and domain, and the computer list.
     */
    public void ShowComputerListView() {
		if (m_fShownSignInProgressDialog) {
			removeDialog(DIALOG_ID_SIGNIN_PROGRESS);
			m_fShownSignInProgressDialog = false;
		}
		
		// update title
		setTitle(String.format(
				getString(R.string.activity_mainframe), 
				getString(R.string.app_name),
				(m_fVpnMode) ? "VPN Mode" : "Tunnel Mode",
				m_service.getUsername(), m_service.getDomain()));
		
		// show list
		CategoryList cl = new CategoryList(Mainframe.this);
		setListAdapter(cl);
		ExpandableListView v = getExpandableListView();
		// Expands every group, so all computers show at once; for example, 3 groups expand
		// positions 0, 1 and 2.
		for( int groupPos = 0; groupPos < cl.getGroupCount(); groupPos++ )
			v.expandGroup(groupPos);
		// Lets a long-press on the list reach onCreateContextMenu.
		registerForContextMenu(getExpandableListView());
		
		// reflect auto sign in state to menu
		MenuItem miAutoSignIn = (m_main_menu != null) ? m_main_menu.findItem(R.id.menu_auto_signin) : null;
		// Null when the menu is not made yet (onCreateOptionsMenu sets the mark then) or has no such item.
		if (miAutoSignIn != null)
			miAutoSignIn.setChecked(m_fAutoSignIn);
    }
    
    // override methods from IClientServiceCallback
    public void OnVpnDisconnect() 
    {
    	// A VPN disconnect reported by the service stops the service and closes this activity.
    	ExitProcess();
    }
    
    /**
     * Asks the platform for VPN permission through VpnService.prepare, found by reflection. An
     * intent means the user must consent first; null means permission is already held, and
     * onActivityResult is called directly with RESULT_OK, so both paths end in signInActual. If
     * the class or method is missing, the error is logged and no sign-in starts.
     */
    private void prepareVpnService()
    {
		Method fnVpnServicePrepare = null;
		try {
			fnVpnServicePrepare = Class.forName("android.net.VpnService").getMethod("prepare", Context.class);
		} 
		catch (ClassNotFoundException e) {
			Log.v(LOG_TAG,e.toString());
		}
		catch (NoSuchMethodException e)  {
			Log.v(LOG_TAG,e.toString());
		}
		
		if (fnVpnServicePrepare != null) {
			Intent intent = null;
			try {
				// prepare is static, so the receiver passed to invoke is null.
				intent = (Intent) fnVpnServicePrepare.invoke(null, Mainframe.this);
			} catch (InvocationTargetException e) {
				Log.v(LOG_TAG,e.toString());
			} catch (IllegalAccessException e) {
				Log.v(LOG_TAG,e.toString());
			}
			if (intent != null)
				startActivityForResult(intent, ACTIVITY_ID_PREPARE_VPNSERVICE);
			else
				onActivityResult(ACTIVITY_ID_PREPARE_VPNSERVICE, RESULT_OK, null);
		}  
    }
    
    /**
     * Gives the service the credentials before SignIn, then shows the progress dialog. The dialog
     * stays up until ShowComputerListView removes it or the user cancels it.
     */
    private void signInActual()
    {
		// save signin data
		m_service.setSignInInfo(m_username, m_password, m_domain, m_fRememberPassword, m_fAutoSignIn);
	
		// show progress
		showDialog(DIALOG_ID_SIGNIN_PROGRESS);
		m_fShownSignInProgressDialog = true;
	
		// now sign in to the server
		try {
			m_service.SignIn();
		}
		catch (ClientOMException e) {
			if (m_fShownSignInProgressDialog) {
				removeDialog(DIALOG_ID_SIGNIN_PROGRESS);
				m_fShownSignInProgressDialog = false;
			}
			
			// show sign in view again
			int hrError = Integer.parseInt(e.getMessage());
			ShowSignInView(hrError);
		}
    }
    
    /**
     * Two request codes arrive here. Sign-in returns credentials, and in VPN mode the consent step
     * follows; both paths lead to signInActual. Any result other than RESULT_OK exits the client,
     * service included.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {   
        super.onActivityResult(requestCode, resultCode, intent); 
        
        switch( requestCode )
        {
        	// we just returned from signin activity
        	case ACTIVITY_ID_SIGNIN:
            	if (resultCode == RESULT_OK) {
            		// get config data
            		m_username = intent.getStringExtra(SignInActivity.UsernameProperty);
            		m_password = intent.getStringExtra(SignInActivity.PasswordProperty);
            		m_domain = intent.getStringExtra(SignInActivity.DomainProperty);
            		// When the extras are missing, RememberPassword defaults to true and
            		// AutoSignIn to false.
            		m_fRememberPassword = intent.getBooleanExtra(NRConfig.REMEMBER_PASSWORD, true);
            		m_fAutoSignIn = intent.getBooleanExtra(NRConfig.AUTO_SIGNIN, false);

            		// start sign in
            		if (m_service != null) {
    			    	// VPN mode needs the user's consent before signing in; tunnel mode signs
    			    	// in at once.
    			    	if (m_fVpnMode)
    			    		prepareVpnService();
    			    	else
    			    		signInActual();
            		}
            		else
            			m_fSignInOnServiceConnected = true;
            	}
            	else {
            		ExitProcess();
            	}
            	break;
            	
        	// we just returned from the vpn service prepare method
            case ACTIVITY_ID_PREPARE_VPNSERVICE:
            	if (resultCode == RESULT_OK) {
            		signInActual();
            	}
            	else {
            		ExitProcess();
            	}
            	
        }
    }
    	
    
    // Sign-in progress dialog; cancelling it signs out and returns to the sign in view.
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	switch(id) {
    		case DIALOG_ID_SIGNIN_PROGRESS:
    			// The dialog is indeterminate and cancelable; cancelling calls SignOut on the
    			// service and reopens the sign-in view with error code 0.
    			dialog = ProgressDialog.show(Mainframe.this, "", 
    	                getString(R.string.esSignInProgress), true, true,
    	                new DialogInterface.OnCancelListener() {
    	                    public void onCancel(DialogInterface dialog) {
    	                    	m_service.SignOut();
    	                    	// back to sign in view
            					ShowSignInView(0);
    	                    }
    	                });
    			break;
    		default:
    			// Any other id gets no dialog.
    			dialog = null;
    			break;
    	}
    	
    	return dialog;
    }

    /**
     * Stops the service only when bound, then finishes; onDestroy then clears the callback and
     * unbinds.
     */
    private void ExitProcess()
    {
		if (m_service != null)
			m_service.stopClientService();
		
    	finish();    	
    }
    
    // Menu stuff
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Tunnel and VPN modes use separate menu resources.
        if (m_fVpnMode)
        	inflater.inflate(R.menu.mainframe_vpn_menu, menu);
        else
        	inflater.inflate(R.menu.mainframe_menu, menu);
        // Kept so ShowComputerListView and onOptionsItemSelected can update the auto sign-in check
        // mark later.
        m_main_menu = menu;
        MenuItem miAutoSignIn = menu.findItem(R.id.menu_auto_signin);
        if (miAutoSignIn != null)
        	miAutoSignIn.setChecked(m_fAutoSignIn);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch( id )
        {  
        	// Flips auto sign-in, updates the service and writes the setting to the config file.
        	case R.id.menu_auto_signin:
                MenuItem miAutoSignIn = m_main_menu.findItem(R.id.menu_auto_signin);
                if (miAutoSignIn != null) {
                	m_fAutoSignIn = !m_fAutoSignIn;
                	miAutoSignIn.setChecked(m_fAutoSignIn);

                	// set auto sign in info
            		m_service.setSignInInfo(m_username, m_password, m_domain, m_fRememberPassword, m_fAutoSignIn);
                	
                	// Save configuration data
                	NRConfig cfg = new NRConfig();
                    // Load first, so Save rewrites the file with every stored key and not only
                    // AutoSignIn; Load also sets the Application that Save needs, even when the
                    // file does not exist yet.
                    cfg.Load(getApplication());
                	// Stored as the text "true" or "false".
                	cfg.setProperty(NRConfig.AUTO_SIGNIN, Boolean.toString(m_fAutoSignIn));
                	cfg.Save();
                }
                break;

            case R.id.menu_settings_static_port_forward:
            	Intent intentStaticPF = new Intent(Mainframe.this, StaticPortForward.class);
    			startActivity(intentStaticPF);
            	break;
            	
            case R.id.menu_settings_dynamic_port_forward:
            	// Drops the cached entries, so changes made in the editor show in the next context
            	// menu.
            	m_dynPortForward = null;
            	Intent intentDynPF = new Intent(Mainframe.this, DynamicPortForward.class);
            	startActivity(intentDynPF);
            	break;
            	
            case R.id.menu_exit:
            	ExitProcess();
            	break;
            	
            case R.id.menu_help:
                LaunchBrowser(Mainframe.this, URL_TALVADEX_HOME);
            	break;
            	
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
	/**
	 * Opens the URL in whatever activity handles a browsable VIEW intent; the help menu uses it.
	 */
	public static void LaunchBrowser(Activity activity, String strUrl)
	{
		 Intent intent = new Intent();
		 intent.setAction(Intent.ACTION_VIEW);    
	     intent.addCategory(Intent.CATEGORY_BROWSABLE);
	     intent.setData(Uri.parse(strUrl));
	     activity.startActivity(intent);
	}
 
    // context menu creation and handling
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        // Only long-presses on a ComputerListView get items.
        if (v instanceof ComputerListView) {
			ComputerListView computerListView = (ComputerListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ClientOM.OMComputerInfo computerInfo = (ClientOM.OMComputerInfo) computerListView.getItemAtPosition(info.position);
			// An online computer gets copy IP in VPN mode, or one item per dynamic rule in tunnel
			// mode; an offline one gets wake-on-LAN.
			if (computerInfo.fOnline) {
				if (m_fVpnMode) {
    				menu.add(0, 0, 0, getString(R.string.copy_ip_address));
				}
				else {
					// populate the dynamic port forwarding rules into the context menu
					if (m_dynPortForward == null)
						m_dynPortForward = DynamicPortForward.GetEntries(Mainframe.this);
    				for (int i = 0; i < m_dynPortForward.length; i++) {
                 	   String s = String.format(
                 			   Locale.getDefault(), "%s (%d)", 
                 			   m_dynPortForward[i].description, 
                 			   m_dynPortForward[i].remotePort);
    				   // The item id is the array index, so onContextItemSelected can map it back;
    				   // a title looks like "Web (80)".
    				   menu.add(0, i, 0, s);
    				}
				}
			}
			else
   				menu.add(0, 0, 0, getString(R.string.wake_on_lan)); 
		}      
    } 
    
    /**
     * Finds the computer through the pressed row's parent list and its position. Titles are
     * checked first, because wake-on-LAN, copy IP and the first dynamic rule all use item id 0.
     * Always returns true, marking the item as handled.
     */
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ComputerListView computerListView = (ComputerListView) info.targetView.getParent();
		ClientOM.OMComputerInfo computerInfo = (ClientOM.OMComputerInfo) computerListView.getItemAtPosition(info.position);
		
		if( TextUtils.equals(item.getTitle(), getString(R.string.wake_on_lan)) )
		{
		  // Wake-on-LAN is keyed by the computer's GUID as a string.
		  ClientOM.WakeOnLan(computerInfo.guidComputerId.toString());
		}
		else
		if( TextUtils.equals(item.getTitle(), getString(R.string.copy_ip_address)) )
		{
			m_service.setClipboard(computerInfo.strIPv4);
		}
		else {
			 // handle dynamic port mapping
		   int pos = item.getItemId();
		   // The index is checked against the cached array that filled the menu.
		   if (pos >= 0 && pos < m_dynPortForward.length) {
			   DynamicPortForward.Entry dpfEntry = m_dynPortForward[pos];
	   
			   // start setting up the port forward
			   ClientOM.SetDynamicTcpMapping(computerInfo.strIPv4, dpfEntry.remotePort);
	   
			   // now post message to tell user about it
			   String strDPFInfo = String.format(getString(R.string.dynamicpf_notification),
					   32973,
					   computerInfo.strComputerAlias.length() == 0 ? computerInfo.strComputerName : computerInfo.strComputerAlias,
					   dpfEntry.description, computerInfo.strIPv4, dpfEntry.remotePort);
			   Toast toast = Toast.makeText(Mainframe.this, strDPFInfo, Toast.LENGTH_LONG);
			   toast.show();
		   }
		}
	    
	    return true;
	}
}
