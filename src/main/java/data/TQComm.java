/*
 * Runs a TCP client for the feed, made of three parts that share the socket state. ConnDaemon is a
 * low-priority thread that opens the socket, copies readable bytes into a shared buffer about
 * every 100 ms and pings every 300 passes. CommLogon is a state machine that takes one step per
 * logon() call, reading server prompts from that buffer and writing replies. CommWriter is the
 * ISend used for later writes. Callers poll connect(), connPassed(), logon() and read() in turn,
 * and setICast, setIParse and setIPool must be called first because logon, the ping, read and
 * destroy use those objects.
 */
package data;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import misc.TQMisc;

public class TQComm {
	
	public static final int SOCK_START = -1;
	public static final int SOCK_INIT = 0;
	public static final int SOCK_RUN = 5;

	public static final int SOCK_CONN_PROCESSING = 1;
	public static final int SOCK_CONN_FAIL = -2;
	
	public static final int SOCK_CONN_SUCCEED = 2;
	public static final int SOCK_LOGON_PROCESSING = 3;
	public static final int SOCK_LOGON_FAIL = -4;
	public static final int SOCK_LOGON_SUCCEED = 4;
	
	

	
	public static final int SOCK_RUN_ERROR = -5;
	public static final int SOCK_SERVER_DISCONN = -6;
	public static final int SOCK_CONN_DEAD = -7;  
	public static final int SOCK_CONN_SUSPEND = -8;
	public static final int SOCK_WAIT_ID = -9;
	
	
	/**
	 * Holds one of the SOCK_ constants. Both the daemon thread (on read errors) and the public
	 * methods write it.
	 */
	private int sockState;	
	/**
	 * ConnDaemon.connect reads this on each attempt, so setHostName takes effect at the next
	 * reconnect.
	 */
	private String hostName = "feed.example";
	
	private int portNo = 4200;
	
	/**
	 * This is only the starting capacity of the shared buffer; ByteArrayOutputStream grows past
	 * it.
	 */
	public static final int READ_BUF_SIZE = 2048;
	private static final int SOCK_CONN_RETRY_TIMES = 3;
	/**
	 * With a value of 1, the first failed CommWriter write already sets SOCK_RUN_ERROR.
	 */
	private static final int SOCK_WRITE_RETRY_TIMES = 1;
	
	
	private ConnDaemon daemon;
	private IPool ipool;
	private IParse iparse;
	private ICast icast;
	private CommLogon commLogon;
	private CommWriter commWriter;
	
	
	/**
	 * The thread starts itself in its constructor and stays in F_WAIT, doing nothing but sleep,
	 * until reconnect() sets F_INIT.
	 */
	private class ConnDaemon extends Thread {
		private final int F_INIT = 0;
		private final int F_GO = 1;
		private final int F_WAIT = -1;
		private final int F_OK = 2;
		private final int F_FAIL = -2;
		
		private final int READ_NO_DATA = -1;
		
		
		
		private Socket sock;
		private InputStream in;
		private OutputStream out;
		/**
		 * Volatile because the caller thread reads it in TQComm.connect and writeSocket while the
		 * daemon changes it.
		 */
		private volatile int flag;
		private volatile boolean bExit;
		
		/**
		 * The daemon thread writes to this buffer and the caller drains it. Every access
		 * synchronizes on the buffer itself.
		 */
		private ByteArrayOutputStream byOut;
		
		/**
		 * Counts loop passes, not time. Each pass sleeps at least 100 ms, so 300 passes means a
		 * ping about every 30 s or more.
		 */
		private long lastPing;
		/**
		 * Counts consecutive passes with nothing available. Past 600 (about 60 s), innerRead
		 * throws and the state becomes SOCK_RUN_ERROR.
		 */
		private long noDataTimes;
		
		public ConnDaemon() {
			sock = null;
			in = null;
			out = null;
			
			flag = F_WAIT;
			bExit = false;
			
			
			byOut = new ByteArrayOutputStream(READ_BUF_SIZE);
			
			lastPing = 0;
			noDataTimes = 0;
			
			this.setPriority(MIN_PRIORITY + 1);
			this.start();
		}
		
		/**
		 * Sets F_FAIL before closing, so the run loop stops calling innerRead on the closed
		 * stream.
		 */
		public void breakConn() {
			flag = F_FAIL;
			clear();
		}
		
		private void clear() {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
				}
			}
			
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
				}
			}
			if (sock != null) {
				try {
					sock.close();
				}
				catch (Exception e) {
				}
			}
			sock = null;
			

		}
		
		/**
		 * Waits 100 ms, then makes up to SOCK_CONN_RETRY_TIMES attempts with 100 ms between them.
		 * It sets F_OK when a socket was opened and F_FAIL otherwise. A set bExit stops it without
		 * changing the flag.
		 */
		private void connect() {
			faint(100);
			
			if (bExit)
				return;
			
			for (int i = 0; !bExit && i < SOCK_CONN_RETRY_TIMES; i++) {
				try {
					sock = new Socket(hostName, portNo);
					TQMisc.debugLogon("Connecting... " + hostName);
					
					in = sock.getInputStream();
					out = sock.getOutputStream();
				}
				catch (Exception e) {
					clear();
					sock = null;
				}
				if (bExit) {
					return;
				}
				// The pause also runs after a successful attempt, so even the first success takes
				// about 200 ms.
				faint(100);
				
				if (sock != null) {
					break;
				}
			}
			
			if (sock != null) {
				flag = F_OK;
				TQMisc.debugLogon("Connect succeeded.");
			}
			else {
				flag = F_FAIL;
				TQMisc.debugLogon("Connect failed.");
			}
		}
		
		public void destroy() {
			bExit = true;
		}
		
		private void faint() {
			faint(100);
		}
		
		private void faint(long milli) {
			try {
				sleep(milli);
			}
			catch (InterruptedException e) {
			}
		}
		
		/**
		 * Reads only the count reported by available(), so it never blocks the loop that also
		 * handles pings and exit.
		 */
		private void innerRead() {
			try {
				if (in.available() > 0)
				{
					noDataTimes = 0;					
					
					int ava = in.available();
					for (int i = 0; i < ava; i++)
					{
						int c = in.read();
						if (c == READ_NO_DATA)
						{
							System.out.println("sock read end");
							return;
						}
						synchronized (byOut) {
							byOut.write(c);
						}
					}
				}
				else {
					noDataTimes ++;
					
					if (noDataTimes > 600) {
						noDataTimes = 0;
						throw new IOException();
					}
				}
			}
			catch (IOException e) {
				TQMisc.debugLogon("* sock read error: " + e.getMessage());
				setSockState(SOCK_RUN_ERROR);
			}
			
		}
		
		private void innerRead2() {
			try {
				while (true) {
					int c = in.read();
					if (c == READ_NO_DATA)
						return;
					synchronized (byOut) {
						byOut.write(c);
					}
				}
			}
			catch (IOException e) {
				TQMisc.debugLogon("* sock read error: " + e.getMessage());
				setSockState(SOCK_RUN_ERROR);
			}												
		}
		
		/**
		 * Closes the current socket and sets F_INIT, so the run loop starts a new connect() on its
		 * next pass.
		 */
		public void reconnect() {
			flag = F_FAIL;
			clear();
			flag = F_INIT;
		}
		
		/**
		 * Reports the buffered byte count without removing anything; getRead consumes.
		 */
		public int read() {
			synchronized (byOut) {
				return (byOut.size() == 0) ? READ_NO_DATA : byOut.size();
			}
		}
		
		public byte[] getRead() {
			synchronized (byOut) {
				// The copy and the reset run under one lock, so bytes the daemon adds between
				// read() and getRead() are neither lost nor returned twice.
				byte[] readBuf = byOut.toByteArray();
				byOut.reset();
				return readBuf;
			}
		}
		
		public synchronized void run() {
			while (!bExit) {
				
				if (flag == F_WAIT) {
					faint();
				}
				
				else if (flag == F_INIT) {
					// Set before connect() so that TQComm.connect reports SOCK_CONN_PROCESSING
					// while attempts are running.
					flag = F_GO;
					connect();
					faint();
				}
				else if (flag == F_GO) {
					faint();
				}
				else if (flag == F_OK) {
					lastPing++;
					if (lastPing >= 300) {
						pingServer();
						lastPing = 0;
					}
					innerRead();
					faint();
				}
				else if (flag == F_FAIL) {					
					faint();
				}
				else {
					faint();
				}
			}
			
			// Reached only after destroy() sets bExit; the socket closes on the next pass, not
			// during destroy itself.
			clear();
			in = null;
			out = null;
			sock = null;
			TQMisc.debugLogon("# Socket closed.");
		}
		
		/**
		 * Writes only in F_OK and returns false otherwise. Locking on the socket keeps writes from
		 * different threads from interleaving.
		 */
		public boolean writeSocket(byte[] bytes) {
			boolean writeSucceed = false;
			if (flag == F_OK) {
				try {
					synchronized (sock) {
						out.write(bytes);
						out.flush();
						writeSucceed = true;
					}
				}
				catch (Exception e) {
					TQMisc.debugLogon("* sock write error: " + e.getMessage());
				}
			}
			return writeSucceed;
		}
		
	} //ConnDaemon
	
	/**
	 * Each logon() call advances one step: START, INIT, then a "select" prompt, which sends tqtp.
	 * A "subscriber" prompt then sends the ID through sendLOR. After that, HHIReceived from the
	 * parser triggers sendHNI and SUCCEED. If INIT sees "subscriber" first, the select step is
	 * skipped.
	 */
	private class CommLogon {
		private final int LOGON_INIT = 0;
		private final int LOGON_FAIL = -1;
		private final int LOGON_SUCCEED = 1;
		private final int LOGON_RECEIVE_SELECT = 2;
		private final int LOGON_SEND_SELECT = 3;
		private final int LOGON_RECEIVE_SUBSCRIBER = 4;
		private final int LOGON_SEND_PWD = 5;
		private final int LOGON_RECEIVE_HHI = 6;
		
		private final int LOGON_START = 11;
		
		/**
		 * Thirty logon calls without the expected prompt end in LOGON_FAIL; the count resets after
		 * each accepted prompt.
		 */
		private final int RETRY_TIMES = 30;
		
		private String id = "YOUR_SUBSCRIBER_ID";
		/**
		 * Starts at 0, which is LOGON_INIT, until reset() sets LOGON_START.
		 */
		private int state;
		private int tryNum;
		private boolean bExit = false;
				
		public CommLogon() {			
		}
		
		/**
		 * Increments before comparing, so calls 1 to 30 pass and the 31st fails.
		 */
		private boolean checkRetry() {
			tryNum ++;
			
			if (tryNum > RETRY_TIMES) {
				state = LOGON_FAIL;
				return false;
			}
			else {
				return true;
			}
		}
		
		public void destroy() {
			bExit = true;
			id = "";
		}
		
		/**
		 * Once in SUCCEED or FAIL, each later call only sets the socket state again; only reset()
		 * or a received-message method moves the state on.
		 */
		public void logon() {
			if (bExit)
				return;

			if (state == LOGON_START) {
				state = LOGON_INIT;
			}
			else if (state == LOGON_INIT) {
				readInit();
			}			
			else if (state == LOGON_RECEIVE_SELECT) {
				Log.i("TQAndroid", "Received Select");
				writeSelect();
			}
			else if (state == LOGON_SEND_SELECT) {
				readSubscriber();
			}
			else if (state == LOGON_RECEIVE_SUBSCRIBER) {
				Log.i("TQAndroid", "Received Subscriber");
				writePWD();
			}
			else if (state == LOGON_SEND_PWD) {
				readHHI();				
			}
			else if (state == LOGON_RECEIVE_HHI) {
				Log.i("TQAndroid", "Received HHI");
				writeHNI();				
			}
			else if (state == LOGON_FAIL) {
				setSockState(SOCK_LOGON_FAIL);
				TQMisc.debugLogon("Logon failed.");
			}
			else if (state == LOGON_SUCCEED) {
				TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
				setSockState(SOCK_LOGON_SUCCEED);
				TQMisc.debugLogon("Logon succeeded.");
			}
			else {
				setSockState(SOCK_LOGON_FAIL);
			}
		}
		
		/**
		 * Only feeds bytes to the pool and never counts retries; the state moves on only when the
		 * parser calls HHIReceived, LoginFailedReceived or WrongPasswordReceived.
		 */
		private void readHHI() {
			int read = daemon.read();
			if (read > 0) {
				byte[] readBuf = daemon.getRead();
				ipool.writePool(readBuf,readBuf.length);
			}
		}
		
		private void readInit() {				
			if (id.equals("")) {
				state = LOGON_FAIL;
			}
			else if (checkRetry()) {
				int read = daemon.read();
				if (read != daemon.READ_NO_DATA) {
					byte[] readBuf = daemon.getRead();
					
					// getRead has already emptied the buffer, so a chunk that contains neither
					// word is dropped. Lower-casing makes the match ignore case.
					String getStr = new String(readBuf,0,readBuf.length).toLowerCase();
					// "select" is checked first, so a chunk that contains both words goes to the
					// select step.
					if (getStr.indexOf("select") != -1) {
						TQMisc.debugLogon("Received 'Select'");
						state = LOGON_RECEIVE_SELECT;
						tryNum = 0;
					}
					else if (getStr.indexOf("subscriber") != -1) {		

						TQMisc.debugLogon("Receive 'Subscriber'");
						state = LOGON_RECEIVE_SUBSCRIBER;
						tryNum = 0;
					}
				}
			}
		}
		
		private void readSubscriber() {
			if (checkRetry()) {
				int read = daemon.read();
				if (read != daemon.READ_NO_DATA) {
					byte[] readBuf = daemon.getRead();
					String getStr = new String(readBuf,0,readBuf.length).toLowerCase();

					if (getStr.indexOf("subscriber") != -1) {
						TQMisc.debugLogon("Received 'Subscriber'");
						state = LOGON_RECEIVE_SUBSCRIBER;
						tryNum = 0;
					}
				}
			}
		}
		
		public void reset() {			
			state = LOGON_START;
			tryNum = 0;
			
		}
		
		private void writeHNI() {
			// Starts as failed so that only a true return from sendHNI counts as success.
			state = LOGON_FAIL;
						
			if (icast.sendHNI())
				state = LOGON_SUCCEED;
		}

		
		private void writePWD() {
			if (id.equals("")) {
				state = LOGON_FAIL;
			}
			else {
				TQMisc.debugLogon("Send ID.");

				if (icast.sendLOR(id)) {
					state = LOGON_SEND_PWD;					
				}
				else {
					state = LOGON_FAIL;
				}
			}
		}
		
		private void writeSelect() {
			
			String str = "tqtp\r\n";

			TQMisc.debugLogon("Send TQTP.");

			// Writes straight to the daemon, so a failure here does not touch CommWriter's fail
			// count.
			if (daemon.writeSocket(str.getBytes())) {
				state = LOGON_SEND_SELECT;
			}
			else {
				state = LOGON_FAIL;
			}
		}

		public void HHIReceived() {
			TQMisc.debugLogon("Receive HHI.");

			state = LOGON_RECEIVE_HHI;
			
		}

		public void LoginFailedReceived() {
			state = LOGON_FAIL;
		}
	
		public void WrongPasswordReceived() {
			state = LOGON_FAIL;
		}
	}
	
	/**
	 * Counts consecutive failed writes; reaching SOCK_WRITE_RETRY_TIMES sets SOCK_RUN_ERROR and
	 * resets the count.
	 */
	private class CommWriter implements ISend {
		private int failCount = 0;
		
		public CommWriter() {
		}
		
		public boolean isSocketReady() {
			// True only after start() has set SOCK_RUN.
			return (getSockState() == TQComm.SOCK_RUN);
		}

		public boolean writeSocket(byte[] bytes) {
			boolean writeSucceed = true;
			if (daemon.writeSocket(bytes)) {
				failCount = 0;
			}
			else {
				failCount ++;
				if (failCount >= SOCK_WRITE_RETRY_TIMES) {
					setSockState(TQComm.SOCK_RUN_ERROR);
					failCount = 0;
				}
				writeSucceed = false;
			}
			return writeSucceed;
		}
		
	}
	
	public TQComm(IData dataSource) {
		setSockState(SOCK_INIT);

		daemon = new ConnDaemon();
		commLogon = new CommLogon();
		commWriter = new CommWriter();
		
	}
	
	/**
	 * If buffered bytes remain, they go to the pool and the socket stays open, returning false.
	 * Only an empty buffer closes it and returns true, so callers repeat this until it returns
	 * true.
	 */
	public boolean breakConn() {
		setSockState(SOCK_RUN_ERROR);
		
		if (!read()) {
			daemon.breakConn();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Maps the daemon flag to a socket state; F_WAIT and F_INIT leave the state unchanged.
	 */
	public void connect() {
		int flag = daemon.flag;
		if (flag == daemon.F_GO) {
			setSockState(SOCK_CONN_PROCESSING);
		}
		else if (flag == daemon.F_OK) {
			setSockState(SOCK_CONN_SUCCEED);
		}
		else if (flag == daemon.F_FAIL) {
			setSockState(SOCK_CONN_FAIL);
		}
	}
	
	/**
	 * After this, the first logon() call only moves from START to INIT, so reading begins on the
	 * second call.
	 */
	public void connPassed() {
		setSockState(SOCK_LOGON_PROCESSING);
		commLogon.reset();
		TQMisc.debugLogon("Logging on...");

	}
	
	/**
	 * Sends the closing message while the socket may still be open, then stops the daemon, clears
	 * the subscriber ID and destroys the three collaborators.
	 */
	public void destroy() {
		icast.sendHDR();
		setSockState(SOCK_CONN_DEAD);
		daemon.destroy();
		commLogon.destroy();
		
		iparse.destroy();
		icast.destroy();
		ipool.destroy();
	}
	
	public int getSockState() {
		return sockState;
	}
	
	public ISend getISend() {
		return commWriter;
	}
	
	public void HDCReceived() {
		// A disconnect notice is ignored unless the connection is fully running.
		if (getSockState() == SOCK_RUN) {
			setSockState(SOCK_SERVER_DISCONN);
			TQMisc.debugLogon("# Server disconnected.");
		}
	}

	public void HHIReceived() {
		commLogon.HHIReceived();		
	}
	
	public void LoginFailedReceived() {
		commLogon.LoginFailedReceived();
	}
	
	public void WrongPasswordReceived() {
		commLogon.WrongPasswordReceived();
	}
	
	public void logon() {
		commLogon.logon();
	}
	
	/**
	 * Moves everything buffered into the pool and returns whether there was anything.
	 */
	public boolean read() {
		int read = daemon.read();
		if (read != daemon.READ_NO_DATA) {
			byte[] readBuf = daemon.getRead();
			ipool.writePool(readBuf,readBuf.length);
			return true;
		}
		return false;
	}
	
	/**
	 * Runs on the daemon thread.
	 */
	private void pingServer() {
		icast.sendHPG();
	}
	
	public void reconnect() {
		daemon.reconnect();
		setSockState(SOCK_INIT);
	}
	
	public void setICast(ICast iCast) {
		icast = iCast;
	}
	
	public void setIParse(IParse iParse) {
		iparse = iParse;
	}
	
	public void setIPool(IPool iPool) {
		ipool = iPool;
	}
	
	public void setSockState(int state) {
		sockState = state;
	}

	public void setSubscriberID(String id) {
		// destroy() empties this ID, after which logon fails at its first check.
		commLogon.id = id;		
	}

	public void setHostName(String host, int port) {
		hostName = host;
		portNo = port;		
	}
	public void start() {
		setSockState(SOCK_RUN);
	}
	/**
	 * Only the three failure states become suspended; every other state is left as it is.
	 */
	public void suspend() {
		int sockState = getSockState();
		if (sockState == SOCK_CONN_FAIL || sockState == SOCK_LOGON_FAIL || sockState == SOCK_RUN_ERROR) {
			setSockState(SOCK_CONN_SUSPEND);
		}
	}
}
