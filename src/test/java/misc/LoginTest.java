package misc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tq.jc.AppHarness;
import com.tq.jc.R;
import com.tq.jc.TQJockey;

import data.IConnListener;
import data.TQData;

import java.net.ServerSocket;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@After
	public void end() {
		// Stops the app's data connection and threads so nothing from one test reaches the next.
		AppHarness.end();
	}

	private static String string(int id) {
		return AppHarness.app().getString(id);
	}

	/** Whether an alert with this title has been shown, and clicks its button. */
	private static boolean shown(int title, int button) {
		// Scans every dialog shown so far, not only the latest, so an alert is still found after
		// others have opened.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& string(title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				// A button of 0 only checks; otherwise the button is clicked and the looper is run
				// so the click's work is done before returning.
				if (button != 0) {
					((AlertDialog) dialog).getButton(button).performClick();
					AppHarness.idle();
				}
				return true;
			}
		}
		return false;
	}

	private static boolean shown(int title) {
		return shown(title, 0);
	}

	/**
	 * Connected means the shared logon flag in TQMisc is STATE_CONNECTED.
	 */
	private static boolean connected() {
		return TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED;
	}

	private static TQLogin openSettings(TQJockey jc) {
		// Takes the next intent the activity started, checks that it targets TQLogin, and builds
		// that screen from it.
		Intent intent = shadowOf((Activity) jc).getNextStartedActivity();
		assertEquals(TQLogin.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TQLogin.class, intent).setup().get();
	}

	@Test
	public void withNoSavedIdTheSettingsScreenLogsOnAndOff() throws Exception {
		AppHarness.startFeed();
		TQJockey jc = AppHarness.start();
		// With no saved ID, the start shows the settings tip; its positive button starts the
		// settings screen opened below.
		assertTrue(shown(R.string.TIP_SETTING, DialogInterface.BUTTON_POSITIVE));
		TQLogin login = openSettings(jc);
		// Before any edit, host1 shows the default host.
		assertEquals("rb.server.example", ((EditText) login.findViewById(R.id.host1)).getText().toString());

		((EditText) login.findViewById(R.id.host1)).setText("localhost");
		((EditText) login.findViewById(R.id.host2)).setText("");
		((EditText) login.findViewById(R.id.id)).setText(AppHarness.ID);
		// While the logon runs, the buttons read LOGING and CANCEL, and host1 has already been
		// saved to the preferences.
		login.loginBt.performClick();
		assertEquals(string(R.string.LOGING), login.loginBt.getText().toString());
		assertEquals(string(R.string.CANCEL), login.backBt.getText().toString());
		assertEquals("localhost", jc.getSharedPreferences("TQJockey", 0).getString("host1", ""));

		// The settings screen finishes itself once the logon succeeds.
		assertTrue(AppHarness.waitFor(() -> login.isFinishing(), 20000));
		assertTrue(connected());
		assertTrue(AppHarness.waitFor(() -> string(R.string.lOGOK).equals(ShadowToast.getTextOfLatestToast()), 5000));

		// A new settings screen opened while connected offers logout; clicking it shows
		// TIP_LOGOUT, resets the flag and relabels the button LOGIN.
		TQLogin again = Robolectric.buildActivity(TQLogin.class).setup().get();
		Button logout = again.loginBt;
		assertEquals(string(R.string.LOGOUT), logout.getText().toString());
		logout.performClick();
		assertEquals(string(R.string.TIP_LOGOUT), ShadowToast.getTextOfLatestToast());
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
		assertEquals(string(R.string.LOGIN), logout.getText().toString());
	}

	@Test
	public void autoLoginConnectsAtStart() throws Exception {
		TQJockey jc = AppHarness.startLoggedOn();
		// With auto login, no settings screen is started.
		assertNull(shadowOf((Activity) jc).getNextStartedActivity());
	}

	@Test
	public void aServerThatNeverPromptsFailsTheLogon() throws Exception {
		AppHarness.stopFeed();
		try (ServerSocket silent = new ServerSocket(4200)) {
			AppHarness.settings("localhost", AppHarness.ID, true);
			AppHarness.start();
			assertTrue(AppHarness.waitFor(() -> shown(R.string.LOGFAIL), 15000));
		}
	}

	@Test
	public void cancelWhileConnectingLogsOff() throws Exception {
		AppHarness.stopFeed();
		// A server that never prompts keeps the logon in its connecting state.
		try (ServerSocket silent = new ServerSocket(4200)) {
			AppHarness.settings("localhost", AppHarness.ID, true);
			AppHarness.start();
			TQLogin login = Robolectric.buildActivity(TQLogin.class).setup().get();
			assertEquals(string(R.string.CANCEL), login.backBt.getText().toString());
			// Cancel while connecting logs off at once: the button reads BACK, the flag is reset,
			// and no broken-connection alert follows within a second.
			login.backBt.performClick();
			assertEquals(string(R.string.BACK), login.backBt.getText().toString());
			assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());
			assertFalse(AppHarness.waitFor(() -> shown(R.string.CONNECTBRK), 1000));
		}
	}

	@Test
	public void loginChecksTheSettingsAndSkipsTheHostJustTried() {
		// An ID of one space makes login return "" with the IDCANTEMPTY toast and no change of
		// state.
		AppHarness.settings("localhost", " ", false);
		TQJockey jc = AppHarness.start();
		// No connection is made here: only the choice is looked at.
		AppHarness.end();
		// login returns the host it will try, or "" when it refuses.
		assertEquals("", jc.login());
		AppHarness.idle();
		assertEquals(string(R.string.IDCANTEMPTY), ShadowToast.getTextOfLatestToast());
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());

		// With all three hosts empty, login is refused with ATLEASTONEHOST.
		AppHarness.settings("", AppHarness.ID, false);
		assertEquals("", jc.login());
		AppHarness.idle();
		assertEquals(string(R.string.ATLEASTONEHOST), ShadowToast.getTextOfLatestToast());

		jc.getSharedPreferences("TQJockey", 0).edit().putString("host1", "one").putString("host2", "two").commit();
		// Two calls give the two hosts in either order, never the same one twice, and leave the
		// flag at STATE_CONNECTING.
		String first = jc.login();
		String second = jc.login();
		assertTrue(first.equals("one") || first.equals("two"));
		assertTrue(second.equals("one") || second.equals("two"));
		assertNotEquals(first, second);
		assertEquals(TQMisc.STATE_CONNECTING, TQMisc.getLogonFlag());
		// With both hosts tried the round starts over, until the retry limit ends the attempts.
		for (int i = 0; i < 3; i++)
			jc.login();
		// After the first two calls and three more, the sixth call returns "".
		assertEquals("", jc.login());
	}

	@Test
	public void eachMessageDialogShowsItsOwnTitle() {
		TQJockey jc = AppHarness.start();
		// Each showMsg must retitle the dialog, so the second alert does not keep the first text.
		for (String text : new String[] { "first", "second" }) {
			jc.showMsg(text);
			AppHarness.idle();
			assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		// A DIALOG_SYM_NOT_FOUND message sent to superDialogHandler gives an alert titled with the
		// symbol, a space and SYM_NOTFOUND.
		for (String sym : new String[] { "R1A", "R2A" }) {
			Bundle bundle = new Bundle();
			bundle.putInt("MessageType", TQActivity.DIALOG_SYM_NOT_FOUND);
			bundle.putString("Symbol", sym);
			Message msg = new Message();
			msg.setData(bundle);
			jc.superDialogHandler.sendMessage(msg);
			AppHarness.idle();
			assertEquals(sym + " " + string(R.string.SYM_NOTFOUND),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	@Test
	public void noServerGivesTheConnectionFailedDialog() throws Exception {
		// With nothing listening on the port, the connect fails and CONNFAIL is shown.
		AppHarness.stopFeed();
		AppHarness.settings("localhost", AppHarness.ID, true);
		AppHarness.start();
		assertTrue(AppHarness.waitFor(() -> shown(R.string.CONNFAIL), 20000));
	}

	@Test
	public void aRefusedIdGivesTheLoginFailedDialog() throws Exception {
		AppHarness.startFeed();
		AppHarness.settings("localhost", "99999999", true);
		AppHarness.start();
		assertTrue(AppHarness.waitFor(() -> shown(R.string.LOGFAIL), 20000));
		assertFalse(connected());
	}

	@Test
	public void serverShutdownBreaksTheLineAndLogsOnAgain() throws Exception {
		AppHarness.startLoggedOn();
		AppHarness.stopFeed();
		assertTrue(AppHarness.waitFor(() -> shown(R.string.CONNECTBRK), 20000));
		// The new login finds no server.
		assertTrue(AppHarness.waitFor(() -> shown(R.string.CONNFAIL), 20000));
	}

	@Test
	public void aSecondLogonWithTheSameIdEndsTheFirst() throws Exception {
		AppHarness.startLoggedOn();
		// Counts IOStarted calls on the first connection from the moment this listener is added.
		final int[] started = { 0 };
		AppHarness.app().getIData().registerConnListener(new IConnListener() {
			public void IOStarted() {
				started[0]++;
			}

			public void doubleLogon() {
			}

			public void connFailed() {
			}

			public void logonFailed() {
			}

			public void connBroken() {
			}

			public void connSuccessed() {
			}
		});
		TQData second = AppHarness.logOnElsewhere();
		try {
			// The first connection gets the double-logon alert and, within three seconds, reports
			// no IOStarted.
			assertTrue(AppHarness.waitFor(() -> shown(R.string.DB_LOGIN), 20000));
			assertFalse(AppHarness.waitFor(() -> started[0] > 0, 3000));
		} finally {
			// The second connection is destroyed even when an assertion fails, so its threads and
			// socket do not outlive the test.
			second.destroy();
		}
	}

	@Test
	public void aboutShowsTheIdDigitsAndTheVersion() {
		// From the saved ID "1234ab" the about screen shows "ID:1234".
		AppHarness.settings("localhost", "1234ab", false);
		TQJockey jc = AppHarness.start();
		jc.onOptionsItemSelected(new RoboMenuItem(0));
		Intent intent = shadowOf((Activity) jc).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals("ID:1234", ((TextView) about.findViewById(R.id.userid)).getText().toString());
		assertEquals("TQPDA-Jockey 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// Confirm finishes the about screen.
		about.findViewById(R.id.confirm).performClick();
		AppHarness.idle();
		assertTrue(about.isFinishing());
	}

	@Test
	public void exitAndBackAskFirst() {
		AppHarness.settings("localhost", AppHarness.ID, false);
		TQJockey jc = AppHarness.start();
		// A saved ID without auto login asks before logging in.
		assertTrue(shown(R.string.TIP_ISLOGINNOW));
		// Options item 1 asks before exiting: the negative button keeps the activity, and the
		// positive button finishes it.
		jc.onOptionsItemSelected(new RoboMenuItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		assertFalse(jc.isFinishing());
		jc.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(jc.isFinishing());

		// On a newly started app, back on the page is consumed and asks first; only the positive
		// button finishes the page.
		Activity page = AppHarness.start().getCurrentActivity();
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(page.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(page.isFinishing());
	}
}
