package data;

import static org.junit.Assert.*;

import com.tq.jc.TQApp;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SymbolRequestTest {
	@Test
	public void symbolAskedBeforeTheSocketRunsIsSentWhenAskedAgain() {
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
		caster.packAndSendEnve();

		byte[] out = sent.toByteArray();
		TQPackPool pool = new TQPackPool();
		pool.writePool(out, out.length);
		byte[] record = pool.readPool();
		assertNotNull(record);
		assertEquals(10, record[0]);
		assertTrue(new String(record).endsWith("R1A       "));
	}
}
