/*
 * Feeds SixHistModel history lines out of order and checks that a row is reported only when its
 * two text lines and its extra number have all arrived. The lines of rows 0 and 3 are interleaved,
 * so a model that mixed up rows would fail.
 */
package six;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import model.ISixListener;
import model.SixHistModel;

import org.junit.Test;

/**
 * SixHistModel's rule: a row's fields at 2i and 2i+1 are joined and split on '|', then the field
 * at 50+i follows.
 */
public class SixHistModelTest {
	@Test
	public void rowsJoinTheirOwnTwoLinesThenTheExtraNumber() {
		final Map<Integer, String[]> rows = new HashMap<Integer, String[]>();
		SixHistModel model = new SixHistModel(null);
		model.setISixListener(new ISixListener() {
			public void updateList(int index, String[] list) {
				rows.put(index, list);
			}

			public void updateValue(int index, String value) {
			}
		});
		model.valueUpdated(0, 0, "24/091|24/08", false, "MSIXHIST", "(000");
		model.valueUpdated(3, 0, "24/088|17/08", false, "MSIXHIST", "(006");
		// The second half continues the first's last field, so the join makes "24/08" complete,
		// and splitting on '|' then gives three fields.
		model.valueUpdated(0, 1, "/2024|03 04 10 12 18 41", false, "MSIXHIST", "(001");
		model.valueUpdated(3, 1, "/2024|22 24 35 41 44 47", false, "MSIXHIST", "(007");
		// Both lines of each row are in but no extra number yet, so nothing is reported.
		assertTrue(rows.isEmpty());
		// Row 3 finishes before row 0, so each row is completed on its own.
		model.valueUpdated(3, 2, "07", false, "MSIXHIST", "(053");
		model.valueUpdated(0, 2, "31", false, "MSIXHIST", "(050");
		assertArrayEquals(new String[] { "24/091", "24/08/2024", "03 04 10 12 18 41", "31" }, rows.get(0));
		assertArrayEquals(new String[] { "24/088", "17/08/2024", "22 24 35 41 44 47", "07" }, rows.get(3));
	}
}
