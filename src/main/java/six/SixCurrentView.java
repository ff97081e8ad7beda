/*
 * Shows the latest draw on the current-draw page by binding to the app's shared SixCurrentModel as
 * its listener. The model pushes single values through updateValue with a numeric code. Each value
 * is forwarded to a Handler that writes it into the matching TextView of the activity. A request
 * is sent only when the model reports none in progress, and setNoRequest clears that flag.
 */
package six;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import model.ISixListener;
import model.SixCurrentModel;

import pages.AbstractView;

public class SixCurrentView extends AbstractView implements ISixListener{
	
	SixCurrentModel sixModel;

	TQApp app;
	
	public SixCurrentView(Activity act){
		
		super(act);

		app = (TQApp)act.getApplicationContext();
	}
	
	public View makeNewView()
	{
		// The model comes from the application and is shared, so each rebuild of the page
		// re-points its listener to this view; requestRace and setNoRequest need makeNewView to
		// have run first.
		sixModel = app.getSixCurrentModel();
		sixModel.setISixListener(this);
		View view = View.inflate(context, R.layout.sixcurrent, null);		
		return view;
	}

	public void requestRace(int r){

		if(!sixModel.isRequest())
			sixModel.requestCurrent();	
	}
	
	public void setNoRequest(){
		sixModel.setIsRequest(false);
	}
	
	/**
	 * Row updates don't apply to this page; only updateValue carries its data.
	 */
	public void updateList(int row, String[] vals){		
	}
	
	public void updateValue(int what, String val){

		// The update is packed into a Message so that the TextView is changed on the thread that
		// created dataHandler, the one that built this view, rather than on the caller's thread.
		Message msg = new Message();	
		Bundle b = new Bundle(); // 存放数据
		msg.what = what;
		b.putString("val", val);
		msg.setData(b);
		dataHandler.sendMessage(msg); // 向Handler发送消息，更新UI
	}
	Handler dataHandler = new Handler() {
		 
		@Override
		public void handleMessage(Message msg) {

			String val = msg.getData().getString("val");
		    int what = msg.what;

		    TextView tv = null;

		    // Codes 0 to 25 and 27 to 30 each select one TextView; code 26 or any other code
		    // leaves tv null, and the value is dropped. Example: updateValue(2, "7") sets
		    // R.id.num1 to 7.
		    if(what==0)
		    	tv = (TextView)activity.findViewById(R.id.date);
		    else if(what==1)
		    	tv = (TextView)activity.findViewById(R.id.draw);
		    else if(what==2)
		    	tv = (TextView)activity.findViewById(R.id.num1);
		    else if(what==3)
		    	tv = (TextView)activity.findViewById(R.id.num2);
		    else if(what==4)
		    	tv = (TextView)activity.findViewById(R.id.num3);
		    else if(what==5)
		    	tv = (TextView)activity.findViewById(R.id.num4);
		    else if(what==6)
		    	tv = (TextView)activity.findViewById(R.id.num5);
		    else if(what==7)
		    	tv = (TextView)activity.findViewById(R.id.num6);
		    else if(what==8)
		    	tv = (TextView)activity.findViewById(R.id.spec);		    	
		    else if(what==9)
		    	tv = (TextView)activity.findViewById(R.id._1st);
		    else if(what==10)
		    	tv = (TextView)activity.findViewById(R.id._2nd);
		    else if(what==11)
		    	tv = (TextView)activity.findViewById(R.id._3rd);
		    else if(what==12)
		    	tv = (TextView)activity.findViewById(R.id._4th);
		    else if(what==13)
		    	tv = (TextView)activity.findViewById(R.id._5th);
		    else if(what==14)
		    	tv = (TextView)activity.findViewById(R.id._6th);
		    else if(what==15)
		    	tv = (TextView)activity.findViewById(R.id._7th);
		    else if(what==16)
		    	tv = (TextView)activity.findViewById(R.id._1st_unit);
		    else if(what==17)
		    	tv = (TextView)activity.findViewById(R.id._2nd_unit);
		    else if(what==18)
		    	tv = (TextView)activity.findViewById(R.id._3rd_unit);
		    else if(what==19)
		    	tv = (TextView)activity.findViewById(R.id._4th_unit);
		    else if(what==20)
		    	tv = (TextView)activity.findViewById(R.id._5th_unit);
		    else if(what==21)
		    	tv = (TextView)activity.findViewById(R.id._6th_unit);
		    else if(what==22)
		    	tv = (TextView)activity.findViewById(R.id._7th_unit);
		    
		    else if(what==23)
		    	tv = (TextView)activity.findViewById(R.id.pool_total);
		    else if(what==24)
		    	tv = (TextView)activity.findViewById(R.id.est_prize);
		    
		    else if(what==27)
		    	tv = (TextView)activity.findViewById(R.id.next_draw);		    
		    else if(what==28)
		    	tv = (TextView)activity.findViewById(R.id.next_date);		    		    		    
		    else if(what==29)
		    	tv = (TextView)activity.findViewById(R.id.next_pool_total);		    
		    else if(what==30)
		    	tv = (TextView)activity.findViewById(R.id.next_est_prize);		    		    
		    
		    else if(what==25)
		    	tv = (TextView)activity.findViewById(R.id.jack);
		    
		    if(tv!=null)
		    	tv.setText(val);
		}
		 
	};
}
