/*
 * User interface operations for messages, tips, the login screen and connection dialogs;
 * TQActivity shows the string that login returns as a host.
 */
package misc;

public interface IUI {
	public void showMsg(String msg);
	public void showTip(String msg);
	public String login();
	public void showLogin();
	public void onStart();
	public void showConnInfoDialog(int typeid);
	public void setBrokenType(int type);
}
