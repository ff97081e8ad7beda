/*
 * Runs the Mark Six tab of a logged-on app in Robolectric and checks its history and current-draw
 * pages. openSix switches the main tab and then the inner page, and keeps jc for the rotation
 * test. Each test waits for a value that shows the page has filled, then checks the shown text. It
 * then rotates, or breaks and renews the connection, and waits for the values to come again.
 */
package six;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tq.jc.AppHarness;
import com.tq.jc.R;
import com.tq.jc.TQJockey;

import data.TQData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Mark Six tab from the app's start against the feed stand-in (job 9).
 */
@RunWith(RobolectricTestRunner.class)
public class MarkSixTest {
	private TQJockey jc;

	@After
	public void tearDown() {
		AppHarness.end();
	}

	private MarkSixActivity openSix(int page) throws Exception {
		jc = AppHarness.startLoggedOn();
		((RadioGroup) jc.findViewById(R.id.main_radio)).check(R.id.radio_button4);
		MarkSixActivity six = (MarkSixActivity) jc.getCurrentActivity();
		((RadioGroup) six.findViewById(R.id.radiogroup)).check(page);
		return six;
	}

	/**
	 * Asks the adapter for a fresh view of the row, so any of the rows can be read, not only those
	 * on screen; the row's children are its columns in order.
	 */
	private static String cell(MarkSixActivity six, int row, int col) {
		ListView list = six.findViewById(R.id.right_items);
		ViewGroup v = (ViewGroup) list.getAdapter().getView(row, null, list);
		return ((TextView) v.getChildAt(col)).getText().toString();
	}

	private static String text(MarkSixActivity six, int id) {
		return ((TextView) six.findViewById(id)).getText().toString();
	}

	@Test
	public void historyListsTheDraws() throws Exception {
		MarkSixActivity six = openSix(R.id.rbt01);
		// Row 21 is the last of the 22 rows, so waiting on it waits for the whole list.
		assertTrue(AppHarness.waitFor(() -> cell(six, 21, 3).equals("25"), 20000));
		assertEquals(22, ((ListView) six.findViewById(R.id.right_items)).getAdapter().getCount());
		// The rows run from the latest draw at the top to the earliest at row 21.
		String[] row0 = { "24/091", "24/08/2024", "03 04 10 12 18 41", "31" };
		String[] row21 = { "24/070", "06/07/2024", "05 26 32 34 37 48", "25" };
		for (int c = 0; c < 4; c++) {
			assertEquals(row0[c], cell(six, 0, c));
			assertEquals(row21[c], cell(six, 21, c));
		}
	}

	@Test
	public void currentDrawFillsAndRotationAsksAgain() throws Exception {
		MarkSixActivity six = openSix(R.id.rbt02);
		// ids and vals are paired by index, twenty entries each.
		int[] ids = { R.id.date, R.id.draw, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6,
				R.id.spec, R.id._1st, R.id._7th, R.id._1st_unit, R.id._7th_unit, R.id.pool_total, R.id.est_prize,
				R.id.jack, R.id.next_draw, R.id.next_date, R.id.next_pool_total, R.id.next_est_prize };
		String[] vals = { "27/08/2024", "24/092", "14", "20", "22", "25", "27", "43", "05", "$12,345,670", "$40",
				"1.5", "95,400", "$58,234,120", "$8,000,000", "$0", "24/093", "29/08/2024", "$45,000,000",
				"$18,000,000" };
		// next_est_prize, the last id, is taken as the sign that the page has filled.
		assertTrue(AppHarness.waitFor(() -> text(six, R.id.next_est_prize).equals("$18,000,000"), 20000));
		for (int i = 0; i < ids.length; i++)
			assertEquals(vals[i], text(six, ids[i]));

		// rotation: both pages are made anew and each asks again
		TextView oldDraw = six.findViewById(R.id.draw);
		RuntimeEnvironment.setQualifiers("+land");
		jc.onConfigurationChanged(six.getResources().getConfiguration());
		// assertNotSame proves the view was rebuilt, so the wait below sees text from a new
		// request, not text left in the old view.
		assertNotSame(oldDraw, six.findViewById(R.id.draw));
		assertTrue(AppHarness.waitFor(() -> text(six, R.id.draw).equals("24/092"), 10000));
		((RadioGroup) six.findViewById(R.id.radiogroup)).check(R.id.rbt01);
		assertTrue(AppHarness.waitFor(() -> cell(six, 0, 1).equals("24/08/2024"), 10000));
	}

	@Test
	public void newLogonAfterBrokenConnectionAsksAgain() throws Exception {
		MarkSixActivity six = openSix(R.id.rbt02);
		assertTrue(AppHarness.waitFor(() -> text(six, R.id.draw).equals("24/092"), 20000));
		// The same ID logging on elsewhere breaks this app's line.
		TQData second = AppHarness.logOnElsewhere();
		// isRequest turning false is taken as the sign that this app's line has broken.
		assertTrue(AppHarness.waitFor(() -> !AppHarness.app().getSixCurrentModel().isRequest(), 20000));
		second.destroy();
		((TextView) six.findViewById(R.id.draw)).setText("");
		// as the login screen's Login button does
		AppHarness.app().getIUI().login();
		assertTrue(AppHarness.waitFor(() -> text(six, R.id.draw).equals("24/092"), 20000));
	}
}
