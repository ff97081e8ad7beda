package misc;

import android.content.Context;

import java.util.HashMap;

/**
 * GB2312 to Big5, the reverse of the Big5ToGB.tbl asset that TQBig5ToGB reads. A GB2312 code that
 * several Big5 codes map to keeps the first of them.
 */
public class TQGB2Big5 {
	private static TQGB2Big5 instance = null;

	private HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

	public static synchronized TQGB2Big5 getInstance(Context context) {
		if (instance == null) {
			instance = new TQGB2Big5(context);
		}
		return instance;
	}

	private TQGB2Big5(Context context) {
		TQBig5ToGB big5ToGB = new TQBig5ToGB();
		if (!big5ToGB.readConvertedTbl(context))
			return;
		byte[] big5 = new byte[2];
		for (int char1 = 161; char1 <= 254; char1++) {
			for (int char2 = 64; char2 <= 254; char2++) {
				if (big5ToGB.mapBig5(char1, char2) == -1)
					continue;
				big5[0] = (byte) char1;
				big5[1] = (byte) char2;
				byte[] gb = big5ToGB.big5ToGB(big5, 0, 2);
				Integer gbCode = ((gb[0] & 0xff) << 8) | (gb[1] & 0xff);
				if (!map.containsKey(gbCode))
					map.put(gbCode, (char1 << 8) | char2);
			}
		}
	}

	/**
	 * A pair with no Big5 form and any single byte are copied as they are.
	 */
	public byte[] gb2big5(String gb) throws Exception {
		byte[] byteGB = gb.getBytes("GB2312");
		byte[] byteBig5 = new byte[byteGB.length];
		for (int i = 0; i < byteGB.length; i++) {
			Integer big5 = null;
			if (i < byteGB.length - 1)
				big5 = map.get(((byteGB[i] & 0xff) << 8) | (byteGB[i + 1] & 0xff));
			if (big5 == null) {
				byteBig5[i] = byteGB[i];
			} else {
				byteBig5[i] = (byte) (big5 >> 8);
				byteBig5[i + 1] = (byte) (big5 & 0xff);
				i++;
			}
		}
		return byteBig5;
	}
}
