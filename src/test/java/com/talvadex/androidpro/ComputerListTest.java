/*
 * Robolectric tests of the computer list: the groups and row icons, and the context menu offered
 * for online and offline computers in both modes. Each test signs in through Host against the test
 * ClientOM's fixture account, then long-presses a row found by its label. Results are checked on
 * the clipboard, in log lines that ClientOM writes under the tag "ClientOM", and in toasts.
 */
package com.talvadex.androidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The computer list and the actions of its context menu. */
@RunWith(RobolectricTestRunner.class)
public class ComputerListTest {
	private static Host signedIn(boolean vpnMode) {
		Host host = new Host(vpnMode);
		host.start();
		host.signInAndWait("alice", "secret", "example.com");
		return host;
	}

	/** The row of the computer shown as label, in the group's ComputerListView. */
	private static View row(Host host, String label) {
		// Looks only at laid-out child views, so the row has to be inside an expanded group.
		ExpandableListView list = host.mainframe.getExpandableListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof ComputerListView) {
				ComputerListView computers = (ComputerListView) list.getChildAt(i);
				for (int j = 0; j < computers.getChildCount(); j++) {
					TextView row = (TextView) computers.getChildAt(j);
					if (row.getText().toString().equals(label))
						return row;
				}
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Long-presses the row and returns the context menu that opens. */
	private static AlertDialog longPress(View row) {
		assertTrue(row.performLongClick());
		// The context menu is shown as a dialog, so the latest dialog is the menu that just
		// opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String item(AlertDialog menu, int position) {
		return menu.getListView().getAdapter().getItem(position).toString();
	}

	@Test
	public void listGroupsComputersByCategoryAllExpanded() {
		Host host = signedIn(true);
		ExpandableListView list = host.mainframe.getExpandableListView();
		// The fixture account has two categories, in the order their computers come.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Office", list.getExpandableListAdapter().getGroup(0));
		assertEquals("Home", list.getExpandableListAdapter().getGroup(1));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));

		// Child 0 is the first group's header and child 1 is that group's ComputerListView.
		ListAdapter office = ((ComputerListView) list.getChildAt(1)).getAdapter();
		assertEquals(3, office.getCount());
		TextView reception = (TextView) row(host, "Reception");
		// An online Windows computer shown by its alias gets the online Windows icon.
		assertEquals(R.drawable.pcwin, shadowOf(reception.getCompoundDrawables()[0]).getCreatedFromResId());
		// no alias: the name; offline: the "1" icon
		TextView mac = (TextView) row(host, "mac-mini");
		assertEquals(R.drawable.pcmac1, shadowOf(mac.getCompoundDrawables()[0]).getCreatedFromResId());
		TextView nas = (TextView) row(host, "Storage");
		// Another alias, this one on an online Linux computer, which gets the online Linux icon.
		assertEquals(R.drawable.pclin, shadowOf(nas.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void copyIpAddressOfOnlineComputer() {
		Host host = signedIn(true);
		AlertDialog menu = longPress(row(host, "Reception"));
		// In VPN mode an online computer gets a single item.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals("Copy IP address", item(menu, 0));
		shadowOf(menu).clickOnItem(0);

		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the computer's virtual address from the fixture.
		assertEquals("100.64.0.10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void wakeOnLanOfOfflineComputer() {
		Host host = signedIn(true);
		AlertDialog menu = longPress(row(host, "tablet"));
		assertEquals("Wake on LAN", item(menu, 0));
		shadowOf(menu).clickOnItem(0);

		// The offline computer's identifier is passed to ClientOM's WakeOnLan, and the test reads
		// it back from the log line.
		assertEquals("WakeOnLan 0b4a3d4e-2f7e-4c51-9a0e-6f1d2c3b4a04", ShadowLog.getLogsForTag("ClientOM").get(0).msg);
	}

	@Test
	public void dynamicPortForwardOfOnlineComputerInTunnelMode() throws Exception {
		Host host = new Host(false);
		// Written before start, so the dynamic rules already exist when the menu is built.
		try (FileOutputStream out = host.app.openFileOutput("DynamicTcpMapping.xml", Context.MODE_PRIVATE)) {
			out.write(("<tm><m d=\"Web\" lp=\"32973\" rip=\"$NRIPAddress\" rp=\"8080\"/>"
					+ "<m d=\"Desktop\" lp=\"32973\" rip=\"$NRIPAddress\" rp=\"3389\"/></tm>").getBytes(StandardCharsets.UTF_8));
		}
		host.start();
		host.signInAndWait("alice", "secret", "example.com");

		AlertDialog menu = longPress(row(host, "Storage"));
		// In tunnel mode an online computer gets one item per dynamic rule, labelled with its
		// description and remote port.
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals("Web (8080)", item(menu, 0));
		assertEquals("Desktop (3389)", item(menu, 1));
		shadowOf(menu).clickOnItem(1);

		// $NRIPAddress is replaced by the chosen computer's address, and the fixed local port is
		// kept.
		assertEquals("SetDynamicTcpMapping 32973 -> 100.64.0.20:3389", ShadowLog.getLogsForTag("ClientOM").get(0).msg);
		assertEquals("Connect to localhost:32973 to reach Desktop on Storage (100.64.0.20:3389).", ShadowToast.getTextOfLatestToast());
	}
}
