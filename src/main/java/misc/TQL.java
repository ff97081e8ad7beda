package misc;

public class TQL {
		
	// Replaces backslash-u escape sequences in the text by the characters they stand for
	public static String decodeMiscUnicode(String dataStr) {
		int start = 0;
		StringBuffer buffer = new StringBuffer();
		// A malformed escape or null input stops decoding; text before it is kept, the rest
		// dropped, and null yields "".
		while (start > -1) {
			try {
				int end = dataStr.indexOf("\\u", start);
				if (end != -1) {
					buffer.append(dataStr.substring(start, end));
					char letter = (char) Integer.parseInt(dataStr.substring(
							end + 2, end + 6), 16);
					buffer.append(letter);
					start = end + 6;
				} else {
					buffer.append(dataStr.substring(start));
					break;
				}
			} catch (Exception e) {
				break;
			}
		}
		return buffer.toString();
	}	
}
