/*
 * Drives the Q, QP and Result views of Q_QPActivity in Robolectric. The values come either from a
 * logged-on app start over the socket, or from a page built alone and fed lines directly through
 * qView. The tests check cell text, the red mark on the lowest odds, header colours, race changes
 * through the race dialog, and rotation rebuilding the views. They also check that the timers of
 * replaced or destroyed views no longer accept tasks. open sets jc, which rotate calls, so rotate
 * needs open to have run first.
 */
package pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tq.jc.AppHarness;
import com.tq.jc.R;
import com.tq.jc.TQJockey;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Q, QP and Result pages from the app's start against the feed stand-in, and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class QQPPagesTest {
	TQJockey jc;

	@After
	public void end() {
		AppHarness.end();
	}

	/** Logs on, waits for the logged-on tip (the socket runs), then opens the page of button rb. */
	private Q_QPActivity open(int rb) throws Exception {
		jc = AppHarness.startLoggedOn();
		String ok = jc.getString(R.string.lOGOK);
		// The latest toast's text is polled until it equals the logged-on string before any tab is
		// switched.
		assertTrue(AppHarness.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()), 10000));
		((RadioGroup) jc.findViewById(R.id.main_radio)).check(R.id.radio_button1);
		Q_QPActivity page = (Q_QPActivity) jc.getCurrentActivity();
		((RadioGroup) page.findViewById(R.id.rg)).check(rb);
		return page;
	}

	private static TextView view(Activity a, String name) {
		// Cells are found by resource name, such as "cell_q_0103" for row 01, column 03, so a test
		// can build a cell's name from its row and column.
		return (TextView) a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	private static String text(Activity a, String name) {
		return view(a, name).getText().toString();
	}

	private static boolean red(TextView cell) {
		// A cell counts as marked only with a red ColorDrawable background and white text
		// together; any other kind of background is treated as unmarked instead of failing the
		// cast.
		return cell.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) cell.getBackground()).getColor() == Color.RED
				&& cell.getCurrentTextColor() == Color.WHITE;
	}

	private static int headerColor(Activity a) {
		// Assumes the race-time header's background is a ColorDrawable; the cast fails otherwise.
		return ((ColorDrawable) a.findViewById(R.id.racetime_val).getBackground()).getColor();
	}

	private void rotate(Activity a, String qualifiers) {
		// setQualifiers only changes the resource configuration; jc's onConfigurationChanged must
		// then rebuild the page, which the check for tit_q_L07 after rotating relies on.
		RuntimeEnvironment.setQualifiers(qualifiers);
		jc.onConfigurationChanged(a.getResources().getConfiguration());
	}

	@Test
	public void qPageShowsTheOddsGridAndMarksTheLowest() throws Exception {
		Q_QPActivity q = open(R.id.rb01);
		// Race 1's lowest Q odds, 5.0, sits at 01-03.
		assertTrue(AppHarness.waitFor(() -> red(view(q, "cell_q_0103")), 10000));
		assertEquals("5.0", text(q, "cell_q_0103"));
		// first and last slot of row 1, a row far down, the one-slot row 13
		assertEquals("19.2", text(q, "cell_q_0102"));
		// Row 1 runs from column 02 to 14, so 0102 and 0114 are its ends, and row 13 has only
		// 1314.
		assertEquals("158", text(q, "cell_q_0114"));
		assertEquals("1485", text(q, "cell_q_0614"));
		assertEquals("693", text(q, "cell_q_1314"));
		assertEquals("12:45", text(q, "racetime_val"));
		assertEquals("1200M", text(q, "dist_val"));
		assertEquals(q.getResources().getColor(R.drawable.green_q_head), headerColor(q));

		// Item 1 with OK moves to race 2, whose lowest, 3.5 at 0204, takes the mark while 0103
		// loses it.
		AppHarness.choose(q.findViewById(R.id.race_no_bt), 1, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHarness.waitFor(() -> red(view(q, "cell_q_0204")), 10000));
		assertEquals("3.5", text(q, "cell_q_0204"));
		assertFalse(red(view(q, "cell_q_0103")));
		assertEquals("13:15", text(q, "racetime_val"));

		rotate(q, "+land");
		assertNotNull(q.findViewById(R.id.tit_q_L07));
		assertTrue(AppHarness.waitFor(() -> red(view(q, "cell_q_0204")), 10000));
		assertEquals("3.5", text(q, "cell_q_0204"));
		// 0102 now reads race 2's 9.0, not race 1's 19.2, so rotation kept the chosen race.
		assertEquals("9.0", text(q, "cell_q_0102"));
	}

	@Test
	public void qpPageShowsQuinellaPlaceOdds() throws Exception {
		Q_QPActivity q = open(R.id.rb02);
		assertTrue(AppHarness.waitFor(() -> red(view(q, "cell_qp_0103")), 10000));
		// QP uses the same grid under the "cell_qp_" prefix, with 1.5 the lowest.
		assertEquals("1.5", text(q, "cell_qp_0103"));
		assertEquals("6.0", text(q, "cell_qp_0102"));
		assertEquals("217", text(q, "cell_qp_1314"));
		assertEquals("12:45", text(q, "racetime_val"));
		assertEquals(q.getResources().getColor(R.drawable.gray_qp_head), headerColor(q));
	}

	@Test
	public void resultPageShowsTheRaceAndEmptiesForARaceNotFed() throws Exception {
		Q_QPActivity q = open(R.id.rb03);
		// trio2 is waited on as the sign that the result lines have come in.
		assertTrue(AppHarness.waitFor(() -> text(q, "trio2").equals("484.00"), 10000));
		assertEquals("31.00", text(q, "win1"));
		assertEquals("3", text(q, "real_rank1"));
		assertEquals("10", text(q, "real_rank2"));
		assertEquals("1", text(q, "real_rank3"));
		assertEquals("5", text(q, "real_rank4"));
		assertEquals("5", text(q, "pre_rank4"));
		assertEquals("3,10", text(q, "q1"));
		assertEquals("54.00", text(q, "q2"));
		assertEquals("1,3,10", text(q, "trio1"));
		assertEquals("1200M", text(q, "dist_val"));
		assertEquals(q.getResources().getColor(R.drawable.red_result_head), headerColor(q));

		rotate(q, "+land");
		// A condition that is never true just lets the app run for half a second before the
		// rotated views are read.
		AppHarness.waitFor(() -> false, 500);
		assertEquals("31.00", text(q, "win1"));
		assertEquals("1,3,10", text(q, "trio1"));

		// Item 8 picks race 9, which has no result fed, so every field must turn empty rather than
		// keep race 1's values.
		AppHarness.choose(q.findViewById(R.id.race_no_bt), 8, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHarness.waitFor(() -> text(q, "win1").equals(""), 10000));
		// The extra second lets any late race 1 value show up, so the empty checks below would
		// catch it.
		AppHarness.waitFor(() -> false, 1000);
		for (String id : new String[] { "real_rank1", "pay1", "real_rank4", "q1", "qp1", "tier2", "trio1",
				"trio2", "racetime", "margin1" })
			assertEquals(id, "", text(q, id));
	}

	@Test
	public void oddsLineFillsItsRowAndALowerValueMovesTheRedCell() throws Exception {
		Q_QPActivity q = Robolectric.buildActivity(Q_QPActivity.class).setup().get();
		// Key 201 is row 1, starting at column 02, and key 202 is row 2, starting at column 03;
		// each value sits in a four-character slot, and the slots are separated by one space.
		q.qView.updateValWithKey("19.2  5.0 1485", "201");
		q.qView.updateValWithKey(" 6.6 12.0", "202");
		TextView c0103 = view(q, "cell_q_0103"), c0203 = view(q, "cell_q_0203");
		// 5.0 is the lowest of the five values fed, so 0103 takes the mark.
		assertTrue(AppHarness.waitFor(() -> red(c0103), 3000));
		assertEquals("19.2", text(q, "cell_q_0102"));
		assertEquals("1485", text(q, "cell_q_0104"));
		assertEquals("6.6", c0203.getText().toString());
		assertEquals("12.0", text(q, "cell_q_0204"));

		// 4.5 is now lower than 5.0, so the mark moves to 0203 and 0103 returns to black text.
		q.qView.updateValWithKey(" 4.5 12.0", "202");
		assertTrue(AppHarness.waitFor(() -> red(c0203), 3000));
		assertFalse(red(c0103));
		assertEquals(Color.BLACK, c0103.getCurrentTextColor());
		// a line shorter than its row leaves the cells past its end blank
		q.qView.updateValWithKey(" 6.6", "202");
		AppHarness.idle();
		assertEquals("", text(q, "cell_q_0204"));
	}

	@Test
	public void aRaceDialogClosedWithoutOkKeepsTheConfirmedRace() {
		Q_QPActivity q = Robolectric.buildActivity(Q_QPActivity.class).setup().get();
		q.findViewById(R.id.race_no_bt).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 is picked but the dialog is cancelled, so on reopening the confirmed race, item
		// 0, must still be checked.
		shadowOf(dialog).clickOnItem(3);
		dialog.cancel();
		AppHarness.idle();
		q.findViewById(R.id.race_no_bt).performClick();
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	/**
	 * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so a
	 * throw means stopped; a live timer just holds the do-nothing task for a minute.
	 */
	private static boolean stopped(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void pagesStopTheirTimersWhenReplacedOrClosed() {
		ActivityController<Q_QPActivity> controller = Robolectric.buildActivity(Q_QPActivity.class).setup();
		Q_QPActivity q = controller.get();
		QView replaced = q.qView;
		// A configuration change replaces qView, and the replaced view's timer must be cancelled
		// with it.
		q.onConfigurationChanged(q.getResources().getConfiguration());
		assertTrue(stopped(replaced.timer));
		controller.destroy();
		// Destroying the activity must stop both the Q and QP views' timers, and WPViewActivity is
		// held to the same rule.
		assertTrue(stopped(q.qView.timer) && stopped(q.qpView.timer));
		WPViewActivity wp = Robolectric.buildActivity(WPViewActivity.class).setup().destroy().get();
		assertTrue(stopped(wp.timer));
	}
}
