/*
 * Robolectric tests of the static and dynamic port-forward lists, their editor and the help links,
 * all started from Mainframe in tunnel mode. Rules are added, edited and deleted through the
 * list's menu and PortForwardEdit, with results returned by Host.back. The saved file is checked
 * by reading it again, either in a new activity or through GetEntries. The editor test feeds one
 * bad field at a time and expects the error label to appear and the editor to stay open.
 */
package com.talvadex.androidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Static and dynamic port forwards, their editor, and help. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardTest {
	/** Opens a port-forward list from Mainframe's Settings menu in tunnel mode. */
	private static <T extends StaticPortForward> T openList(Host host, int menuItem, Class<T> cls) {
		shadowOf(host.mainframe).clickMenuItem(menuItem);
		// The list is started with startActivity, not for a result, so it is built from the next
		// started intent.
		return Robolectric.buildActivity(cls, shadowOf(host.mainframe).getNextStartedActivity()).setup().get();
	}

	/** Types into the editor the fields that are given (null: left as is) and presses OK. */
	private static PortForwardEdit type(PortForwardEdit edit, String description, String localPort, String remoteIP, String remotePort) {
		// Index i of values goes into the field with ids[i]; a null value leaves that field as it
		// was, so an edit can change a single field.
		String[] values = { description, localPort, remoteIP, remotePort };
		int[] ids = { R.id.txtDescription, R.id.txtLocalPort, R.id.txtRemoteIP, R.id.txtRemotePort };
		for (int i = 0; i < ids.length; i++)
			if (values[i] != null)
				((EditText) edit.findViewById(ids[i])).setText(values[i]);
		edit.findViewById(R.id.btnSavePF).performClick();
		return edit;
	}

	private static String row(StaticPortForward list, int position) {
		// A null convertView makes the adapter build a new row, so the text reflects the current
		// data.
		return ((TextView) list.getListAdapter().getView(position, null, list.getListView())).getText().toString();
	}

	@Test
	public void staticRulesAreAddedEditedDeletedAndKept() {
		Host host = new Host(false);
		host.start();
		StaticPortForward list = openList(host, R.id.menu_settings_static_port_forward, StaticPortForward.class);
		assertEquals("Talvadex - Static port forward", list.getTitle().toString());

		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		// Each rule goes through its own editor, and back hands the result to the list.
		host.back(type(host.open(list, PortForwardEdit.class), "Web", "8080", "10.0.0.5", "80"));
		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		host.back(type(host.open(list, PortForwardEdit.class), "Desktop", "3390", "10.0.0.6", "3389"));
		// The row format is "description: localhost:local -> remote IP:remote port".
		assertEquals("Web: localhost:8080 -> 10.0.0.5:80", row(list, 0));

		shadowOf(list.getListView()).performItemClick(0);
		PortForwardEdit edit = host.open(list, PortForwardEdit.class);
		assertEquals("10.0.0.5", ((TextView) edit.findViewById(R.id.txtRemoteIP)).getText().toString());
		// Only the local port changes, from 8080 to 8081.
		host.back(type(edit, null, "8081", null, null));
		shadowOf(list.getListView()).performItemClick(1);
		// Deleting goes through the editor of the second rule.
		PortForwardEdit delete = host.open(list, PortForwardEdit.class);
		delete.findViewById(R.id.btnDeletePF).performClick();
		host.back(delete);

		// A new activity reads the file again, which proves the edit and the delete were saved.
		StaticPortForward again = Robolectric.buildActivity(StaticPortForward.class).setup().get();
		assertEquals(1, again.getListAdapter().getCount());
		assertEquals("Web: localhost:8081 -> 10.0.0.5:80", row(again, 0));
	}

	@Test
	public void dynamicRulesAreEditedAndFeedGetEntries() {
		Host host = new Host(false);
		host.start();
		DynamicPortForward list = openList(host, R.id.menu_settings_dynamic_port_forward, DynamicPortForward.class);
		assertEquals("Talvadex - Dynamic port forward", list.getTitle().toString());

		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		PortForwardEdit add = host.open(list, PortForwardEdit.class);
		// A new dynamic rule starts with the fixed local port, and the remote IP field is
		// disabled.
		assertEquals("32973", ((TextView) add.findViewById(R.id.txtLocalPort)).getText().toString());
		assertFalse(add.findViewById(R.id.txtRemoteIP).isEnabled());
		// Only the description and the remote port are typed; the rest keep their fixed values.
		host.back(type(add, "Web", null, null, "8080"));
		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		host.back(type(host.open(list, PortForwardEdit.class), "Desktop", null, null, "3389"));
		shadowOf(list.getListView()).performItemClick(0);
		host.back(type(host.open(list, PortForwardEdit.class), null, null, null, "8081"));
		// $NRIPAddress stays literal in the list; it is replaced only when a rule is used.
		assertEquals("Web: localhost:32973 -> $NRIPAddress:8081", row(list, 0));

		// Reads the file without the list, in the order the rules were added.
		DynamicPortForward.Entry[] entries = DynamicPortForward.GetEntries(host.mainframe);
		assertEquals(2, entries.length);
		assertEquals("Web", entries[0].description);
		assertEquals(8081, entries[0].remotePort);
		assertEquals("Desktop", entries[1].description);
		assertEquals(3389, entries[1].remotePort);
	}

	@Test
	public void editorChecksEachFieldAndReturnsTheRule() {
		Host host = new Host(false);
		host.start();
		StaticPortForward list = openList(host, R.id.menu_settings_static_port_forward, StaticPortForward.class);
		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		PortForwardEdit edit = host.open(list, PortForwardEdit.class);
		View error = edit.findViewById(R.id.lbPFInputError);
		assertEquals(View.INVISIBLE, error.getVisibility());

		// One bad field per row: blank description, local port 1024, local port 65536, octet 256,
		// three-part IP, remote port 65536, and a remote port that is not a number.
		String[][] bad = {
				{ " ", "8080", "10.0.0.5", "80" },
				{ "Web", "1024", "10.0.0.5", "80" },
				{ "Web", "65536", "10.0.0.5", "80" },
				{ "Web", "8080", "256.1.1.1", "80" },
				{ "Web", "8080", "1.2.3", "80" },
				{ "Web", "8080", "10.0.0.5", "65536" },
				{ "Web", "8080", "10.0.0.5", "http" },
		};
		for (String[] fields : bad) {
			// Reset each time, so every case has to show the error on its own.
			error.setVisibility(View.INVISIBLE);
			type(edit, fields[0], fields[1], fields[2], fields[3]);
			// The remote IP serves as the assertion message, which tells the cases apart where it
			// differs.
			assertEquals(fields[2], View.VISIBLE, error.getVisibility());
			// A rejected field keeps the editor open, so the next case reuses it.
			assertFalse(edit.isFinishing());
		}

		// 1025 is the lowest local port accepted here, against 1024 above.
		type(edit, "Web", "1025", "10.0.0.5", "80");
		assertTrue(edit.isFinishing());
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Web", result.getStringExtra(PortForwardEdit.DescriptionProperty));
		assertEquals(1025, result.getIntExtra(PortForwardEdit.LocalPortProperty, 0));
		assertEquals("10.0.0.5", result.getStringExtra(PortForwardEdit.RemoteIPProperty));
		assertEquals(80, result.getIntExtra(PortForwardEdit.RemotePortProperty, 0));
		// -1 marks a new rule rather than the position of an existing one.
		assertEquals(-1, result.getIntExtra(PortForwardEdit.EntryPositionProperty, 0));

		shadowOf(list).clickMenuItem(R.id.menu_addpf);
		PortForwardEdit cancel = host.open(list, PortForwardEdit.class);
		cancel.findViewById(R.id.btnCancelPF).performClick();
		// Cancel returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
	}

	@Test
	public void helpOpensTheVendorsPages() {
		Host host = new Host(false);
		host.start();
		// Help is checked on the sign-in screen, the main menu and a port-forward list.
		SignInActivity signIn = host.open(host.mainframe, SignInActivity.class);
		shadowOf(signIn).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(signIn).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse(Mainframe.URL_TALVADEX_HOME), help.getData());

		shadowOf(host.mainframe).clickMenuItem(R.id.menu_help);
		assertEquals(Uri.parse(Mainframe.URL_TALVADEX_HOME), shadowOf(host.mainframe).getNextStartedActivity().getData());

		StaticPortForward list = openList(host, R.id.menu_settings_static_port_forward, StaticPortForward.class);
		shadowOf(list).clickMenuItem(R.id.menu_help);
		// The port-forward list links to its own help page, not the home page.
		assertEquals(Uri.parse(Mainframe.URL_TALVADEX_PORT_FORWARD), shadowOf(list).getNextStartedActivity().getData());
	}
}
