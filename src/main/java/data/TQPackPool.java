/*
 * Rebuilds framed, compressed packets from a raw byte stream and queues the records inside them
 * for a reader. writePool feeds bytes through InnerPool's state machine, which keeps its state and
 * partial frame across calls, so a frame may arrive split over several chunks. storeEnve
 * decompresses a complete frame and splits it into records in InnerBuffer's ring, which readPool
 * drains in order. Only the ring's read and write methods are synchronized.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import misc.TQMisc;

public class TQPackPool implements IPool {
	private InnerPool innerPool = new InnerPool();
	private InnerBuffer innerBuffer = new InnerBuffer();
	public static final byte TAG_NL = 13;
	public static final byte TAG_SOH = 1;
	public static final byte TAG_EOT = 4;

	/**
	 * A ring of 8192 slots in which bEmpty tells a free slot from a filled one, so full and empty
	 * need no separate count.
	 */
	private class InnerBuffer {
		private final int BUF_SIZE = 8 << 10;
		Object[] enveBuf = new Object[BUF_SIZE];
		boolean[] bEmpty = new boolean[BUF_SIZE];
		private int readPos, writePos;

		public InnerBuffer() {
			for (int idx = 0; idx < BUF_SIZE; idx++) {
				bEmpty[idx] = true;
			}
			readPos = 0;
			writePos = 0;
		}

		public void destroy() {

		}

		public synchronized byte[] readEnve() {
			byte[] enve;
			// Reaching an empty slot means every written record has been read, so null is
			// returned.
			if (bEmpty[readPos]) {
				enve = null;
			} else {
				enve = (byte[]) enveBuf[readPos];
				enveBuf[readPos] = null;
				bEmpty[readPos] = true;
				readPos++;
				if (readPos >= BUF_SIZE) {
					readPos = 0;
				}
			}
			return enve;
		}

		public synchronized void writeEnve(byte[] enve) {
			// An occupied slot at writePos means the ring is full, and the record is dropped
			// rather than overwriting an unread one.
			if (bEmpty[writePos]) {
				enveBuf[writePos] = enve;
				bEmpty[writePos] = false;
				writePos++;
				if (writePos >= BUF_SIZE) {
					writePos = 0;
				}
			}
		}
	}

	private class InnerPool {
		private final int POOL_SIZE = 1 << 10;
		private final byte F_OK = 0x0;
		private final byte F_PROCESS = 0x01;
		private final byte F_IGNORE = 0x03;
		private final byte F_EOT = 0x04;
		private final byte F_LEN_1 = 0x05;
		private final byte F_LEN_2 = 0x06;

		private int enveLen = 0;
		private int lbyte = 0, hbyte = 0;
		private byte state = F_OK;
		private ByteArrayOutputStream byOut = new ByteArrayOutputStream(
				POOL_SIZE);

		public InnerPool() {
		}

		public void destroy() {
			try {
				byOut.close();
			} catch (IOException e) {
			}
		}

		private void ignoreEnve() {
			byOut.reset();
		}

		private void storeEnve() {
			byte[] data = byOut.toByteArray();
			// Fewer than 7 bytes cannot hold the 5 leading and 2 trailing bytes, so the frame is
			// discarded.
			if (data.length < 7) {
				byOut.reset();
				return;
			}
			int lb, hb;
			lb = data[3] < 0 ? 256 + data[3] : data[3];
			hb = data[4] < 0 ? 256 + data[4] : data[4];
			int enveSize = lb + (hb * 256);

			// The body starts after SOH and four header bytes and stops before the last two bytes,
			// the final one being EOT.
			byte[] mess = new byte[data.length - 7];
			System.arraycopy(data, 5, mess, 0, mess.length);
			// we assume max compression rate is 20:1
			byte[] unComp = TQMisc.uncompressfile(mess, mess.length * 20);
			ByteArrayOutputStream byTemp = new ByteArrayOutputStream(POOL_SIZE);
			// Zero bytes separate records; the bytes after the last zero are queued too, which
			// gives an empty record if the output ends in a zero.
			for (int index = 0; index < unComp.length; index++) {
				if (unComp[index] != 0) {
					byTemp.write(unComp[index]);
				} else {
					innerBuffer.writeEnve(byTemp.toByteArray());
					byTemp.reset();
				}
			}
			innerBuffer.writeEnve(byTemp.toByteArray());
			byOut.reset();
		}

		public void writePool(byte[] data, int length) {
			if (data == null || data.length == 0 || length <= 0
					|| length > data.length) {

				return;
			}
			// get start
			for (int k = 0; k < length; k++) {
				if (state == F_OK) {
					if (data[k] == TAG_SOH) {

						byOut.write(TAG_SOH);
						state = F_LEN_1;
					} else {
						state = F_IGNORE;
					}
				} else if (state == F_LEN_1) {
					byOut.write(data[k]);
					// Converts the signed byte to 0..255, for example -56 to 200.
					lbyte = data[k] < 0 ? 256 + data[k] : data[k];
					state = F_LEN_2;
				} else if (state == F_LEN_2) {
					byOut.write(data[k]);
					hbyte = data[k] < 0 ? 256 + data[k] : data[k];
					enveLen = lbyte + (hbyte * 256);

					state = F_PROCESS;
				} else if (state == F_PROCESS) {

					for (; k < length; k++) {

						// enveLen counts the whole frame including SOH and EOT. For example, with
						// enveLen 10, SOH, two length bytes and six body bytes make 9, and the
						// tenth byte must be EOT.
						if (byOut.size() < enveLen - 1) {
							byOut.write(data[k]);
						} else {
							break;
						}
					}

					if (k < length && byOut.size() == enveLen - 1
							&& data[k] == TAG_EOT) {
						byOut.write(data[k]);
						storeEnve();
						state = F_OK;

					} else if ((k < length && byOut.size() == enveLen - 1 && data[k] != TAG_EOT)
							|| byOut.size() >= enveLen) {
						state = F_IGNORE;
						ignoreEnve();
						TQMisc
								.debugLogon("*************************** Ignore Enve");
						// the byte at k is looked at again as a possible frame start
						k--;
					}
				} else if (state == F_IGNORE) {

					for (; k < length; k++) {

						if (data[k] == TAG_SOH) {
							break;
						}
					}
					if (k < length) {
						state = F_OK;
						// the SOH byte is read again as the frame start
						k--;
					} else {
						// No SOH remains in this chunk, so F_IGNORE carries over to the next call.
						break;
					}
				}
			}
		}

	}

	public void destroy() {
		innerPool.destroy();
		innerBuffer.destroy();
	}

	public byte[] readPool() {

		return innerBuffer.readEnve();
	}

	public void writePool(byte[] data, int length) {
		if (data == null || length <= 0) {
			return;
		}
		innerPool.writePool(data, length);
	}
}
