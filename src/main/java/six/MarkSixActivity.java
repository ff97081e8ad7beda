/*
 * Hosts a two-page screen in a ViewFlipper, where page 0 shows a history list and page 1 shows the
 * current draw, and a RadioGroup picks between them. Switching pages slides the flipper and asks
 * that page's view to request its data, but only while the logon flag reports a connection. The
 * activity registers with the shared IData as a connection listener from onStart to onStop, so
 * IOStarted and connBroken reach it only while it is started. initPage rebuilds the page views on
 * creation and on configuration changes, and currentPage keeps the selected page across those
 * rebuilds.
 */
package six;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import data.IConnListener;
import data.IData;

import misc.TQMisc;

public class MarkSixActivity extends Activity implements IConnListener {
	
	
	ViewFlipper vf;
	RadioGroup rg;
	// 0 = history page, 1 = current draw page
	int currentPage = 0;
	SixHistView histView;
	SixCurrentView currView;
	
	/**
	 * Maps the checked radio button to a page index; an unknown id leaves currentPage unchanged
	 * but still re-shows and re-requests that page.
	 */
	RadioGroup.OnCheckedChangeListener mCheckListener = new RadioGroup.OnCheckedChangeListener(){

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			if(checkedId == R.id.rbt01){
				currentPage = 0;
			}else if(checkedId == R.id.rbt02){
				currentPage = 1;
			}
			changeViewByHorizontalAnim(vf, currentPage);
			onPageSwitch();
		}
			
	};		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.marksix);	
		
		vf = (ViewFlipper) findViewById(R.id.viewflip);		
		// initPage creates histView and currView, which the radio listener and the connection
		// callbacks dereference.
		initPage();
		
		rg = (RadioGroup)findViewById(R.id.radiogroup);
		rg.setOnCheckedChangeListener(mCheckListener);
		
		ImageButton button = (ImageButton) findViewById(R.id.set_bt);
		// mBtClickListener matches this tag to open the login screen.
		button.setTag("set");
		button.setOnClickListener(mBtClickListener);		
	}	
	
    @Override
    public void onStart() {    

    	TQApp app = (TQApp)getApplicationContext();
        IData idata = app.getIData();
    	// This registration pairs with the unregistration in onStop, so connection events arrive
    	// only while the activity is started.
    	idata.registerConnListener(this);
        super.onStart();
    }
    @Override
    public void onStop() {
    	TQApp app = (TQApp)getApplicationContext();
        IData idata = app.getIData();
        idata.unregisterConnListener(this);
        super.onStop();
    }   

    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void logonFailed() {
    }

    public void doubleLogon() {
    }

    public void connFailed() {
    }

	public void connBroken() {
		// Clearing both request flags lets the next requestRace on either view issue a fresh
		// request after reconnecting.
		histView.setNoRequest();
		currView.setNoRequest();
    }

    public void connSuccessed() {
    	
    }
    
    public void IOStarted(){

    	// Once I/O starts, only the visible page asks for data; the hidden page requests its data
    	// when the user switches to it through onPageSwitch.
    	if(currentPage==0){
    		histView.requestRace(0);
    	}
    	else if(currentPage==1){
    		currView.requestRace(0);
    	}
    }
    
    public void onPageSwitch(){
    
    	// Nothing is requested while disconnected; IOStarted then requests data for whichever page
    	// is shown at that time.
    	if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
    		
	    	if(currentPage==0){
	    		histView.requestRace(0);
	    	}
	    	else if(currentPage==1){
	    		currView.requestRace(0);
	    	}
    	}
    }
	
    View.OnClickListener mBtClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String tag = (String)v.getTag();
			// Only the settings button carries the "set" tag, and it opens the login screen
			// through the app's UI object.
			if(tag.equals("set")){				
				
				TQApp app = (TQApp)getApplicationContext();
				app.getIUI().showLogin();
			}
		}
	};

	public void onConfigurationChanged (Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding inflates fresh layouts for the new configuration and leaves the flipper on
		// child 0, so the saved currentPage is restored below.
		initPage();
		// The request flags are reset so that onPageSwitch can issue a new request to fill the
		// rebuilt views.
		histView.setNoRequest();
		currView.setNoRequest();
		changeViewByHorizontalAnim(vf, currentPage);
		onPageSwitch();
	}    
    
	public void initPage()
	{
		// Order matters: both views are added to the flipper before reInitView, because reInitView
		// finds its widgets through the activity and they must already be in the view tree.
		vf.removeAllViews();
		histView = new SixHistView(this);
		currView = new SixCurrentView(this);		
		vf.addView(histView.makeNewView());				
		vf.addView(currView.makeNewView());		
		histView.reInitView();
	}
	
	public void changeViewByHorizontalAnim(ViewFlipper vf, int idx){

		// Example: with child 0 shown, idx 1 picks left_in and left_out; with child 1 shown, idx 0
		// picks right_in and right_out; an equal index leaves the flipper untouched.
		int currentIdx =vf.getDisplayedChild();
		
		if(idx!=currentIdx){
			
			Animation left_in = AnimationUtils.loadAnimation(this, R.anim.left_in);
			Animation left_out = AnimationUtils.loadAnimation(this, R.anim.left_out);
			Animation right_in = AnimationUtils.loadAnimation(this, R.anim.right_in);
			Animation right_out = AnimationUtils.loadAnimation(this, R.anim.right_out);			
	
			Animation in;
			Animation out;
			
			if(idx>currentIdx){
				in = left_in;
				out = left_out;
			}else if(idx<currentIdx){
				in = right_in;
				out = right_out;
			}else{
				return;
			}
			vf.setInAnimation(in);
			vf.setOutAnimation(out);
			vf.setDisplayedChild(idx);			
		}	
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		
		// Back is always consumed and only opens a confirmation dialog; the activity finishes only
		// on OK, and Cancel just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{    	    
    	    handled = true;
	        new AlertDialog.Builder(MarkSixActivity.this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle(R.string.WARNNING)
	            .setMessage(R.string.SURE_EXIT)
	            .setNegativeButton(R.string.CANCEL,
	                new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int which) {
		            	
		                /* User clicked Cancel */
		            }
		        })
	            
	            .setPositiveButton(R.string.OK, 
	        	    new DialogInterface.OnClickListener() {
		            
	        	    	public void onClick(DialogInterface dialog, int whichButton) {                	
	        	    		
		            	    /* User clicked OK */
		                    finish();	
		                }
		            }
	            )
	            .show();	        	
		}
		
		// Every other key falls through to the default Activity handling.
		if(!handled)
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
}
