/*
 * Plays Android's part for the tests. It creates the service directly and registers its binder, so
 * Mainframe's bindService receives the same Client. It builds Mainframe, in tunnel mode at a
 * forced API level of 13. It starts every activity Mainframe opens for a result and remembers who
 * opened it, so back can return the result. settle pumps the main looper until the background
 * sign-in has posted its outcome.
 */
package com.talvadex.androidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, which Android plays on a device: it builds Mainframe from the launcher intent,
 * creates and binds the service that Mainframe binds, opens the activities that the app starts
 * for a result and hands their results back.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final boolean vpnMode;
	Service service;
	ClientService.IClientService client;
	Mainframe mainframe;
	/**
	 * Each opened activity maps to {opener, start intent}; back removes the entry once the result
	 * has been delivered.
	 */
	private final Map<Activity, Object[]> openedBy = new HashMap<Activity, Object[]>();

	Host(boolean vpnMode) {
		this.vpnMode = vpnMode;
	}

	Mainframe start() {
		Class<? extends Service> cls = vpnMode ? ClientVpnService.class : ClientTunnelService.class;
		Intent intent = new Intent(app, cls);
		service = Robolectric.buildService(cls, intent).create().get();
		// The intent has no VpnService action, so even ClientVpnService returns the Client's
		// binder here.
		IBinder binder = service.onBind(intent);
		client = ((ClientService.Client.ServiceBinder) binder).getService();
		// Without this, Mainframe's bindService would not reach the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);

		// tunnel mode is the mode below API 14, chosen when Mainframe is constructed
		if (!vpnMode)
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		ActivityController<Mainframe> controller = Robolectric.buildActivity(Mainframe.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Restored before setup, so construction is the only step that sees 13.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		mainframe = controller.setup().get();
		// Runs work that Mainframe posted during setup, such as opening the sign-in screen.
		idle();
		return mainframe;
	}

	/** Opens the activity that from started last for a result. */
	<T extends Activity> T open(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Fails fast when the app started something other than the expected activity.
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
		openedBy.put(activity, new Object[] { from, started.intent });
		return activity;
	}

	/** Hands the result of a finished activity back to the one that opened it. */
	void back(Activity activity) {
		assertTrue(activity.isFinishing());
		Object[] from = openedBy.remove(activity);
		// Delivers the finished activity's code and intent to the opener with the original request
		// intent.
		shadowOf((Activity) from[0]).receiveResult((Intent) from[1], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	/** Answers the VPN consent that Mainframe asked for. */
	void consent(int resultCode) {
		ShadowActivity.IntentForResult asked = shadowOf(mainframe).getNextStartedActivityForResult();
		// No data intent, as for the system's consent screen.
		shadowOf(mainframe).receiveResult(asked.intent, resultCode, null);
	}

	/** Fills the sign-in screen that Mainframe opened and presses Sign in. */
	SignInActivity signIn(String username, String password, String domain, boolean rememberPassword, boolean autoSignIn) {
		SignInActivity signIn = open(mainframe, SignInActivity.class);
		((EditText) signIn.findViewById(R.id.txtUsername)).setText(username);
		((EditText) signIn.findViewById(R.id.txtPassword)).setText(password);
		((EditText) signIn.findViewById(R.id.txtDomain)).setText(domain);
		((CheckBox) signIn.findViewById(R.id.cbRememberPassword)).setChecked(rememberPassword);
		((CheckBox) signIn.findViewById(R.id.cbAutoSignIn)).setChecked(autoSignIn);
		signIn.findViewById(R.id.btnSignIn).performClick();
		return signIn;
	}

	/** Signs in through the screens as a user does, consenting to the VPN in VPN mode. */
	void signInAndWait(String username, String password, String domain) {
		// Remembers the password and leaves auto sign-in off.
		back(signIn(username, password, domain, true, false));
		if (vpnMode)
			consent(Activity.RESULT_OK);
		settle();
	}

	/** Runs the main looper until the sign-in that runs off the UI thread has come back. */
	void settle() {
		// At most 500 rounds of 10 ms, so about 5 s, stopping as soon as the status leaves
		// SIGNINGIN.
		for (int i = 0; i < 500 && client.getUserStatus() == ClientService.USER_STATUS.US_SIGNINGIN; i++) {
			idle();
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more round runs whatever the result itself posted.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
