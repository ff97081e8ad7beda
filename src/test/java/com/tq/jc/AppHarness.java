package com.tq.jc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import data.TQData;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import misc.TQMisc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the feed stand-in (stubs/feed) as a process on port 4200 and starts the app as Android
 * does: TQApp (Robolectric makes it from the manifest), then TQJockey.
 */
public class AppHarness {
	public static final String ID = "12345678";
	private static Process feed;

	public static void startFeed() throws Exception {
		if (feed != null && feed.isAlive())
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		feed = new ProcessBuilder(java, "stubs/feed/FeedServer.java", "stubs/feed/feed-data.txt", "4200")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final Process started = feed;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 4200)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the feed stand-in did not start");
	}

	/** Stops the stand-in; on its way down it sends its clients HDC. */
	public static void stopFeed() throws Exception {
		if (feed != null) {
			feed.destroy();
			feed.waitFor();
		}
	}

	/** Saves the settings as the settings screen does. */
	public static void settings(String host, String id, boolean autoLogin) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("TQJockey", 0).edit();
		editor.putString("host1", host).putString("host2", "").putString("host3", "");
		if (id != null)
			editor.putString("id", id);
		editor.putBoolean("auto_login", autoLogin).commit();
	}

	public static TQApp app() {
		return (TQApp) RuntimeEnvironment.getApplication();
	}

	public static TQJockey start() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQJockey jc = Robolectric.buildActivity(TQJockey.class).setup().get();
		jc.setBrokenType(0);
		idle();
		return jc;
	}

	/** Starts the app with auto login against the stand-in and waits for the logon. */
	public static TQJockey startLoggedOn() throws Exception {
		startFeed();
		settings("localhost", ID, true);
		TQJockey jc = start();
		String logonTip = jc.getString(R.string.lOGOK);
		if (!waitFor(() -> logonTip.equals(ShadowToast.getTextOfLatestToast()), 20000))
			throw new IllegalStateException("no logon");
		return jc;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** Clicks the button, picks the item in the choice dialog it opens and presses that dialog's button. */
	public static void choose(View button, int item, int dialogButton) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(dialogButton).performClick();
		idle();
	}

	/** Logs the same ID on from a second connection, as another device would; the caller destroys it. */
	public static TQData logOnElsewhere() {
		TQData second = new TQData(app(), app());
		second.start();
		second.connect("localhost", 4200);
		second.logon(ID);
		return second;
	}

	/** Ends the app's data connection and its threads. */
	public static void end() {
		app().getIData().destroy();
	}
}
