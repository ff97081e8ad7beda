/*
 * Checks that TQMisc formats large numbers without losing integer digits, shows volumes in
 * millions, and lets split return a field of any length.
 */
package misc;

import static org.junit.Assert.*;

import org.junit.Test;

/** TQMisc's number formats and byte splitting. */
public class TQMiscTest {
	@Test
	public void largeNumbersKeepEveryDigit() {
		assertEquals("12345678.12", TQMisc.getNumberString(12345678.12, 2));
		assertEquals("-12345678.1", TQMisc.getNumberString(-12345678.1, 1));
		// With one decimal, 1.0E10 must come back as eleven integer digits and ".0", with no
		// exponent.
		assertEquals("10000000000.0", TQMisc.getNumberString(1.0E10, 1));
		assertEquals("1.05M", TQMisc.formatVol("1050000"));
		assertEquals("1.1M", TQMisc.formatVol("1100000"));
	}

	@Test
	public void splitTakesFieldsOfAnyLength() {
		// The first field, before the '|', is 150 bytes long.
		byte[] data = ("x".repeat(150) + "|y").getBytes();
		assertEquals(150, TQMisc.split(data, 0, data.length, '|').get(0).length);
	}
}
