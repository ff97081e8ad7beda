/*
 * Shows race results as an activity. onCreate builds the result layout, attaches the buttons,
 * paints the header red and registers with the ResultModel as both result listener and race
 * listener. The model calls updateHeader for the race time and distance and updateValue for result
 * cells. Each call is posted to a Handler that sets text in this activity's views. onStart and
 * onPageSwitch request the current race when the model is unregistered or the selected race
 * changed. A rotation, whether seen in onConfigurationChanged or found later by onPageSwitch,
 * rebuilds the layout and asks the model to update its cache.
 */
package pages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tq.jc.R;

import misc.TQMisc;

import model.IRaceModelListener;
import model.IResultListener;
import model.ResultModel;

public class ResultViewActivity extends PageActivity implements IResultListener, IRaceModelListener{
	ResultModel resultModel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout must be set first, because loadButtons and updateHeaderColor find their views
        // in it. Registering with the model comes last, after the widgets exist.
        setContentView(R.layout.result);
        loadButtons();
        updateHeaderColor();
        resultModel = app.getResultModel();
        resultModel.setIResultListener(this);
        resultModel.setIRaceModelListener(this);
	}
	/**
	 * col is reused as the message's what. headHandler understands 0 (race time) and 1 (distance)
	 * and ignores every other value.
	 */
	public void updateHeader(int col, String val){
		Message msg = new Message();
	      msg.what = col;
	      Bundle bundle = new Bundle();
	      bundle.putString("val",val);
	      msg.setData(bundle);
	      headHandler.sendMessage(msg);
	}
	public void updateValue(int what, int col, String value){
	      // receiving data from the backend and passing on to the ResultHandler
	      Message msg = new Message();
	      msg.what = what;
	      Bundle bundle = new Bundle();
	      bundle.putInt("col",col);
	      bundle.putString("val",value);
	      msg.setData(bundle);
	      resultHandler.sendMessage(msg);

	}
	/**
	 * No null checks: racetime_val and dist_val must be in the current layout, and a null value is
	 * passed to setText as is.
	 */
	Handler headHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == 0){
				TextView textView = (TextView)findViewById(R.id.racetime_val);
				textView.setText(msg.getData().getString("val"));
			}
			else if(msg.what == 1){
				TextView textView = (TextView)findViewById(R.id.dist_val);
				textView.setText(msg.getData().getString("val"));				
			}
		}
	};
	
   /**
    * Same routing as the page view. Row 1 has columns 0 to 20: win, real rank, pay and pre rank
    * for ranks 1 and 2, then real rank, pay and pre rank for ranks 3 and 4, then q, tier, race
    * time and margin fields. Row 2 is trio and row 3 is qp. Unknown columns are logged, and only
    * row 1 skips null values.
    */
   Handler resultHandler = new Handler(){
	    public void handleMessage(Message msg){
	    	if(msg.what == 1){
		    	TextView textView = null;
				int col = msg.getData().getInt("col");
		    	if(col==0){
		    		textView = (TextView)findViewById(R.id.win1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)findViewById(R.id.real_rank1);
		    	}
		    	else if(col == 2){
		    		textView = (TextView)findViewById(R.id.pay1);
		    	}
		    	else if(col == 3){
		    		textView = (TextView)findViewById(R.id.pre_rank1);
		    	}
		    	
		    	else if(col==4){
		    		textView = (TextView)findViewById(R.id.win2);
		    	}	    	
		    	else if(col == 5){
		    		textView = (TextView)findViewById(R.id.real_rank2);
		    	}
		    	else if(col == 6){
		    		textView = (TextView)findViewById(R.id.pay2);
		    	}
		    	else if(col == 7){
		    		textView = (TextView)findViewById(R.id.pre_rank2);
		    	}	    	
		    	
		    	else if(col == 8){
		    		textView = (TextView)findViewById(R.id.real_rank3);
		    	}
		    	else if(col == 9){
		    		textView = (TextView)findViewById(R.id.pay3);
		    	}
		    	else if(col == 10){
		    		textView = (TextView)findViewById(R.id.pre_rank3);
		    	}	    	
		    	
		    	else if(col == 11){
		    		textView = (TextView)findViewById(R.id.real_rank4);
		    	}
		    	else if(col == 12){
		    		textView = (TextView)findViewById(R.id.pay4);
		    	}
		    	else if(col == 13){
		    		textView = (TextView)findViewById(R.id.pre_rank4);
		    	}	    	
		    	else if(col == 14){
		    		textView = (TextView)findViewById(R.id.q1);
		    	}	    	
		    	else if(col == 15){
		    		textView = (TextView)findViewById(R.id.q2);
		    	}	    	
		    	else if(col == 16){
		    		textView = (TextView)findViewById(R.id.tier1);
		    	}	    	
		    	else if(col == 17){
		    		textView = (TextView)findViewById(R.id.tier2);
		    	}	    	
		    	else if(col == 18){
		    		textView = (TextView)findViewById(R.id.racetime);
		    	}	    	
		    	else if(col == 19){
		    		textView = (TextView)findViewById(R.id.margin1);
		    	}	    	
		    	else if(col == 20){
		    		textView = (TextView)findViewById(R.id.margin2);
		    	}	    

		    		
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
		    		textView = (TextView)findViewById(R.id.trio1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)findViewById(R.id.trio2);
		    	}
		    	if(textView != null){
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
		    		textView = (TextView)findViewById(R.id.qp1);
		    	}
		    	else if(col == 1){
		    		textView = (TextView)findViewById(R.id.qp2);
		    	}
		    	else if(col == 2){
		    		textView = (TextView)findViewById(R.id.qp3);
		    	}
		    	else if(col == 3){
		    		textView = (TextView)findViewById(R.id.qp4);
		    	}
		    	else if(col == 4){
		    		textView = (TextView)findViewById(R.id.qp5);
		    	}
		    	else if(col == 5){
		    		textView = (TextView)findViewById(R.id.qp6);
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
  public void onStart(){
    super.onStart();
    // on (re)start, request the current race again if the model is not registered and we are connected
    if(!resultModel.isRegistered()){
    	if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
			resultModel.clearLast();
	    	int race = raceIndex + 1;
	    	resultModel.requestRace(race);
    	}
    }
  }
    
  public void onPageSwitch(){
    super.onPageSwitch();
    // switching from another page
    // check to see if user have toggled the screen while the activity is away
	  if (lastOrientation != this.getResources().getConfiguration().orientation){
		  // The activity was rotated while another page was showing. The layout, buttons and
		  // header colors are rebuilt before updateCache is called, so the cache update happens
		  // with the new views in place.
		  setContentView(R.layout.result);
		  loadButtons();
		  updateHeaderColor();
		  resultModel.updateCache();
	  }
    // app.getRace() is 1-based and raceIndex is 0-based. For example, getRace() of 2 with
    // raceIndex 1 counts as the same race.
    if(!resultModel.isRegistered() || ((app.getRace()-1) != raceIndex)){
  	  // activity is not registered yet, or the current requested race is different from the one being requested
  	  // this block of code is used on initialization and on race change
  	  raceIndex = app.getRace() - 1;
  	  Message msg = new Message();
  	  // An empty Message (what 0, no data) is sent to the inherited btHandler before the race is
  	  // requested.
  	  btHandler.sendMessage(msg);
  	  int race = raceIndex + 1;
  	  resultModel.clearLast();
  	  if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
  		resultModel.requestRace(race);
  	  }
    }
	  
  }

  /**
   * Applies the same red drawable to the header container and its four label and value views.
   * Every lookup is dereferenced directly, so the current layout must contain all five ids. It is
   * called after each setContentView, because a new layout loses these backgrounds.
   */
  public void updateHeaderColor(){
  	 	LinearLayout innerll = (LinearLayout)findViewById(R.id.race_header);
		innerll.setBackgroundResource(R.drawable.red_result_head);
		
		TextView txtview = (TextView)findViewById(R.id.racetime_lab);
		txtview.setBackgroundResource(R.drawable.red_result_head);
		txtview = (TextView)findViewById(R.id.racetime_val);
		txtview.setBackgroundResource(R.drawable.red_result_head);
		txtview = (TextView)findViewById(R.id.dist_lab);
		txtview.setBackgroundResource(R.drawable.red_result_head);
		txtview = (TextView)findViewById(R.id.dist_val);
		txtview.setBackgroundResource(R.drawable.red_result_head);
  }

  public void onConfigurationChanged(Configuration newConfig) {
  	super.onConfigurationChanged(newConfig);
  	// Recording the orientation here makes onPageSwitch's orientation check match afterwards, so
  	// it does not rebuild the layout a second time.
  	lastOrientation = this.getResources().getConfiguration().orientation;
  	setContentView(R.layout.result);
    loadButtons();
  	updateHeaderColor();
    resultModel.updateCache();
  }  

  /**
   * Unlike onPageSwitch, this requests without checking the connection state and does not change
   * raceIndex.
   */
  public void requestRace(int race){
	  resultModel.clearLast();
	  resultModel.requestRace(race);
  }
}
