/*
 * Acts as the IData entry point: it owns a background SockMonitor thread that drives TQComm
 * through its socket states, and passes listener registrations and data lookups to TQCaster after
 * normalising symbol IDs. Constructing TQData builds the SockMonitor, whose constructor creates
 * and wires comm, caster, parser and pool, so those fields are set before any public method can
 * run. start() launches the polling loop and destroy() asks it to stop; comm is torn down on the
 * monitor thread once the loop exits. Connection events found by the loop reach registered
 * IConnListener objects through ListenerMgr.
 */
package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import misc.IApp;
import misc.ITimer;
import misc.TQMisc;

public class TQData implements IData
{
	private TQComm				comm;                // 網路通訊物件
	private TQCaster			caster;              // 資料廣播物件
	private TQPackParser		parser;              // 封包解析物件
	private TQPackPool			pool;
	private SockMonitor			monitor = null;
	private IApp				iapp;
	private IData				idata;
	private ListenerMgr			lister = null;
	
	public TQData(Context ct, IApp _iapp)
	{
		iapp = _iapp;
		// Must be assigned before SockMonitor is built, because its constructor passes idata to
		// TQComm and TQCaster.
		idata = this;
		lister = new ListenerMgr();	
		// Priority 3 is below Thread.NORM_PRIORITY (5), so the polling thread yields to
		// normal-priority threads.
		monitor = new SockMonitor();
		monitor.setPriority(3);
	}
	
	public void    addITimer(ITimer timerListener)
	{
		iapp.addITimer(timerListener);
	}

	/**
	 * Only sets the monitor's exit flag; the thread later leaves its loop and calls comm.destroy()
	 * itself. A second call does nothing because monitor is then null.
	 */
	public void	  destroy()
	{
		if (monitor != null && lister != null)
		{
			monitor.destroy();
			monitor = null;
			lister.destroy();
		}
	}
	public void	  disconnect()
	{
		// Auto-retry goes off first, so that the monitor branches that test bAuto call suspend()
		// instead of reconnect().
		setAutoRetry(false);
		comm.breakConn();
	}

	public void    connect(String sName, int iPort)
	{
		comm.setHostName(sName, iPort);
		// The socket work is left to the monitor thread, which calls comm.connect() while the
		// state is SOCK_INIT or SOCK_CONN_PROCESSING.
		comm.reconnect();
	}

	public void    logon(String sID)
	{

		comm.setSubscriberID(sID);
		comm.reconnect();
	}

	public void    logoff()
	{
		setAutoRetry(false);
		comm.breakConn();
	}

	public void    registerConnListener(IConnListener conn_Listener)
	{
		lister.addIConnListener(conn_Listener);
	}

	public void    registerNews(INewsListener newsListener, long lTime, char cLang)
	{
		if (newsListener != null && caster != null)
			caster.addINewsListener(newsListener, lTime, cLang);
	}

	public void registerNewsStory(INewsListener newsListener, String sUniKey)
	{
		if (newsListener != null && caster != null && sUniKey != null && !sUniKey.equals(""))
			caster.addINewsStoryListener(newsListener, sUniKey);
	}

	public void    registerCompanyProfile(ICPListener cpListener, String sID, char cLang)
	{
		// The ID is padded with spaces and cut to exactly 10 characters, then the language char is
		// put in front: "700" with 'E' gives "E700" plus 7 spaces, 11 characters in all.
		sID += "          ";
		sID = sID.substring(0,10);
		sID = cLang + sID;

		if (cpListener != null && caster != null && sID != null && !sID.equals(""))
			caster.addICPListener(cpListener, sID);
	}

	public void registerFutureList(IFutureListListener futureListListener, String sID)
	{
		// Same 10-character padding but with no language prefix, e.g. "HSI" becomes "HSI" plus 7
		// spaces; longer IDs are cut to their first 10 characters.
		sID += "          ";
		sID = sID.substring(0,10);
		if (futureListListener != null && caster != null)
			caster.addIFLListener(futureListListener, sID);
	}

    public void registerSymbol(int cmdID, ISymbolListener sl, String sID)
    {
        sID = sID.toUpperCase().trim();
        caster.registerSymbol(cmdID, sl, sID);
    }

    public void    registerOffset(int cmdID, int subCmd, IDUPListener dupListener, String syID, int sLine)
	{
        // IDs that start with "_" are ignored; the check runs on the raw string, before
        // upper-casing and trimming.
        if (dupListener != null && syID != null && !syID.equals("") && !syID.startsWith("_"))
        {
            // Valid lines are 0 to 999 inclusive; for example 1000 returns without registering
            // anything.
            if (sLine < 0 || sLine > 999)
                return;
            syID = syID.toUpperCase().trim();
            if (caster != null)
                caster.addIDUPListenerOffset(cmdID, subCmd, dupListener, syID, sLine);
        }
	}

	public void    registerUnify(int cmdID, int subCmd, IDUPListener dupListener, String syID, int unifyIdx)
	{
		if (dupListener != null && syID != null && !syID.equals("") && !syID.startsWith("_"))
		{
			syID = syID.toUpperCase().trim();
			if (caster != null)
				caster.addIDUPListener(cmdID, subCmd, dupListener, syID, unifyIdx);
		}
	}

	public void    registerRBTimer(IDUPListener dupListener)
	{
		if (dupListener != null)
			caster.addRBTimerListener(dupListener);
	}

	public void unregisterRBTimer(IDUPListener dupListener)
	{
		if (dupListener != null)
			caster.removeRBTimerListener(dupListener);
	}	

	/**
	 * Returns null when the ID is null, empty or starts with "_", when the line is outside 0 to
	 * 999, or when caster is null; otherwise it returns the caster's value.
	 */
	public String  requestOffset(String syID, int sLine)
	{
		String sOffset = null;
		if (syID != null && !syID.equals("") && !syID.startsWith("_"))
		{
			if (sLine < 0 || sLine > 999)
				return sOffset;
			syID = syID.toUpperCase().trim();
			if (caster != null)
				sOffset = caster.getOffsetItemValue(syID, sLine);
		}
		return sOffset;
	}

	public String  requestUnify(String syID, int unifyIdx)
	{
		String sUnify = null;
		if (syID != null && !syID.equals("") && !syID.startsWith("_"))
		{
			syID = syID.toUpperCase().trim();
			if (caster != null)
				sUnify = caster.getDispItemValue(syID, unifyIdx);
		}
		return sUnify;
	}

	public void    setSubscriberID(String sID)
	{
		comm.setSubscriberID(sID);
	}

	public void    setHostName(String sIP, int iPort)
	{
		comm.setHostName(sIP, iPort);
	}

	public void    setAutoRetry(boolean bAuto)
	{
		monitor.setAutoRetry(bAuto);
	}

	public void	  start()
	{
		monitor.start();
	}
	
	public void    unregisterConnListener(IConnListener conn_listener)
	{
		if (conn_listener != null)
			lister.removeIConnListener(conn_listener);
	}

	public void    unregisterNews(INewsListener newsListener, char cLang)
	{
		if (newsListener != null && caster != null)
			caster.removeINewsListener(newsListener, cLang);
	}

	public void unregisterNewsStory(INewsListener newsListener, String sUniKey)
	{
		if (newsListener != null && caster != null && sUniKey != null && !sUniKey.equals(""))
			caster.removeINewsStoryListener(newsListener, sUniKey);
	}

	/**
	 * Unlike registerOffset, there is no "_" prefix check here, but the same 0 to 999 range
	 * applies.
	 */
	public void    unregisterOffset(int cmdID, int subID, IDUPListener dupListener, String syID, int offset)
	{
		if (dupListener != null && syID != null && !syID.equals(""))
		{
			if (offset < 0 || offset > 999)
				return;
			syID = syID.toUpperCase().trim();
			if (caster != null)
				caster.removeIDUPListener(cmdID, subID, dupListener, syID, offset);
		}
	}

	public void    unregisterUnify(int cmdID, int subID, IDUPListener dupListener, String syID, int unifyIdx)
	{
		if (dupListener != null && syID != null && !syID.equals(""))
		{
			syID = syID.toUpperCase().trim();
			if (caster != null)
				caster.removeIDUPListenerUnify(cmdID, subID, dupListener, syID, unifyIdx);
		}
	}

	public void doubleLogon()
	{
		lister.doubleLogon();
	}

	public String getSymbolIList(String sName)
	{
		return caster.getSymbolIList(sName);
	}

	public String getBaseItem(String sID)
	{
		return caster.getBaseItem(sID);
	}
	
	public String getFullpage(String sID)
	{
		return caster.getFullpage(sID);
	}

	public String getBrokerName(int iBid, char cLang)
	{
		return caster.getBrokerName(iBid, cLang);
	}

	public String[] getLocalSymbolInfo(String sLocalSyID)
	{
		return caster.getLocalSymbolInfo(sLocalSyID);
	}

	public void    registerHDData(int cmdID, IHDListener hll, String sID, char cHDFreq, int iNumOfHDData
					, String sLastHDTimeRBData, String sMCntOrDPLOrFR)
	{
		caster.registerHDData(cmdID, hll, sID, cHDFreq, iNumOfHDData, sLastHDTimeRBData, sMCntOrDPLOrFR);
	}

	public void    unRegisterHDData(int cmdID, IHDListener hll)
	{
		caster.unRegisterHDData(cmdID, hll);
	}

	public void startDownloadFile()
	{
		caster.startDownloadFile();
	}

	/**
	 * Holds the connection listeners. Add, remove and fire synchronise on this instance, so
	 * another thread cannot change the list while fire walks it.
	 */
	private class ListenerMgr
	{
		private List<IConnListener>  listConn;

		public ListenerMgr()
		{
			listConn = new ArrayList<IConnListener>();
		}

		private void destroy()
		{
			listConn.clear();
		}

		private synchronized void addIConnListener(IConnListener conn_listener)
		{
			listConn.add(conn_listener);
		}

		private synchronized void removeIConnListener(IConnListener conn_listener)
		{
			listConn.remove(conn_listener);
		}

		public void doubleLogon()
		{
			fire("double_logon");
		}

		public void connFailed()
		{
			fire("conn_fail");		// sockState = -2
		}

		public void logonFailed()
		{
			fire("logon_fail");	// sockState = -4
		}

		public void IOStarted()
		{
			fire("io_start");		// sockState = 4
		}

		public void connBroken()
		{
			fire("conn_break");	// sockState = -5
		}

		public void connSuccessed()
		{
			fire("conn_success");	// sockState = 2
		}

		private synchronized void fire(String sID)
		{
			// Maps the event name to a code from 1 to 6; an unknown name leaves -1, so the loop
			// visits each listener and calls nothing.
			int iFnbr = -1;
			if (sID.equals("conn_fail")) iFnbr = 1;
			else if (sID.equals("logon_fail")) iFnbr = 2;
			else if (sID.equals("io_start")) iFnbr = 3;
			else if (sID.equals("conn_break")) iFnbr = 4;
			else if (sID.equals("conn_success")) iFnbr = 5;
			else if (sID.equals("double_logon")) iFnbr = 6;

			// Java locks are reentrant, so a listener can remove itself from inside its callback;
			// re-reading the size keeps get(i) within bounds when that happens.
			int size;
			int i = -1;
			// the list size is re-read on every pass
			while((size = listConn.size()) > 0 && ++i < size)
			{
				IConnListener con = listConn.get(i);
				if (iFnbr == 1)
					con.connFailed();
				else if (iFnbr == 2)
					con.logonFailed();
				else if (iFnbr == 3)
					con.IOStarted();
				else if (iFnbr == 4)
					con.connBroken();
				else if (iFnbr == 5)
					con.connSuccessed();
				else if (iFnbr == 6)
					con.doubleLogon();
			}
		}
	}
	
	/**
	 * A polling state machine: each pass reads comm's socket state, acts on it, and usually pauses
	 * with TQMisc.faint before reading again. Both flags are volatile because other threads write
	 * them while this loop reads them.
	 */
	private class SockMonitor extends Thread
	{
		private volatile boolean	bExit = false;
		private volatile boolean	bAuto = false;
		/**
		 * Counts passes spent in SOCK_LOGON_PROCESSING; it is reset on a successful connect and
		 * when the logon is given up.
		 */
		public int 					logon_retry_count = 0;
		
		public SockMonitor()
		{
			// comm is created first because caster takes comm.getISend(); the parser is given the
			// caster only later, once the state reaches SOCK_CONN_SUCCEED.
			comm = new TQComm(idata);
			caster = new TQCaster(idata);
			parser = new TQPackParser();
			pool = new TQPackPool();

			comm.setICast(caster);
			comm.setIParse(parser);
			comm.setIPool(pool);

			caster.setISend(comm.getISend());
			caster.setIParse(parser);
		}
		
		public void destroy()
		{
			bExit = true;
		}
		
		private void innerDestroy()
		{
			comm.destroy();
		}

		public void run()
		{
			while (!bExit)
			{
				int st = comm.getSockState();
				if (st == TQComm.SOCK_START)
				{
					// After this the loop idles in SOCK_WAIT_ID until code outside this loop
					// changes comm's state.
					comm.setSockState(TQComm.SOCK_WAIT_ID);
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_WAIT_ID)
				{
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_INIT)
				{
					comm.connect();
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_CONN_PROCESSING)
				{
					comm.connect();
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_CONN_SUCCEED)
				{
					lister.connSuccessed();
					comm.connPassed();
					parser.setICast(caster);

					logon_retry_count = 0;
					TQMisc.faint(100);
				}

				else if (st == TQComm.SOCK_CONN_FAIL)
				{
					lister.connFailed();
					// A much longer pause than in the other branches, so a failing host is not
					// retried on every pass.
					TQMisc.faint(10000);
					if (bAuto)
						comm.reconnect();
					else
						comm.suspend();

					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_LOGON_PROCESSING)
				{
					// logon() and parser.start() are called again on every pass while the state
					// stays here.
					comm.logon();
					parser.start(idata, comm, pool);
					TQMisc.faint(100);
					this.logon_retry_count++;
					// give up the logon after 200 polls
					if (this.logon_retry_count >= 200){
						// Forcing SOCK_LOGON_FAIL hands the next pass to the branch that breaks
						// the connection and reconnects or suspends according to bAuto.
						comm.setSockState(TQComm.SOCK_LOGON_FAIL);
						logon_retry_count = 0;
					}
				}
				else if (st == TQComm.SOCK_LOGON_SUCCEED)
				{
					comm.start();
					lister.IOStarted();
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_LOGON_FAIL)
				{
					comm.breakConn();
					lister.logonFailed();

					if (bAuto)
						comm.reconnect();
					else
						comm.suspend();

					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_RUN)
				{
					comm.read();
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_RUN_ERROR)
				{
					// When breakConn() returns false, nothing is fired and there is no pause, so
					// the loop re-reads the state straight away.
					if (comm.breakConn())
					{
						lister.connBroken();

						if (bAuto)
							comm.reconnect();
						else
							comm.suspend();

						TQMisc.faint(100);
					}
				}
				else if (st == TQComm.SOCK_SERVER_DISCONN)
				{
					comm.breakConn();
					lister.connBroken();

					// A server-side disconnect always reconnects, whatever the auto-retry setting.
					comm.reconnect();
					TQMisc.faint(100);
				}
				else if (st == TQComm.SOCK_CONN_SUSPEND)
				{
					// With auto-retry on, a suspended connection reconnects on the next pass and
					// this branch does not pause.
					if (bAuto)
						comm.reconnect();
					else{
						TQMisc.faint(100);
					}
				}
				else{
					TQMisc.faint(100);
				}
			}

			// Runs on this thread after the loop ends, so destroy() returns before comm is torn
			// down.
			innerDestroy();
		}
			
		public void setAutoRetry(boolean bAuto)
		{
			this.bAuto = bAuto;
		}
	}
}
