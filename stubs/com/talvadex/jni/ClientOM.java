/*
 * Stand-in for ClientOM, the binding to the client's native core and the relay service, which
 * can't be had here. It checks a sign-in against the accounts in stubs/accounts.txt (or the file
 * that the system property clientom.data names), hands out the signed-in account's computers and
 * its virtual IPv4, and logs the requests that only the real core can carry out.
 */
package com.talvadex.jni;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class ClientOM {
	private static final String LOG_TAG = "ClientOM";
	private static final int E_USER_SIGNIN_FAIL = 0x80820100;
	private static final int E_WRONG_USERNAME_OR_PASSWORD = 0x80820105;

	public static class OMComputerInfo {
		public UUID guidComputerId;
		public String strCategory;
		public String strComputerName;
		public String strComputerAlias;
		public String strIPv4;
		/** win, mac, lin, and, fbs, or another word for any other system */
		public String strOS;
		public boolean fOnline;
	}

	// the signed-in account, null when signed out
	private static String s_strVirtualIPv4 = null;
	private static OMComputerInfo[] s_computers = null;

	/**
	 * Lines "account|username|domain|password|virtual IPv4", each followed by its computers,
	 * "computer|id|category|name|alias|IPv4|OS|online".
	 */
	public static synchronized void SignIn(String username, String password, String domain) throws ClientOMException {
		SignOut();
		String strVirtualIPv4 = null;
		boolean fAccount = false;
		ArrayList<OMComputerInfo> computers = new ArrayList<OMComputerInfo>();
		String strDataFile = System.getProperty("clientom.data", "stubs/accounts.txt");
		try (BufferedReader reader = new BufferedReader(new FileReader(strDataFile))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] f = line.split("\\|", -1);
				if (f[0].equals("account")) {
					fAccount = f[1].equalsIgnoreCase(username) && f[2].equalsIgnoreCase(domain) && f[3].equals(password);
					if (fAccount)
						strVirtualIPv4 = f[4];
				}
				else if (f[0].equals("computer") && fAccount) {
					OMComputerInfo info = new OMComputerInfo();
					info.guidComputerId = UUID.fromString(f[1]);
					info.strCategory = f[2];
					info.strComputerName = f[3];
					info.strComputerAlias = f[4];
					info.strIPv4 = f[5];
					info.strOS = f[6];
					info.fOnline = Boolean.parseBoolean(f[7]);
					computers.add(info);
				}
			}
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "cannot read " + strDataFile + ": " + e);
			throw new ClientOMException(E_USER_SIGNIN_FAIL);
		}
		if (strVirtualIPv4 == null)
			throw new ClientOMException(E_WRONG_USERNAME_OR_PASSWORD);
		s_strVirtualIPv4 = strVirtualIPv4;
		s_computers = computers.toArray(new OMComputerInfo[0]);
	}

	public static synchronized void SignOut() {
		s_strVirtualIPv4 = null;
		s_computers = null;
	}

	public static synchronized OMComputerInfo[] GetComputers() {
		return s_computers;
	}

	public static synchronized String GetVirtualIPv4() {
		return s_strVirtualIPv4;
	}

	public static void WakeOnLan(String computerId) {
		Log.i(LOG_TAG, "WakeOnLan " + computerId);
	}

	public static void SetDynamicTcpMapping(String ipv4, int remotePort) {
		Log.i(LOG_TAG, "SetDynamicTcpMapping 32973 -> " + ipv4 + ":" + remotePort);
	}
}
