/*
 * Robolectric test that walks TQJockey's radio buttons and checks that each one shows its page
 * activity, and that the page's layout holds the expected view. It then opens the settings screen
 * from the current page's set_bt and the about screen from options item 0. For each, it checks the
 * started intent's target and that the activity sets up.
 */
package com.tq.jc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import misc.About;
import misc.TQLogin;
import pages.DoublePassActivity;
import pages.DoubleWinActivity;
import pages.Q_QPActivity;
import pages.WPViewActivity;
import six.MarkSixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void eachRadioButtonShowsItsPage() {
		TQJockey jc = Robolectric.buildActivity(TQJockey.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RadioGroup rg = jc.findViewById(R.id.main_radio);
		// buttons, pages and views are parallel arrays: checking buttons[i] must show pages[i],
		// whose layout holds views[i]; radio_button0 is checked last.
		int[] buttons = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4,
				R.id.radio_button0 };
		Class<?>[] pages = { Q_QPActivity.class, DoublePassActivity.class, DoubleWinActivity.class,
				MarkSixActivity.class, WPViewActivity.class };
		int[] views = { R.id.vf, R.id.data_items, R.id.data_items, R.id.viewflip, R.id.right_items };
		for (int i = 0; i < buttons.length; i++) {
			rg.check(buttons[i]);
			// Idling the main looper runs the work posted by the check before the current activity
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			Activity page = jc.getCurrentActivity();
			assertEquals(pages[i], page.getClass());
			assertNotNull(page.findViewById(views[i]));
		}

		jc.getCurrentActivity().findViewById(R.id.set_bt).performClick();
		Intent login = shadowOf((Activity) jc).getNextStartedActivity();
		assertEquals(TQLogin.class.getName(), login.getComponent().getClassName());
		// Building the activity from the started intent checks that the settings screen sets up
		// without throwing.
		Robolectric.buildActivity(TQLogin.class, login).setup();

		// Options item 0 is the one that starts About.
		jc.onOptionsItemSelected(new RoboMenuItem(0));
		Intent about = shadowOf((Activity) jc).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		Robolectric.buildActivity(About.class, about).setup();
	}
}
