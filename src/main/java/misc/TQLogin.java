/*
 * Shows a login screen whose three host fields and id field are kept in the "TQJockey"
 * preferences, and drives a connect, cancel and logout cycle through the shared logon flag in
 * TQMisc. Button clicks and the two option-menu items both lead to onButtonLeft and onButtonRight,
 * which act on the current flag value. While the screen is started, connection events arrive
 * through the IConnListener callbacks. Each callback is passed on to the application's listener,
 * and four of them post a message so networkHandler refreshes the button labels through
 * updateBtText. Text inputs are saved on stop and before each login attempt.
 */
package misc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.tq.jc.R;
import com.tq.jc.TQApp;
import com.tq.jc.TQJockey;

import data.IConnListener;
import data.IData;

public class TQLogin
extends Activity
implements IConnListener
{

	Button loginBt;
	Button backBt;
	IConnListener iconlistener;
	IData idata;
	int lastHostIndex = 0;
	int reTryCount = 0;

	/**
	 * Returns the text unchanged so the id field shows plain characters; it is swapped with
	 * PasswordTransformationMethod whenever "show_pwd" changes.
	 */
	private class DoNothingTransformation implements TransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View v) {
			return source;
		}

		@Override
		public void onFocusChanged(View v, CharSequence s, boolean focus, int direction,
				Rect r) {

		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

		TQApp app = (TQApp)(getApplicationContext());
		iconlistener = app.getIConListener();
    	idata = app.getIData();

    	// The same file and keys are written by saveInputs and the
    	// check listener.
    	SharedPreferences settings = getSharedPreferences("TQJockey", MODE_PRIVATE);
    	// Each getter's second argument is used only when the key has never been saved; "show_pwd"
    	// defaults to true, so the id is visible on first run.
    	String host1 = settings.getString("host1", "rb.server.example");
    	String host2 = settings.getString("host2", "ra.server.example");
    	String host3 = settings.getString("host3", "");
    	String idstr = settings.getString("id", "");
    	boolean isauto = settings.getBoolean("auto_login", false);
    	boolean isshow = settings.getBoolean("show_pwd", true);

    	EditText hostTxt1 = (EditText) findViewById(R.id.host1);
        hostTxt1.setText(host1);
    	EditText hostTxt2 = (EditText) findViewById(R.id.host2);
        hostTxt2.setText(host2);
    	EditText hostTxt3 = (EditText) findViewById(R.id.host3);
        hostTxt3.setText(host3);
    	EditText idTxt = (EditText) findViewById(R.id.id);
        idTxt.setText(idstr);

		CheckBox autoChk = (CheckBox) findViewById(R.id.autologin);
        autoChk.setChecked(isauto);
        // Replaces the layout id with 0, and the showpwd box gets 1; mCheckListener tells the
        // boxes apart only by these numbers, and findViewById with the layout id no longer finds
        // the box afterwards.
        autoChk.setId(0);
        autoChk.setOnCheckedChangeListener(mCheckListener);
		CheckBox showpwdChk = (CheckBox) findViewById(R.id.showpwd);
        showpwdChk.setChecked(isshow);
        showpwdChk.setId(1);
        showpwdChk.setOnCheckedChangeListener(mCheckListener);

        if(isshow){
        	idTxt.setTransformationMethod(new DoNothingTransformation());
        }else{
        	idTxt.setTransformationMethod(new PasswordTransformationMethod());
        }

		loginBt = (Button) findViewById(R.id.login);
		backBt = (Button) findViewById(R.id.back);

		// mClickListener matches these ids, 1 for the left action and 2 for the right one, so they
		// must stay in step with it.
		backBt.setId(1);
		loginBt.setId(2);
		loginBt.setOnClickListener(mClickListener);
		backBt.setOnClickListener(mClickListener);

        updateBtText();
    }
    @Override
    public void onStart(){
        // Registering here and unregistering in onStop limits the connection callbacks below to
        // the time the screen is started.
        idata.registerConnListener(this);
        super.onStart();
    }
    @Override
    public void onStop(){
        idata.unregisterConnListener(this);
        // Saves the host and id text on every stop; the check boxes need no save here because
        // mCheckListener writes them as soon as they change.
        saveInputs();
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	public void showMainMenu(){
		finish();
	}

	/**
	 * Reads the four text fields from the current views and writes them together with one commit,
	 * under the same keys onCreate reads.
	 */
	public void saveInputs(){

    	SharedPreferences settings = getSharedPreferences("TQJockey", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

    	EditText hostTxt1 = (EditText) findViewById(R.id.host1);
    	EditText hostTxt2 = (EditText) findViewById(R.id.host2);
    	EditText hostTxt3 = (EditText) findViewById(R.id.host3);
    	EditText idTxt = (EditText) findViewById(R.id.id);
    	editor.putString("host1", hostTxt1.getText().toString());
    	editor.putString("host2", hostTxt2.getText().toString());
    	editor.putString("host3", hostTxt3.getText().toString());
    	editor.putString("id", idTxt.getText().toString());
        editor.commit();
	}

	/**
	 * Marks the flag connected before posting, so the refresh sees the new state, then closes the
	 * screen.
	 */
	@Override
	public void IOStarted() {
		iconlistener.IOStarted();
        TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		// The message carries no data; networkHandler only checks that it is non-null, then runs
		// updateBtText on the handler's thread instead of the caller's.
		Message	msg = new Message();
		networkHandler.sendMessage(msg);
		finish();
	}

	@Override
	public void connBroken() {
		iconlistener.connBroken();
        TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		Message	msg = new Message();
		networkHandler.sendMessage(msg);
	}

	/**
	 * Unlike connBroken, this leaves the logon flag as it is and only refreshes the labels from
	 * its current value.
	 */
	@Override
	public void logonFailed() {
		iconlistener.logonFailed();
		Message	msg = new Message();
		networkHandler.sendMessage(msg);
	}
	@Override
	public void connFailed() {
		iconlistener.connFailed();
		Message	msg = new Message();
		networkHandler.sendMessage(msg);
	}
	/**
	 * These two callbacks only pass the event on and trigger no label refresh.
	 */
	@Override
	public void doubleLogon(){
		iconlistener.doubleLogon();
	}
	@Override
	public void connSuccessed(){
		iconlistener.connSuccessed();
	}

	Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg != null){
				updateBtText();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Back or Cancel: when not connected or connected it only closes the screen; while connecting
	 * it cancels. It sets the user-logout broken type before logoff, sets the flag to not
	 * connected, and updates the labels.
	 */
	public void onButtonLeft(){
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			showMainMenu();
		}else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING){//取消连接
			TQApp app = (TQApp)(getApplicationContext());
			app.getIUI().setBrokenType(TQActivity.BROKEN_USER_LOGOUT);
			idata.logoff();
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			updateBtText();
		}else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
			showMainMenu();
		}
	}

	/**
	 * Login or Logout. When not connected it saves inputs first, so the hosts just typed are
	 * stored before login() runs. While connecting it only refreshes the labels. When connected it
	 * logs out.
	 */
	public void onButtonRight(){
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			saveInputs();
			TQApp app = (TQApp)(getApplicationContext());
			String selHost = app.getIUI().login();
			// An empty string from login() means no host was chosen, so no logging-in dialog is
			// shown; the result is compared with equals, so it is expected to be non-null.
			if(!selHost.equals("")){
				app.getMainActivity().showLogingDialog(selHost);
			}
			updateBtText();
		}else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING){
			updateBtText();
		}else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
			TQApp app = (TQApp)(getApplicationContext());
			app.getIUI().setBrokenType(TQActivity.BROKEN_USER_LOGOUT);
			// The user-logout broken type is set both on the UI object and on the static TQJockey
			// field before logoff is called.
			TQJockey.brokenType = TQActivity.BROKEN_USER_LOGOUT;
			idata.logoff();
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			Toast mToast = Toast.makeText(this,getResources().getString(R.string.TIP_LOGOUT),Toast.LENGTH_LONG);
			mToast.show();
			updateBtText();
		}
	}

    CompoundButton.OnCheckedChangeListener mCheckListener
    = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	SharedPreferences settings = getSharedPreferences("TQJockey", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
			// Ids 0 and 1 are the values given to the auto-login and show-password boxes in
			// onCreate and onConfigurationChanged; any other id is ignored.
			if(buttonView.getId() == 0){
		        editor.putBoolean("auto_login", isChecked);
		        editor.commit();
		    }else if(buttonView.getId() == 1){
	        	EditText idTxt = (EditText) findViewById(R.id.id);
		        editor.putBoolean("show_pwd", isChecked);
		        editor.commit();

		        // Example: unchecking stores show_pwd=false and masks the id field right away; the
		        // next onCreate reads false and masks it again.
		        if(isChecked){
		        	idTxt.setTransformationMethod(new DoNothingTransformation());
		        }else{
		        	idTxt.setTransformationMethod(new PasswordTransformationMethod());
		        }
		    }
		}
	};

    View.OnClickListener mClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if(v.getId() == 1){
    			onButtonLeft();
    		} else if(v.getId() == 2){
    			onButtonRight();
    		}
    	}
    };
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Inflating the layout again creates new views, so every id, listener, text and
    	// transformation below must be set again. The text fields keep what the old views held,
    	// saved or not; the check boxes, saved as soon as they change, come from the preferences.
    	String host1 = ((EditText) findViewById(R.id.host1)).getText().toString();
    	String host2 = ((EditText) findViewById(R.id.host2)).getText().toString();
    	String host3 = ((EditText) findViewById(R.id.host3)).getText().toString();
    	String idstr = ((EditText) findViewById(R.id.id)).getText().toString();
    	setContentView(R.layout.login);
    	SharedPreferences settings = getSharedPreferences("TQJockey", MODE_PRIVATE);
    	boolean isauto = settings.getBoolean("auto_login", false);
    	boolean isshow = settings.getBoolean("show_pwd", true);

    	EditText hostTxt1 = (EditText) findViewById(R.id.host1);
        hostTxt1.setText(host1);
    	EditText hostTxt2 = (EditText) findViewById(R.id.host2);
        hostTxt2.setText(host2);
    	EditText hostTxt3 = (EditText) findViewById(R.id.host3);
        hostTxt3.setText(host3);
    	EditText idTxt = (EditText) findViewById(R.id.id);
        idTxt.setText(idstr);

		CheckBox autoChk = (CheckBox) findViewById(R.id.autologin);
        autoChk.setChecked(isauto);
        autoChk.setId(0);
        autoChk.setOnCheckedChangeListener(mCheckListener);
		CheckBox showpwdChk = (CheckBox) findViewById(R.id.showpwd);
        showpwdChk.setChecked(isshow);
        showpwdChk.setId(1);
        showpwdChk.setOnCheckedChangeListener(mCheckListener);

        if(isshow){
        	idTxt.setTransformationMethod(new DoNothingTransformation());
        }else{
        	idTxt.setTransformationMethod(new PasswordTransformationMethod());
        }

		loginBt = (Button) findViewById(R.id.login);
		backBt = (Button) findViewById(R.id.back);

		backBt.setId(1);
		loginBt.setId(2);
		loginBt.setOnClickListener(mClickListener);
		backBt.setOnClickListener(mClickListener);

        updateBtText();
    }

    /**
     * Maps the logon flag to labels: the login button reads Login, Logging or Logout and the back
     * button reads Back or Cancel. The login button is disabled only while connecting. A flag
     * matching none of the three states leaves both buttons unchanged.
     */
    public void updateBtText(){

        if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
            loginBt.setEnabled(true);
        	loginBt.setText(R.string.LOGIN);
        	backBt.setText(R.string.BACK);
        }else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING){
            loginBt.setEnabled(false);
        	loginBt.setText(R.string.LOGING);
        	backBt.setText(R.string.CANCEL);
        }else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
            loginBt.setEnabled(true);
    		loginBt.setText(R.string.LOGOUT);
        	backBt.setText(R.string.BACK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and rebuilt each time it is shown, so its labels follow the current
    	// logon flag like the buttons do. Item id 0 maps to onButtonLeft and 1 to onButtonRight in
    	// onOptionsItemSelected.
    	menu.clear();
        if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
        	menu.add(0,0,0,R.string.BACK);
        	menu.add(0,1,1,R.string.LOGIN);
        }else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING){
        	menu.add(0,0,0,R.string.CANCEL);
        	// This item is not disabled like the login button, but selecting it while connecting
        	// reaches onButtonRight, which only refreshes the labels.
        	menu.add(0,1,1,R.string.LOGING);
        }else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
        	menu.add(0,0,0,R.string.BACK);
        	menu.add(0,1,1,R.string.LOGOUT);
        }
    	return super.onPrepareOptionsMenu(menu);	
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 0:
        	onButtonLeft();
            break;
        case 1:
        	onButtonRight();
            break;
        default:
        	break;
        }
        // Every item counts as handled, including ids other than 0 and 1, which do nothing.
        return true;
    }

}
