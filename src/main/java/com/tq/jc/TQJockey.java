/*
 * Main tabbed activity that hosts the WP, Q/QP, two double-analysis and Mark Six pages, switches
 * between them from a radio group, and drives connecting to the data server. On creation it
 * registers itself with the application as UI, connection listener and main activity, builds the
 * tabs, then checks saved settings to either show a dialog or start logging in. Login picks a
 * random untried host from up to three saved hosts. A failed connection calls login again for the
 * next host, and a started session clears the try history and refreshes whichever page is showing.
 */
package com.tq.jc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import misc.About;
import misc.IUI;
import misc.TQActivity;
import misc.TQLogin;
import misc.TQMisc;

import pages.DoublePassActivity;
import pages.DoubleWinActivity;
import pages.PageActivity;
import pages.Q_QPActivity;
import pages.WPViewActivity;

import six.MarkSixActivity;

public class TQJockey extends TQActivity implements IUI { 
	public static final String TAB_DOUBLE2 = "Double analysis 2";
	public static final String TAB_DOUBLE1 = "Double analysis 1";
	public static final String TAB_QQP = "Q_QP";
	public static final String TAB_SIX = "Mark Six";
	public static final String TAB_WP = "WP";
	public static final String TAB_SET = "Set";
	public TabHost mth;
	public RadioGroup radioGroup;
	
	/**
	 * Hosts already tried in the current connection round; key and value are the same host name,
	 * and it is emptied when a session starts or a round restarts.
	 */
	HashMap<String, String> connTrys = new HashMap<String, String>();	
	/**
	 * Counts login attempts since the last started session; once it reaches 3, running out of
	 * hosts no longer restarts the round.
	 */
	int reconnectCount = 0;
	boolean isFileDownload = false;
	/**
	 * Index of the visible page, 0 to 4 in tab order, kept so IOStarted can refresh the right
	 * page.
	 */
	int currentPageIndex = 0;
	
	/**
	 * Tips are posted to this handler so showTip can be called from any thread while the Toast is
	 * shown on the thread that built the activity.
	 */
	private Handler tipHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			if (msg != null && msg.getData()!=null) {
				String tipstr = msg.getData().getString("Tip");
				Toast mToast = Toast.makeText(TQJockey.this, tipstr,Toast.LENGTH_LONG);  
		        mToast.show(); 
		    }
			super.handleMessage(msg);
		}
	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.setIUI(this);
		app.setIConListener(this);
		app.setMainActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mth = (TabHost)findViewById(android.R.id.tabhost);

	  	TabHost.TabSpec ts1 = mth.newTabSpec(TAB_WP).setIndicator(TAB_WP);
		ts1.setContent(new Intent(this,WPViewActivity.class));
		mth.addTab(ts1); 
	  	TabHost.TabSpec ts2 = mth.newTabSpec(TAB_QQP).setIndicator(TAB_QQP);
		ts2.setContent(new Intent(this,Q_QPActivity.class));
		mth.addTab(ts2); 
	  	TabHost.TabSpec ts3 = mth.newTabSpec(TAB_DOUBLE1).setIndicator(TAB_DOUBLE1);
		ts3.setContent(new Intent(this,DoublePassActivity.class));
		mth.addTab(ts3); 
	  	TabHost.TabSpec ts4 = mth.newTabSpec(TAB_DOUBLE2).setIndicator(TAB_DOUBLE2);
		ts4.setContent(new Intent(this,DoubleWinActivity.class));
 		mth.addTab(ts4);
 		
	  	TabHost.TabSpec ts5 = mth.newTabSpec(TAB_SIX).setIndicator(TAB_SIX);
		ts5.setContent(new Intent(this,MarkSixActivity.class));
		mth.addTab(ts5); 

		
		// Each radio button selects one tab, records its index, sets the orientation (the two
		// double-analysis pages are forced to landscape, the others left free) and tells the newly
		// current page activity it has been switched to.
		radioGroup = (RadioGroup) findViewById(R.id.main_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){


			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_button0:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mth.setCurrentTabByTag(TAB_WP);
					currentPageIndex = 0;
					PageActivity act= (PageActivity)getCurrentActivity();
					act.onPageSwitch();
					break;
				case R.id.radio_button1:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mth.setCurrentTabByTag(TAB_QQP);
					currentPageIndex = 1;
					Q_QPActivity q_qp= (Q_QPActivity)getCurrentActivity();
					q_qp.onPageSwitch();
					break;
					
				case R.id.radio_button2:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mth.setCurrentTabByTag(TAB_DOUBLE1);
					currentPageIndex = 2;
					DoublePassActivity doublePass= (DoublePassActivity)getCurrentActivity();
					doublePass.onPageSwitch();

					break;
				case R.id.radio_button3:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mth.setCurrentTabByTag(TAB_DOUBLE2);
					currentPageIndex = 3;
					DoubleWinActivity doubleWin= (DoubleWinActivity)getCurrentActivity();
					doubleWin.onPageSwitch();
					break;
					
				case R.id.radio_button4:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mth.setCurrentTabByTag(TAB_SIX);
					currentPageIndex = 4;
					MarkSixActivity six= (MarkSixActivity)getCurrentActivity();
					six.onPageSwitch();
					break;
				}				
			}
		});
		updateLang();
		checkLogin();
	}
	@Override
	public void showMsg(String msgstr) {
		Bundle bundle = new Bundle();
		bundle.putString("Message", msgstr);
		Message msg = new Message();
		msg.setData(bundle);
		messageDialogHandler.sendMessage(msg);
	}
	@Override
	public void showTip(String tipstr) {
		Bundle bundle = new Bundle();
		bundle.putString("Tip", tipstr);
		Message msg = new Message();
		msg.setData(bundle);
		tipHandler.sendMessage(msg);		
	}
		
	/**
	 * A failed connection immediately retries through login, which skips hosts already recorded in
	 * connTrys.
	 */
	@Override
	public void connFailed() {
		super.connFailed();
		login();
	}
	
	/**
	 * Called when a session starts: the try history and attempt count are reset so a later failure
	 * begins a fresh round, then the page at currentPageIndex is told to reload.
	 */
	@Override 
	public void IOStarted() {
		super.IOStarted();
		connTrys.clear();
		reconnectCount = 0;
		showTip(getResources().getString(R.string.lOGOK));
		if(currentPageIndex == 0){
			PageActivity act= (PageActivity)getCurrentActivity();
			act.onPageSwitch();
		}else if(currentPageIndex == 1){
			Q_QPActivity act= (Q_QPActivity)getCurrentActivity();
			act.onPageSwitch();
		}else if(currentPageIndex == 2){
			DoublePassActivity dpActivity = (DoublePassActivity)getCurrentActivity();
			dpActivity.onPageSwitch();	
		}else if(currentPageIndex == 3){
			DoubleWinActivity dw12Activity = (DoubleWinActivity)getCurrentActivity();
			dw12Activity.onPageSwitch();	
		}else if(currentPageIndex == 4){
			MarkSixActivity sixActivity = (MarkSixActivity)getCurrentActivity();
			sixActivity.onPageSwitch();	
		}
	}
	@Override 
	public void connBroken() {
		super.connBroken();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * The menu is rebuilt each time it opens, with item id 0 for About and 1 for Exit, matching
	 * the cases in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, 0, 0, getString(R.string.ABOUT));
		menu.add(0, 1, 1, getString(R.string.EXIT));	
			
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent();
			intent.setClass(this, About.class);
			startActivity(intent); 
			break;
		case 1:										
			
				// Exit asks for confirmation; only the positive button finishes the activity, and
				// onDestroy then ends the process.
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.WARNNING)
				.setMessage(R.string.SURE_EXIT)
				.setNegativeButton(R.string.CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {						
								finish();
							}
						})
				.show();	
	
			} 
		return true;
	}
	
	/**
	 * Configuration changes are passed on to the activity of the current tab.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Activity act = getCurrentActivity();
		act.onConfigurationChanged(newConfig);
	}

	
	@Override
	public void connSuccessed() {
		super.connSuccessed();
	}
	@Override
	public void setBrokenType(int bt) {
		brokenType = bt;
	}
	@Override
	public void showLogin() {
		Intent intent = new Intent();
		intent.setClass(this, TQLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		startActivity(intent);
	}
	public void updateLang() { 
	}
	/**
	 * Returns the host a connection was started to, or an empty string when the network is down,
	 * the id or all hosts are empty, every host was already tried, or an exception occurred.
	 */
	@Override
	public String login() {
		String startedHost = "";
		try
		{
			if (!checkNetWork()) {
				showTip(getResources().getString(R.string.NETNOTAVL));
				return "";
			}
			
			SharedPreferences preferences = getSharedPreferences("TQJockey", MODE_PRIVATE);
			String host1 = preferences.getString("host1", "rb.server.example");
			String host2 = preferences.getString("host2", "ra.server.example");
			String host3 = preferences.getString("host3", "");
			String idstr = preferences.getString("id", "");
			// candidate hosts not yet tried in this round
			List<String> hs = new ArrayList<String>();
			// connTrys holds every host tried in this round, so each one is skipped until it ends.
			if (!host1.equals("") && !connTrys.containsValue(host1)) {
				hs.add(host1);
			}
			if (!host2.equals("") && !connTrys.containsValue(host2)) {
				hs.add(host2);
			}
			if (!host3.equals("") && !connTrys.containsValue(host3)) {
				hs.add(host3);
			}
			if (idstr.trim().equals("")) {
					showTip(getResources().getString(R.string.IDCANTEMPTY));
			}
			else if (host1.equals("") && host2.equals("") && host3.equals("")) {
				showTip(getResources().getString(R.string.ATLEASTONEHOST));
			} else {
				// Picks one remaining host at random: Math.random() * m lies in [0, m), so the
				// cast gives an index from 0 to m - 1; for m = 2 and a draw of 0.73 the index is
				// 1. The host is recorded in connTrys before connecting on port 4200 and logging
				// on with the saved id.
				int m = hs.size();
				if (m > 0) { 
					int i = Math.abs((int) (Math.random() * m));
					String selHost = (String) hs.toArray()[i];
					connTrys.put(selHost, selHost);
			        idata.connect(selHost,4200);
			        idata.logon(idstr);
					startedHost = selHost;
					TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);
				}  
				else {
					if (reconnectCount < 3) {
						connTrys.clear();
						login();
					}
				}
				// Counted on every pass that has an id and at least one host, whether or not a
				// connection was started.
				reconnectCount++;
			}
		} catch (Exception e) {
			Log.e("Exception at LoginForm longin() ", e.getMessage());
		}
		return startedHost;
	}
	/**
	 * Returns false when the connectivity service is missing or there is no active network; the
	 * latter shows up as an exception from the null network info and is caught.
	 */
	public boolean checkNetWork(){
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager == null)
				return false;
			return connectivityManager.getActiveNetworkInfo().isAvailable();
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Decides at startup what to do: a missing id (empty, or the "NotSet" default when none is
	 * saved) or three empty hosts shows DIALOG_ID_NOT_SET and stops. In the auto-login case, login
	 * runs and a connecting dialog naming the chosen host appears only if a connection was
	 * started.
	 */
	public void checkLogin() {
		SharedPreferences preferences = getSharedPreferences("TQJockey",MODE_PRIVATE);
		String host1 = preferences.getString("host1", "rb.server.example");
		String host2 = preferences.getString("host2", "ra.server.example");
		String host3 = preferences.getString("host3", "");

		String idstr = preferences.getString("id", "NotSet");
		
		if (idstr.equals("") || idstr.equals("NotSet")) {
			showDialog(DIALOG_ID_NOT_SET);
			return;
		}
		
		if (host1.equals("") && host2.equals("") && host3.equals("")) {
			showDialog(DIALOG_ID_NOT_SET);
			return;
		}
		boolean isauto =  preferences.getBoolean("auto_login",false);
		// Without auto login, or when the logon flag is anything but STATE_NOT_CONNECT, DIALOG_IS_LOGIN
		// is shown instead of connecting.
		if (!isauto || TQMisc.getLogonFlag() != TQMisc.STATE_NOT_CONNECT) {
			showDialog(DIALOG_IS_LOGIN);
		}else if ((host1.equals("") && host2.equals("") && host3.equals(""))
				|| idstr.equals("")
				) {
			showLogin();
		} 
		else { 
			String selHost = login();
			if (!selHost.equals(""))
				showLogingDialog(selHost);
		}
	}

	public void onStart() { 
		super.onStart();
	}
	/**
	 * Killing the process when this activity is destroyed also ends everything the application
	 * object started, such as the running data source.
	 */
	@Override
	protected void onDestroy() { 
		super.onDestroy();
        int nPid = android.os.Process.myPid();
        android.os.Process.killProcess(nPid);
	}


}
