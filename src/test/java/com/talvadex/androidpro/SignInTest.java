/*
 * Robolectric tests of start-up and sign-in through Host. They cover settings prefill, both modes,
 * form and server errors, auto sign-in, cancel, exit and VPN refusal or revocation. Settings are
 * checked by reading NRConfig again from the application, and sign-in state through the bound
 * Client. Most tests sign in with the same credentials, one with a wrong password that the fixture
 * rejects.
 */
package com.talvadex.androidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The start, sign-in and its errors, auto sign-in, cancel, exit, VPN refused. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A new load each time, so the check sees what was saved, not a cached copy.
	 */
	private static NRConfig config(Host host) {
		NRConfig cfg = new NRConfig();
		cfg.Load(host.app);
		return cfg;
	}

	@Test
	public void startOpensSignInPrefilledFromSettings() {
		Host host = new Host(true);
		// Saved before start, so the Client constructor reads them into the sign-in form.
		NRConfig cfg = config(host);
		cfg.setProperty(NRConfig.USERNAME_PROPERTY, "alice");
		cfg.setProperty(NRConfig.DOMAIN_PROPERTY, "example.com");
		cfg.setProperty(NRConfig.REMEMBER_PASSWORD, "false");
		cfg.Save();

		host.start();
		// VPN mode makes Mainframe start ClientVpnService.
		assertEquals(ClientVpnService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		SignInActivity signIn = host.open(host.mainframe, SignInActivity.class);
		assertEquals("alice", text(signIn, R.id.txtUsername));
		// Empty because no password was saved.
		assertEquals("", text(signIn, R.id.txtPassword));
		assertEquals("example.com", text(signIn, R.id.txtDomain));
		assertFalse(((CheckBox) signIn.findViewById(R.id.cbRememberPassword)).isChecked());
	}

	@Test
	public void signInVpnModeAsksConsentShowsListAndSavesSettings() {
		Host host = new Host(true);
		host.start();
		// Remember password is off, so setSignInInfo removes any saved password.
		host.back(host.signIn("alice", "secret", "example.com", false, false));
		host.consent(Activity.RESULT_OK);
		// The progress dialog shows while ClientOM signs in off the UI thread.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.settle();

		assertEquals("Talvadex (VPN Mode) - alice@example.com", host.mainframe.getTitle().toString());
		assertEquals(2, host.mainframe.getExpandableListAdapter().getGroupCount());
		assertEquals("alice", config(host).getProperty(NRConfig.USERNAME_PROPERTY));
		// Not remembered, so not in the file.
		assertNull(config(host).getProperty(NRConfig.PASSWORD_PROPERTY));

		// A second Host shares the application's files, so it is a fresh start over the same
		// settings.
		Host next = new Host(true);
		next.start();
		SignInActivity signIn = next.open(next.mainframe, SignInActivity.class);
		assertEquals("alice", text(signIn, R.id.txtUsername));
		assertEquals("", text(signIn, R.id.txtPassword));
	}

	@Test
	public void signInTunnelModeNeedsNoConsentAndRemembersPassword() {
		Host host = new Host(false);
		host.start();
		assertEquals(ClientTunnelService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		host.back(host.signIn("alice", "secret", "example.com", true, false));
		host.settle();

		assertEquals("Talvadex (Tunnel Mode) - alice@example.com", host.mainframe.getTitle().toString());
		// Tunnel mode asks for no VPN consent.
		assertNull(shadowOf(host.mainframe).getNextStartedActivityForResult());
		assertEquals("secret", config(host).getProperty(NRConfig.PASSWORD_PROPERTY));
	}

	@Test
	public void signInErrorsKeepOrReopenTheForm() {
		Host host = new Host(true);
		host.start();
		// A blank domain is rejected on the form, which stays open with the message.
		SignInActivity signIn = host.signIn("alice", "secret", " ", true, false);
		assertFalse(signIn.isFinishing());
		assertEquals("Username, password and domain are required.", text(signIn, R.id.PreviousSignInError));

		((EditText) signIn.findViewById(R.id.txtDomain)).setText("example.com");
		((EditText) signIn.findViewById(R.id.txtPassword)).setText("wrong");
		signIn.findViewById(R.id.btnSignIn).performClick();
		host.back(signIn);
		host.consent(Activity.RESULT_OK);
		host.settle();
		// After the server error, Mainframe reopens the sign-in screen with the code, and the
		// username is kept.
		SignInActivity again = host.open(host.mainframe, SignInActivity.class);
		assertEquals("Wrong username or password.", text(again, R.id.PreviousSignInError));
		assertEquals("alice", text(again, R.id.txtUsername));

		// A code that has no message of its own gets the generic text with the code in hex.
		Intent unmapped = new Intent(host.app, SignInActivity.class).putExtra(SignInActivity.PreviousSignInError, 0x80820999);
		SignInActivity generic = Robolectric.buildActivity(SignInActivity.class, unmapped).setup().get();
		assertEquals("Sign in failed (error 0x80820999).", text(generic, R.id.PreviousSignInError));
	}

	@Test
	public void autoSignInPressesSignInAndMenuTogglesIt() {
		Host first = new Host(false);
		first.start();
		// Saves auto sign-in on and the password, then signs out, so the second Host starts signed
		// out with those settings.
		first.back(first.signIn("alice", "secret", "example.com", true, true));
		first.settle();
		first.client.SignOut();

		Host host = new Host(false);
		host.start();
		SignInActivity signIn = host.open(host.mainframe, SignInActivity.class);
		assertFalse(signIn.isFinishing());
		// Advancing the looper 300 ms lets the delayed auto sign-in press the button by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.back(signIn);
		host.settle();
		assertEquals(ClientService.USER_STATUS.US_SIGNEDIN, host.client.getUserStatus());
		// The options menu is private to Mainframe, so it is read by reflection.
		Menu menu = ReflectionHelpers.getField(host.mainframe, "m_main_menu");
		assertTrue(menu.findItem(R.id.menu_auto_signin).isChecked());

		// Turning auto sign-in off saves false and keeps the saved password.
		shadowOf(host.mainframe).clickMenuItem(R.id.menu_auto_signin);
		assertFalse(menu.findItem(R.id.menu_auto_signin).isChecked());
		assertEquals("false", config(host).getProperty(NRConfig.AUTO_SIGNIN));
		assertEquals("secret", config(host).getProperty(NRConfig.PASSWORD_PROPERTY));
	}

	@Test
	public void reopenedWhileSignedInShowsListAndKeepsSignInInfoOnToggle() {
		Host host = new Host(true);
		host.start();
		host.back(host.signIn("alice", "secret", "example.com", true, true));
		host.consent(Activity.RESULT_OK);
		host.settle();

		// the app is opened again while the service is still signed in
		Mainframe reopened = Robolectric.buildActivity(Mainframe.class,
				host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();
		Host.idle();
		assertEquals("Talvadex (VPN Mode) - alice@example.com", reopened.getTitle().toString());
		Menu menu = ReflectionHelpers.getField(reopened, "m_main_menu");
		assertTrue(menu.findItem(R.id.menu_auto_signin).isChecked());

		// The toggle rewrites only auto sign-in and keeps the username and password.
		shadowOf(reopened).clickMenuItem(R.id.menu_auto_signin);
		assertEquals("false", config(host).getProperty(NRConfig.AUTO_SIGNIN));
		assertEquals("alice", config(host).getProperty(NRConfig.USERNAME_PROPERTY));
		assertEquals("secret", config(host).getProperty(NRConfig.PASSWORD_PROPERTY));
	}

	@Test
	public void cancelSignInSignsOutAndReopensSignIn() throws InterruptedException {
		Host host = new Host(false);
		host.start();
		// the user backs out while the sign-in is still under way in ClientOM
		synchronized (ClientOM.class) {
			host.back(host.signIn("alice", "secret", "example.com", true, false));
			ShadowDialog.getLatestDialog().cancel();
			Host.idle();
		}
		// the sign-in that got through meanwhile is undone
		Thread.sleep(500);
		Host.idle();

		assertEquals(ClientService.USER_STATUS.US_NOTSIGNIN, host.client.getUserStatus());
		// No computer list remains after the undone sign-in.
		assertNull(ClientOM.GetComputers());
		assertEquals("alice", text(host.open(host.mainframe, SignInActivity.class), R.id.txtUsername));
		// The title carries no account, as before sign-in.
		assertEquals("Talvadex", host.mainframe.getTitle().toString());
	}

	@Test
	public void exitFromSignInOrMainMenuStopsServiceAndCloses() {
		Host host = new Host(true);
		host.start();
		SignInActivity signIn = host.open(host.mainframe, SignInActivity.class);
		// Exit from the sign-in screen has to go through back before Mainframe acts on it.
		shadowOf(signIn).clickMenuItem(R.id.menu_exit);
		host.back(signIn);
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		assertTrue(host.mainframe.isFinishing());

		Host signedIn = new Host(true);
		signedIn.start();
		signedIn.signInAndWait("alice", "secret", "example.com");
		// Exit from the main menu signs out before the service stops.
		shadowOf(signedIn.mainframe).clickMenuItem(R.id.menu_exit);
		assertTrue(shadowOf(signedIn.service).isStoppedBySelf());
		assertTrue(signedIn.mainframe.isFinishing());
		assertNull(ClientOM.GetComputers());
	}

	@Test
	public void vpnRefusedOrRevokedExits() {
		Host refused = new Host(true);
		refused.start();
		refused.back(refused.signIn("alice", "secret", "example.com", true, false));
		// Refusing consent finishes Mainframe before any sign-in starts, so the status stays
		// NOTSIGNIN.
		refused.consent(Activity.RESULT_CANCELED);
		assertTrue(refused.mainframe.isFinishing());
		assertEquals(ClientService.USER_STATUS.US_NOTSIGNIN, refused.client.getUserStatus());

		Host revoked = new Host(true);
		revoked.start();
		revoked.signInAndWait("alice", "secret", "example.com");
		((ClientVpnService) revoked.service).onRevoke();
		assertTrue(revoked.mainframe.isFinishing());
		assertTrue(shadowOf(revoked.service).isStoppedBySelf());
	}
}
