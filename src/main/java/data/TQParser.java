/*
 * Runs a worker thread that takes whole envelopes from an IPool and routes each one by the
 * three-character head at bytes 7 to 9: HDC goes to TQComm, while DQR, DUP and HKK go to parsers.
 * Those parsers cut fixed-width or delimiter-ended fields and pass them to ICast, or to IData for
 * a double-login notice. setICast has to be called before envelopes arrive, since every parser
 * calls icast, and start wires the other collaborators and launches the thread. The static cp_buf
 * carries DQRC text across envelopes, and tblSymbol keeps the symbol-to-base pairs read back
 * through getBEName.
 */
package data;

import java.util.Hashtable;

import misc.TQMisc;

public class TQParser implements IParse, Runnable {
	private static String cp_buf = "";
	
	private ICast icast;
	private TQComm icomm;
	private IData idata;
	private IPool ipool;

	private volatile boolean bExit = false;
	private Thread parseThread = null;
	
	private Hashtable tblSymbol = new Hashtable(30);
	
    /**
     * The envelope needs at least 14 bytes, an SOH first byte, and an EOT directly followed by CR
     * somewhere from index 3 on. The loop stops at length-4, so i+4 never passes the last byte.
     */
    private boolean checkEnve(byte[] bMsg){
    	if (bMsg == null || bMsg.length < 14)
    		return false;
    	else{
			if (bMsg[0] != TQPool.TAG_SOH) 
				return false;
			
			int i;
			for (i = 0; i < bMsg.length - 4; i++){
				if (bMsg[i+3] == TQPool.TAG_EOT && bMsg[i+4] == TQPool.TAG_NL)
					return true;
			}
			
			return false;
    	}
    }
    
	public void destroy(){
		// bExit is volatile, so the run loop sees it after its current drain and then ends. After
		// that, getBEName returns null for every symbol.
		bExit = true;
		tblSymbol.clear();
	}
	
	public String getBEName(String sym){
		return tblSymbol != null ? (String)tblSymbol.get(sym) : null ;
	}
	
	/**
	 * nStart points at a one-letter subtype, which is uppercased here, so "f" and "F" both reach
	 * parseDQRF. Any other letter is ignored.
	 */
	private void parseDQR(byte[] bMsg, int nStart){
		int len = 1;
		String type = new String(bMsg, nStart, len).toUpperCase();
		nStart += len;
		
		if (type.equals("F"))
			parseDQRF(bMsg, nStart);
		else if (type.equals("A"))
			parseDQRA(bMsg, nStart);
		else if (type.equals("C"))
			parseDQRC(bMsg, nStart);
		else if (type.equals("L"))
			parseDQRL(bMsg, nStart);
		else if (type.equals("H"))
			parseDQRH(bMsg, nStart);
		else if (type.equals("R"))
			parseDQRR(bMsg, nStart);
		else if (type.equals("M"))
			parseDQRM(bMsg, nStart);
	}
	
	private void parseDQRH(byte[] bMsg, int nStart){
		icast.parseDQRH(bMsg, nStart);
	}
	
	private void parseDQRA(byte[] bMsg, int nStart) {
	    int len = 1;
	    nStart += len;
	    // Subtracting 4 leaves out the trailer: a status flag, a separator, and EOT plus CR.
	    len = bMsg.length - 1 - 1 - 2 - nStart;
	    String sData = new String(bMsg, nStart, len);
	    if (sData.indexOf("double login") != -1) {
	      // Order matters here: the double logon is reported first, then the link is dropped, then
	      // auto-retry is turned off so it does not reconnect.
	      idata.doubleLogon();
	      idata.disconnect();
	      idata.setAutoRetry(false);
	    }
	  }
	  
	private void parseDQRF(byte[] bMsg, int nStart){
		/* field layout
		Field Name 		Length
		Symbol 			10
		Base Code 		10
		Base Item 		10
		English Text 	20
		Chinese Text 	60
		Instrument List	up to ' '
		Access Group 	3
		Market 			10
		Class 			1
		(skipped)		1
		Full Page 		up to '*'
		Remark 			up to '*'
		*/
		int len = 10;
		String symb = new String(bMsg, nStart, len).toUpperCase();
		nStart += len;
		len = 10;
		String base = new String(bMsg, nStart, len).toUpperCase();
		// try to store the symbol-base
		storeSymName(symb, base);
		nStart += len;
		len = 10;
		String base_item = new String(bMsg, nStart, len).toUpperCase();
		nStart += len;
		len = 20;
		String eng = new String(bMsg, nStart, len);
		nStart += len;
		len = 60;
		String chn = new String(bMsg, nStart, len);
		nStart += len;
		// Adding one to the position returned for ' ' keeps the delimiter in lst and moves nStart
		// past it.
		len = TQMisc.FindCharInByteArray(' ', bMsg, nStart) - nStart + 1;
		String lst = new String(bMsg, nStart, len);
		nStart += len;
		len = 3;
		String acc = new String(bMsg, nStart, len);
		nStart += len;
		len = 10;
		String exc = new String(bMsg, nStart, len);
		nStart += len;
		len = 1;
		String asset = new String(bMsg, nStart, len);
		nStart += len;
		len = 1;
		nStart += len;	// skip one byte

		len = TQMisc.FindCharInByteArray('*', bMsg, nStart) - nStart + 1;
		// Here len counts the '*' as well, so len-1 leaves it out of the text and nStart += len
		// steps past it. For example, '*' at nStart+5 gives len 6, five bytes of text, and the
		// next field starts after the '*'.
		String full_page = new String(bMsg, nStart, len - 1);
		nStart += len;
		len = TQMisc.FindCharInByteArray('*', bMsg, nStart) - nStart + 1;
		String remark = new String(bMsg, nStart, len - 1);
		nStart += len;
		icast.receiveDQRF(symb, eng, chn, lst, full_page, acc, remark, exc, asset, base_item);
	}
	
	private void parseHKK(byte[] bMsg, int nStart){
		//	first get the request id
		String reqid = new String(bMsg, 5, 2);
		icast.receiveHKK(reqid);
		
		int len = 1;
		String status = new String(bMsg, nStart, len);	//	get the status
		nStart += len;
		
		len = bMsg.length - nStart - 2/*end flag*/ - 1 /*status flag*/ - 1/*separator*/;	//	get the remaining
		String symbols = new String(bMsg, nStart, len);
		// The match ignores case, and the symbol is the text between the first parentheses, so
		// "SYMBOL(0005)" yields "0005".
		if (symbols.toUpperCase().indexOf("SYMBOL") != -1){
			int from = symbols.indexOf('(');
			int to = symbols.indexOf(')');
			
			// Only the first '(' and ')' are used; if ')' is missing, substring throws and
			// parseEnve drops the rest, after receiveHKK has already run.
			String sym = symbols.substring(from + 1, to);
			icast.receiveSymHKK(sym, status);
		}
	}
	
	private void parseDQRC(byte[] bMsg, int nStart){
		try{
			//retrieve request id
			String reqid = new String(bMsg, 5, 2);
			
			int len = 1;
			String status = new String(bMsg, nStart, len);
			nStart += len;
			
			len = 10;
			String symb = new String(bMsg, nStart, len);
			nStart += len;
			
			len = bMsg.length -nStart -2/*end tag*/ -1 /*status flag*/ -1/*offset*/;
			String cp = new String(bMsg, nStart, len);
			
			// cp_buf is static, so the text keeps growing across envelopes and across every
			// TQParser instance until a "Y" status marks the last part. Only that last part's
			// reqid and symb go with the joined text.
			cp_buf += cp;
			
			if (status.equals("Y")){
				icast.receiveDQRC(reqid, symb, cp_buf);
				cp_buf = "";
			}
		}
		catch(Exception e){
			TQMisc.debugEx("TQParser.parseDQRC" + e.toString());
		}
	}
	
	private void parseDQRL(byte[] bMsg, int nStart){
		try{
			//	retrieve request id
			String reqid = new String(bMsg, 5, 2);
			
			// Unlike DQRC, no status byte is read first: everything up to the trailer is the list.
			int len = bMsg.length - nStart - 2/*end tag*/ - 1/*status tag*/ - 1/*offset*/;
			String list = new String(bMsg, nStart, len);
			
			icast.receiveDQRL(reqid, list);
			
		}catch(Exception e){
			TQMisc.debugEx("TQParser.parseDQRL" + e.toString());
		}
	}
	
	/**
	 * The layout is a 20-byte news id, a symbol list ending at '*' (empty when '*' comes right
	 * away), and header text up to the 4-byte trailer. If '*' is missing, the scan runs off the
	 * array and the catch returns three blanks.
	 */
	private String[] parseNewsHeader(byte[] bMsg, int nStart){
		try{
			int len = 20;
			String news_id = new String(bMsg, nStart, len);
			nStart += len;
			
			int end = nStart;
			while (bMsg[end] != '*'){
				end ++;
			}
			String symlist = "";
			if (end != nStart) symlist = new String(bMsg, nStart, end - nStart);
			nStart = end + 1/*'*'*/;
			String header = new String(bMsg, nStart, bMsg.length - nStart - 1 - 1 - 2);
			
			return new String[]{news_id, symlist, header};
		}
		catch(Exception e){
			TQMisc.debugEx(new String(bMsg));
			TQMisc.debugEx("TQParser.parseNewsHeader()" + e.toString());
			return new String[]{"", "", ""};	
		}
	}
	
	private void parseDQRR(byte[] bMsg, int nStart){
		int len = 1;
		String status = new String(bMsg, nStart, len);
		nStart += len;

		String[] header = parseNewsHeader(bMsg, nStart);
		boolean bEnd = status.equals("Y");
		
		// News ids with "015" at characters 11 to 13 are passed on only when their final part
		// (status "Y") arrives, while any other id is passed on for every part. A blank id from a
		// failed header parse makes this substring throw, which parseEnve catches.
		if (header[0].substring(11, 14).equals("015")){
			if (bEnd){
				icast.receiveDQRR(bEnd, header[0], header[1], header[2]);
			}
		}
		else{
			icast.receiveDQRR(bEnd, header[0], header[1], header[2]);
		}
	}
	
	private void parseDQRM(byte[] bMsg, int nStart){
		int len = 20;
		String news_id = new String(bMsg, nStart, len);
		nStart += len;
		
		len = bMsg.length - 1 - 1 - 2 - nStart;
		String story = new String(bMsg, nStart, len);
		
		icast.receiveDQRM(news_id, story);
	}
	
	private void parseDUP(byte[] bMsg, int nStart){
		// Unlike DQR, the packet letter is not uppercased, so only lowercase i, uppercase T and
		// uppercase N are handled.
		int len = 1;
		nStart += len;	// skip the first byte
		
		len = 1;
		String sPacketID = new String(bMsg, nStart, len);
		nStart += len;
		
		if (sPacketID.equals("i")){
			parseDUPxi(bMsg, nStart);
		}
		else if (sPacketID.equals("T")){
			parseDUPxT(bMsg, nStart);
		}
		else if (sPacketID.equals("N")){
			parseDUPxN(bMsg, nStart);
		}
	}
	
	private void parseDUPxi(byte[] bMsg, int nStart){
		String sMsg = new String(bMsg);
		
		try{
			while (sMsg.charAt(nStart) != '.'){
				// Index 10 is the byte parseDUP skipped, so every record in one message gets the
				// same type.
				String sType = sMsg.substring(10, 11);	// get the type of the quote
				
				nStart += 1;	// skip one byte
				int len = 4;	// get the index
				// Each record is a skipped byte, a 4-character index, another skipped byte, and
				// data ending at '~'. For example, "x0012xabc~" gives index "0012" and data "abc".
				// The loop ends when a record starts with '.'.
				String sIndex = sMsg.substring(nStart, nStart + len);
				nStart += len;
				
				nStart += 1;	// skip one byte
				int start = nStart;	//get the quote
				while (sMsg.charAt(nStart) != '~'){
					nStart ++;
				}
				String sData = sMsg.substring(start, nStart);
				nStart ++;
				
				if (sData.equals(""))
					sData = " ";
				
				icast.receiveDUPxi(sIndex, sData, sType);
			}
		}
		catch(Exception e){
			// Records before a failure have already been delivered, and the whole message is
			// logged.
			TQMisc.debugEx(sMsg);
			TQMisc.debugEx("TQParser.ParseDUPxi():" + e.toString());
		}
	}
	
	private void parseDUPxT(byte[] bMsg, int nStart){
		int len = 8;
		String date = new String(bMsg, nStart, len);
		
		nStart += len;
		len = 6;
		String time = new String(bMsg, nStart, len);
		
		// Time is HHMMSS, so "093015" splits into "09", "30" and "15".
		String hh = time.substring(0, 2);
		String mm = time.substring(2, 4);
		String ss = time.substring(4);
		
		icast.receiveDUPxT(date, hh, mm, ss);
	}
	
	private void parseDUPxN(byte[] bMsg, int nStart){
		//parse the header
		String[] header = parseNewsHeader(bMsg, nStart);		
		// A header that failed to parse comes back blank and is dropped.
		if (header[0].equals(""))
			return;
		icast.receiveDUPxN(header[0], header[1], header[2]);
	}
	
	private void parseEnve(byte[] bMsg){
		try{
			int n = 0;
			int len = 1;
			n += len;
			len = 4;
			n += len;
			len = 2;
			n += len;
			len = 3;
			// The head starts after SOH, 4 bytes and the 2-byte request id, so n ends at 10, where
			// the handler content begins.
			String head = new String(bMsg, n, len).toUpperCase();
			n += len;
			
			len = bMsg.length < 200 ?  bMsg.length : 200;
			TQMisc.debugMes("To parse " + head + new String(bMsg, 0, len));
			
			if (head.equals("HDC"))
				icomm.HDCReceived();
			else if (head.equals("DQR"))
				parseDQR(bMsg, n);
			else if (head.equals("DUP"))
				parseDUP(bMsg, n);
			else if (head.equals("HKK"))
				parseHKK(bMsg, n);
		}
		catch(Exception e){
			// Any exception from a handler stops here, so one bad envelope costs only itself and
			// the parse thread keeps running.
			TQMisc.debugEx("TQParser.parseEnve()" + e.toString());
		}
	}
	
	

	public boolean parseHHI(byte[] bMsg) {
		int len = 98;
		if (bMsg.length - 1 <= 98)
			len = bMsg.length - 1;
		// Up to 98 bytes after the SOH byte are logged before the envelope is checked.
		TQMisc.debugLogon(new String(bMsg, 1, len));
		if (!checkEnve(bMsg))
			return false;
		
		// the remaining header fields are not evaluated
		return true;
	}

	public boolean parseHHIExt(byte[] bMsg, int nLen){
		boolean bSuccess = parseHHI(bMsg);
		if (!bSuccess) return false;
			
		// try to separate the header
		int i =0;
		// TAG_NL is the CR byte, so this finds the end of the logon header. Only the bytes after
		// it, up to nLen, are treated as a further envelope. For example, a CR at index 40 with
		// nLen 100 copies 59 bytes from index 41.
		while (bMsg[i] != '\r'){
			i++;
		}
		i++;
		
		int newLen = nLen - i;
		if (newLen > 0){
			byte[] bExt = new byte[newLen];
			int k = i;
			for (i = 0; i < newLen; i++){
				bExt[i] = bMsg[k];
				k++;
			}
			// This parses on the caller's thread, not through the pool.
			this.parseEnve(bExt);
		}
		return true;
	}
	
	//	thread implement
	public void run() {
		byte[] enve;
		while (!bExit){
			// All queued envelopes are handled before the 100-unit pause, so a burst is cleared in
			// one pass.
			while ((enve = ipool.readPool()) != null){ 
				parseEnve(enve);
			}
			TQMisc.faint(100);
		}
	}		
	public void setICast(ICast pcast){
		icast = pcast;
	}
	
	public void start(IData data, TQComm comm, IPool pool){
		idata = data;
		icomm = comm;
		ipool = pool;
		
		//start itself
		if (parseThread == null){
			parseThread = new Thread(this);
			parseThread.start();
		}
	}
	
	private void storeSymName(String sym, String name){
		if (tblSymbol != null){
			// Keys are the raw 10-byte uppercase fields with their padding, so lookups must use
			// the same padded form.
			tblSymbol.put(sym, name);
		}
	}
	
}
