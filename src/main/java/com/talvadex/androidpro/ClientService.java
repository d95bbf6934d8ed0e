/*
 * Client holds the sign-in settings read from NRConfig, runs ClientOM.SignIn on a new thread and
 * posts the outcome to the main looper. There it updates m_status and tells the callback to show
 * either the computer list or the sign-in view with the error code. The two service classes each
 * create one Client and hand out its ServiceBinder. m_status is the shared state that SignIn,
 * SignOut and OnSignInResult use to detect a cancelled attempt.
 */
package com.talvadex.androidpro;

import android.app.Service;
import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOMException;

/**
 * The client service shared by ClientTunnelService and ClientVpnService: its interfaces, and
 * Client, the implementation that both create and hand out.
 */
public class ClientService {
	/**
	 * NOTSIGNIN until SignIn, SIGNINGIN while ClientOM works, then SIGNEDIN on success or
	 * NOTSIGNIN on failure or sign-out.
	 */
	public enum USER_STATUS { US_NOTSIGNIN, US_SIGNINGIN, US_SIGNEDIN }

	public interface IClientServiceCallback {
		void ShowSignInView(int hrPreviousSignInError);
		void ShowComputerListView();
		void OnVpnDisconnect();
	}

	public interface IClientService {
		void setCallback(IClientServiceCallback callback);
		USER_STATUS getUserStatus();
		String getUsername();
		String getPassword();
		String getDomain();
		boolean getRememberPassword();
		boolean getAutoSignIn();
		void setSignInInfo(String username, String password, String domain, boolean fRememberPassword, boolean fAutoSignIn);
		void SignIn() throws ClientOMException;
		void SignOut();
		void stopClientService();
		void setClipboard(String text);
	}

	/**
	 * Keeps the sign-in settings (Config.ini through NRConfig), signs in through ClientOM off the
	 * UI thread and reports the outcome to its callback on the main thread.
	 */
	public static class Client implements IClientService {
		/** What onBind hands out; Mainframe reaches the service through getService. */
		public class ServiceBinder extends Binder {
			public IClientService getService() {
				return Client.this;
			}
		}

		// member data
		private Service m_service;
		/**
		 * Bound to the main looper, so OnSignInResult and every callback it makes run on the UI
		 * thread, whichever thread posted the result.
		 */
		private Handler m_handler = new Handler(Looper.getMainLooper());
		/**
		 * Null until an activity sets it; every call to it is guarded, so results that arrive with
		 * no callback only update m_status.
		 */
		private IClientServiceCallback m_callback = null;
		private USER_STATUS m_status = USER_STATUS.US_NOTSIGNIN;
		private String m_username;
		private String m_password;
		private String m_domain;
		private boolean m_fRememberPassword;
		private boolean m_fAutoSignIn;
		final IBinder m_binder = new ServiceBinder();

		public Client(Service service) {
			m_service = service;

			// the saved settings prefill the sign-in screen
			NRConfig cfg = new NRConfig();
			cfg.Load(m_service.getApplication());
			m_username = cfg.getProperty(NRConfig.USERNAME_PROPERTY, "");
			m_password = cfg.getProperty(NRConfig.PASSWORD_PROPERTY, "");
			m_domain = cfg.getProperty(NRConfig.DOMAIN_PROPERTY, "");
			// Without a saved value, remembering the password defaults to on and auto sign-in to
			// off.
			m_fRememberPassword = Boolean.parseBoolean(cfg.getProperty(NRConfig.REMEMBER_PASSWORD, "true"));
			m_fAutoSignIn = Boolean.parseBoolean(cfg.getProperty(NRConfig.AUTO_SIGNIN, "false"));
		}

		/** Called on the main thread once a sign-in succeeds. */
		protected void OnSignedIn() {
		}

		/**
		 * Package-private so that ClientVpnService.onRevoke can pass the revocation on to the
		 * current callback.
		 */
		void OnVpnDisconnect() {
			if (m_callback != null)
				m_callback.OnVpnDisconnect();
		}

		public void setCallback(IClientServiceCallback callback) {
			m_callback = callback;
		}

		public USER_STATUS getUserStatus() {
			return m_status;
		}

		public String getUsername() {
			return m_username;
		}

		public String getPassword() {
			return m_password;
		}

		public String getDomain() {
			return m_domain;
		}

		public boolean getRememberPassword() {
			return m_fRememberPassword;
		}

		public boolean getAutoSignIn() {
			return m_fAutoSignIn;
		}

		/** Keeps the values and saves them, the password only when it is to be remembered. */
		public void setSignInInfo(String username, String password, String domain, boolean fRememberPassword, boolean fAutoSignIn) {
			m_username = username;
			m_password = password;
			m_domain = domain;
			m_fRememberPassword = fRememberPassword;
			m_fAutoSignIn = fAutoSignIn;

			// The file is loaded first, so only the keys set below change before Save writes it.
			NRConfig cfg = new NRConfig();
			cfg.Load(m_service.getApplication());
			cfg.setProperty(NRConfig.USERNAME_PROPERTY, username);
			if (fRememberPassword)
				cfg.setProperty(NRConfig.PASSWORD_PROPERTY, password);
			else
				cfg.remove(NRConfig.PASSWORD_PROPERTY);
			cfg.setProperty(NRConfig.DOMAIN_PROPERTY, domain);
			cfg.setProperty(NRConfig.REMEMBER_PASSWORD, Boolean.toString(fRememberPassword));
			cfg.setProperty(NRConfig.AUTO_SIGNIN, Boolean.toString(fAutoSignIn));
			cfg.Save();
		}

		/**
		 * Returns at once. The outcome reaches the callback on the main thread, unless SignOut came
		 * first.
		 */
		public void SignIn() {
			// Set before the thread starts, so a SignOut that comes in meanwhile turns this status
			// into NOTSIGNIN, and OnSignInResult then treats the attempt as cancelled.
			m_status = USER_STATUS.US_SIGNINGIN;
			// Copied into finals, so a later setSignInInfo does not change the attempt that is
			// already running.
			final String username = m_username, password = m_password, domain = m_domain;
			new Thread(new Runnable() {
				public void run() {
					// 0 means success; any failure code comes from the exception's decimal
					// message.
					int hr = 0;
					try {
						ClientOM.SignIn(username, password, domain);
					}
					catch (ClientOMException e) {
						hr = Integer.parseInt(e.getMessage());
					}
					final int hrResult = hr;
					// Posted rather than called, so that m_status and the callback are touched
					// only on the main thread.
					m_handler.post(new Runnable() {
						public void run() {
							OnSignInResult(hrResult);
						}
					});
				}
			}).start();
		}

		private void OnSignInResult(int hr) {
			// Any status other than SIGNINGIN means SignOut, or stopClientService, ran while the
			// thread worked.
			if (m_status != USER_STATUS.US_SIGNINGIN) {
				// cancelled: undo a sign-in that got through meanwhile
				if (hr == 0)
					ClientOM.SignOut();
				return;
			}
			if (hr == 0) {
				m_status = USER_STATUS.US_SIGNEDIN;
				OnSignedIn();
				if (m_callback != null)
					m_callback.ShowComputerListView();
			}
			else {
				m_status = USER_STATUS.US_NOTSIGNIN;
				if (m_callback != null)
					m_callback.ShowSignInView(hr);
			}
		}

		public void SignOut() {
			// Setting the status before ClientOM.SignOut means a sign-in result that is still on
			// its way sees the attempt as cancelled.
			m_status = USER_STATUS.US_NOTSIGNIN;
			ClientOM.SignOut();
		}

		public void stopClientService() {
			// Signs out before stopping, so the service never stops while signed in.
			SignOut();
			m_service.stopSelf();
		}

		@SuppressWarnings("deprecation")
		public void setClipboard(String text) {
			// android.text.ClipboardManager is there on every API level
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) m_service.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}
}
