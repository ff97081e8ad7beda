/*
 * Shows a 14-row grid with a fixed left column of row numbers and a horizontally scrollable block
 * of 14 data columns, filled by DoublePassModel through listener callbacks. The model calls
 * updateCell and updateCellColor, which write into the right adapter's strings and the shared
 * gridColors table and raise isRightDataCome. A one-second Timer posts to timerHandler, which
 * redraws both lists on the UI thread only when that flag is set. reInitPage must rebuild the
 * layout, widths and adapters before anything touches the lists, and a shared scroll listener
 * relays the touched list's position through locationHandler so both lists stay aligned.
 */
package pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import java.util.Timer;
import java.util.TimerTask;

import misc.TQMisc;

import model.DoublePassModel;
import model.IDoublePassListener;
import model.IRaceModelListener;

public class DoublePassActivity extends Activity implements IDoublePassListener, IRaceModelListener{
	/**
	 * Row count for both adapters; it must stay at or below 14, because gridColors is sized 14x14
	 * and is indexed by row.
	 */
	public static int ROWS=14;
	TQApp app;
	DoublePassModel doubleModel;
	Button doublepassBt;
	/**
	 * Last row and pixel offset stored by locationHandler; onCreate's delayed message reapplies
	 * them to both lists.
	 */
	int firstVisibleItem;
	int height;
	int lWidth;
	EfficientAdapter left_adapter,right_adapter;
	int width;
	int yToTop;
	ListView left_list=null,right_list=null;
	HorizontalScrollView rightHS=null;
	int rowH=25;
	Timer timer=new Timer();
	/**
	 * Set by the model callbacks and cleared by timerHandler once both lists are refreshed, so
	 * many cell updates inside one second cost a single redraw.
	 */
	boolean isRightDataCome=false;
	boolean ifHeaderDataCome=false;
	/**
	 * Width weights: the left column gets one share and each visible right column gets two.
	 */
	int l_scale=1;
	int r_scale=2;
	int rWidths []=new int[14];
	int[][] gridColors=new int[14][14];
	CharSequence passes[]=new CharSequence[55];
	/**
	 * passIndex is the row picked in the open dialog, and _passIndex is the committed pass; Cancel
	 * copies the committed value back.
	 */
	int passIndex=0;
	int _passIndex=0;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app=(TQApp)getApplicationContext();
    	doubleModel=app.getDoublePassModel();
    	
    	doubleModel.setIDoubleListener(this);
    	doubleModel.setIRaceModelListener(this);
    	// Builds 55 labels from the DOUBLE string plus entries 0..54 of R.array.no, so that array
    	// needs at least 55 items.
    	CharSequence [] nos=getResources().getTextArray(R.array.no);
    	for(int i=1;i<56;i++){
    		passes[i-1]=getResources().getString(R.string.DOUBLE)+nos[i-1];
    	}
    	
    	// The fields are still zero here, so after one second both lists are put at the top; by
    	// then onStart has created them.
    	Message msg=new Message();
        Bundle bundle=new Bundle();
				
		bundle.putInt("row", firstVisibleItem);
		bundle.putInt("y", yToTop);
		
		msg.setData(bundle);
		msg.what=2;
		locationHandler.sendMessageDelayed(msg, 1000);
		
		Message leftMsg=new Message();
        Bundle leftBundle=new Bundle();
        leftBundle.putInt("left", 0);
        leftBundle.putInt("right", 0);
        leftMsg.setData(leftBundle);
        // The task runs on the Timer's own thread, which is why it only posts a message instead of
        // touching views.
        timer.schedule(task, 1000, 1000);
    }
    /**
     * Header ids are looked up by name (db_right_tit_0..13) and get labels 1..14; this must run
     * after computeTitleWidth, whose widths it applies.
     */
    public void initTitle(){
     	int cid=getResources().getIdentifier("db_no_tit", "id", getPackageName());
     	TextView no_tit=(TextView)findViewById(cid);
     	no_tit.getLayoutParams().width=lWidth;
     	for(int i=0;i<14;i++){
     		cid=getResources().getIdentifier("db_right_tit_"+i, "id", getPackageName());
     		TextView tit=(TextView)findViewById(cid);
     		tit.setText(""+(i+1));
     		tit.getLayoutParams().width=rWidths[i];
     		
     	}
    	 
     }
    /**
     * Even rows get white and odd rows get blue_grid2, the same striping that updateCellColor type
     * 0 and the left column in getView use.
     */
    public void initColor(){
    	 for (int i=0;i<gridColors.length;i++){
     		for(int j=0;j<gridColors[i].length;j++){
     			gridColors[i][j]=i%2==0?Color.WHITE:getResources().getColor(R.drawable.blue_grid2);
     		}
     	}
    }
    /**
     * Example in portrait at 480 px wide: rshow 10 gives 20 right shares, the left column gets
     * 480*1/21=22 and the rest 458. Each column is 2*458/20=45, minus adj 2, giving 43. Columns
     * beyond rshow are reached by scrolling rightHS.
     */
    public void computeTitleWidth(){
    	int left_totscales=0;
    	int right_ShowScales=0;
      	DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
      	width = metrics.widthPixels; // width
      	height = metrics.heightPixels; // height
      	int rshow=10;
      	if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) rshow=14;
      	
       	left_totscales+=l_scale;
       	for(int i=0;i<rshow && i<14;i++)right_ShowScales+=r_scale;
       	
       	int leftWidth=width*left_totscales/(left_totscales+right_ShowScales);
       	int rightShowWidth=width-leftWidth;
       	
       	lWidth=leftWidth;
       	int gotRight=0;
       	
       	// The adjustment is 5 at exactly 800 px wide and 2 otherwise.
       	int adj=2;
       	if(width==1024) adj=2;
       	else if(width==800) adj=5;
       	
       	for(int j=0;j<14;j++){
       		rWidths[j]=r_scale*rightShowWidth/right_ShowScales;
       		gotRight+=rWidths[j];
       		rWidths[j]=rWidths[j]-adj;
       	}
      }
    /**
     * The tags "pass" and "set" route clicks through mClickListener; the percent field starts with
     * the model's current value.
     */
    public void loadButtons(){
    	doublepassBt=(Button)findViewById(R.id.double_bt);
    	if(doublepassBt!=null){
    		doublepassBt.setTag("pass");
    		doublepassBt.setOnClickListener(mClickListener);
    		doublepassBt.setText(passes[passIndex].toString());
    	}
    	ImageButton setBt=(ImageButton)findViewById(R.id.set_bt);
    	if(setBt!=null){
    		setBt.setTag("set");
    		setBt.setOnClickListener(mClickListener);
    	}
    	EditText percentInput=(EditText)findViewById(R.id.percent_input);
    	if(percentInput!=null){
    		percentInput.setOnEditorActionListener(mEditorActionListener);
    		int p=doubleModel.getPercent();
    		
    		percentInput.setText("" +p);
    	}
    }
    
    /**
     * setContentView comes first because every later step looks up views in the new layout. Widths
     * must be computed before the adapters inflate rows, since rows read lWidth and rWidths only
     * when they are first created. New adapters start empty, so callers follow this with
     * doubleModel.updateCache().
     */
    public void reInitPage(){
    	 setContentView(R.layout.double1);
    	 initColor();
    	 loadButtons();
    	 computeTitleWidth();
 	    initTitle();
 	    left_list = (ListView) findViewById(R.id.no_items);
 	    right_list = (ListView) findViewById(R.id.data_items);
 	    
 	    left_list.setOnScrollListener(listener);
 	    right_list.setOnScrollListener(listener);
 	    rightHS=(HorizontalScrollView)findViewById(R.id.right_scrollview);
 	    
 	    left_list.setTag("l");
 	    right_list.setTag("r");
 	   
 	    left_list.setVerticalScrollBarEnabled(false);
 	    right_list.setVerticalScrollBarEnabled(false);
 	   
 	    left_adapter = new EfficientAdapter(this,0);
 	    right_adapter = new EfficientAdapter(this,1);
	    left_list.setAdapter(left_adapter);
	    right_list.setAdapter(right_adapter);
 	   
    }
    View.OnClickListener mClickListener = new View.OnClickListener()
    {
		public void onClick(View v) {
			String tag=(String)v.getTag();
			if(tag.equals("pass")){
				showRaceNoChoice();
			}else if(tag.equals("set")){
			    TQApp app=(TQApp)getApplicationContext();

			    // "set" hands over to the app's UI object to show its login screen.
			    app.getIUI().showLogin();
			}
		}
    };
    
    /**
     * Choosing a row only changes passIndex; OK commits it, while Cancel or dismissal restores
     * _passIndex.
     */
    public void showRaceNoChoice(){		
		AlertDialog.Builder spanDlgBuilder = new AlertDialog.Builder(this);
		spanDlgBuilder.setTitle(R.string.SEL_NO);
		
		spanDlgBuilder.setSingleChoiceItems(passes, passIndex,new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int whichButton) {
			passIndex=whichButton;
		}});
		
		spanDlgBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					doublepassBt.setText(passes[passIndex].toString());
					
					// The grid is cleared and a request is made only when the pass really changed
					// and the connection is up; index 0 requests race 1. While offline the label
					// and _passIndex still change, but no data is fetched.
					if(_passIndex!=passIndex){
						_passIndex=passIndex;
	      				if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
	      					clearLastUI();
		      				right_adapter.notifyDataSetChanged();
		      				int race=passIndex+1;
		      				requestRace(race);
						}
	      			}
					
					
				}
			});
		spanDlgBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				passIndex=_passIndex;
			}
			});
		// Back or a tap outside the dialog restores the choice as Cancel does.
		spanDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				passIndex=_passIndex;
			}
			});
		spanDlgBuilder.create().show();
		
	}
    
    TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
    	
        @Override
    	public boolean onEditorAction(TextView edittext, int actionId, KeyEvent event) {
    		// Fires on the Done action or an Enter key event; blank text is ignored. Text that is
    		// not a number makes parseFloat throw, and the catch leaves the model's percent
    		// unchanged. Returning true consumes the action in every case.
    		if(actionId==EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    			String perStr=edittext.getText().toString().trim();
    			if(!perStr.equals("")){
    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	    imm.hideSoftInputFromWindow(edittext.getWindowToken(),0);
    
    				try{
    					float f=Float.parseFloat(perStr);
    					doubleModel.updatePercent(f);
    				}catch(Exception ex){}
    				
    			}
    		} 
    		return true;
    	}
    	
     };
     
     public void updateHeader(int col,String val){}
     
 	
 	/**
 	 * Called by the model with row i and column j, both within 14x14; null is stored as an empty
 	 * string. Views are not touched here: the next timer tick redraws.
 	 */
 	public void updateCell(int i,int j,String val){
 		if(val!=null)right_adapter.arrays[i][j]=val.trim();
		else right_adapter.arrays[i][j]="";
		isRightDataCome=true;
 	}
 	/**
 	 * Type 0 restores the row stripe, 1 marks yellow and 2 red; any other value keeps the old
 	 * colour but still triggers a redraw.
 	 */
 	public void updateCellColor(int i,int j, int colorType){
 		if(colorType==0){
			gridColors[i][j]=i%2==0?Color.WHITE:getResources().getColor(R.drawable.blue_grid2);
		}else if(colorType==1){
			gridColors[i][j]=Color.YELLOW;
		}else if(colorType==2){
			gridColors[i][j]=Color.RED;
		}
		isRightDataCome=true;
 	}
     /**
      * Needs the layout from reInitPage to be loaded, or the lookups return null.
      */
     public void updateHeaderColor(){
    	 LinearLayout headerLayout=(LinearLayout)findViewById(R.id.race_header);
    	 headerLayout.setBackgroundResource(R.drawable.blue_wp);
    	 TextView raceTimeLab=(TextView)findViewById(R.id.racetime_lab);
    	 raceTimeLab.setBackgroundResource(R.drawable.blue_wp);
    	 TextView raceTimeVal=(TextView)findViewById(R.id.racetime_val);
    	 raceTimeVal.setBackgroundResource(R.drawable.blue_wp);
    	 TextView distLab=(TextView)findViewById(R.id.dist_lab);
    	 distLab.setBackgroundResource(R.drawable.blue_wp);
    	 TextView distVal=(TextView)findViewById(R.id.dist_val);
    	 distVal.setBackgroundResource(R.drawable.blue_wp);
    }

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * where adapter notifications are allowed.
	 */
	Handler timerHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
	
		  if(isRightDataCome){
			  left_adapter.notifyDataSetChanged();	
			  right_adapter.notifyDataSetChanged();
			  isRightDataCome=false;
		  }		
		  super.handleMessage(msg);
		}
	};

	TimerTask task = new TimerTask() {
        @Override
        public void run() {
                 Message message = new Message();
              
                 timerHandler.sendMessage(message);
        }
    };
    
    private AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
        
        /**
         * Handler:
         * If any visible ListView is scrolling, (tigger is listView); 
         * now we synchronize the other visible ListView children to tigger's locations.
         */
    	boolean isStoped=true;
    	// Both lists share this listener, so this field holds the tag of whichever list last
    	// changed scroll state.
    	String tiggerListTag="";
    	@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
    		tiggerListTag=(String) view.getTag();
    		int firstVisibleItem=view.getFirstVisiblePosition();
			View v = view.getChildAt(0); 
            int yToTop = (v == null) ? 0 : v.getTop();
            if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
            	isStoped=false;
            }else if(scrollState==SCROLL_STATE_IDLE){
        		isStoped=true;
        	}else if(scrollState==SCROLL_STATE_FLING){
        		isStoped=false;
        	}
            // On a state change, "r" makes the handler align the left list to the right one. "l"
            // uses what -1, which locationHandler only records.
            if(tiggerListTag!=null && !tiggerListTag.equals("")){
        		Message msg=new Message();
        		Bundle bundle=new Bundle();
				bundle.putInt("row", firstVisibleItem);
				bundle.putInt("y", yToTop);
				msg.setData(bundle);
				if(tiggerListTag.equals("l")){
					msg.what=-1;
				}else if(tiggerListTag.equals("p")){
					msg.what=0;
				}else if(tiggerListTag.equals("r")){
					msg.what=1;
				}
				locationHandler.sendMessage(msg);
        	}
        	
        }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			View v = view.getChildAt(0); 
			String tag=null;
           if (tiggerListTag.equals("")) return;
            
              //synchronize the other visible ListView to the first visible item
              int yToTop = (v == null) ? 0: v.getTop();
              tag = (String) view.getTag();

              // Only the list that started the gesture, and only while touch or fling is active,
              // sends positions. The programmatic move of the other list fires its own onScroll,
              // but the tag check stops it echoing back.
              if (tag != null && !isStoped && tag.equals(tiggerListTag)) {
              	Message msg=new Message();
				Bundle bundle=new Bundle();
				bundle.putInt("row", firstVisibleItem);
				bundle.putInt("y", yToTop);
				msg.setData(bundle);
				if(tiggerListTag.equals("l")){
					msg.what=0;
				}else if(tiggerListTag.equals("r")){
					msg.what=1;
				}
				locationHandler.sendMessage(msg);
              }
          
		}
        
    };
  
    /**
     * what 0 moves the right list to the sender's position, 1 moves the left list, and 2 moves
     * both; other values only store row and offset.
     */
    Handler locationHandler=new Handler(){
		
			@Override
			public void handleMessage(Message msg){
				firstVisibleItem=msg.getData().getInt("row");
				yToTop=msg.getData().getInt("y");
				int type=msg.what;
				if(type==0){
					right_list.setSelectionFromTop(firstVisibleItem, yToTop);
				}else if(type==1){
					left_list.setSelectionFromTop(firstVisibleItem, yToTop);
				}else if(type==2){
					left_list.setSelectionFromTop(firstVisibleItem, yToTop);
					right_list.setSelectionFromTop(firstVisibleItem, yToTop);
				}
				super.handleMessage(msg);
			}
		
		};
	/**
	 * Type 0 is the single row-number column, and type 1 is the 14 data columns.
	 */
	private class EfficientAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		String[][] arrays=null;
		int listType=0;
		int COL;
		public EfficientAdapter(Context context,int type){
			mInflater=LayoutInflater.from(context);
			listType=type;
			if(listType==0)COL=1;
			else COL=14;
			
			initStringArrays();
		}
		public int getCount(){
			return ROWS;
		}
		public Object getItem(int position){
			return position;
		}
		
		public long getItemId(int position){
			return position;
		}
		class ViewHolder{
			/**
			 * Sized from the adapter's COL when the holder is created, so one class serves both
			 * column counts.
			 */
			TextView [] cols=new TextView[COL];	
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Widths are applied only when a row view is inflated; recycled rows keep them until
			// reInitPage builds new adapters.
			if(convertView==null){
				holder=new ViewHolder();
				if(listType==0){
					convertView=mInflater.inflate(R.layout.db_item_left, null);				
					holder.cols[0]=(TextView)convertView.findViewById(R.id.no_item);
					holder.cols[0].getLayoutParams().width=lWidth;
				}else if(listType==1){
					convertView=mInflater.inflate(R.layout.db_item_right, null);		
				
					for(int i=0;i<COL;i++){
						int cid=getResources().getIdentifier("right_item_"+i, "id", getPackageName());
						holder.cols[i]=(TextView)convertView.findViewById(cid);
						holder.cols[i].getLayoutParams().width=rWidths[i];
					}
				}
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			if(listType==0){
				for(int i=0;i<COL;i++){ 
	 				if(holder.cols[i]!=null){
	 					holder.cols[i].setText(arrays[position][i]);
	 					
	 					// The left column's stripe is computed from the position, not read from
	 					// gridColors.
	 					holder.cols[i].setBackgroundColor(position%2==0?Color.WHITE:getResources().getColor(R.drawable.blue_grid2));
	 				}
	 			
				}
			}else if(listType==1){
				for(int i=0;i<COL;i++){
	 				if(holder.cols[i]!=null){
	 					holder.cols[i].setText(arrays[position][i]);
	 					holder.cols[i].setBackgroundColor(gridColors[position][i]);
	 				}
				}
			}
			
 			return convertView;
		}
		private void initStringArrays(){
			if(listType==0){
				arrays=new String[ROWS][COL];
				
			}else if(listType==1){
				arrays=new String[ROWS][COL];
			}
			clearLastData();
		}
				
		/**
		 * Data cells become empty, and the left column gets "1".."14" as its row labels.
		 */
		public void clearLastData(){	
			for(int i=0;i<arrays.length;i++)
				for (int j=0;j<arrays[i].length;j++){
					if(listType!=0)arrays[i][j]="";
					else arrays[i][j]=""+(i+1); 
				}
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		// The page is rebuilt on every start, then the model re-sends its cache; a fresh request
		// goes out only when the model is not registered and the connection is up.
		reInitPage();    
		doubleModel.updateCache();   
		if(!doubleModel.isRegistered()){
			if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
				doubleModel.clearLast();
				int race=passIndex+1;
				doubleModel.requestRace(race);
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Rebuilding lets computeTitleWidth switch between 10 and 14 visible columns for the new
		// orientation.
		reInitPage();
		doubleModel.updateCache(); 
	} 
	public void onPageSwitch(){
		if(!doubleModel.isRegistered()){		
			     Message msg=new Message();
			     // The model's last data is cleared even when offline, but a request needs a
			     // connection.
			     doubleModel.clearLast();
				 int race=passIndex+1;			
				if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED)doubleModel.requestRace(race);
				
		}
	}    

	/**
	 * Empties the cells and resets the colours to stripes, then redraws at once instead of waiting
	 * for the timer.
	 */
	public void clearLastUI(){
		right_adapter.clearLastData();
		initColor();
		right_adapter.notifyDataSetChanged();
	}
	public void requestRace(int r){
		doubleModel.clearLast();
		doubleModel.requestRace(r);
	}
	@Override  
	protected void onDestroy(){   
		super.onDestroy();  
		int nPid = android.os.Process.myPid();   
		// Ending the process after destruction also stops the Timer thread, which cancel is never
		// called on.
		android.os.Process.killProcess(nPid); 
	}  
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event)   
	 {   
	    boolean result=false;   
	    // Back only shows a confirmation; returning true consumes the key, so the activity closes
	    // only through OK and finish().
	    if (keyCode == KeyEvent.KEYCODE_BACK)   
	    {       
	      new AlertDialog.Builder(this)
	      .setIcon(R.drawable.alert_dialog_icon)
	      .setTitle(R.string.WARNNING)
	      .setMessage(R.string.SURE_EXIT)
	       .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	             
	        }
	       })
	       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	             DoublePassActivity.this.finish();
	        }
	       })
	       .show();
	       result=true;
	     }else   
	      {   
	         result=super.onKeyDown(keyCode, event);   
	       }       
	       return result;   
	 }
}
