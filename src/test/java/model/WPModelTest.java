/*
 * Checks how WPModel turns race 1's runner lines into the page's left names and right columns.
 * start installs a Proxy IData that keeps each registerOffset call's arguments by offset, builds
 * the model with a listener, then requests race 1 and delivers its symbol. feed later looks up the
 * arguments for an offset and calls that listener, as the feed would. The locale set in start
 * decides which offsets get watched; tearDown restores TQMisc.LOCALE because it is static and
 * shared between tests.
 */
package model;

import static org.junit.Assert.*;

import com.tq.jc.AppHarness;

import data.IDUPListener;
import data.IData;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import misc.TQMisc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WPModel's reading of the runner lines, fed through a fake IData by feed offset. */
@RunWith(RobolectricTestRunner.class)
public class WPModelTest {
	String locale = TQMisc.LOCALE;
	Map<Integer, Object[]> offsets = new HashMap<>();
	/**
	 * Indexed by row: left holds the trimmed first column, while right joins columns from index 1
	 * on, each followed by '|', with null shown as empty.
	 */
	String[] left = new String[14], right = new String[14];

	@After
	public void tearDown() {
		TQMisc.LOCALE = locale;
		AppHarness.end();
	}

	/** Starts race 1 in the locale; rows are kept as the page shows them. */
	void start(String loc) {
		TQMisc.LOCALE = loc;
		IData data = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(p, m, a) -> m.getName().equals("registerOffset") ? offsets.put((Integer) a[4], a) : null);
		WPModel model = new WPModel(null, data);
		model.setIWPListener(new IWPListener() {
			public void updateHeader(int i, String text) {
			}

			public void updateLeftRow(int r, String[] cols) {
				left[r] = cols[0].trim();
			}

			public void updateRightRow(int r, String[] cols) {
				right[r] = "";
				for (int i = 1; i < cols.length; i++)
					right[r] += (cols[i] == null ? "" : cols[i].trim()) + "|";
			}
		});
		model.requestRace(1);
		model.onSymbolSuccess(1, "R1A       ");
	}

	void feed(int offset, String value) {
		// Only offsets registered after start can be fed; an unregistered offset gives null here
		// and a NullPointerException on the next line.
		Object[] a = offsets.get(offset);
		((IDUPListener) a[2]).valueUpdated((Integer) a[0], (Integer) a[1], value, false, "R1A", "");
	}

	@Test
	public void readsTheEnglishLinesInEnglish() {
		start("en_US");
		// In en_US a runner's lines start at offset 24, so 23 stays unwatched; zh_TW below uses 23
		// and leaves 24 unwatched.
		assertNull(offsets.get(23));
		feed(24, "ROYAL GEM   130SZETO");
		feed(26, "     9WG 1 2 98");
		feed(568, "4.80");
		assertEquals("ROYAL GEM", left[0]);
		// Odds 4.80 show as 4.8; weight 130 and jockey SZETO come from the first line, and the
		// second line's fields follow.
		assertEquals("4.8||130|SZETO|9|WG|1|2|98|||", right[0]);
	}

	@Test
	public void readsTheChineseLinesShiftedForShortNames() {
		start("zh_TW");
		assertNull(offsets.get(24));
		// Each Chinese runner takes four offsets, so the row is (offset - 23) / 4: 23 is row 0, 35
		// is row 3 and 55 is row 8, with no odds column filled.
		feed(23, "金龍國寶    130司徒俊");
		feed(25, "     9黃 1 2 98");
		feed(35, "雲中龍      115梁家輝");
		feed(37, "     1高 711 86");
		feed(55, "寶馬        132張家明");
		feed(57, "     3黃 5 0 64");
		assertEquals("金龍國寶|雲中龍|寶馬", left[0] + "|" + left[3] + "|" + left[8]);
		assertEquals("||130|司徒俊|9|黃|1|2|98|||", right[0]);
		// " 711" splits into 7 and 11, so these fields are cut by position, not by spaces.
		assertEquals("||115|梁家輝|1|高|7|11|86|||", right[3]);
		assertEquals("||132|張家明|3|黃|5|0|64|||", right[8]);
	}

	@Test
	public void joinsTheJockeyWhenTheSecondLineComesFirst() {
		start("zh_TW");
		// Row 10's second line, at offset 65, begins with the last character of the jockey's name,
		// which must be joined to "歐陽志" even when it arrives first.
		feed(65, "明   5錢 6 6 57");
		feed(63, "電光火石    122歐陽志");
		assertEquals("||122|歐陽志明|5|錢|6|6|57|||", right[10]);
	}
}
