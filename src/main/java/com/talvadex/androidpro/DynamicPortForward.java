/*
 * The dynamic variant of StaticPortForward: the constructor only swaps the inherited file name,
 * title and request types, so the list screen and editing work the same way. GetEntries reads the
 * same file directly for Mainframe, without opening the list.
 */
package com.talvadex.androidpro;

import android.app.Activity;

/**
 * List of dynamic port forwards, kept and edited as StaticPortForward keeps its static ones, in
 * the app's private file DynamicTcpMapping.xml. PortForwardEdit fixes their local port (32973)
 * and remote IP ($NRIPAddress); Mainframe offers them for each online computer.
 */
public class DynamicPortForward extends StaticPortForward {
	private static final String DPF_CONFIG_FILE = "DynamicTcpMapping.xml";

	public DynamicPortForward() {
		m_configFile = DPF_CONFIG_FILE;
		m_nTitle = R.string.activity_dynamicpf;
		m_nRequestTypeAdd = PortForwardEdit.REQUESTTYPE_ADD_DYNAMIC;
		m_nRequestTypeEdit = PortForwardEdit.REQUESTTYPE_EDIT_DYNAMIC;
	}

	/** The saved rules in the user's order. */
	public static Entry[] GetEntries(Activity activity) {
		DataAdapter dataAdapter = new DataAdapter(activity, DPF_CONFIG_FILE);
		// The array has one slot per row of the adapter, so an empty or missing list gives an
		// empty array.
		Entry[] entries = new Entry[dataAdapter.getCount()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = (Entry) dataAdapter.getItem(i);
		return entries;
	}
}
