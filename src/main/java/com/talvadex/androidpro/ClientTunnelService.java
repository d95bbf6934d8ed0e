/*
 * The plain client service: it creates one Client in onCreate and returns that Client's binder for
 * every bind.
 */
package com.talvadex.androidpro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The client service in tunnel mode, below API 14: computers are reached through port forwards.
 */
public class ClientTunnelService extends Service {
	private ClientService.Client m_client = null;

	@Override
	public void onCreate() {
		super.onCreate();
		m_client = new ClientService.Client(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_client.m_binder;
	}
}
