package model;

import static org.junit.Assert.*;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The highlight rules of the double models, driven through a small fake feed. */
@RunWith(RobolectricTestRunner.class)
public class DoubleRulesTest {
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, List<Object[]>> watches = new HashMap<>();
	/** What the page was told last, by method and leading arguments, e.g. "updateCellColor[0, 1]". */
	private final Map<String, Object> shown = new HashMap<>();

	/** Symbols are found at once; a watched offset gets its value as soon as both are there. */
	private final IData data = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(),
			new Class<?>[] { IData.class }, (p, m, a) -> {
				if (m.getName().equals("registerSymbol"))
					((ISymbolListener) a[1]).onSymbolSuccess((Integer) a[0], (String) a[2]);
				else if (m.getName().equals("registerOffset")) {
					watches.computeIfAbsent(a[3] + " " + a[4], k -> new ArrayList<>()).add(a);
					if (values.containsKey(a[3] + " " + a[4]))
						update(a, values.get(a[3] + " " + a[4]));
				} else if (m.getName().equals("unregisterOffset"))
					watches.getOrDefault(a[3] + " " + a[4], new ArrayList<>())
							.removeIf(w -> w[0].equals(a[0]) && w[1].equals(a[1]) && w[2] == a[2]);
				return null;
			});

	private <T> T page(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			shown.put(m.getName() + Arrays.toString(Arrays.copyOf(a, a.length - 1)), a[a.length - 1]);
			return null;
		}));
	}

	private void feed(String sym, int offset, String value) {
		values.put(sym + " " + offset, value);
		for (Object[] a : new ArrayList<>(watches.getOrDefault(sym + " " + offset, new ArrayList<>())))
			update(a, value);
	}

	private static void update(Object[] a, String value) {
		((IDUPListener) a[2]).valueUpdated((Integer) a[0], (Integer) a[1], value, false, (String) a[3], "");
	}

	@Test
	public void passColoursCellsStrictlyOverThePercentAndTheLowestOfThemApart() {
		DoublePassModel model = new DoublePassModel(data);
		model.setIDoubleListener(page(IDoublePassListener.class));
		model.updatePercent(25); // before any data
		shown.clear();
		model.requestRace(1);
		// race 1's runners 1 and 2 at 4, race 2's runner 1 at 5 and runner 2 at 50
		feed("R1A", 568, "4");
		feed("R1A", 570, "4");
		feed("R2A", 568, "5");
		feed("R2A", 570, "50");
		feed("JC1D1", 1, "2.5"); // (0, 0): 25% over (4 x 5) / 10
		feed("JC1D1", 15, "3"); // (1, 0): 50% over
		feed("JC1D1", 2, "1.2"); // (0, 1): the lowest double, under (4 x 50) / 10
		feed("JC1D1", 16, "-"); // (1, 1): no number
		feed("JC1D1", 29, "9"); // (2, 0): race 1's runner 3 has no win odds
		assertColours(0, 2, 0, 0, 0);
		assertEquals("-", shown.get("updateCell[1, 1]"));
		model.updatePercent(24);
		assertColours(2, 1, 0, 0, 0);
		model.updatePercent(25);
		assertColours(0, 2, 0, 0, 0);
	}

	private void assertColours(int... colours) {
		int[][] cells = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 0 } };
		for (int k = 0; k < cells.length; k++)
			assertEquals(Arrays.toString(cells[k]), colours[k], shown.get("updateCellColor" + Arrays.toString(cells[k])));
	}

	@Test
	public void winHighlightsRowsStrictlyOverThePercentAndScratchesNoNumber() {
		DoubleWinModel model = new DoubleWinModel(null, data);
		model.setIDoubleWinListener(page(IDoubleWinListener.class));
		model.updatePercent(25); // before any data
		shown.clear();
		model.requestRace(1);
		feed("R1A", 111, "3"); // the winner, runner 3
		feed("R1A", 572, "10"); // its pay, so pay / 10 is 1
		// race 2's runners 1 to 3 have both figures 2, runner 4 none
		for (int h = 0; h < 4; h++) {
			feed("JCWOTN1", h, h < 3 ? "2" : "0");
			feed("R2A", 568 + 2 * h, h < 3 ? "2" : "0");
		}
		feed("JC1D1", 29, "2.5"); // row 0: 25% over
		feed("JC1D1", 30, "3"); // row 1: 50% over
		feed("JC1D1", 31, "SCR"); // row 2: no number
		feed("JC1D1", 32, "9"); // row 3: no figure to compare with
		assertHighlights(false, true);
		for (String side : new String[] { "updateLeftDouble", "updateRightDouble" }) {
			assertEquals("SCR", shown.get(side + "[2, 1]"));
			assertEquals("SCR", shown.get(side + "[2, 2]"));
			assertNull(shown.get(side + "[3, 2]"));
		}
		assertNull(shown.get("updateLeftHighLight[3, 2]"));
		assertNull(shown.get("updateRightHighLight[3, 2]"));
		model.updatePercent(24);
		assertHighlights(true, true);
		model.updatePercent(25);
		assertHighlights(false, true);
	}

	private void assertHighlights(boolean row0, boolean row1) {
		for (String side : new String[] { "updateLeftHighLight", "updateRightHighLight" }) {
			assertEquals(row0, shown.get(side + "[0, 2]"));
			assertEquals(row1, shown.get(side + "[1, 2]"));
		}
	}

	private void assertNothingWatched() {
		for (Map.Entry<String, List<Object[]>> w : watches.entrySet())
			assertTrue(w.getKey(), w.getValue().isEmpty());
	}

	@Test
	public void passRaceChangeDropsTheOldRace() {
		DoublePassModel model = new DoublePassModel(data);
		model.setIDoubleListener(page(IDoublePassListener.class));
		model.setIRaceModelListener(page(IRaceModelListener.class));
		model.requestRace(1);
		feed("R1A", 568, "4");
		feed("R2A", 568, "5");
		feed("JC1D1", 1, "3");
		model.clearLast();
		assertNothingWatched();
		model.updateCache();
		assertEquals("", shown.get("updateCell[0, 0]"));
	}

	@Test
	public void winRaceChangeDropsEveryWatchOfTheOldRace() {
		DoubleWinModel model = new DoubleWinModel(null, data);
		model.setIDoubleWinListener(page(IDoubleWinListener.class));
		model.setType(2);
		model.requestRace(1);
		feed("R1A", 116, "3"); // the 2nd horse, runner 3
		feed("R1A", 572, "10"); // its pay
		model.clearLast();
		assertNothingWatched();
	}
}
