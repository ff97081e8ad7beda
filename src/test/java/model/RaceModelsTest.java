/*
 * Runs the Q, QP and Result race models against a Proxy IData that keeps registerOffset listeners
 * in a map keyed "symbol|line" and removes them on unregisterOffset. The tests check that
 * clearLast followed by a new race leaves no listener on the old race's symbol. They also check
 * that ResultModel's clearLast blanks its cells and empties its cache, so updateCache then replays
 * only values that arrive later.
 */
package model;

import static org.junit.Assert.*;

import data.IDUPListener;
import data.IData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The race change rules of the Q, QP and Result models, against a fake feed that keeps the offset
 * watchers by "symbol|line".
 */
@RunWith(RobolectricTestRunner.class)
public class RaceModelsTest {
	/**
	 * HashMap.put keeps one listener per key, so a second registration for the same symbol and
	 * line replaces the first.
	 */
	private final Map<String, IDUPListener> watched = new HashMap<String, IDUPListener>();
	private final IData feed = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(),
			new Class<?>[] { IData.class }, (proxy, method, args) -> {
				if (method.getName().equals("registerOffset"))
					watched.put(args[3] + "|" + args[4], (IDUPListener) args[2]);
				else if (method.getName().equals("unregisterOffset"))
					watched.remove(args[3] + "|" + args[4], args[2]);
				return null;
			});

	@Test
	public void raceChangeDropsThePreviousRaceOdds() {
		RaceModel[] models = { new QModel(feed), new QPModel(feed) };
		String[] kinds = { "A", "QP" };
		for (int m = 0; m < models.length; m++) {
			models[m].requestRace(1);
			models[m].onSymbolSuccess(1, "R1" + kinds[m]);
			assertNotNull(watched.get("R1" + kinds[m] + "|201"));
			models[m].clearLast();
			models[m].requestRace(2);
			models[m].onSymbolSuccess(2, "R2" + kinds[m]);
			// remove(key, value) drops the entry only while it still maps to that listener, so
			// this passes only if the old race was unregistered with the listener it was
			// registered with.
			assertNull(kinds[m], watched.get("R1" + kinds[m] + "|201"));
			assertNotNull(watched.get("R2" + kinds[m] + "|213"));
		}
	}

	@Test
	public void resultClearLastBlanksTheRaceAndOnlyLaterValuesAreReplayed() {
		ResultModel model = new ResultModel(feed);
		List<String> shown = new ArrayList<String>();
		model.setIResultListener((row, col, value) -> shown.add(row + "/" + col + "=" + value));
		model.setIRaceModelListener((col, value) -> {
		});
		model.requestRace(1);
		// Values arrive padded with spaces; the replay below expects them trimmed.
		model.valueUpdated(1, 0, " 31.00", false, "R1A", "(564");
		model.valueUpdated(3, 5, "26.00 ", false, "R1QP", "(007");
		shown.clear();
		model.updateCache();
		assertEquals(Arrays.asList("1/0=31.00", "3/5=26.00"), shown);

		shown.clear();
		model.clearLast();
		// 21 + 2 + 6 = 29 blanking calls, which include cells never fed such as 2/1, not only the
		// two that held values.
		assertEquals(21 + 2 + 6, shown.size());
		assertTrue(shown.contains("1/0=") && shown.contains("2/1=") && shown.contains("3/5="));
		shown.clear();
		model.updateCache();
		// Nothing from race 1 is replayed once its cache is cleared.
		assertEquals(Arrays.asList(), shown);

		model.valueUpdated(2, 1, "484.00", false, "JCTRIR2", "(004");
		shown.clear();
		model.updateCache();
		assertEquals(Arrays.asList("2/1=484.00"), shown);
	}
}
