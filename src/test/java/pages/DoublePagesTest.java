package pages;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tq.jc.AppHarness;
import com.tq.jc.R;
import com.tq.jc.TQJockey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The two double-analysis pages from the app's start against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoublePagesTest {
	@After
	public void end() {
		AppHarness.end();
	}

	@Test
	public void doublePassColoursDoublesOverTheWinOddsProduct() throws Exception {
		TQJockey jc = startOn(R.id.radio_button2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, jc.getRequestedOrientation());
		Activity page = jc.getCurrentActivity();
		ListView grid = page.findViewById(R.id.data_items);
		// race 1 at 30%: 40 cells over (win odds 1 x win odds 2) / 10, the lowest 2.71 at (9, 1)
		assertTrue(AppHarness.waitFor(() -> coloured(grid, 9, 1, "2.71", 40), 20000));
		enter(page.findViewById(R.id.percent_input), "50");
		assertTrue(coloured(grid, 7, 3, "4.88", 27));
		// race 3, against race 4's win odds
		AppHarness.choose(page.findViewById(R.id.double_bt), 2, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHarness.waitFor(() -> coloured(grid, 5, 13, "4.18", 31), 20000));
	}

	@Test
	public void doubleWinComparesTheWinnersDoubles() throws Exception {
		Activity page = startOn(R.id.radio_button3).getCurrentActivity();
		ListView grid = page.findViewById(R.id.data_items);
		TextView head = page.findViewById(R.id.head_name), match = page.findViewById(R.id.win_match);
		// race 1's winner, 3: with race 2's runner 2 it is 35.1% over the JCWOTN1 figure x pay / 10,
		// with runner 14 44.9% over race 2's win odds x pay / 10
		assertTrue(AppHarness.waitFor(() -> text(match).equals("3 EAST WIND") && red(grid, 1, 2)
				&& red(grid, 13, 5), 20000));
		assertEquals("35.1%", text(cell(grid, 1, 2)));
		assertEquals(page.getString(R.string.HORSE_1ST), text(head));
		assertEquals("3 EAST WIND", text(page.findViewById(R.id.win_now)));
		enter(page.findViewById(R.id.percent_input), "40");
		assertFalse(red(grid, 1, 2));
		assertTrue(red(grid, 13, 5));
		// the 2nd horse, 10
		AppHarness.choose(page.findViewById(R.id.double_type_bt), 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(page.getString(R.string.HORSE_2ND), text(head));
		assertTrue(AppHarness.waitFor(() -> text(match).equals("10 LEGEND")
				&& text(cell(grid, 1, 0)).equals("2.71") && red(grid, 1, 2), 20000));
	}

	@Test
	public void doubleWinTypeDialogStartsFromTheModelsType() {
		AppHarness.app().getDoubleWinModel().setType(2);
		DoubleWinActivity page = Robolectric.buildActivity(DoubleWinActivity.class).setup().get();
		Button type = page.findViewById(R.id.double_type_bt);
		type.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(page.getString(R.string.HORSE_2ND), text(type));
	}

	/** Starts the app and picks the tab while the logon runs, as StartApp does. */
	private static TQJockey startOn(int radio) throws Exception {
		AppHarness.startFeed();
		AppHarness.settings("localhost", AppHarness.ID, true);
		TQJockey jc = AppHarness.start();
		((RadioGroup) jc.findViewById(R.id.main_radio)).check(radio);
		return jc;
	}

	private static void enter(EditText input, String text) {
		input.setText(text);
		// an action other than Done, as a soft keyboard sends it, with no key event
		input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static TextView cell(ListView grid, int row, int col) {
		return (TextView) ((ViewGroup) grid.getAdapter().getView(row, null, grid)).getChildAt(col);
	}

	private static String text(TextView view) {
		return view.getText().toString().trim();
	}

	private static boolean red(ListView grid, int row, int col) {
		return cell(grid, row, col).getCurrentTextColor() == Color.RED;
	}

	/** count cells are coloured, and the one red (lowest) cell is at row, col showing text. */
	private static boolean coloured(ListView grid, int row, int col, String text, int count) {
		int n = 0;
		for (int i = 0; i < 14; i++)
			for (int j = 0; j < 14; j++) {
				int c = ((ColorDrawable) cell(grid, i, j).getBackground()).getColor();
				if (c == Color.RED && (i != row || j != col))
					return false;
				if (c == Color.RED || c == Color.YELLOW)
					n++;
			}
		return n == count && text(cell(grid, row, col)).equals(text);
	}
}
