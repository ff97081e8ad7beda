package data;

/**
 * Connection and logon events, fired by TQData's listener manager.
 */
public interface IConnListener {
	public void doubleLogon();

	public void connFailed();

	public void logonFailed();

	public void IOStarted();

	public void connBroken();

	public void connSuccessed();
}
