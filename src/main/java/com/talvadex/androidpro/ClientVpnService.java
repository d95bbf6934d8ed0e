/*
 * The client service in VPN mode. Its Client subclass establishes the VPN interface as soon as a
 * sign-in succeeds. Binds carrying the VpnService action get the platform binder, and all other
 * binds get the Client's. Revocation and destruction both close the interface, and only a
 * revocation is passed on to the callback.
 */
package com.talvadex.androidpro;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talvadex.jni.ClientOM;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The client service in VPN mode, from API 14 on. Mainframe loads it by name, so that no other
 * class names VpnService. After sign-in it establishes the VPN interface with the client's
 * virtual IPv4; it closes the interface when it stops.
 */
public class ClientVpnService extends VpnService {
	private ClientService.Client m_client = null;
	private ParcelFileDescriptor m_vpnInterface = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The override runs on the main thread after m_status becomes SIGNEDIN and before the
		// callback shows the computer list.
		m_client = new ClientService.Client(this) {
			@Override
			protected void OnSignedIn() {
				establish();
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// the system binds with the VpnService action and gets VpnService's own binder
		if (SERVICE_INTERFACE.equals(intent.getAction()))
			return super.onBind(intent);
		return m_client.m_binder;
	}

	@Override
	public void onRevoke() {
		closeInterface();
		m_client.OnVpnDisconnect();
	}

	@Override
	public void onDestroy() {
		closeInterface();
		super.onDestroy();
	}

	private void establish() {
		try {
			Builder builder = new Builder();
			builder.setSession(getString(R.string.app_name));
			// A /32 prefix gives the interface only the client's own virtual address.
			builder.addAddress(InetAddress.getByName(ClientOM.GetVirtualIPv4()), 32);
			m_vpnInterface = builder.establish();
		}
		catch (IOException e) {
			Log.v(Mainframe.LOG_TAG, e.toString());
		}
	}

	private void closeInterface() {
		try {
			if (m_vpnInterface != null)
				m_vpnInterface.close();
		}
		catch (IOException e) {
			Log.v(Mainframe.LOG_TAG, e.toString());
		}
		// Cleared even when close fails, so onRevoke followed by onDestroy closes the interface
		// only once.
		m_vpnInterface = null;
	}
}
