/*
 * Turns client requests into protocol records and routes server replies back to registered
 * listeners. Each send* call appends a record, a class byte plus message text, to the shared
 * buffer byOut under byOutLock. The ThreadMgr thread, or an explicit flush, compresses the buffer
 * and frames it with length, sequence and checksum. Incoming receive* calls reach inner managers
 * that map request IDs, index slots and symbol names back to the waiting listeners. setISend must
 * come before any checked send, and a broken connection resets the counters, index slots and
 * symbol tables through IDMgr.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import misc.TQMisc;

/**
 * Implements ICast and owns every inner manager; the managers call back into this object's send
 * methods, and each TQSymbol built here is handed this instance as its ICast.
 */
public class TQCaster implements ICast {
	public static final String SYM_NOT_FOUND = "SymbolNotFound";

	private IParse iparse;
	private ISend isend;

	/**
	 * Listeners for server time, notified by receiveDUPxT; the list is public and unsynchronized.
	 */
	public List<IDUPListener> listRBTimer = new ArrayList<IDUPListener>();
	/**
	 * Pending index removals, each of the form "index|sym|item", queued by combineRDRI until 50
	 * accumulate.
	 */
	public List<String> listRDRI = new ArrayList<String>();
	/**
	 * Outgoing batch: each record is one class byte followed by the message bytes, and records are
	 * separated by a 0x00 byte; packAndSendEnve drains it.
	 */
	private ByteArrayOutputStream byOut = new ByteArrayOutputStream(1024);
	/**
	 * Guards byOut for both appenders and the flushing thread.
	 */
	private Object byOutLock = new Object();
	private long packSend = 0;
	private long cmpByteSend = 0;
	private long uncmpByteSend = 0;
	/**
	 * One counter feeds both the four-digit text sequence and the packed-frame sequence, so the
	 * two calls advance each other.
	 */
	private SeqMgr seqqer = new SeqMgr();
	private IDMgr ider = new IDMgr();
	private IndexMgr idxer = new IndexMgr();
	private SymbolMgr symber = new SymbolMgr();
	private IDMap idmaper = new IDMap();
	private CPMgr cper = new CPMgr();
	/**
	 * These managers are created in the constructor body, after the managers with inline
	 * initializers already exist.
	 */
	private TQHistory hder;
	private NewsMgr newser;
	private BrokerMgr bker;
	private FileMgr filer;
	private SymListMgr symlister;
	private FLMgr fler;
	private ThreadMgr tmer;

	/**
	 * Self reference handed to each TQSymbol built in SymbolMgr.receiveDQRF.
	 */
	private ICast icast;

	/**
	 * The field initializers run before this body, so the sequence, ID, index, symbol, ID-map and
	 * profile managers already exist when the history and file managers are created. ThreadMgr
	 * comes last, and its constructor starts the flush thread.
	 */
	public TQCaster(IData pdata) {
		hder = new TQHistory(pdata);
		newser = new NewsMgr();
		bker = new BrokerMgr();
		filer = new FileMgr();
		symlister = new SymListMgr();
		fler = new FLMgr();
		tmer = new ThreadMgr();
		icast = this;

		// Registers ider so that a broken connection resets counters and tables through
		// IDMgr.connBroken.
		pdata.registerConnListener(ider);
	}

	// data IO
	@Override
	public void destroy() {
		// The time listeners are dropped before the flush thread is told to stop.
		listRBTimer.clear();
		// The flush thread stops here; what is still queued, such as HDR, goes out first.
		tmer.destroy();
		packAndSendEnve();

		symber.destroy();
		idxer.destroy();
		idmaper.destroy();
		cper.destroy();
		hder.destroy();
		newser.destroy();
	}

	public void addRBTimerListener(IDUPListener wat) {
		listRBTimer.add(wat);
	}

	public void removeRBTimerListener(IDUPListener wat) {
		listRBTimer.remove(wat);
	}

	/**
	 * If the symbol is already known, the listener is answered at once; otherwise it waits in
	 * SymbolMgr until a DQRF or HKK reply for the symbol arrives.
	 */
	public void registerSymbol(int row, ISymbolListener wat, String sym) {
		symber.requestSymbol(row, wat, sym);
	}

	/**
	 * The TQHDdata built by this call queues its history request from its own constructor.
	 */
	public void registerHDData(int row, IHDListener wat, String sym, char unit, int ticks, String RBlastTime, String columns) {
		hder.registerHDData(row, wat, sym, unit, ticks, RBlastTime, columns);
	}

	public void unRegisterHDData(int row, IHDListener wat) {
		hder.unRegisterHDData(row, wat);
	}

	// data Send
	private byte[] getEnve(String msg) {
		// Null or empty text yields null, and sendEnve(byte[]) treats null as a failed send.
		if (msg == null || msg.equals(""))
			return null;

		// getBytes uses the platform default charset here, unlike the packEnve overload that takes
		// an encoding.
		byte[] msgBytes = msg.getBytes();
		// The five extra bytes are SOH, two '.' bytes, EOT and NL; a 9-byte message gives a
		// 14-byte envelope.
		byte[] enve = new byte[msgBytes.length + 1 + 2 + 1 + 1];
		int pos = 0;
		enve[pos++] = TAG_SOH;

		byte sum = 0;
		for (int i = 0; i < msgBytes.length; i++) {
			byte d = msgBytes[i];
			sum += d;
			enve[pos++] = d;
		}

		enve[pos++] = '.';
		enve[pos++] = '.';
		enve[pos++] = TAG_EOT;
		enve[pos] = TAG_NL;
		return enve;
	}

	/**
	 * Builds a binary frame of SOH, a two-byte length, a two-byte sequence, the compressed
	 * payload, a one-byte checksum and EOT, so the frame length is the compressed size plus 7.
	 */
	private byte[] getPackEnve(byte[] data) {
		// The shared sequence counter also feeds nextSeq, so text and packed messages draw from
		// one series.
		short seq = seqqer.nextPackSeq();

		byte[] comMes = TQMisc.compressfile(data, -1, data.length * 10);

		// The length is held in a short, so it is meaningful only while the compressed size plus 7
		// stays at or below 32767.
		short enveLen = (short) (comMes.length + 7);
		byte[] pakMes = new byte[enveLen];

		int i = 0;

		pakMes[i++] = TAG_SOH; // SOH
		// Little-endian: a length of 263 (0x0107) is written as 0x07 and then 0x01.
		pakMes[i++] = (byte) (enveLen & 0xFF); // Length
		pakMes[i++] = (byte) (enveLen >> 8); // Length

		// The sequence is also written low byte first.
		pakMes[i++] = (byte) (seq & 0xFF); // Seq
		pakMes[i++] = (byte) (seq >> 8); // Seq

		// The checksum is the byte sum, wrapping modulo 256, of the five header bytes plus every
		// payload byte.
		byte chksum = (byte) (pakMes[0] + pakMes[1] + pakMes[2] + pakMes[3] + pakMes[4]);

		for (int j = 0; j < comMes.length; j++) {
			pakMes[i++] = comMes[j];
			chksum = (byte) (comMes[j] + chksum);
		}

		pakMes[i++] = chksum;
		pakMes[i++] = TAG_EOT;

		return pakMes;
	}

	// Hand-shaking, HNI
	@Override
	public byte[] getHNI() {
		// Text handshake: a four-digit sequence, a two-letter ID and "HNI", followed by
		// fixed-width node, speed, capability, handler, version, language and OS fields.
		String msg;
		try {
			String msgNode = "              "; // Node ID, fixed len
			int len = 8;
			// The node field is eight spaces.
			msgNode = msgNode.substring(0, len);
			String msgSpeed = "38400"; // Connect Speed, fixed len 5
			String msgCaps1 = "3"; // Capabilities, fixed len 1
			String msgCaps2 = "0000000"; // Capabilities, fixed len 7
			String msgHandler = "TQPhone "; // Handlers, fixed len = 8
			String msgVersion = "20180519v1.1"; // Handlers version
			String msgLanguage;
			msgLanguage = "E"; 
			// The language letter defaults to "E"; the three listed locales each replace it.
			if (TQMisc.LOCALE.equals("en")) msgLanguage = "U";
			else if (TQMisc.LOCALE.equals("zh_TW")) msgLanguage = "U";
			else if (TQMisc.LOCALE.equals("zh_CN")) msgLanguage = "u";
			
			len = 6;
			// OS, fixed len
			String msgOS = (System.getProperty("os.name") + " " + System.getProperty("os.version") + "      ").substring(0, len);
			// On any exception the method returns null rather than a partial envelope.
			msg = seqqer.nextSeq() + ider.nextID() + "HNI" + msgNode + msgSpeed + msgCaps1 + msgCaps2 + msgHandler + msgVersion + msgLanguage + msgOS;
		} catch (Exception e) {
			return null;
		}
		return getEnve(msg);
	}
	
	/**
	 * Builds the HNI text for the packed protocol: a fifteen-space node field, capability,
	 * handler, version and language fields, then the unpadded OS version. It returns null if
	 * building fails.
	 */
	public String getPackHNI() {
		String s = null;
		try {
			String msgNode = "                   ";  // Node ID, fixed len
			int len = 15;
			msgNode = msgNode.substring(0, len);
			String msgCaps1 = "6";  	// Capabilities, fixed len 1
			String msgCaps2 = "0000000";  // Capabilities, fixed len 7
			String msgHandler = "TQPDA-A "; // Handlers, fixed len = 8
			String msgVersion = "20180507v1.1"; // Handlers version
			String msgLanguage;
			msgLanguage = "E";
			if (TQMisc.LOCALE.equals("en")) msgLanguage = "E";
			else if (TQMisc.LOCALE.equals("zh_TW")) msgLanguage = "C";
			else if (TQMisc.LOCALE.equals("zh_CN")) msgLanguage = "C";
			
			// This field is not padded to a fixed length, so it must be the last field.
			String msgOS = System.getProperty("os.version"); // OS
			s = msgNode + msgCaps1 + msgCaps2 + msgHandler + msgVersion
					+ msgLanguage + msgOS;
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * TQHistory picks the request from the two characters after the command.
	 */
	@Override
	public void parseDQRH(byte[] data, int i) {
		hder.parseDQRH(data, i);
	}

	@Override
	public void receiveDFV(long fileDate, long fileSize, String fileName) {
		filer.receiveDFV(fileDate, fileSize, fileName);
	}

	@Override
	public void receiveBOD(String fileID, String fileName) {
		filer.receiveBOD(fileID, fileName);
	}

	@Override
	public void receiveDDT(String fileID, byte[] sData) {
		filer.receiveDDT(fileID, sData);
	}

	@Override
	public void receiveEOD(String fileID) {
		filer.receiveEOD(fileID);
	}

	@Override
	public void receiveHKK(String id) {
		idmaper.receiveHKK(id);
	}

	@Override
	public void receiveSymHKK(String sym, String cause) {
		symber.receiveSymHKK(sym, cause);
	}

	@Override
	public void receiveDQRC(String id, String sym, String profile) {
		cper.receiveDQRC(id, sym, profile);
	}

	@Override
	public void receiveDQRL(String id, String future_list) {
		fler.receiveDQRL(id, future_list);
	}

	@Override
	public void receiveDQRM(String id, String story) {
		newser.receiveDQRM(id, story);
	}

	@Override
	public void receiveDQRR(boolean bFinished, String id, String syms,
			String header) {
		newser.receiveDQRR(bFinished, id, syms, header);
	}

	@Override
	public void receiveDQRF(String sym, String et, String ct, String lst, String fp,
			String gp, String rk, String mk, String ty, String bi) {
		symber.receiveDQRF(sym, et, ct, lst, fp, gp, rk, mk, ty, bi);
	}

	/**
	 * A value reaches a symbol only if the index still holds an item in IndexMgr and still maps to
	 * a symbol name in SymbolMgr; otherwise the update is dropped.
	 */
	@Override
	public void receiveDUPxi(String index, String data, String type) {
		// The item string stored when the index was reserved: a decimal item, a single-character
		// item, or an offset such as "(007".
		String sending = idxer.getItem(index);
		if (sending != null) {
			TQSymbol obj = symber.getObjByIdx(index);
			if (obj != null)
				obj.receiveDUPxi(sending, data, type);
		}
	}

	/**
	 * Reorders the date: "12345678" becomes "5678" + "34" + "12", and the hour, minute and second
	 * strings are appended.
	 */
	@Override
	public void receiveDUPxT(String sdate, String h, String m, String s) {
		// The displayed clock gets only the hour and minute, joined by " : ".
		TQMisc.updateGMTime(h + " : " + m);
		String datetime = sdate.substring(4) + sdate.substring(2, 4)
				+ sdate.substring(0, 2) + h + m + s;
		for (int i = 0; i < listRBTimer.size(); i++) {
			IDUPListener o = listRBTimer.get(i);
			if (o != null)
				o.valueUpdated(1, 1, datetime, true, "Time", "128");
		}
	}

	@Override
	public void receiveDUPxN(String id, String syms, String header) {
		newser.receiveDUPxN(id, syms, header);
	}

	/**
	 * The unify code is keyed as its decimal text; nothing happens if the symbol has no TQSymbol
	 * yet.
	 */
	@Override
	public void addIDUPListener(int row, int col, IDUPListener wat, String sym, int unify) {
		TQSymbol symO = symber.getObjByName(sym);
		if (symO != null)
			symO.addIDUPListener(row, col, wat, "" + unify);
	}

	@Override
	public void addIDUPListenerOffset(int row, int col, IDUPListener wat, String sym, int offset) {
		// Keeps the last three digits behind "(": offset 7 gives "(007", and 1234 gives "(234".
		String tmpStr = "000" + offset;
		String offStr = "(" + tmpStr.substring(tmpStr.length() - 3);
		TQSymbol symO = symber.getObjByName(sym);
		if (symO != null)
			symO.addIDUPListener(row, col, wat, offStr);
	}

	/**
	 * 'E' selects the English headline listeners; any other letter selects the other table.
	 */
	public void addINewsListener(INewsListener wat, long startTime, char lang) {
		if (lang == 'E')
			newser.addINewsListener(wat, startTime);
		else
			newser.addINewsListenerC(wat, startTime);
	}

	public void addINewsStoryListener(INewsListener wat, String id) {
		newser.addINewsStoryListener(wat, id);
	}

	public void addICPListener(ICPListener wat, String cp) {
		cper.addICPListener(wat, cp);
	}

	public void addIFLListener(IFutureListListener wat, String sym) {
		fler.addIFLListener(wat, sym);
	}

	/**
	 * This and the getters below return null for an unknown symbol and, as a side effect, request
	 * its profile.
	 */
	public String getDispItemValue(String symName, int unify) {
		return symber.getDispItemValue(symName, unify);
	}

	public String getSymbolIList(String sym) {
		return symber.getIList(sym);
	}

	public String getBaseItem(String sym) {
		return symber.getBaseItem(sym);
	}

	public String getFullpage(String sym) {
		return symber.getFullpage(sym);
	}

	public String getBrokerName(int bkNo, char lang) {
		return bker.getBrokerName(bkNo, lang);
	}

	public String[] getLocalSymbolInfo(String sym) {
		return symlister.getLocalSymbolInfo(sym);
	}

	public void startDownloadFile() {
		filer.startDownloadFile();
	}

	/**
	 * Uses the same "(" plus three-digit key as addIDUPListenerOffset.
	 */
	public String getOffsetItemValue(String sym, int offset) {
		String tmpStr = "000" + offset;
		String offStr = "(" + tmpStr.substring(tmpStr.length() - 3);
		return symber.getOffsetItemValue(sym, offStr);
	}

	// Low-Level actions
	private boolean sendEnve(String msg) {
		// Writes a text envelope straight to the socket, bypassing the byOut batch, and takes a
		// fresh sequence number first.
		if (isend == null || !isend.isSocketReady())
			return false;
		msg = seqqer.nextSeq() + msg;
		byte[] enve = getEnve(msg);
		if (enve != null)
			return sendEnve(enve);
		return false;
	}

	/**
	 * Null or empty input is reported as a failed send without touching the socket.
	 */
	private boolean sendEnve(byte[] enve) {
		if (enve == null || enve.length == 0)
			return false;

		return isend.writeSocket(enve);
	}

	/**
	 * pack actions
	 * @param RB_Class 
	 * @param msg
	 * @param chkLink whether check socket connection
	 */
	private boolean packEnve(byte RB_Class, String msg, boolean chkLink) {
		// With chkLink false the record is queued even before the socket is ready; handshake and
		// logon rely on that.
		if (chkLink && (isend == null || !isend.isSocketReady()))
			return false;
		
		synchronized (byOutLock) {
			// The separator goes only between records, so a batch starts with a class byte: two
			// records appear as class, text, 0x00, class, text.
			if (this.byOut.size() > 0)
				this.byOut.write(0x00); // add separator
			// write(int) stores only the low eight bits, so the class byte goes in unchanged.
			this.byOut.write(RB_Class); 	// add RB_Class
			try {
				this.byOut.write(msg.getBytes());	// add data stream
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same as the other overload, except that the text is encoded in the named charset.
	 */
	private boolean packEnve(byte RB_Class, String msg, String encoding, boolean chkLink) {
		if (chkLink && (isend == null || !isend.isSocketReady()))
			return false;
		
		synchronized (byOutLock) {
			if (this.byOut.size() > 0)
				this.byOut.write(0x00); // add separator
			this.byOut.write(RB_Class); 	// add RB_Class
			try {
				this.byOut.write(msg.getBytes(encoding));	// add data stream
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Holding the lock across toByteArray and reset means no record added between the two is lost.
	 * It returns false when nothing is queued. The flush thread, sendHNI, sendLOR and destroy all
	 * call it.
	 */
	public boolean packAndSendEnve() {
		synchronized (byOutLock) {
			if (byOut.size() == 0) return false;
			byte[] enve = getPackEnve(byOut.toByteArray());
			// Cleared before the write, so a failed write does not resend the batch.
			byOut.reset();
			return isend.writeSocket(enve);
		}
	}

	// Disconnection
	@Override
	public boolean sendHDR() {
		// Class 22, queued only while the socket is ready; it leaves with the next flush.
		String msgReason = "U";
		String msgText = "User has left the current web page which contains this applet. The applet should disconnect now.";

		String msg = "HDR" + msgReason + msgText;
		return packEnve((byte)22, msg, true);
	}

	/**
	 * Class 23 with the packed handshake text, flushed at once; it returns true whatever the write
	 * did.
	 */
	@Override
	public boolean sendHNI() {
		String msg = getPackHNI();
		packEnve((byte)23, msg, false);
		packAndSendEnve();
		return true;
	}

	/**
	 * Class 1 carries the given text as is and flushes at once.
	 */
	@Override
	public boolean sendLOR(String pwd) {
		packEnve((byte)1, pwd, false);
		packAndSendEnve();
		return true;
	}

	// HeartBeat
	@Override
	public boolean sendHPG() {
		// Class 24 with empty text, so the record is just its class byte.
		String msg = "";  
		return packEnve((byte)24, msg, true);
	}

	// Request Realtime Data
	@Override
	public boolean sendRARIOffset(String sym, String offStr) {
		// Reserves an index slot that stores the offset key, such as "(007".
		String sIndex = idxer.nextIndex(offStr);
		if (sIndex == null)	return false;
		// For "(007" this gives the protocol character followed by "007001".
		String sending = OFFSET_PROTOCOL_CHAR + offStr.substring(1) + "001";
		boolean b = sendRARIOffsetDirect(sym, sIndex, sending);
		// The tables record the index and offset key whether or not packing succeeded.
		symber.RARISent(sym, sIndex, offStr);
		return b;	
	}

	/**
	 * Parses both strings as decimals and is true only when the first is exactly one more:
	 * "000012" after "000011" gives true. Parse errors are logged and give false.
	 */
	public boolean isNextIndex(String sIndex, String lastIndex) {
		try {
			int index = Integer.parseInt(sIndex);
			int last_index = Integer.parseInt(lastIndex);
			if (index - last_index == 1) return true;
		} catch (Exception ex) {
			TQMisc.debugEx("TQCaster.isNextIndex() " + sIndex + " " + lastIndex + ex.toString());
			return false;
		}
		return false;
	}
	
	// Request Realtime Data Remove Index
	@Override
	public boolean sendRDRI(String sym, int item) {
		// The key "sym|item" was stored by SymbolMgr.RARISent; a pair never requested is ignored,
		// yet the method still reports true.
		String sIndex = symber.getIdxBySymOff(sym + "|" + item);
		if (sIndex != null) {
			combineRDRI(sIndex + "|" + sym + "|" + item);
		}
		return true;
	}

	@Override
	public boolean sendRDRIOffset(String sym, String offStr) {
		String sIndex = symber.getIdxBySymOff(sym + "|" + offStr);
		if (sIndex != null) {
			combineRDRI(sIndex + "|" + sym + "|" + offStr);
		}
		return true;
	}

	// collects removals and flushes them in batches of 50
	public void combineRDRI(String rdri) {
		// Fewer than 50 entries stay in listRDRI; this is the only call to sendCombineRDRI in the
		// class.
		listRDRI.add(rdri);
		if (listRDRI.size() >= 50) {
			sortVecRDRI();
			sendCombineRDRI();
		}
	}

	/**
	 * Exchange sort on the first six characters, the zero-padded index, so string order matches
	 * numeric order; the cost is quadratic in the list size, about 50 here.
	 */
	public void sortVecRDRI() {
		int size = listRDRI.size();
		for (int i = 0; i < size - 1; i++) {
			for (int j = i + 1; j < size; j++) {
				String str1 = listRDRI.get(i);
				String str2 = listRDRI.get(j);
				if (str2.substring(0, 6).compareTo(str1.substring(0, 6)) < 0) {
					listRDRI.set(i, str2);
					listRDRI.set(j, str1);
				}
			}
		}
	}

	public void sendCombineRDRI() {
		int num = 0;
		boolean first = true;
		String lastIndex = "";
		String firstIndex = "";
		int size = listRDRI.size();
		String[] os;
		// Each entry has the form "index|sym|item". It is dropped from the symbol tables and its
		// index slot is freed. Each run of consecutive indexes goes out as one removal: its first
		// index and its length in three digits.
		for (int i = 0; i < size; i++) {
			os = TQMisc.extract(listRDRI.get(i), "|");
			symber.RDRISent(os[1], os[0], os[2]);
			idxer.freeIndex(os[0]);
			
			// Example: indexes 000003, 000004, 000005 and 000009 leave as "000003" with "003",
			// then "000009" with "001".
			if (first) {
				first = false;
				firstIndex = os[0];
			}
			if (!lastIndex.equals("")) {
				if (!isNextIndex(os[0], lastIndex)) {
					// The run ends before the current entry; num counts the entries from
					// firstIndex through lastIndex.
					sendRDRIDirect(os[1], firstIndex, TQMisc.fillNumber("" + num, 3, '0'));
					firstIndex = os[0];
					num = 0;
				}
			}
			lastIndex = os[0];
			num++;
		}
		if (num > 0)
			sendRDRIDirect("", firstIndex, TQMisc.fillNumber("" + num, 3, '0'));
		listRDRI.clear();
	}

	@Override
	public boolean sendRARI(String sym, int item) {
		// The item becomes one character with that code, so item 65 is sent as "A", while the slot
		// stores "65".
		String sending = "" + (char)item;
		String sIndex = idxer.nextIndex("" + item);
		if (sIndex == null) return false;
		
		boolean b = sendRARIDirect(sym, sIndex, sending);
		symber.RARISent(sym, sIndex, "" + item);
		
		return b;
	}

	/**
	 * Message layout: a four-character request ID, a six-digit index, the symbol padded or cut to
	 * ten characters, and the item; class 2.
	 */
	public boolean sendRARIDirect(String sym, String idx, String sending) {
		// fixed length 10
		String msgID = ider.nextReqID();
		sym = (sym + "          ").substring(0, 10);       
		String msg = msgID + idx + sym + sending;
		return packEnve((byte)2, msg, true);
	}

	@Override
	public boolean sendRARIExt(String sym, int item) {
		// Here the item is sent as decimal text rather than as a single character.
		String sending = "" + item;
		String sIndex = idxer.nextIndex("" + item);
		if (sIndex == null) return false;
		
		boolean b = sendRARIExtDirect(sym, sIndex, sending);
		symber.RARISent(sym, sIndex, "" + item);
		return b;
	}

	public boolean sendRARIExtDirect(String sym, String idx, String sending) {
		boolean b ;
		String msg;
		// Symbols up to ten characters go padded to ten with class 3; longer ones are padded or
		// cut to twenty and use class 33.
		if (sym.length() <= 10) {
			sym = (sym + "          ").substring(0, 10);
			msg = ider.nextReqID() + idx + sym + sending;
			b = packEnve((byte)3, msg, true);
		} else {
			sym = (sym + "                    ").substring(0, 20);
			msg = ider.nextReqID() + idx + sym + sending;
			b = packEnve((byte)33, msg, true);
		}
		return b;
	}

	public boolean sendRARIOffsetDirect(String sym, String idx, String sending) {
		// # + fixed length 9
		String baseItem = "          " + getBaseItem(sym);
		String biStr = "#" 
				+ baseItem.substring(baseItem.length() - 9);
		String msg = ider.nextReqID() + idx + biStr + sending;
		return packEnve((byte)2, msg, true);
	}

	/**
	 * The sym argument is not part of the message; only the request ID, the first index and the
	 * run length are sent, with class 5.
	 */
	public boolean sendRDRIDirect(String sym, String idx, String sending) {
		String msg = ider.nextReqID() + idx + sending;
		return packEnve((byte)5, msg, true);
	}

	// Company Profile Request
	private boolean sendRQRC(String cp) {
		// The caller gets the packing result and nothing else.
		return sendRQRCDirect(cp);
	}
	
	/**
	 * The ID is stored in both CPMgr and IDMap so that a DQRC reply or an HKK refusal with the
	 * same ID reaches the same profile; class 12.
	 */
	private boolean sendRQRCDirect(String cp) {
		String id = ider.nextReqID();
		cper.tblID.put(id, cp);
		idmaper.addIDMap(id, "C", cp, "");
		String msg = id + cp;
		return packEnve((byte)12, msg, true);
	}

	private boolean sendRQRL(String sym) {
		return sendRQRLDirect(sym);
	}
	
	/**
	 * Stored in FLMgr and as type "FL" in IDMap so the reply or refusal can be routed back; class
	 * 14.
	 */
	private boolean sendRQRLDirect(String sym) {
		String id = ider.nextReqID();
		fler.tblID.put(id, sym);
		idmaper.addIDMap(id, "FL", sym, "");
		String msg = id + sym;
		return packEnve((byte)14, msg, true);
	}

	// Equity Unit Profile Request
	@Override
	public boolean sendRQRF(String sym) {
		// The profile request is sent once per symbol until the symbol tables are cleared. Later
		// calls return true without sending; one the socket refused is tried again.
		boolean sent;
		if (symber.isRQRFSent(sym)) {
			sent = true;
		} else {
			sent = sendRQRFDirect(sym);
			if (sent)
				symber.RQRFSent(sym);
		}
		return sent;
	}

	/**
	 * The IDMap entry uses the unpadded symbol, and its "Symbol" type is not one IDMap.receiveHKK
	 * dispatches. Class 10 covers names of up to ten characters, class 34 longer ones.
	 */
	public boolean sendRQRFDirect(String sym) {
		boolean b ;
		String msg;
		if (sym.length() <= 10) {
			String id = ider.nextReqID();
			idmaper.addIDMap(id, "Symbol", sym, "");
			sym = (sym + "          ").substring(0, 10);
			msg = id + sym;
			b = packEnve((byte)10, msg, true);
		} else {
			String id = ider.nextReqID();
			idmaper.addIDMap(id, "Symbol", sym, "");
			sym = (sym + "                    ").substring(0, 20);
			msg = id + sym;
			b = packEnve((byte)34, msg, true);
		}
		return b;
	}

	// History Data Request
	public boolean sendRQRH(String msg) {
		// The caller's text follows a fresh request ID; class 9.
		return sendRQRHDirect(msg);
	}

	private boolean sendRQRHDirect(String msg) {
		msg = ider.nextReqID() + msg;
		return packEnve((byte)9, msg, true);
	}

	// News Headline Request
	private boolean sendRQRRDirect(long startTime, char lang) {
		// The start time is left-aligned and cut to ten characters, then followed by the language
		// letter and "G000". IDMap keeps the language so a refusal reaches that language's
		// listeners.
		String id = ider.nextReqID();
		String st = (startTime + "           ").substring(0,10);
		String msg = id + st + lang + "G" + "000";
		idmaper.addIDMap(id, "N", "" + lang, "");
		return packEnve((byte)11, msg, true);
	}

	// News Story Request
	private boolean sendRQRMDirect(String newsId) {
		// Class 7 with the story ID after a request ID.
		String msg = ider.nextReqID() + newsId;
		return packEnve((byte)7, msg, true);
	}

	// Subscribe to Dynamic News Updates
	private boolean sendRARNDirect(String lang) {
		// Class 4 subscription for the given language; NewsMgr sends it after a headline list ends
		// or is refused.
		String msg = ider.nextReqID() + "001" + lang + "000"; 
		return packEnve((byte)4, msg, true);
	}

	// set ISend before connection
	public void setISend(ISend isend) {
		// The checked send paths test isend for null, but packAndSendEnve and sendEnve(byte[]) use
		// it directly.
		this.isend = isend;
	}
	
	/**
	 * Must be set before registerHDData, since TQHDdata calls iparse.getBEName in its constructor.
	 */
	public void setIParse(IParse iparser) {
		iparse = iparser;
	}

	/**
	 * Mirrors addIDUPListener: the unify code is the decimal key, and an unknown symbol is
	 * ignored.
	 */
	public void removeIDUPListenerUnify(int row, int col, IDUPListener wat, String sym, int unify) {
		TQSymbol symO = symber.getObjByName(sym);
		if (symO != null)
			symO.removeIDUPListener(row, col, wat, "" + unify);
	}

	/**
	 * Uses the same "(" plus three-digit offset key as addIDUPListenerOffset.
	 */
	public void removeIDUPListener(int row, int col, IDUPListener wat, String sym, int offset) {
		String tmpStr = "000" + offset;
		String offStr = "(" + tmpStr.substring(tmpStr.length() - 3);
		TQSymbol symO = symber.getObjByName(sym);
		if (symO != null)
			symO.removeIDUPListener(row, col, wat, offStr);
	}

	public void removeINewsListener(INewsListener wat, char lang) {
		newser.removeINewsListener(wat, lang);
	}

	public void removeINewsStoryListener(INewsListener wat, String id) {
		newser.removeINewsStoryListener(wat, id);
	}

	// Request Broker Code

	private class BrokerMgr {
		/**
		 * Maps broker numbers to names, with tbl for English and tblC for Chinese, both filled
		 * from bundled resources at construction.
		 */
		private Hashtable tbl = new Hashtable(800);
		private Hashtable tblC = new Hashtable(800);

		public BrokerMgr() {
			readBrokerFile();
		}

		/**
		 * 'C' selects the Chinese table and any other letter the English one; an unknown number
		 * gives null.
		 */
		public String getBrokerName(int bkNo, char lang) {
			Integer i = new Integer(bkNo);

			String bkName;
			if (lang == 'C') {
				bkName = (String) tblC.get(i);
			} else {
				bkName = (String) tbl.get(i);
			}

			return bkName;
		}

		/**
		 * The name "broker_e.txt" loads the English table and any other name the Chinese one;
		 * entries are added over the existing ones without clearing.
		 */
		private void readBrokerFile2(String bkfile) {
			InputStream fin;
			try {
				String fileStr = "/data/data/com.tq/files/" + bkfile;
				File file = new File(fileStr);
				fin = new FileInputStream(file);
				if (bkfile.equals("broker_e.txt"))
					loadBroker(tbl, fin);
				else
					loadBroker(tblC, fin);
				fin.close();
			} catch (Exception ex) {
				TQMisc.debugEx("BrokerMgr.readBrokerFile2:" + ex.getMessage());
			}
		}

		/**
		 * Both resources are loaded in the constructor; a failure is only logged.
		 */
		private void readBrokerFile() {
			InputStream fin;
			InputStream finC;
			try {
				fin = getClass().getResourceAsStream("/Broker_E.Txt");
				finC = getClass().getResourceAsStream("/Broker_C.Txt");
				loadBroker(tbl, fin);
				loadBroker(tblC, finC);
				fin.close();
				finC.close();
			} catch (Exception ex) {
				TQMisc.debugEx("BrokerMgr.readBrokerFile:" + ex.getMessage());
			}
		}

		/**
		 * Reads the whole stream, decodes it as Big5 and walks CRLF-separated lines. Columns 0-7
		 * and 9-16 each hold an optional number or range, and the name starts at column 18.
		 */
		private void loadBroker(Hashtable tbl, InputStream fis) {
			try {
				int length;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while ((length = fis.read(buffer)) != -1) {
					outStream.write(buffer, 0, length);
				}

				String wholeStr = outStream.toString("Big5");
				outStream.close();
				fis.close();

				// load values
				String bkNo1;
				String bkNo2;
				String lineStr;
				String bkName;

				int pos = wholeStr.indexOf("\r\n");
				int lastPos = 0;
				// An empty line stops the walk, as does text after the last CRLF.
				while (pos != -1 && pos != lastPos) {
					lineStr = wholeStr.substring(lastPos, pos);

					bkNo1 = lineStr.substring(0, 8).trim();
					bkNo2 = lineStr.substring(9, 17).trim();

					bkName = lineStr.substring(18).trim();

					// a number of the form "1234/56" covers the range 1234..1256
					if (!bkNo1.equals("")) {
						int index = bkNo1.indexOf("/");
						if (index == -1) {
							// A non-numeric column throws, and the catch ends loading with the
							// earlier rows kept.
							tbl.put(new Integer(bkNo1), bkName);
						} else {
							// For "1234/56": index 4, len 2, start 1234, end "12" + "56" = 1256.
							int len = bkNo1.length() - index - 1;
							int startNo = Integer.parseInt(bkNo1.substring(0,
									index));
							int endNo = Integer.parseInt(bkNo1.substring(0,
									index - len)
									+ bkNo1.substring(index + 1, index + len
											+ 1));
							for (int i = startNo; i <= endNo; i++) {
								tbl.put(new Integer(i), bkName);
							}
						}
					}
					// The second column fills the same table under the same name.
					if (!bkNo2.equals("")) {
						int index = bkNo2.indexOf("/");
						if (index == -1) {
							tbl.put(new Integer(bkNo2), bkName);
						} else {
							int len = bkNo2.length() - index - 1;
							int startNo = Integer.parseInt(bkNo2.substring(0,
									index));
							int endNo = Integer.parseInt(bkNo2.substring(0,
									index - len)
									+ bkNo2.substring(index + 1, index + len
											+ 1));
							for (int i = startNo; i <= endNo; i++) {
								tbl.put(new Integer(i), bkName);
							}
						}
					}
					// Skips past the two-byte CRLF.
					lastPos = pos + 2;
					pos = wholeStr.indexOf("\r\n", lastPos);
				}
			} catch (Exception ex) {
				TQMisc.debugEx("BrokerMgr.loadBroker:" + ex.toString());
			}
		}

		private void destroy() {
			tbl.clear();
			tblC.clear();
		}
	}

	// Company Profile Req Mgr
	private class CPMgr {
		/**
		 * tblProfile maps a company code to a Hashtable whose keys are the waiting listeners, and
		 * tblID maps a request ID to its company code.
		 */
		Hashtable tblProfile = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);

		private final int PROFILE_BUFFER = 10;
		private String[] bufCP = new String[PROFILE_BUFFER];
		private String[] bufProfile = new String[PROFILE_BUFFER];

		private CPMgr() {
		}

		// add ICPListener
		private void addICPListener(ICPListener wat, String cp) {
			// A cached profile is answered at once; otherwise the first listener for a code sends
			// the request and later ones only join the waiting set.
			String profile = popProfile(cp);
			if (profile != null) {
				wat.onCompanyProfile(cp, profile);
			} else {
				Hashtable t = (Hashtable) tblProfile.get(cp);
				if (t == null) {
					Hashtable tmp_t = new Hashtable(10);
					tmp_t.put(wat, "");
					tblProfile.put(cp, tmp_t);
					sendRQRC(cp);
				} else {
					t.put(wat, "");
				}
			}
		}

		// Profile buffer
		private String popProfile(String cp) {
			// Linear scan; slots not yet filled are null and never match.
			for (int i = 0; i < PROFILE_BUFFER; i++) {
				if (cp.equals(bufCP[i]))
					return bufProfile[i];
			}
			return null;
		}

		/**
		 * Shifts every slot one place left and puts the newest profile in the last slot, dropping
		 * the oldest of the ten.
		 */
		private void pushProfile(String cp, String profile) {
			int i;
			for (i = 0; i != (PROFILE_BUFFER - 1); i++) {
				bufCP[i] = bufCP[i + 1];
				bufProfile[i] = bufProfile[i + 1];
			}
			bufCP[i] = cp;
			bufProfile[i] = profile;
		}

		/**
		 * Unknown IDs are ignored; the profile is cached before listeners are called, and the ID
		 * entry is removed only when listeners were waiting.
		 */
		private void receiveDQRC(String id, String sym, String profile) {
			String cp = (String) tblID.get(id);
			if (cp == null)
				return;
			pushProfile(cp, profile);
			Hashtable t = (Hashtable) tblProfile.remove(cp);
			if (t != null) {
				Enumeration enumeration = t.keys();
				while (enumeration.hasMoreElements()) {
					ICPListener o = (ICPListener) enumeration.nextElement();
					o.onCompanyProfile(cp, profile);
				}
				t.clear();
				tblID.remove(id);
			}
		}

		private void receiveHKK(String id, String cp) {
			tblID.remove(id);
			// The refused request's listeners go too, so a later listener asks again.
			tblProfile.remove(cp);
		}

		private void destroy() {
			tblProfile.clear();
			tblID.clear();
		}

	}

	// Future List Mgr
	private class FLMgr {
		/**
		 * Holds one listener per symbol; a second add for the same symbol replaces the first and
		 * sends another request.
		 */
		Hashtable tblWat = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);

		private void addIFLListener(IFutureListListener wat, String sym) {
			tblWat.put(sym, wat);
			sendRQRL(sym);
		}

		/**
		 * The listener is removed when answered, so each add gets at most one reply.
		 */
		private void receiveDQRL(String id, String futureList) {
			IFutureListListener o;
			String sym = (String) tblID.get(id);
			if (sym == null)
				return;
			o = (IFutureListListener) tblWat.remove(sym);
			if (o != null) {
				o.onFutureList(sym, futureList);
			}
			tblID.remove(id);
		}

		private void receiveHKK(String id, String sym) {
			tblID.remove(id);
		}

		private void destroy() {
			tblWat.clear();
			tblID.clear();
		}

	}

	// File Management
	private class FileMgr {
		/**
		 * tblName maps a file name to its expected size, tblID a transfer ID to its file name, and
		 * tblBuf a transfer ID to the bytes received so far.
		 */
		Hashtable tblName = new Hashtable(5);
		Hashtable tblID = new Hashtable(5);
		Hashtable tblBuf = new Hashtable(5);

		Vector vFile = new Vector(5, 5);
		long counter = 0;

		public FileMgr() {

		}

		/**
		 * Asks the version of four files; each DFV reply then decides between downloading and
		 * loading the local copy.
		 */
		public void startDownloadFile() {
			sendRFV("newsgroupname.txt");
			sendRFV("broker_c.txt");
			sendRFV("broker_e.txt");
			sendRFV("tqsymbols.hkse");
		}

		private boolean sendRFV(String fileName) {
			return sendRFVDirect(fileName);
		}

		/**
		 * Class 16, with the file name after the request ID.
		 */
		private boolean sendRFVDirect(String fileName) {
			fileName = ider.nextReqID() + fileName;
			return packEnve((byte)16, fileName, true);
		}

		/**
		 * Class 17: request ID, nine spaces and "0", then the file name.
		 */
		private boolean sendRDL(String fileName) {
			fileName = ider.nextReqID() + "         0" + fileName;
			return packEnve((byte)17, fileName, true);
		}

		public void receiveDFV(long fileDate, long fileSize, String fileName) {
			String fileStr = "/data/data/com.tq/files/" + fileName;
			File file = new File(fileStr);
			// lastModified is in milliseconds and is 0 for a missing file, so a file of 5000 ms
			// gives 5 and is fetched when fileDate is above 5.
			if (file.lastModified()/1000 < fileDate) {
				sendRDL(fileName);
				// The expected size is kept for the length check in receiveEOD.
				tblName.put(fileName, new Long(fileSize));
			} else {
				if (fileName.indexOf("broker") > -1)
					bker.readBrokerFile2(fileName);
				else if (fileName.indexOf("symbols.") > -1)
					symlister.readSYMFile(fileName);
			}
		}

		public void receiveBOD(String fileID, String fileName) {
			tblID.put(fileID, fileName);
		}

		/**
		 * Appends each chunk by copying the whole buffer so far into a new array; the first chunk
		 * is stored as the given array.
		 */
		public void receiveDDT(String fileID, byte[] sData) {
			byte[] lastBuf = (byte[]) tblBuf.get(fileID);
			if (lastBuf != null) {
				int lastLen = lastBuf.length;
				int curLen = sData.length;

				byte[] newBuf = new byte[lastLen + curLen];
				int i = 0, j = 0;
				while (i < lastLen)
					newBuf[j++] = lastBuf[i++];
				i = 0;
				while (i < curLen)
					newBuf[j++] = sData[i++];
				tblBuf.put(fileID, newBuf);
			} else {
				tblBuf.put(fileID, sData);
			}
		}

		public void receiveEOD(String fileID) {
			try {
				// All three entries are removed before checking, so a failed transfer leaves no
				// state behind.
				byte[] fileBuf = (byte[]) tblBuf.remove(fileID);
				String fileName = (String) tblID.remove(fileID);
				Long size = (Long) tblName.remove(fileName);

				if (fileBuf == null || fileName == null)
					return;

				// A size is checked only when a DFV recorded one; a mismatch asks for the file
				// again.
				if (size != null && fileBuf.length != size.longValue()) {
					sendRDL(fileName);
					TQMisc.debugEx("Bad file length in downloading " + fileName);
				} else {
					String fileStr = "/data/data/com.tq/files/" + fileName;
					File file = new File(fileStr);
					String baseDir = new File("/data/data/com.tq/files/").getCanonicalPath();
					// Names whose canonical path falls outside the files directory, such as
					// "../x", are logged and not written.
					if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
						TQMisc.debugEx("Invalid file name in downloading " + fileName);
						return;
					}
					// FileOutputStream truncates an existing file, so its content is replaced
					// either way.
					file.createNewFile();
					FileOutputStream fout = new FileOutputStream(file);
					fout.write(fileBuf);
					fout.close();
					if (fileName.indexOf("broker") > -1)
						bker.readBrokerFile2(fileName);
					else if (fileName.indexOf("symbols.") > -1)
						symlister.readSYMFile(fileName);
				}
			} catch (Exception ex) {
				TQMisc.debugEx("FileMgr.receiveEOD():" + ex.toString());
			}
		}

		private void destroy() {
			tblID.clear();
			tblBuf.clear();
		}
	}

	// RBID - Indexed Symbol Mgr
	private class IDMap {
		/**
		 * Maps a request ID to {id, type, key, lang} so an HKK refusal can be routed by type.
		 */
		Hashtable tbl = new Hashtable(10);

		public void addIDMap(String id, String type, String key, String lang) {
			String[] obj = new String[] { id, type, key, lang };
			tbl.put(id, obj);
		}

		public void receiveHKK(String id) {
			String[] obj = (String[]) tbl.get(id);
			if (obj != null) {
				tbl.remove(id);
				// Only types "C", "N" and "FL" are passed on; other entries are just removed.
				if (obj[1].equals("C")) {
					cper.receiveHKK(id, obj[2]);
				} else if (obj[1].equals("N")) {
					newser.receiveHKK(id, obj[2]);
				} else if (obj[1].equals("FL")) {
					fler.receiveHKK(id, obj[2]);
				}

			}
		}

		public void clearUp() {
			tbl.clear();
		}

		private void destroy() {
			tbl.clear();
		}
	}

	/**
	 * Produces the two-letter IDs for text messages and the four-character request IDs for packed
	 * records, and resets all session state when the connection breaks.
	 */
	private class IDMgr implements IConnListener { // RBID
		private final int MAX = 9999;
		private int pointer = -1;
		private Object locker = new Object();

		public String nextID() {
			synchronized (locker) {
				// c2 starts one before 'A', so the first ID is "AA"; "AZ" is followed by "BA", and
				// "ZZ" by "AA".
				c2++;
				if (c2 > 'Z') {
					c2 = 'A';
					c1++;
				}
				if (c1 > 'Z') {
					c1 = 'A';
				}
				return "" + (char) c1 + (char) c2;
			}
		}

		private byte c1 = 'A';
		private byte c2 = 'A' - 1;

		/**
		 * The first call gives "   0"; numbers are space-padded, so 42 gives "  42", and 9999 is
		 * followed by "   0".
		 */
		public String nextReqID() {
			synchronized (locker) {
				pointer++;
				if (pointer > MAX) {
					pointer = 0;
				}
				String sReqID="    " + pointer;
				return sReqID.substring(sReqID.length() - 4);
			}
		}

		/**
		 * Runs without the lock, unlike the two generators.
		 */
		public void clearUp() {
			c1 = 'A';
			c2 = 'A' - 1;
			pointer = -1;
		}
		
		@Override
		public void doubleLogon() {
		}

		@Override
		public void connFailed() {
		}

		@Override
		public void logonFailed() {
		}

		@Override
		public void IOStarted() {
		}

		/**
		 * After a break the next session restarts at sequence "0000", ID "AA" and request "   0",
		 * with empty index slots and symbol tables.
		 */
		@Override
		public void connBroken() {
			clearUp();
			seqqer.clearUp();
			idmaper.clearUp();
			idxer.clearUp();
			symber.clearUp();
		}

		@Override
		public void connSuccessed() {
		}
	}

	/**
	 * Index slots 0..9999 each hold the item string of an active request. Only slots 0..Upper are
	 * handed out, and freeCount counts the free slots in that range; it starts at 1001 for slots
	 * 0..1000.
	 */
	private class IndexMgr {// RARI | RDRI
		private final int MIN = 0, MAX = 9999;
		private int Upper = 1000, freeCount;
		private int pointer;
		private String[] idx = new String[MAX + 1];
		private Object locker = new Object();

		public IndexMgr() {

			for (int i = MIN; i <= MAX; i++)
				idx[i] = null;
			freeCount = Upper + 1;
			pointer = MIN;
		}

		private void destroy() {
		}

		public void clearUp() {
			Upper = 1000;
			freeCount = Upper + 1;
			pointer = MIN;

			for (int i = MIN; i <= MAX; i++)
				idx[i] = null;
		}

		/**
		 * Parses decimal text, so "000042" reads slot 42; non-numeric text gives null.
		 */
		private String getItem(String index) {
			String s = null;
			try {
				int k = Integer.parseInt(index);
				s = idx[k];
			} catch (NumberFormatException e) {
			}
			return s;
		}

		/**
		 * Freeing an empty slot returns true without changing freeCount; a parse or range error
		 * gives false.
		 */
		public boolean freeIndex(String sIndex) {
			synchronized (locker) {
				try {
					int index = Integer.parseInt(sIndex);
					if (idx[index] != null) {
						idx[index] = null;
						freeCount++;
						return true;
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}

		/**
		 * Returns the reserved slot as six zero-padded digits, or null when freeCount is zero or
		 * below.
		 */
		public String nextIndex(String item) {
			// This check runs before the lock is taken.
			if (freeCount <= 0) {
				TQMisc.debugEx("* TQCaster: RARI index full!");
				return null;
			}

			int k;
			synchronized (locker) {
				// Wraps back to slot 0 once the pointer passes Upper.
				if (pointer > Upper)
					pointer = 0;
				// The symbols are first asked to drop unused items.
				if (freeCount < 200)
					symber.clearUnuseItem();
				// If free slots are still under 200, the range grows by 200 slots.
				if (freeCount < 200) {
					Upper += 200;
					freeCount += 200;
				}
				// Scans forward from the pointer itself, so a freed slot at the pointer is reused
				// first.
				int down = pointer;
				while (idx[down] != null)
					down++;
				idx[down] = item;
				freeCount--;
				pointer = down;
				k = down;
			}
			// Slot 42 becomes "000042".
			String sIndex = "00000" + k;
			return sIndex.substring(sIndex.length() - 6);
		}

	}

	// News Management
	private class NewsMgr { // NSMT
		/**
		 * tbl and tblC hold English and other-language headline listeners as keys; tblStory maps a
		 * story ID to its waiting listeners, and the last ten stories are cached.
		 */
		private final int STORY_BUFFER = 10;
		private final int SAVE_BUFFER = 20;
		private Hashtable tbl = new Hashtable(10);
		private Hashtable tblStory = new Hashtable(10);
		private Hashtable tblID = new Hashtable(2);

		private String[] bufStoID = new String[STORY_BUFFER];
		private String[] bufSto = new String[STORY_BUFFER];

		private boolean bGo = false;
		private Hashtable tblC = new Hashtable(10);

		public NewsMgr() {
		}

		/**
		 * Every add sends a fresh headline request, even when listeners already exist.
		 */
		private void addINewsListener(INewsListener wat, long startTime) {
			tbl.put(wat, "");
			sendRQRRDirect(startTime, 'E');
		}

		private void addINewsListenerC(INewsListener wat, long startTime) {
			tblC.put(wat, "");
			sendRQRRDirect(startTime, 'C');
		}

		/**
		 * Same caching and single-request pattern as CPMgr.addICPListener.
		 */
		private void addINewsStoryListener(INewsListener wat, String id) {
			String story = popStory(id);
			if (story != null) {
				wat.onNewsStory(story);
			} else {
				Hashtable t = (Hashtable) tblStory.get(id);
				if (t == null) {
					Hashtable tmp_t = new Hashtable(10);
					tmp_t.put(wat, "");
					tblStory.put(id, tmp_t);
					sendRQRMDirect(id);
				} else {
					t.put(wat, "");
				}
			}
		}

		private void clearBuffer() {
			for (int i = 0; i < STORY_BUFFER; i++) {
				bufStoID[i] = null;
				bufSto[i] = null;
			}
		}

		private void destroy() {
			tbl.clear();
			tblC.clear();
			tblStory.clear();
			clearBuffer();
		}

		// Story Buffer
		private String popStory(String id) {
			for (int i = 0; i < STORY_BUFFER; i++) {
				if (id.equals(bufStoID[i]))
					return bufSto[i];
			}
			return null;
		}

		/**
		 * Shift-left ring as in CPMgr.pushProfile; the newest story goes in the last slot.
		 */
		private void pushStory(String id, String story) {
			int i;
			for (i = 0; i != (STORY_BUFFER - 1); i++) {
				bufStoID[i] = bufStoID[i + 1];
				bufSto[i] = bufSto[i + 1];
			}
			bufStoID[i] = id;
			bufSto[i] = story;
		}

		/**
		 * The story is cached even when no listener waits for it.
		 */
		private void receiveDQRM(String id, String story) {
			pushStory(id, story);
			Hashtable t = (Hashtable) tblStory.remove(id);
			if (t != null) {
				Enumeration en = t.keys();
				while (en.hasMoreElements()) {
					INewsListener o = (INewsListener) en.nextElement();
					o.onNewsStory(story);
				}
				t.clear();
			}
		}

		/**
		 * A refused headline request tells each listener of that language that there are none,
		 * then subscribes to live updates anyway.
		 */
		private void receiveHKK(String id, String lang) {
			INewsListener o;
			Enumeration en;
			if (lang.equals("E")) {
				en = tbl.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onNewsHeadlineNone();
				}
				sendRARNDirect("E");
			} else {
				en = tblC.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onNewsHeadlineNone();
				}
				sendRARNDirect("C");
			}
		}

		/**
		 * The first character of the ID, "E" or another, selects the listener table.
		 */
		private void receiveDQRR(boolean bFinished, String id, String syms, String header) {
			INewsListener o;
			Enumeration en;

			if (id.substring(0, 1).equals("E")) {
				en = tbl.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onNewsHeadline(id, syms, header);
					// The subscription is sent inside the loop, so one record is queued per
					// listener and none when no listener exists.
					if (bFinished) {
						o.onNewsHeadlineEnd();
						sendRARNDirect("E");
					}
				}
			} else {
				en = tblC.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onNewsHeadline(id, syms, header);
					if (bFinished) {
						o.onNewsHeadlineEnd();
						sendRARNDirect("C");
					}
				}
			}
		}

		/**
		 * Live headlines are split by language the same way as headline replies.
		 */
		private void receiveDUPxN(String id, String syms, String header) {
			INewsListener o;
			Enumeration en;
			if (id.substring(0, 1).equals("E")) {
				en = tbl.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onUpdatedHeadline(id, syms, header);
				}
			} else {
				en = tblC.keys();
				while (en.hasMoreElements()) {
					o = (INewsListener) en.nextElement();
					o.onUpdatedHeadline(id, syms, header);
				}
			}
		}

		private void removeINewsListener(INewsListener wat, char lang) {
			if (lang == 'E') {
				tbl.remove(wat);
			} else {
				tblC.remove(wat);
			}
		}

		/**
		 * The story entry is dropped when its last listener leaves, so a later listener sends a
		 * new request.
		 */
		private void removeINewsStoryListener(INewsListener wat, String id) {
			Hashtable t = (Hashtable) tblStory.get(id);
			if (t != null) {
				t.remove(wat);
				if (t.isEmpty())
					tblStory.remove(id);
			}
		}
	}

	/**
	 * One counter serves both nextSeq and nextPackSeq, under one lock.
	 */
	private class SeqMgr { // seq#
		private final int SEQ_MAX = 9999;
		private final int PAK_SEQ_MAX = 65535;
		private short seq = -1;
		private Object locker = new Object();

		public SeqMgr() {
		}

		/**
		 * The first call gives "0000"; above 9999 the counter restarts at 1, also when packed
		 * frames pushed it there.
		 */
		public String nextSeq() {
			synchronized (locker) {
				seq++;
				if (seq > SEQ_MAX) {
					seq = 1;
				}
				String s = "0000" + seq;
				return s.substring(s.length() - 4);
			}
		}

		/**
		 * The raw short goes into the frame header, written low byte first.
		 */
		public short nextPackSeq() {
			synchronized (locker) {
				seq++;
				if (seq > PAK_SEQ_MAX) {
					seq = 1;
				}
				return seq;
			}
		}
		
		public void clearUp() {
			seq = -1;
		}
	}

	// Local History Symbol Listing
	private class SymListMgr {

		/**
		 * Maps a symbol to {first name, second name, full page}, loaded from the downloaded symbol
		 * file.
		 */
		private Hashtable tbl = new Hashtable(6000);
		private Hashtable twat = new Hashtable(10);
		private Hashtable tNF = new Hashtable(10);

		public SymListMgr() {
		}

		public String[] getLocalSymbolInfo(String sym) {
			return (String[]) tbl.get(sym);
		}

		/**
		 * Only "tqsymbols.hkse" is parsed; other names are opened and closed without being read.
		 */
		private void readSYMFile(String fileName) {
			InputStream fin;
			try {
				String fileStr = "/data/data/com.tq/files/" + fileName;
				fin = new FileInputStream(fileStr); 
				if (fileName.equals("tqsymbols.hkse"))
					readHKSESymbol(tbl, fin);
				fin.close();
			} catch (Exception ex) {
				TQMisc.debugEx("SymbolMgr.readFile:" + ex.getMessage());
			}
		}

		/**
		 * Decodes the stream as Big5 and reads CRLF lines: "#" lines are skipped, "[" lines set
		 * the page, and "sym=a,b" lines add an entry. Unlike loadBroker, empty lines do not stop
		 * the walk.
		 */
		private void readHKSESymbol(Hashtable tbl, InputStream fis) {
			try {
				int length;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while ((length = fis.read(buffer)) != -1) {
					outStream.write(buffer, 0, length);
				}

				String wholeStr = outStream.toString("Big5");
				outStream.close();
				fis.close();

				// load values
				String lineStr;
				int pos = wholeStr.indexOf("\r\n");
				int lastPos = 0;
				String fp = "HKEXS.FPG";
				while (pos != -1) {
					lineStr = wholeStr.substring(lastPos, pos);
					if (lineStr.startsWith("#")) {
						lastPos = pos + 2;
						pos = wholeStr.indexOf("\r\n", lastPos);
						continue;
					}

					// A section header containing "Warrant" selects HKEXW.FPG; any other header
					// selects HKEXS.FPG.
					if (lineStr.startsWith("[")) {
						if (lineStr.indexOf("Warrant") > -1)
							fp = "HKEXW.FPG";
						else
							fp = "HKEXS.FPG";
					}

					// Only the first "=" splits the line, so "0005=X,Y" gives symbol "0005" and
					// values {X, Y, page}.
					if (lineStr.indexOf("=") > -1) {
						int idx = lineStr.indexOf("=");
						String sym = lineStr.substring(0, idx);
						String desc = lineStr.substring(idx + 1);
						String[] values = new String[3];
						StringTokenizer token = new StringTokenizer(desc, ",");
						int k = 0;
						String[] tmp = new String[token.countTokens()];
						while (token.hasMoreTokens()) {
							tmp[k] = token.nextToken();
							k++;
						}

						// With one field the name is used twice; with none, "sym=" stores an array
						// of nulls.
						if (tmp.length >= 2) {
							values[0] = tmp[0];
							values[1] = tmp[1];
							values[2] = fp;
						} else if (tmp.length >= 1) {
							values[0] = tmp[0];
							values[1] = tmp[0];
							values[2] = fp;
						}
						tbl.put(sym, values);
					}

					lastPos = pos + 2;
					pos = wholeStr.indexOf("\r\n", lastPos);
				}
			} catch (Exception ex) {
				TQMisc.debugEx("SymListMgr.readHKSESymbol()" + ex.toString());
			}
		}

		private void destroy() {
			tbl.clear();
		}
	}

	// TQSymbol Manager
	private class SymbolMgr {
		/**
		 * tIdxName maps index to symbol, tOffIdx "sym|item" to index, and tNameObj name to
		 * TQSymbol. tNames holds the symbols whose profile was requested, and tWat maps a symbol
		 * to row-keyed waiting listeners.
		 */
		private final int SYMBOL_TABLE_SIZE = 50;
		private final int INDEX_PER_SYMBOL = 10;
		private Hashtable tIdxName = new Hashtable(
				SYMBOL_TABLE_SIZE * INDEX_PER_SYMBOL);
		private Hashtable tOffIdx = new Hashtable(SYMBOL_TABLE_SIZE
				* INDEX_PER_SYMBOL);
		private Hashtable tNameObj = new Hashtable(SYMBOL_TABLE_SIZE);
		private Hashtable tNames = new Hashtable(SYMBOL_TABLE_SIZE);
		private Hashtable tWat = new Hashtable(SYMBOL_TABLE_SIZE);

		public SymbolMgr() {

		}

		/**
		 * Each TQSymbol is destroyed before the table is emptied.
		 */
		private void destroy() {
			tNames.clear();
			tIdxName.clear();
			tOffIdx.clear();
			tWat.clear();
			Enumeration enumeration = tNameObj.elements();
			while (enumeration.hasMoreElements()) {
				TQSymbol o = (TQSymbol) enumeration.nextElement();
				o.destroy();
			}
			tNameObj.clear();
		}

		/**
		 * tWat is not cleared here, so listeners waiting for a symbol stay registered across the
		 * reset.
		 */
		private void clearUp() {
			try {
      			tNames.clear();                                 // clearing all data offered
      			tIdxName.clear();
      			tOffIdx.clear();
      			Enumeration enumeration = tNameObj.elements();
      			while (enumeration.hasMoreElements()) {
      				TQSymbol o = (TQSymbol) enumeration.nextElement();
      				tNameObj.remove(o.getSym());
      				o.clearUp();
      			}			
  			} catch (Exception ex) {
  				TQMisc.debugEx("SymbolMgr.clearUp " + ex.toString());
  			}
		}

		/**
		 * Two lookups: index to symbol name, then name to TQSymbol.
		 */
		private TQSymbol getObjByIdx(String idx) {
			Object o = tIdxName.get(idx);
			return (o == null) ? null : getObjByName((String) o);
		}

		private TQSymbol getObjByName(String symName) {
			return (TQSymbol) tNameObj.get(symName);
		}

		private String getIdxBySymOff(String symOff) {
			return (String) tOffIdx.get(symOff);
		}

		public boolean isRQRFSent(String sym) {
			return tNames.containsKey(sym);
		}

		private void RARISent(String sym, String idx) {
			tIdxName.put(idx, sym);
		}

		private void RARISent(String sym, String idx, String offStr) {
			tIdxName.put(idx, sym);
			tOffIdx.put(sym + "|" + offStr, idx);
		}

		private void RDRISent(String sym, String idx, String offStr) {
			tIdxName.remove(idx);
			tOffIdx.remove(sym + "|" + offStr);
		}

		/**
		 * A symbol already known keeps its first TQSymbol; waiting listeners are looked up under
		 * the trimmed name and removed once answered.
		 */
		private void receiveDQRF(String sym, String et, String ct, String lst, String fp, String gp, String rk, String mk, String ty, String bi) {
			TQSymbol obj = (TQSymbol) tNameObj.get(sym);

			if (obj == null) {
				tNameObj.put(sym, new TQSymbol(icast, sym, et, ct, lst, fp, gp, rk, mk, ty, bi));
			}

			Hashtable tbl = (Hashtable) tWat.get(sym.trim());
			if (tbl != null) {
				Enumeration enumeration = tbl.keys();
				Integer row;
				while (enumeration.hasMoreElements()) {
					row = (Integer) enumeration.nextElement();
					ISymbolListener wat = (ISymbolListener) tbl.get(row);
					wat.onSymbolSuccess(row.intValue(), sym);
				}
				tWat.remove(sym.trim());
			}
		}

		/**
		 * Stores a TQSymbol built from the cause, so later requestSymbol calls find an object and
		 * answer from it instead of sending again.
		 */
		private void receiveSymHKK(String sym, String cause) {
			TQSymbol obj = (TQSymbol) tNameObj.get(sym);

			if (obj == null) {
				tNameObj.put(sym, new TQSymbol(sym, cause));
			}

			Hashtable tbl = (Hashtable) tWat.get(sym.trim());
			if (tbl != null) {
				Enumeration enumeration = tbl.keys();
				Integer row;
				while (enumeration.hasMoreElements()) {
					row = (Integer) enumeration.nextElement();
					ISymbolListener wat = (ISymbolListener) tbl.get(row);
					wat.onSymbolFail(row.intValue(), sym, cause);
				}
				tWat.remove(sym.trim());
			}
		}

		private void RQRFSent(String sym) {
			tNames.put(sym, "");
		}

		/**
		 * sendRQRF skips symbols already requested, so repeated calls before the reply send one
		 * request.
		 */
		private String getDispItemValue(String sym, int code) {
			String s;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				sendRQRF(sym);
				return (null);
			} else {
				s = obj.getDispItemValue(code);
			}
			return s;
		}

		private String getIList(String sym) {
			String s;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				sendRQRF(sym);
				return (null);
			} else {
				s = obj.getIList();
			}
			return s;
		}

		private String getBaseItem(String sym) {
			String s;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				sendRQRF(sym);
				return (null);
			} else {
				s = obj.getBaseItem();
			}
			return s;
		}

		private String getFullpage(String sym) {
			String s;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				sendRQRF(sym);
				return (null);
			} else {
				s = obj.getFullpage();
			}
			return s;
		}

		private String getOffsetItemValue(String sym, String offStr) {
			String s;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				sendRQRF(sym);
				return (null);
			} else {
				s = obj.getOffsetItemValue(offStr);
			}
			return s;
		}

		/**
		 * Listeners are keyed by row, so the same row registered twice keeps only the later
		 * listener.
		 */
		public void requestSymbol(int row, ISymbolListener wat, String sym) {
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				Hashtable tbl = (Hashtable) tWat.get(sym);
				if (tbl == null) {
					Hashtable t = new Hashtable(3);
					t.put(new Integer(row), wat);
					tWat.put(sym, t);
				} else {
					tbl.put(new Integer(row), wat);
					tWat.put(sym, tbl);
				}
				sendRQRF(sym);
			} else if (obj.isAvailable())
				wat.onSymbolSuccess(row, sym);
			else
				wat.onSymbolFail(row, sym, obj.getCause());
		}

		/**
		 * Called from IndexMgr.nextIndex while that manager holds its lock.
		 */
		public void clearUnuseItem() {
			Enumeration enumeration = tNameObj.elements();
			while (enumeration.hasMoreElements()) {
				TQSymbol s = (TQSymbol) enumeration.nextElement();
				s.clearUnuseItem();
			}
		}
	}

	// History Data
	public class TQHDdata {
		/**
		 * One history request: t_ID is the two-character ID that replies carry, and the
		 * constructor sends the request at once.
		 */
		private IHDListener t_wat = null;
		private String t_sym = "", t_bename = "";
		private String t_lastTime = "", t_columns = "";
		private int t_ticks = 0;
		private String t_ID = "";
		private int t_row;
		private char t_unit;

		public TQHDdata(IData pdata, int row, String id, IHDListener wat, String sym, char unit, int ticks, String RBLastTime, String columns) {
			t_row = row;
			t_columns = columns;
			t_sym = sym;
			t_ticks = ticks;
			t_unit = unit;
			t_ID = id;
			t_wat = wat;
			t_lastTime = RBLastTime;
			// Needs iparse set beforehand.
			t_bename = iparse.getBEName(t_sym);

			requestHDData();
		}

		/**
		 * The listener is cleared before onDataCancel, so data arriving later reaches nobody.
		 */
		private void cancel() {
			IHDListener wat = t_wat;
			t_wat = null;
			t_ID = "";
			if (wat != null) {
				wat.onDataCancel();
			}
		}

		public void destroy() {
			cancel();
		}

		private void finish() {
			t_ID = "";
			if (t_wat != null) {
				t_wat.onDataFinish();
			}
		}

		/**
		 * Layout at i: a two-character command, the two-character ID, then a flag byte.
		 */
		public void parseDQRH(byte[] data, int i) {
			try {
				String sCmd = new String(data, i, 2);
				
				i += 2;
				// Data Stops
				if (sCmd.equals("DS")) {
					// the flag follows the 2-character request ID
					if (!new String(data, i + 2, 1).equals("+")) {
						// A DS reply whose flag is "+" leaves the request open.
						finish();
					}
				} else if (sCmd.equals("DT")) {
					parseDT(data, i);
				}
			} catch (Exception ex) {
				String tmp = new String(data);
				TQMisc.debugEx("TQHistory.parseDQRH():" + tmp + ex.toString());
			}
		}

		/**
		 * i points at the ID, so the flag is at i+2; a '.' flag ends the request.
		 */
		private void parseDT(byte[] data, int i) {
			int flagPos = i + 2;
			byte bfinish = data[flagPos];
			
			int dataPos = flagPos + 1;
			// Data Stops
			if (bfinish == '.') {
				finish();
				return;
			}

			
			// Skips to the first space after the flag; with no space the index runs past the array
			// and parseDQRH's catch logs it.
			for(;;) 
				if (data[dataPos] == ' ') break;
				else dataPos++;
			dataPos++;

			// Everything after that space is passed on: for "DTAB+xyz 123" the listener gets
			// "123".
			int len = data.length - dataPos;
			byte[] bData = new byte[len];

			for (int k = 0; k < len; k++) {
				bData[k] = data[dataPos + k];
			}

			sendData(t_row, bData);
		}

		private void sendData(int row, byte[] bData) {
			IHDListener o = t_wat;
			if (o != null) {
				o.onData(row, bData);
			}
		}

		/**
		 * For ID "AA", back-end name "X", unit 'D', 100 ticks, time "T" and columns "C" the text
		 * is "DRAA X D #100 T C", sent as class 9; the result is always true.
		 */
		public boolean requestHDData() {
			String cmd = "DR" + t_ID + " " + t_bename + " " + t_unit + " #" + t_ticks + " " + t_lastTime + " " + t_columns;
			sendRQRH(cmd);
			return true;
		}

		public void unsetIHDListener(IHDListener wat) {

		}

	}

	/**
	 * tbl maps a request ID to its TQHDdata, and tblID maps a row to its ID.
	 */
	public class TQHistory {
		Hashtable tbl = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);
		private IData pdata;
		private char c1, c2;

		public TQHistory(IData pdata) {
			this.pdata = pdata;
			c1 = 'A';
			c2 = '@';
		}

		/**
		 * c2 starts at '@', so the first ID is "AA". The letters run past 'Z' through the
		 * punctuation up to 'a': "AZ", "A[", and so on to "Aa", then "BA".
		 */
		public String next_ID() {
			c2++;
			if (c2 > 'a') {
				c2 = 'A';
				c1++;
				if (c1 > 'a') {
					c1 = 'A';
				}
			}
			return "" + c1 + c2;
		}

		/**
		 * Registering a row again maps it to the new ID; the earlier TQHDdata stays in tbl under
		 * its own ID.
		 */
		public boolean registerHDData(int row, IHDListener wat, String sym,
				char unit, int ticks, String RBLastTime, String columns) {
			String id = next_ID();
			TQHDdata hddata = new TQHDdata(pdata, row, id, wat, sym, unit, ticks, RBLastTime, columns);
			tblID.put(new Integer(row), id);
			tbl.put(id, hddata);
			return true;
		}

		/**
		 * After this, replies for the removed ID find no entry and are dropped.
		 */
		public void unRegisterHDData(int row, IHDListener wat) {
			Object id = tblID.remove(new Integer(row));
			if (id != null) {
				TQHDdata hddata = (TQHDdata) (tbl.remove(id));
				if (hddata != null) {
					hddata.unsetIHDListener(wat);
				}
			}
		}

		/**
		 * The ID is read from the two bytes after the command.
		 */
		public void parseDQRH(byte[] data, int i) {
			String id = new String(data, i + 2, 2);
			TQHDdata hddata = (TQHDdata) tbl.get(id);
			if (hddata != null) {
				hddata.parseDQRH(data, i);
			}
		}

		public void destroy() {
			tbl.clear();
			tblID.clear();
		}
	}

	/**
	 * Background flusher started from its constructor; it loops until destroy sets bExit.
	 */
	private class ThreadMgr implements Runnable {
		private int counter = 1;
		/**
		 * volatile so the loop sees the flag set from another thread.
		 */
		private volatile boolean bExit = false;
		private Thread que = new Thread(this);

		public ThreadMgr() {
			que.start();
		}

		/**
		 * Only sets the flag; the loop ends after its current pass, and nothing waits for the
		 * thread.
		 */
		public void destroy() {
			bExit = true;

		}

		@Override
		public void run() {
			while (!bExit) {
				// flush every few ticks or when enough data is queued
				if (++counter >= 5 || byOut.size() >= 300) {
					// counter goes 2, 3, 4, 5 and flushes at 5, so a flush comes every fourth
					// pass, or sooner when 300 bytes are queued; the size is read without the
					// lock.
					counter = 1;
					packAndSendEnve();
				}

				TQMisc.faint(50);
			}
		}
	}

}
