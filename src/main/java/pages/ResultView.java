/*
 * Shows race results on a page view. The page inflates the result layout, and initView registers
 * it with the application's ResultModel as both result listener and race listener. The model then
 * calls updateValue with a row, a column and a string. updateValue posts these to resultHandler,
 * which maps the row and column to a TextView in the owning activity and sets its text.
 * onPageSwitch and requestRace dereference resultModel, so initView must run before either of
 * them; onPageSwitch refreshes the model cache when the orientation changed and requests a race
 * when needed.
 */
package pages;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import misc.TQMisc;

import model.IRaceModelListener;
import model.IResultListener;
import model.ResultModel;

public class ResultView extends AbstractView implements IResultListener, IRaceModelListener {
	/**
	 * Null until initView assigns it from the application.
	 */
	ResultModel resultModel;
	
	public ResultView(Activity activity){
		super(activity);
		// The cast only succeeds if the application object is a TQApp; app is an inherited field.
		app = (TQApp)activity.getApplicationContext();
	}
	/**
	 * The layout is inflated without a parent. resultHandler looks widgets up through
	 * activity.findViewById, not through this view, so a value only shows once this layout is part
	 * of the activity's content.
	 */
	public View makeNewView(){
		View view = View.inflate(context, R.layout.result, null);
		
		return view;
		
	}
	public void initView(){
		resultModel = app.getResultModel();
		resultModel.setIResultListener(this);
		resultModel.setIRaceModelListener(this);		
	}
	public void updateHeader(int col, String val){
		// ResultView has no header to update
	}
	public void updateValue(int what, int col, String value){
	      // receiving data from the backend and passing on to the ResultHandler
	      Message msg = new Message();
	      // what selects the row group: 1 is the main result grid, 2 is trio and 3 is qp. The
	      // column and value travel in the Bundle under "col" and "val".
	      msg.what = what;
	      Bundle bundle = new Bundle();
	      bundle.putInt("col",col);
	      bundle.putString("val",value);
	      msg.setData(bundle);
	      resultHandler.sendMessage(msg);

	}
	
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this view, so model
   * callbacks from any thread reach the widgets on that thread. Messages whose what is not 1, 2 or
   * 3 are dropped silently.
   */
  Handler resultHandler = new Handler(){
	    public void handleMessage(Message msg){
	    	if(msg.what == 1){
		    	TextView textView = null;
				int col = msg.getData().getInt("col");
		    	// Row 1 covers columns 0 to 20. Ranks 1 and 2 take four columns each (win, real
		    	// rank, pay, pre rank), and ranks 3 and 4 take three each with no win field. For
		    	// example, col 9 picks pay3 and col 11 picks real_rank4.
		    	if(col==0){
		    		textView = (TextView)activity.findViewById(R.id.win1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)activity.findViewById(R.id.real_rank1);
		    	}
		    	else if(col == 2){
		    		textView = (TextView)activity.findViewById(R.id.pay1);
		    	}
		    	else if(col == 3){
		    		textView = (TextView)activity.findViewById(R.id.pre_rank1);
		    	}
		    	
		    	else if(col==4){
		    		textView = (TextView)activity.findViewById(R.id.win2);
		    	}	    	
		    	else if(col == 5){
		    		textView = (TextView)activity.findViewById(R.id.real_rank2);
		    	}
		    	else if(col == 6){
		    		textView = (TextView)activity.findViewById(R.id.pay2);
		    	}
		    	else if(col == 7){
		    		textView = (TextView)activity.findViewById(R.id.pre_rank2);
		    	}	    	
		    	
		    	else if(col == 8){
		    		textView = (TextView)activity.findViewById(R.id.real_rank3);
		    	}
		    	else if(col == 9){
		    		textView = (TextView)activity.findViewById(R.id.pay3);
		    	}
		    	else if(col == 10){
		    		textView = (TextView)activity.findViewById(R.id.pre_rank3);
		    	}	    	
		    	
		    	else if(col == 11){
		    		textView = (TextView)activity.findViewById(R.id.real_rank4);
		    	}
		    	else if(col == 12){
		    		textView = (TextView)activity.findViewById(R.id.pay4);
		    	}
		    	else if(col == 13){
		    		textView = (TextView)activity.findViewById(R.id.pre_rank4);
		    	}	    	
		    	else if(col == 14){
		    		textView = (TextView)activity.findViewById(R.id.q1);
		    	}	    	
		    	else if(col == 15){
		    		textView = (TextView)activity.findViewById(R.id.q2);
		    	}	    	
		    	else if(col == 16){
		    		textView = (TextView)activity.findViewById(R.id.tier1);
		    	}	    	
		    	else if(col == 17){
		    		textView = (TextView)activity.findViewById(R.id.tier2);
		    	}	    	
		    	else if(col == 18){
		    		textView = (TextView)activity.findViewById(R.id.racetime);
		    	}	    	
		    	else if(col == 19){
		    		textView = (TextView)activity.findViewById(R.id.margin1);
		    	}	    	
		    	else if(col == 20){
		    		textView = (TextView)activity.findViewById(R.id.margin2);
		    	}	    

		    		
		    	// A column outside 0 to 20, or an id missing from the layout, leaves textView null
		    	// and goes to the log. A null value in row 1 keeps the previous text.
		    	if(textView != null){
		    		String val = msg.getData().getString("val");
		    		if(val != null){
		    			textView.setText(val);
		    		}
		    	}
			    else {
			    	Log.v("TQAndroid","Can't get textview at row 1 col "+ col);
			    }
	    	}
	    	else if (msg.what == 2){
		    	TextView textView = null;
				int col = msg.getData().getInt("col");
		    	if(col==0){
		    		textView = (TextView)activity.findViewById(R.id.trio1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)activity.findViewById(R.id.trio2);
		    	}
		    	if(textView != null){
		    		// Unlike row 1, a null value is passed straight to setText here and in row 3.
		    		textView.setText(msg.getData().getString("val"));
		    	}
			    else{
			    	Log.v("TQAndroid","Can't get textview at row 2 col "+ col);
			    }	    			    	
	    	}
	    	else if(msg.what == 3){
	    		
		    	TextView textView = null;
				int col = msg.getData().getInt("col");
		    	if(col==0){
		    		textView = (TextView)activity.findViewById(R.id.qp1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)activity.findViewById(R.id.qp2);
		    	}
		    	else if(col == 2){
		    		textView = (TextView)activity.findViewById(R.id.qp3);
		    	}
		    	else if(col == 3){
		    		textView = (TextView)activity.findViewById(R.id.qp4);
		    	}
		    	else if(col == 4){
		    		textView = (TextView)activity.findViewById(R.id.qp5);
		    	}
		    	else if(col == 5){
		    		textView = (TextView)activity.findViewById(R.id.qp6);
		    	}
		    	if(textView != null){
		    		String val = msg.getData().getString("val");
		    		textView.setText(val);
		    	}
			    else{
			    	Log.v("TQAndroid","Can't get textview at row 3 col "+ col);
			    }	    			    	    			
	    	}
	    }

  };
  
  public void onPageSwitch(){
	  super.onPageSwitch();
      // switching from another page
      // check to see if user have toggled the screen while the activity is away
	  if (lastOrientation != context.getResources().getConfiguration().orientation){
		  // The orientation changed while this page was away, so the model is asked to update its
		  // cache.
		  resultModel.updateCache();
	  }
      // app.getRace() is 1-based and raceIndex is 0-based. If getRace() is 3 and raceIndex is 2
      // and the model is registered, nothing is requested.
      if(!resultModel.isRegistered() || ((app.getRace()-1) != raceIndex)){
    	  // activity is not registered yet, or the current requested race is different from the one being requested
    	  // this block of code is used on initialization and on race change
    	  raceIndex = app.getRace() - 1;
    	  Message msg = new Message();
    	  int race = raceIndex + 1;
    	  // Clears the model's last data before any request. raceIndex advances even when offline,
    	  // so a later switch to the same race re-requests only through the isRegistered check.
    	  resultModel.clearLast();
    	  if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
    		  resultModel.requestRace(race);
    	  }
      }
	  
  }
  /**
   * Requests unconditionally: there is no connection check and raceIndex is left unchanged.
   */
  public void requestRace(int race){
	  resultModel.clearLast();
	  resultModel.requestRace(race);
  }
}
