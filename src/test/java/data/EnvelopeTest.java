package data;

import static org.junit.Assert.*;

import com.tq.jc.TQApp;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private TQCaster caster() {
		TQCaster caster = new TQCaster(((TQApp) RuntimeEnvironment.getApplication()).getIData());
		caster.setISend(new ISend() {
			public boolean isSocketReady() {
				return true;
			}

			public boolean writeSocket(byte[] bytes) {
				sent.write(bytes, 0, bytes.length);
				return true;
			}
		});
		return caster;
	}

	@Test
	public void poolTakesApartWhatTheCasterPacked() {
		caster().sendLOR("12345678");
		byte[] enve = sent.toByteArray();
		assertEquals(1, enve[0]);
		assertEquals(enve.length, (enve[1] & 0xff) + 256 * (enve[2] & 0xff));
		assertEquals(4, enve[enve.length - 1]);

		TQPackPool pool = new TQPackPool();
		// Noise before the frame is skipped, and a frame split over two reads is joined.
		pool.writePool(new byte[] { 'x', 'y' }, 2);
		pool.writePool(enve, 5);
		assertNull(pool.readPool());
		byte[] rest = new byte[enve.length - 5];
		System.arraycopy(enve, 5, rest, 0, rest.length);
		pool.writePool(rest, rest.length);
		assertEquals("\u000112345678", new String(pool.readPool()));
		assertNull(pool.readPool());
	}

	@Test
	public void recordsQueuedTogetherComeOutOneByOne() {
		TQCaster caster = caster();
		caster.sendHPG();
		caster.sendHDR();
		caster.packAndSendEnve();
		byte[] enve = sent.toByteArray();
		TQPackPool pool = new TQPackPool();
		pool.writePool(enve, enve.length);
		assertEquals("\u0018", new String(pool.readPool()));
		assertTrue(new String(pool.readPool()).startsWith("\u0016HDRU"));
	}

	@Test
	public void frameWithoutItsEndByteIsDropped() {
		caster().sendLOR("1");
		byte[] enve = sent.toByteArray();
		enve[enve.length - 1] = 9;
		TQPackPool pool = new TQPackPool();
		pool.writePool(enve, enve.length);
		assertNull(pool.readPool());
	}
}
