/*
 * Base tab activity that turns connection events from the shared data object into logon-state
 * changes, a progress dialog and alert dialogs. onCreate takes the application and its data object
 * and applies the saved language. onStart and onStop register and unregister the activity as a
 * connection listener. Each event updates the logon flag in TQMisc and posts a Message to a
 * handler, which then calls showDialog or drives the single progress dialog, and onCreateDialog
 * builds each alert. The static brokenType, set by these events, decides whether a broken
 * connection starts a new login.
 */
package misc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import data.IConnListener;
import data.IData;

import java.util.Locale;

public class TQActivity extends TabActivity implements IConnListener {

	/**
	 * Taken from the application in onCreate; onStart registers the listener on it, so it must be
	 * set first.
	 */
	protected IData idata;
	
	/**
	 * These ids go to showDialog and are matched in onCreateDialog. They are also the
	 * "MessageType" values that superDialogHandler reads, so showConnInfoDialog can be given any
	 * of them.
	 */
	public final static int DIALOG_COMMON_MESSAGE = 0;
	private static final int DIALOG_CONNFAIL_MESSAGE = 1;
	private static final int DIALOG_DBLOGIN_MESSAGE = 2;
	private static final int DIALOG_LOGINFAIL_MESSAGE = 3;
	private static final int DIALOG_CONNBRK_MESSAGE = 4;
	public static final int DIALOG_NETWORK_NOT_AVAILABLE = 5;
	public static final int DIALOG_SYM_NOT_FOUND = 6;
	public static final int  DIALOG_ID_NOT_SET = 7;
	public static final int DIALOG_IS_LOGIN = 8;
	public static final int DIALOG_NOT_CONN = 9;
	public static final int BROKEN_NORMAL = 0;
	public static final int BROKEN_USER_LOGOUT = 1;
	public static final int BROKEN_DBLOGIN = 2;	
	/**
	 * Static, so every TQActivity instance shares it. doubleLogon sets BROKEN_DBLOGIN, IOStarted
	 * resets it to BROKEN_NORMAL, and connBroken reads it.
	 */
	protected static int brokenType = BROKEN_NORMAL;
	/**
	 * Title of DIALOG_COMMON_MESSAGE, set by messageDialogHandler just before that dialog is
	 * rebuilt.
	 */
	protected String msgString = "";
	/**
	 * Last id built by onCreateDialog, or -1 after logingProcessHandler has removed that dialog.
	 */
	int showingDialogID = -1;
	public static String SAVED_LANG_KEY = "Language Index";
	/**
	 * Public and static; cleared when the user cancels DIALOG_NOT_CONN, and nothing in this class
	 * sets it back to true.
	 */
	public static boolean isLoginNow = true;
	/**
	 * True outside onStart..onStop; doubleLogon and connBroken skip their alerts while it is true.
	 */
	boolean isStoped = true;

	/**
	 * Symbol placed in front of the DIALOG_SYM_NOT_FOUND title; it is set only from a "Symbol"
	 * extra in superDialogHandler.
	 */
	String sym = "";
	/**
	 * The DIALOG_CONNBRK_MESSAGE and DIALOG_NOT_CONN OK buttons compare this with "Login". When it
	 * matches they call onButtonRight; otherwise they open TQLogin.
	 */
	String className = "";
	protected int lang_index = 0; // The current language index
	

	/**
	 * The application and idata have to be fetched here because onStart registers the listener on
	 * idata.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (TQApp) this.getApplicationContext();
		idata = app.getIData();
		loadSavedLang();
	}
	
	protected TQApp app;
	
	/**
	 * Reads the saved language index and makes it the locale of this activity's resources, so
	 * strings loaded afterwards use that language.
	 */
	public void loadSavedLang() {
		SharedPreferences preferences = getSharedPreferences(this.getResources().getString(R.string.PREF_NAME), MODE_PRIVATE);
		lang_index = preferences.getInt(SAVED_LANG_KEY, 0);

		Configuration config = this.getResources().getConfiguration(); // 获得设置对象
		DisplayMetrics dm = this.getResources().getDisplayMetrics(); // 获得屏幕参数：主要是分辨率，像素等。

		// Index 0, and any value outside 0..3, keep the default locale. For example, index 3 gives
		// Locale.ENGLISH, so TQMisc.LOCALE becomes "en"; index 1 gives "zh_CN".
		Locale locale = Locale.getDefault();
		if (lang_index == 0)
			locale = Locale.getDefault();
		else if (lang_index == 1)
			locale = Locale.SIMPLIFIED_CHINESE;
		else if (lang_index == 2)
			locale = Locale.TRADITIONAL_CHINESE;
		else if (lang_index == 3)
			locale = Locale.ENGLISH;
		config.locale = locale;
		TQMisc.LOCALE = locale.toString();
		// Has to come after config.locale is assigned, because this call applies the configuration
		// for later lookups.
		this.getResources().updateConfiguration(config, dm);
	}

	
	@Override
	protected void onStart() {
		// Registering here and unregistering in onStop means the activity is a listener only while
		// it is started.
		idata.registerConnListener(this);
		super.onStart();
		// Cleared after registering and set again in onStop after unregistering, so it tracks the
		// listener's lifetime.
		isStoped = false;
	}
	
	@Override
	protected void onStop() {
		idata.unregisterConnListener(this);
		super.onStop();
		isStoped = true;
	}
	
	/**
	 * The only progress dialog. logingProcessHandler creates it on first use and reuses it for
	 * every later title.
	 */
	ProgressDialog mLogingDialog;
	
	/**
	 * Expects "MessageType", where a missing key reads as 0, the common message dialog. An
	 * optional "Symbol" becomes the DIALOG_SYM_NOT_FOUND title; that dialog is built anew for it.
	 */
	protected Handler superDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.getData() != null) {
					int msgType = msg.getData().getInt("MessageType");
					if (msg.getData().getString("Symbol") != null) {
						sym = msg.getData().getString("Symbol");
						removeDialog(DIALOG_SYM_NOT_FOUND);
					}
					showDialog(msgType);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * what 0 dismisses the progress dialog, and what 1 sets its title from "Title" and shows it.
	 * In both cases a recorded alert is removed first.
	 */
	protected Handler logingProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only ids above 0 are removed, so DIALOG_COMMON_MESSAGE (0) is never removed here.
			// For example, after DIALOG_CONNBRK_MESSAGE (4) was built, it is removed and the id
			// reset to -1, so the next showDialog(4) builds it again.
			if (showingDialogID > 0) {
				removeDialog(showingDialogID);
				showingDialogID = -1;
			}
			if (msg.what == 0) {
				if (mLogingDialog != null && mLogingDialog.isShowing()) {
						mLogingDialog.dismiss();
					}
				} else if (msg.what == 1) {
					String title = msg.getData().getString("Title");
					// Created once and kept; later messages only change the title and show it
					// again.
					if (mLogingDialog == null) {
						mLogingDialog = new ProgressDialog(TQActivity.this);
						mLogingDialog.setCancelable(true);
					}
					mLogingDialog.setTitle(title);
					mLogingDialog.show();
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Goes through logingProcessHandler instead of touching the dialog, so the dismissal runs
		 * on that handler's thread, in order with the show requests.
		 */
		public void dismissProcessDlg() {
			Bundle bundle = new Bundle();
			Message msg = new Message();
			msg.what = 0;
			msg.setData(bundle);
			logingProcessHandler.sendMessage(msg);
		}

		public void updateProcessDlg(String tit) {
			Bundle bundle = new Bundle();
			Message msg = new Message();
			msg.what = 1;
			bundle.putString("Title", tit);
			msg.setData(bundle);
			logingProcessHandler.sendMessage(msg);
		}

		/**
		 * The Bundle has no "Symbol", so a DIALOG_SYM_NOT_FOUND shown this way keeps the last sym
		 * in its title.
		 */
		public void showConnInfoDialog(int type) {
			Bundle bundle = new Bundle();
			bundle.putInt("MessageType", type);
			Message msg = new Message();
			msg.setData(bundle);
			superDialogHandler.sendMessage(msg);

		}
		
		/**
		 * Recording BROKEN_DBLOGIN stops a later connBroken from starting a new login; the alert
		 * is shown only while the activity is started.
		 */
		@Override
		public void doubleLogon() {
			brokenType = BROKEN_DBLOGIN;
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			if (!isStoped)
				showConnInfoDialog(DIALOG_DBLOGIN_MESSAGE);
		}

		/**
		 * Closes any progress dialog and shows the failure alert without checking isStoped.
		 */
		@Override
		public void connFailed() {
			dismissProcessDlg();
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			showConnInfoDialog(DIALOG_CONNFAIL_MESSAGE);
		}

		@Override
		public void logonFailed() {
			dismissProcessDlg();
			// The flag is read before it is reset, so the alert appears only if a connection was
			// up or being checked. A second logonFailed after the reset shows nothing.
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED || TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
				showConnInfoDialog(DIALOG_LOGINFAIL_MESSAGE);
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		}

		@Override
		public void IOStarted() {
			dismissProcessDlg();
			// Going back to BROKEN_NORMAL means a later connBroken starts a new login again.
			brokenType = BROKEN_NORMAL;
			TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		}

		@Override
		public void connBroken() {
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			// With BROKEN_USER_LOGOUT only the flag changes. With BROKEN_DBLOGIN the alert is
			// shown when started. With BROKEN_NORMAL the alert is shown when started, plus a new
			// login even while stopped.
			if (brokenType != BROKEN_USER_LOGOUT){
				if (!isStoped)
					showConnInfoDialog(DIALOG_CONNBRK_MESSAGE);
				
				if (brokenType != BROKEN_DBLOGIN) {
					String selHost = app.getIUI().login();
					// An empty host from login opens no progress dialog.
					if (!selHost.equals("")) {
						showLogingDialog(selHost);
					}
				}
			}
		}
		
		@Override
		public void connSuccessed() {
			// Connected, but the ID is still being checked. The state stays CONNECTING and the
			// progress title reads CHECKID until IOStarted or logonFailed.
			TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);
			updateProcessDlg(getResources().getString(R.string.CHECKID));
			Log.e("connsucessed", "Connsucessed");
		}
		
		/* 请按照实际要求覆盖，并和onCreateDialog中的对应 */
		public void onButtonRight() {
		}
		
		/**
		 * Shows DIALOG_NOT_CONN, whose OK button opens TQLogin or calls onButtonRight, and whose
		 * Cancel button clears isLoginNow.
		 */
		public void tipNotConnect() {
			showConnInfoDialog(DIALOG_NOT_CONN);
		}
		
		/**
		 * Same what 1 path as updateProcessDlg, with the LOGING text and the host joined by a
		 * space as the title.
		 */
		public void showLogingDialog(String selHost) {
			Bundle bundle = new Bundle();
			bundle.putString("Title", getResources().getString(R.string.LOGING) + " " + selHost);
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 1;
			logingProcessHandler.sendMessage(msg);
		}
		
		public void showLogin() {
			Intent intent = new Intent();
			intent.setClass(TQActivity.this, TQLogin.class);
			// SINGLE_TOP reuses a TQLogin that is already at the top of the task instead of
			// starting another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		/**
		 * Takes "Message" as the title for DIALOG_COMMON_MESSAGE, which is built anew for each one.
		 */
		protected 	Handler messageDialogHandler = new Handler() {
			public void handleMessage(Message msg) {
				msgString = msg.getData().getString("Message");
				removeDialog(DIALOG_COMMON_MESSAGE);
				showDialog(DIALOG_COMMON_MESSAGE);
				super.handleMessage(msg);
			}
		};
		
		/**
		 * Android calls this only for an id whose dialog is not cached; an id not covered by the
		 * switch returns null.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			// Recorded so logingProcessHandler can remove it. Android builds a dialog only on the
			// first showDialog for an id until it is removed, so the handlers remove the dialogs
			// whose titles come from sym or msgString before showing them again.
			showingDialogID = id;
			Dialog dialog = null;
			switch (id) {
			case DIALOG_CONNFAIL_MESSAGE:
				dialog = new AlertDialog.Builder(TQActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.CONNFAIL)
						.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {
									}
								}).create();
				break;
			case DIALOG_LOGINFAIL_MESSAGE:
				dialog = new AlertDialog.Builder(TQActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.LOGFAIL)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {
									}
								}).create();

				break;
			case DIALOG_DBLOGIN_MESSAGE :
				dialog = new AlertDialog.Builder(TQActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.DB_LOGIN)
				.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
				}
				}).create();	
				break;
			case DIALOG_CONNBRK_MESSAGE:
				dialog = new AlertDialog.Builder(TQActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.CONNECTBRK)
						.setPositiveButton(R.string.OK,	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int whichButton) {
										if (!className.equals("Login")) {
											showLogin();	
										}else
											onButtonRight();
									}
								})
						.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
							}
						}).create();
				break;
			case DIALOG_NETWORK_NOT_AVAILABLE:
				dialog = new AlertDialog.Builder(TQActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.NETNOTAVL)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).create();
				break;
			case DIALOG_SYM_NOT_FOUND:
				dialog = new AlertDialog.Builder(TQActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(sym + " " + this.getResources().getString(R.string.SYM_NOTFOUND))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			case DIALOG_COMMON_MESSAGE:
				dialog = new AlertDialog.Builder(TQActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(msgString)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).create();
				
				break;
			case DIALOG_ID_NOT_SET:
				dialog = new AlertDialog.Builder(TQActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(this.getResources().getString(R.string.TIP_SETTING))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showLogin();
					}
				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
					}
				}).create();
				break;	
				
			case DIALOG_IS_LOGIN:
				dialog = new AlertDialog.Builder(TQActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(this.getResources().getString(R.string.TIP_ISLOGINNOW))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Starts a new login from the OK button; an empty host opens no progress
						// dialog.
						String selHost = app.getIUI().login();
						if (!selHost.equals(""))
							showLogingDialog(selHost);
					}
				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
					}
				}).create();
				break;
			case DIALOG_NOT_CONN:
				dialog = new AlertDialog.Builder(TQActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.NOTCONN)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (!className.equals("Login")) {
									showLogin();
								}else
									onButtonRight();
							}
						})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The only place isLoginNow is cleared in this class.
								isLoginNow = false;
							}
						}).create();
				break;
			}
			return dialog;
		}

	}
