/*
 * Converts Big5 byte arrays to GB using tbl, which readConvertedTbl fills from the asset
 * "Big5ToGB.tbl". That load must happen before big5ToGB; otherwise every mapped pair becomes two
 * zero bytes. mapBig5 turns each byte pair into an even offset into tbl, and bytes with no offset
 * are copied unchanged.
 */
package misc;

import android.content.Context;

import java.io.InputStream;

public class TQBig5ToGB {

	/**
	 * Two bytes per entry, with the low byte at the even index and the high byte at the next one.
	 */
	private byte[] tbl = new byte[30000];

	public byte[] big5ToGB(byte[] byteBig5, int start, int len) {
		int i, j;
		byte[] byteGB = new byte[len];
		j = 0;
		for (i = start; i < len + start; i++) {
			int index;
			int char1 = 0, char2 = 0;
			if (byteBig5[i] >= 0)
				char1 = byteBig5[i];
			else
				char1 = byteBig5[i] + 256;
			if (i < len + start - 1) {
				if (byteBig5[i + 1] >= 0)
					char2 = byteBig5[i + 1];
				else
					char2 = byteBig5[i + 1] + 256;
			}
			// Example: bytes 162 and 65 give ((1*157)+1)*2 = 316, so tbl[316] and tbl[317] replace
			// both input bytes. A final lone byte has char2 0, maps to -1 and is copied.
			index = this.mapBig5(char1, char2);
			if (index == -1) {
				
				byteGB[j] = byteBig5[i];
				j++;
			} else {
				// The table stores the low byte first, so the two bytes are swapped to put the
				// high byte first in the output.
				byteGB[j + 1] = tbl[index];
				byteGB[j] = tbl[index + 1];
				i++;
				j += 2;
			}
		}
		return byteGB;
	}

	int mapBig5(int char1, int char2) {
		if (char1 >= 161) {
			if (char2 >= 64 && char2 <= 126)
				return (((char1 - 161) * 157 + (char2 - 64)) * 2);
			else if (char2 >= 161 && char2 <= 254)
				return (((char1 - 161) * 157 + (char2 - 161) + 63) * 2);
		}
		return -1;
	}

	public boolean readConvertedTbl(Context context) {
		try (InputStream fis = context.getResources().getAssets().open("Big5ToGB.tbl")) {

			String wholeStr = "";
			String tempStr;
			byte[] buffers = new byte[4096];
			int numchars;
			while (fis != null) {
				numchars = fis.read(buffers);
				if (numchars == -1)
					break;
				tempStr = TQMisc.byteArrayToString(buffers, 0, numchars);
				wholeStr += tempStr;				
			}

			int index = 0, i = 0, value;
			String itemStr;
			while (index != -1) {
				index = wholeStr.indexOf("0x", index);
				if (index != -1) {
					itemStr = wholeStr.substring(index,
							(index + 6));

					// Each "0x" starts a six-character hex literal. For example, 0x1234 stores
					// 0x34 at tbl[i] and 0x12 at tbl[i+1].
					value = Integer.decode(itemStr).intValue();
					tbl[i + 1] = (byte) (value / 256);
					tbl[i] = (byte) (value - tbl[i + 1] * 256);
					i += 2;
					index += 2;
				}
			}
		} catch (Exception ex) {
			TQMisc.debugEx("ReadConvertedTbl" + ex.toString());
			return false;
		}
		return true;
	}

}
