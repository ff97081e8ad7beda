package com.tq.jc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPPageTest {
	/**
	 * Saved so tearDown can restore the default locale that the zh-CN test changes.
	 */
	Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		// Ends the app's data connection and threads so the next test logs on afresh.
		AppHarness.end();
		Locale.setDefault(locale);
	}

	/** Runner row r as shown: number and name, then the right list's columns, joined by "|". */
	static String row(Activity page, int r) {
		String s = "";
		for (int id : new int[] { R.id.left_items, R.id.right_items }) {
			ListView list = page.findViewById(id);
			// With a null view to recycle, getView builds row r from the adapter's current data,
			// even for a row that is not on screen.
			ViewGroup v = (ViewGroup) list.getAdapter().getView(r, null, list);
			for (int i = 0; i < v.getChildCount(); i++)
				s += ((TextView) v.getChildAt(i)).getText().toString().trim() + "|";
		}
		return s;
	}

	static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void showsRaceOneThenTheRaceChosenInTheDialog() throws Exception {
		Activity wp = AppHarness.startLoggedOn().getCurrentActivity();
		// Waiting on both the distance and the last runner row gives the feed time to fill the
		// header and every row before the exact checks below.
		assertTrue(AppHarness.waitFor(() -> text(wp, R.id.dist_val).equals("1200M")
				&& row(wp, 13).equals("14|JOY HOUSE|99.0|28.20|128|K K CHAN|11|LM|3|2|45|56737|47257|"), 20000));
		assertEquals("12:45", text(wp, R.id.racetime_val));
		assertEquals("1|ROYAL GEM|4.8|2.10|130|SZETO|9|WG|1|2|98|1170208|964758|", row(wp, 0));
		assertEquals("11|LIGHTNING|14.0|4.60|122|AUYEUNG|5|CN|6|6|57|401214|331144|", row(wp, 10));

		// Item 1 with the negative button is a cancelled choice: the label stays "Race 1" and row
		// 0 keeps race 1's runner.
		AppHarness.choose(wp.findViewById(R.id.race_no_bt), 1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Race 1", text(wp, R.id.race_no_bt));
		assertEquals("1|ROYAL GEM|4.8|", row(wp, 0).substring(0, 16));

		AppHarness.choose(wp.findViewById(R.id.race_no_bt), 1, DialogInterface.BUTTON_POSITIVE);
		// Right after the positive button, row 0 is 13 empty columns: the old race's rows are
		// cleared before the new race's data arrives.
		assertEquals("|||||||||||||", row(wp, 0));
		assertEquals("Race 2", text(wp, R.id.race_no_bt));
		assertTrue(AppHarness.waitFor(() -> text(wp, R.id.dist_val).equals("1650M")
				&& row(wp, 0).startsWith("1|DRAGONFLY|7.5|"), 20000));
		assertEquals("13:15", text(wp, R.id.racetime_val));

		// Another page moves the app to race 3; back on this page, race 2 can be chosen again.
		AppHarness.app().updateRace(3);
		((pages.PageActivity) wp).onPageSwitch();
		// After updateRace and onPageSwitch, the page shows race 3 (1000M); choosing item 1 again
		// must still load race 2.
		assertTrue(AppHarness.waitFor(() -> text(wp, R.id.dist_val).equals("1000M"), 20000));
		AppHarness.choose(wp.findViewById(R.id.race_no_bt), 1, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHarness.waitFor(() -> text(wp, R.id.dist_val).equals("1650M"), 20000));
	}

	@Test
	public void showsTheChineseLinesWithSimplifiedNamesInZhCN() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Activity wp = AppHarness.startLoggedOn().getCurrentActivity();
		// In zh-CN the names are shown in simplified form; gbToBig5 turns the same name back into
		// its traditional form.
		assertTrue(AppHarness.waitFor(
				() -> row(wp, 0).equals("1|金龙国宝|4.8|2.10|130|司徒俊|9|黃|1|2|98|1170208|964758|"), 20000));
		assertEquals("金龍國寶", AppHarness.app().gbToBig5("金龙国宝"));
	}
}
