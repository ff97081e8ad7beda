package com.tq.jc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: mvn -q test -Dtest=StartApp [-Dhost=localhost] [-Did=12345678]
 * [-Dtab=0..4] [-Dseconds=5]. Saves the settings with auto login, starts TQApp and TQJockey, checks
 * the tab's radio button, runs the main looper and prints the texts that the window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		String id = System.getProperty("id", "");
		AppHarness.settings(System.getProperty("host", "localhost"), id.equals("") ? null : id, true);
		TQJockey jc = AppHarness.start();
		int tab = Integer.parseInt(System.getProperty("tab", "0"));
		int[] buttons = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3,
				R.id.radio_button4 };
		((RadioGroup) jc.findViewById(R.id.main_radio)).check(buttons[tab]);
		long seconds = Long.parseLong(System.getProperty("seconds", "5"));
		AppHarness.waitFor(() -> false, seconds * 1000);
		print(jc.getWindow().getDecorView());
		AppHarness.end();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.equals(""))
				System.out.println(text);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
