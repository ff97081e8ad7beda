/*
 * Declares the data-source API that clients use to connect, log on and subscribe to feed data.
 * Most subscriptions come in register and unregister pairs keyed by a listener: news, news
 * stories, HD data, unify, offset, RB timer and connection listeners. Symbol, future-list and
 * company-profile registrations have no unregister counterpart, and requestUnify and requestOffset
 * return a String instead of taking a listener. Lookups such as getBaseItem and getFullpage return
 * strings for an ID.
 */
package data;

import misc.ITimer;

public interface IData {
	/**
	 * There is no matching method to remove a timer listener.
	 */
	public void addITimer(ITimer listener);

	public abstract void doubleLogon();
	public abstract void logon(String sub);
	public abstract void logoff();
	public abstract void registerNews(INewsListener listener, long startTime, char lang);
	/**
	 * Takes the language but not the start time that registerNews was given.
	 */
	public abstract void unregisterNews(INewsListener listener, char lang);
	public abstract void registerNewsStory(INewsListener listener, String id);
	public abstract void unregisterNewsStory(INewsListener listener, String id);
	/**
	 * unRegisterHDData takes only c and the listener, none of the symbol, period, tick count or
	 * time range given here.
	 */
	public abstract void registerHDData(int c, IHDListener listener, String symbol,
			char period, int ReqNumtick, String startDateTime,
			String endDateTime);
	public abstract void unRegisterHDData(int c, IHDListener listener);

	/**
	 * unregisterUnify takes the same five parameters, so a caller passes the same c, i, entry and
	 * select it registered with.
	 */
	public abstract void registerUnify(int c, int i, IDUPListener listener, String entry,
			int select);

	public abstract void unregisterUnify(int c, int i, IDUPListener listener, String entry,
			int select);
	public abstract String requestUnify(String entries, int field);
	public abstract void registerRBTimer(IDUPListener listener);
	public abstract void unregisterRBTimer(IDUPListener listener);
	public abstract void registerSymbol(int optionid, ISymbolListener listener,
			String localSymbol);
	public abstract void registerOffset(int c, int i, IDUPListener listener, String entry,
			int select);

	public abstract String requestOffset(String entries, int field);
	public abstract void registerFutureList(IFutureListListener listener, String symbols);
	public void registerCompanyProfile(ICPListener listener, String id, char lang);
	public void destroy();
	public void startDownloadFile();
	public abstract void setAutoRetry(boolean autoRetry);
	public abstract void setSubscriberID(String id);
	public abstract void disconnect();
	/**
	 * Takes the host and port directly, alongside setHostName, which stores the same pair
	 * separately.
	 */
	public abstract void connect(String hostname,int port);
	public abstract void unregisterOffset(int c, int i, IDUPListener listener, String entry,
			int select);

	public abstract void registerConnListener(IConnListener listener);

	public abstract void unregisterConnListener(IConnListener listener);

	public abstract void start();

	public abstract void setHostName(String hostName, int portNo);

	public abstract String getBaseItem(String id);
	public abstract String getBrokerName(int brokerID, char lang);
	public abstract String getFullpage(String id);
	public abstract String getSymbolIList(String symbols);

	public abstract String[] getLocalSymbolInfo(String localSymbol);


}
