package data;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import misc.TQMisc;

public class TQPackParser implements IParse, Runnable {
	private static String cp_buf = "";
	private ICast icast;
	private TQComm icomm;
	private IData idata;
	private IPool ipool;
	private volatile boolean bExit = false;
	private Thread parseThread = null;

	private Hashtable tblSymbol = new Hashtable(30);

	public void destroy() {
		bExit = true;
		tblSymbol.clear();
	}

	public String getBEName(String sym) {
		if (tblSymbol != null) {
			return (String) tblSymbol.get(sym);
		} else {
			return null;
		}
	}

	private void parseEnve(byte record[]) {
		int index = 0;
		try {
			byte CLASS = record[index];
			index += 1;
			if (CLASS == (byte) 'x') {
				icomm.HDCReceived();
			} else if (CLASS == (byte) 'y') {
				icomm.HHIReceived();

				parseHHI(record);

			} else if (CLASS == (byte) 'd') {
				parseDUPT(record);
			} else if (CLASS == (byte) 'e') {
				parseDUPi(record, index);
			} else if (CLASS == (byte) 'f') {

				parseDUPN(record, index);
			} else if (CLASS == (byte) 'g') {
				parseDQRA(record, index);
			} else if (CLASS == (byte) 'k') {
				parseDQRM(record, index);
			} else if (CLASS == (byte) 'm') {
				parseDQRH(record, index);
			} else if (CLASS == (byte) 'o') {
				parseDQRR(record, index);
			} else if (CLASS == (byte) 'p') {
				parseDQRC(record, index);
			} else if (CLASS == (byte) 'n') {
				parseDQRF(record, index);
			} else if (CLASS == (byte) 't') {
				parseDFV(record, index);
			} else if (CLASS == (byte) 'u') {
				parseBOD(record, index);
			} else if (CLASS == (byte) 'v') {
				parseDDT(record, index);
			} else if (CLASS == (byte) 'w') {
				parseEOD(record, index);
			} else if (CLASS == (byte) 'z') {
				parseHKK(record, index);
			} else if (CLASS == (byte) 'r') {
				parseDQRL(record, index);
			} else if (CLASS == -128) {
				parseDQRs(record, index);
			} else {

				TQMisc.debugEx("TQPackParser.ParseEnve Unknow Enve:"
						+ new String(record));
			}
		} catch (Exception e) {
			TQMisc.debugEx("TQPackParser.parseEnve:" + e.toString());
		}
	}

	private void parseDQRH(byte record[], int i) {
		i += 4;
		icast.parseDQRH(record, i);
	}

	private void parseDQRA(byte record[], int i) {
		i += 1;
		try {
			int n = record.length - i;
			String sMess = new String(record, i, n, "Big5");

			if (sMess.indexOf("double login") != -1) {
				idata.doubleLogon();
				idata.disconnect();
				idata.setAutoRetry(false);
			}
		} catch (Exception e) {
		}
	}

	private void parseDQRF(byte record[], int i) {
		String sID_Name;
		int n = 4;
		i += n;
		n = 10;
		try {
			sID_Name = (new String(record, i, n)).toUpperCase();
			i += n;
			sID_Name = sID_Name.toUpperCase().trim();
			n = 10;
			String sMaCode = (new String(record, i, n)).toUpperCase();

			storeSymName(sID_Name, sMaCode);

			i += n;
			n = 10;
			String sBase = (new String(record, i, n)).toUpperCase();
			i += n;
			n = 20;
			String sEt = new String(record, i, n);
			i += n;
			n = 20;
			String sEd = new String(record, i, n, "Big5");
			i += n;
			n = TQMisc.FindCharInByteArray(' ', record, i) - i + 1;
			String sIlist = new String(record, i, n);
			i += n;
			n = 3;
			String sAccessGroup = new String(record, i, n);
			i += n;
			n = 10;
			String sMarket = new String(record, i, n);
			i += n;
			n = 1;
			String sType = new String(record, i, n);
			i += n;
			n = 1;
			i += n; // skip white space

			n = TQMisc.FindCharInByteArray('*', record, i) - i + 1;
			String sFullPage = new String(record, i, n - 1);
			i += n;
			n = TQMisc.FindCharInByteArray('*', record, i) - i + 1;
			String sRemark = new String(record, i, n - 1);
			i += n;
			icast.receiveDQRF(sID_Name, sEt, sEd, sIlist, sFullPage,
					sAccessGroup, sRemark, sMarket, sType, sBase);
		} catch (Exception e) {
			TQMisc.debugEx("TQPackParser.parseDQRF:" + e.toString());
		}
	}

	private void parseDQRs(byte record[], int i) {
		String sID_Name;
		int n = 4;
		i += n;
		n = 20;
		sID_Name = (new String(record, i, n)).toUpperCase();
		i += n;
		sID_Name = sID_Name.toUpperCase().trim();
		n = 20;
		String sMaCode = (new String(record, i, n)).toUpperCase();

		storeSymName(sID_Name, sMaCode);

		i += n;
		n = 10;
		String sBase = (new String(record, i, n)).toUpperCase();
		i += n;
		n = 20;
		String sEt = new String(record, i, n);
		i += n;
		n = 20;
		String sEd = "";
		try {
			sEd = new String(record, i, n, "Big5");
		} catch (UnsupportedEncodingException e) {
			sEd = new String(record, i, n);
			TQMisc.debugEx("TQParser.parseDQRF:" + sEd + e.toString());
		}

		i += n;

		n = TQMisc.FindCharInByteArray(' ', record, i) - i + 1;
		String sIlist = new String(record, i, n);
		i += n;
		n = 3;
		String sAccessGroup = new String(record, i, n);
		i += n;
		n = 10;
		String sMarket = new String(record, i, n);
		i += n;
		n = 1;
		String sType = new String(record, i, n);
		i += n;
		n = 1;
		i += n; // skip white space

		n = TQMisc.FindCharInByteArray('*', record, i) - i + 1;
		String sFullPage = new String(record, i, n - 1);
		i += n;
		n = TQMisc.FindCharInByteArray('*', record, i) - i + 1;
		String sRemark = new String(record, i, n - 1);
		i += n;
		icast.receiveDQRF(sID_Name, sEt, sEd, sIlist, sFullPage, sAccessGroup,
				sRemark, sMarket, sType, sBase);
	}

	private void parseDFV(byte record[], int i) {
		i += 4;
		long lDate, lSize;
		String sData;
		int n = 10;
		try {
			sData = new String(record, i, n);
			lDate = Long.parseLong(sData.trim());
			i += n;
			n = 10;
			sData = new String(record, i, n);
			lSize = Long.parseLong(sData.trim());
			i += n;
			n = record.length - i;
			sData = new String(record, i, n);
			icast.receiveDFV(lDate, lSize, sData);
		} catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDFV" + e.toString());
		}
	}

	private void parseBOD(byte record[], int i) {
		i += 4;
		int n = 2;
		String sID = new String(record, i, n);
		i += n;
		n = 20;
		i += n;
		n = record.length - i;
		String sSymName = new String(record, i, n);
		icast.receiveBOD(sID, sSymName);
	}

	private void parseDDT(byte record[], int i) {
		String sID;
		byte byData[] = null;
		int n = 2;
		sID = new String(record, i, n);
		i += n;
		i += 1; // skip char
		n = 3;
		try {
			int iLen = Integer.parseInt(new String(record, i, n));
			byData = new byte[iLen];
			i += n;
			for (int j = 0; j < iLen; j++)
				byData[j] = record[i++];
		} catch (Exception ex) {
			TQMisc.debugEx("TQParser.parseDDT" + ex.toString());
			return;
		}

		icast.receiveDDT(sID, byData);
	}

	private void parseEOD(byte record[], int i) {
		String sID;
		int n = 2;
		sID = new String(record, i, n);

		icast.receiveEOD(sID);
	}

	private void parseHKK(byte[] record, int index) {
		String id = new String(record, index, 4);
		icast.receiveHKK(id);
		String cause = new String(record, index, 1);
		index += 1;
		String msg = new String(record, index, record.length - index);

		if (msg.toUpperCase().indexOf("SYMBOL") != -1) {
			index = msg.indexOf('(');
			int index_end = msg.indexOf(')');
			String sym = msg.substring(index + 1, index_end);
			sym = sym.toUpperCase().trim();
			icast.receiveSymHKK(sym, cause);

		} else if (msg.toUpperCase().indexOf("LOGIN FAIL") != -1) {
			icomm.LoginFailedReceived();

		} else if (msg.toUpperCase().indexOf("PASSWORD") != -1) {
			icomm.WrongPasswordReceived();

		}
	}

	private void parseDQRC(byte[] record, int index) {
		try {
			String id_name = new String(record, index, 4);
			index += 4;

			String status = new String(record, index, 1);
			index += 1;

			String sl = new String(record, index, 10);
			index += 10;

			String sc_profile = new String(record, index, record.length
					- (index), "Big5");
			cp_buf += sc_profile;
			if (status.equals("Y")) {
				icast.receiveDQRC(id_name, sl, cp_buf);
				cp_buf = "";
			}
		} catch (Exception ex) {
			TQMisc.debugEx("TQParser.parseDQRC" + ex.toString());
		}
	}

	private void parseDQRL(byte[] record, int index) {
		try {
			String sID = new String(record, index, 4);
			index += 4;
			String future_list = new String(record, index, record.length
					- (index));
			icast.receiveDQRL(sID, future_list);
		} catch (Exception ex) {
			TQMisc.debugEx("TQParser.parseDQRL" + ex.toString());
		}
	}

	private String[] parseNewsHeader(byte _data[], int _start_indx) {
		String ss[] = null;
		try {
			int start = _start_indx;
			int end = _start_indx;

			int size = 0;
			String base_item_header = "";
			String header = "";

			int length = 20;
			String sHeaderID = new String(_data, start, length);
			start += length;
			end = start;
			while (_data[end] != '*') {
				end++;
			}

			size = end - start;
			if (size != 0) {
				base_item_header = new String(_data, start, size);
			}
			start = end + 1;

			size = _data.length - start;
			if (sHeaderID.startsWith("C")) {
				header = new String(_data, start, size, "Big5");
			} else {
				header = new String(_data, start, size, "GB2312");
			}
			ss = new String[] { sHeaderID, base_item_header, header, };
		} catch (Exception ex) {
			TQMisc.debugEx(new String(_data));
			TQMisc.debugEx("TQParser.parseNewsHeader()" + ex.toString());
			ss = new String[] { "", "", "" };
		}
		return ss;
	}

	private void parseDQRR(byte[] record, int index) {
		int length = 4;
		index += length;
		length = 1;
		String sFinished = new String(record, index, length);
		index += length;
		String ss[] = parseNewsHeader(record, index);
		boolean bFinished = false;
		if (sFinished.equals("Y"))
			bFinished = true;

		// "015" news items are only passed on once finished
		if (ss[0].substring(11, 14).equals("015")) {
			if (bFinished) {
				icast.receiveDQRR(bFinished, ss[0], ss[1], ss[2]);
			}
		} else {
			icast.receiveDQRR(bFinished, ss[0], ss[1], ss[2]);
		}
	}

	private void parseDQRM(byte[] record, int index) {
		try {
			String charset = "";
			int length = 4;
			index += length;
			length = 20;
			String sData = new String(record, index, length);
			index += length;

			if (sData.startsWith("C")) {
				charset = "Big5";
			} else {
				charset = "GB2312";
			}
			length = record.length - index;

			String story = new String(record, index, length, charset);
			icast.receiveDQRM(sData, story);
		} catch (Exception e) {

		}
	}

	private void parseDUPi(byte _data[], int _start_indx) {
		try {
			int start = _start_indx;
			int end = _start_indx;

			int length = 1;
			String sExchange_Flag = new String(_data, start, length);
			start += length;

			length = 6;
			String sData_Index = new String(_data, start, length);
			start += length;
			end = start;

			if (end < _data.length) {
				while (end < _data.length) {

					start = end;

					while (end < _data.length) {
						if (_data[end] != '\u0000') {
							end++;
						} else {
							break;
						}
					}

					String sChinese_Name = new String(_data, start, end
							- start, "Big5");
					icast
							.receiveDUPxi(sData_Index, sChinese_Name,
									sExchange_Flag);
					end++; // step past the zero byte
				}
			} else {
				icast.receiveDUPxi(sData_Index, " ", sExchange_Flag);
			}
		} catch (Exception exp) {
			TQMisc.debugEx("TQParser.parseDUPi:" + exp.getMessage());
		}
	}

	private void parseDUPT(byte _data[]) {
		int index = 0;
		int length = 1;
		index += length;
		length = 8;
		String sDate = new String(_data, index, length);
		index += length;
		length = 6;
		String sTime = new String(_data, index, length);
		String sHour = sTime.substring(0, 2);
		String sMinute = sTime.substring(2, 4);
		String sSecond = sTime.substring(4);
		icast.receiveDUPxT(sDate, sHour, sMinute, sSecond);
	}

	private void parseDUPN(byte _data[], int _start_indx) {
		int start = _start_indx;

		int length = 1;
		start += length;

		String ss[] = parseNewsHeader(_data, start);
		if (ss[0].equals(""))
			return;
		icast.receiveDUPxN(ss[0], ss[1], ss[2]);
	}

	public boolean parseHHI(byte record[]) {
		String message = "";
		String data = "";
		int index = 0, n;
		boolean parsed = false;
		TQMisc.debugLogon(new String(record));
		try {
			n = 1;
			index += n; // skip head character
			n = 8;
			data = new String(record, index, n);
			index += n;
			n = 4;
			message = new String(record, index, n);

			index += n;
			n = 3;
			data = new String(record, index, n);
			message = "";
			index += n;
			n = 1;
			data = new String(record, index, n);
			data = "";
			index += n;
			n = 1;
			data = new String(record, index, n);
			data = "";
			index += n;
			n = 6;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 16;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 8;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 12;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 3;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = 4;
			message = new String(record, index, n);
			data = "";
			index += n;
			n = record.length - 3 - index;
			if (n > 0) {
				message = new String(record, index, n);
			}

			parsed = true;
		} catch (Exception e) {
		}
		return parsed;
	}

	public boolean parseHHIExt(byte[] record, int size) {
		boolean parsed = parseHHI(record);
		if (parsed) {
			int intSize;
			int index1 = 0;
			int index = 0;
			while (record[index1++] != TQPackPool.TAG_NL) {
				index++;
			}
			intSize = size - index - 1;

			if (intSize > 0) {
				byte messg[] = new byte[intSize];
				index = index + 1;
				for (int loop = 0; loop < intSize; loop++) {
					messg[loop] = record[index];
					index++;

				}
				parseEnve(messg);

				return true;
			} else {
				return true;
			}
		}

		return false;
	}

	public void run() {
		while (!bExit) {
			byte[] enve = null;
			while ((enve = ipool.readPool()) != null) {
				parseEnve(enve);
			}
			TQMisc.faint(100);
		}
	}

	public void setICast(ICast pcast) {
		icast = pcast;
	}

	public void start(IData pdata, TQComm ic, IPool ipool) {
		idata = pdata;
		icomm = ic;
		this.ipool = ipool;
		if (parseThread == null) {
			parseThread = new Thread(this);
			parseThread.start();
		}
	}

	// support getBEName
	private void storeSymName(String symShort, String symFull) {
		if (tblSymbol != null) {
			tblSymbol.put(symShort, symFull);
		}
	}
}
