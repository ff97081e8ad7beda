/*
 * Robolectric tests of TQCaster and TQSymbol request traffic, captured through a stub ISend and
 * read back record by record with TQPackPool. A symbol registration refused while the socket is
 * not ready is sent when it is made again. An item subscription is released only once no listener
 * watches it. A derived item is computed from the items it depends on. A profile request refused
 * by the server is repeated for the next listener.
 */
package data;

import static org.junit.Assert.*;

import com.tq.jc.TQApp;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SymbolRequestTest {
	@Test
	public void symbolAskedBeforeTheSocketRunsIsSentWhenAskedAgain() {
		// A one-element array lets the anonymous ISend read a flag that the test flips between the
		// two registrations.
		final boolean[] ready = { false };
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		TQCaster caster = new TQCaster(((TQApp) RuntimeEnvironment.getApplication()).getIData());
		caster.setISend(new ISend() {
			public boolean isSocketReady() {
				return ready[0];
			}

			public boolean writeSocket(byte[] bytes) {
				sent.write(bytes, 0, bytes.length);
				return true;
			}
		});
		ISymbolListener page = new ISymbolListener() {
			public void onSymbolSuccess(int id, String sym) {
			}

			public void onSymbolFail(int id, String sym, String reason) {
			}
		};
		// logged on, but the socket is not running yet: the request is refused
		caster.registerSymbol(1, page, "R1A");
		ready[0] = true;
		caster.registerSymbol(1, page, "R1A");
		// Flushes the queued records as one envelope into sent.
		caster.packAndSendEnve();

		byte[] out = sent.toByteArray();
		TQPackPool pool = new TQPackPool();
		pool.writePool(out, out.length);
		byte[] record = pool.readPool();
		assertNotNull(record);
		// The first byte is the record class; the symbol comes last, padded with spaces to 10
		// characters.
		assertEquals(10, record[0]);
		assertTrue(new String(record).endsWith("R1A       "));
	}

	/**
	 * Counts the records whose first character, the record class, equals recordClass.
	 */
	private static int count(List<String> records, int recordClass) {
		int n = 0;
		for (String r : records)
			if (r.charAt(0) == recordClass)
				n++;
		return n;
	}

	@Test
	public void itemsStaySubscribedWhileWatchedAndOnlyUnwatchedOnesAreReleased() {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		TQCaster caster = EnvelopeTest.caster(sent);
		TQSymbol sym = new TQSymbol(caster, "R1A", "", "", "r", "", "", "", "", "W", "R1A");
		Map<String, String> shown = new HashMap<String, String>();
		IDUPListener page = (row, col, value, isUpdate, s, key) -> shown.put(row + "/" + key, value);
		IDUPListener other = (row, col, value, isUpdate, s, key) -> {
		};
		// extended item 300 watched twice, one watch removed; offset 137 watched, then not
		sym.addIDUPListener(0, 0, page, "300");
		sym.addIDUPListener(0, 1, other, "300");
		sym.removeIDUPListener(0, 1, other, "300");
		sym.addIDUPListener(1, 0, page, "(137");
		sym.removeIDUPListener(1, 0, page, "(137");
		sym.clearUnuseItem();
		// Only the release of offset 137 is queued, because item 300 still has page watching it
		// after other is removed.
		assertEquals(1, caster.listRDRI.size());
		assertTrue(caster.listRDRI.get(0).endsWith("|R1A|(137"));
		sym.addIDUPListener(0, 2, other, "300");
		caster.packAndSendEnve();
		// Across everything queued since the caster was made, exactly one class-3 record goes out.
		assertEquals(1, count(EnvelopeTest.records(sent), 3));

		// 278 is |271| x item 114's second part / 100
		sym.addIDUPListener(2, 0, page, "278");
		// Worked example: item 114 is "1/2.4", so its second part is 2.4; item 271 is -50, and its
		// absolute value is 50; 50 × 2.4 / 100 = 1.2, which is shown at row 2 under key 278.
		sym.receiveDUPxi("114", "1/2.4", "U");
		sym.receiveDUPxi("271", "-50", "U");
		assertEquals("1.2", shown.get("2/278"));
	}

	@Test
	public void aRefusedProfileRequestIsMadeAgainForTheNextListener() {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		TQCaster caster = EnvelopeTest.caster(sent);
		ICPListener page = (cp, profile) -> {
		};
		// The first request is queued, and receiveHKK with "   0" refuses it, so the second
		// addICPListener for E5 queues a new request, giving two class-12 records.
		caster.addICPListener(page, "E5");
		caster.receiveHKK("   0");
		caster.addICPListener(page, "E5");
		caster.packAndSendEnve();
		assertEquals(2, count(EnvelopeTest.records(sent), 12));
	}
}
