package data;

import static org.junit.Assert.*;

import com.tq.jc.TQApp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import misc.TQMisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private TQCaster caster() {
		return caster(sent);
	}

	/** A caster on a ready socket that writes into sent. */
	static TQCaster caster(ByteArrayOutputStream sent) {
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

	/** The records of every envelope sent, as text. */
	static List<String> records(ByteArrayOutputStream sent) {
		TQPackPool pool = new TQPackPool();
		pool.writePool(sent.toByteArray(), sent.size());
		List<String> records = new ArrayList<String>();
		for (byte[] r; (r = pool.readPool()) != null;)
			records.add(new String(r));
		return records;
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

	@Test
	public void removalsGoOutAsRunsOfIndexesAndADestroyedCasterSendsNoMore() throws Exception {
		TQCaster caster = caster();
		// 50 removals: indexes 0 to 24, then 35 to 59
		for (int i = 0; i < 50; i++)
			caster.combineRDRI(TQMisc.fillNumber("" + (i < 25 ? i : i + 10), 6, '0') + "|R1A|(" + i);
		caster.packAndSendEnve();
		List<String> records = records(sent);
		assertEquals(2, records.size());
		assertEquals("\u0005000000025", records.get(0).charAt(0) + records.get(0).substring(5));
		assertEquals("\u0005000035025", records.get(1).charAt(0) + records.get(1).substring(5));

		sent.reset();
		caster.destroy();
		caster.sendHPG();
		Thread.sleep(600);
		assertEquals(0, sent.size());
	}

	@Test
	public void nameListWithAZeroSeparatorIsReadToItsEnd() throws Exception {
		TQPackParser parser = new TQPackParser();
		parser.setICast(caster());
		// an HHI, then an 'e' record with the names "A" and "B"
		byte[] hhi = ("y" + " ".repeat(86) + "\re0000001A\0B").getBytes();
		Thread parse = new Thread(() -> parser.parseHHIExt(hhi, hhi.length));
		parse.setDaemon(true);
		parse.start();
		parse.join(5000);
		assertFalse(parse.isAlive());
	}
}
