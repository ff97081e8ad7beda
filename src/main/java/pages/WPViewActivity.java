/*
 * Displays a race table as two vertically linked ListViews: a fixed left list with a number and a
 * name column, and a horizontally scrollable right list with eleven columns. The model pushes
 * header values and rows through listener callbacks. Row callbacks write into the adapters' string
 * tables and raise dirty flags, and a one-second timer posts to a handler that refreshes only the
 * flagged lists. Column pixel widths come from screen width and per-column weights each time the
 * layout is rebuilt. Scrolling one list posts its first visible row and pixel offset so the other
 * list follows.
 */
package pages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.jc.R;

import java.util.Timer;
import java.util.TimerTask;

import misc.TQMisc;

import model.IRaceModelListener;
import model.IWPListener;
import model.WPModel;

public class WPViewActivity extends PageActivity  implements IWPListener, IRaceModelListener {
	
	WPModel wpModel;
	/**
	 * Row count of both adapters; updateLeftRow and updateRightRow index the tables by row, so row
	 * must be in 0..ROWS-1.
	 */
	public static int ROWS =14;
	ListView left_list=null;
	ListView right_list=null;
	
	EfficientAdapter left_adapter;
	EfficientAdapter right_adapter;
	HorizontalScrollView rightHS = null;
	
	int width;
    int height;
    
    /**
     * Relative width weights for the left columns and the eleven right columns; computeTitleWidth
     * turns them into lWidths and rWidths, which both the title cells and every row cell use so
     * headers and cells line up.
     */
    int[] lscs = new int[]{2, 8};
    int[] rscs = new int[]{6, 4, 6, 6, 2, 2, 2, 2, 3, 10, 10};
    int[] lWidths = new int[lscs.length];
    int[] rWidths = new int[rscs.length];
    int rowH = 25;
    
    Timer timer = new Timer();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wpModel = app.getWPModel();
        wpModel.setIWPListener(this);
        wpModel.setIRaceModelListener(this);
        
        // Kept zero-based; requests to the model pass raceIndex + 1.
        raceIndex = app.getRace() - 1;
        
        this.reInitPage();
        
        // After one second, message type 2 makes locationHandler move both lists to the stored
        // firstVisibleItem and yToTop.
        Message msg1 = new Message();
		Bundle bundle1 = new Bundle() ;
		bundle1.putInt("row", firstVisibleItem);
		bundle1.putInt("y", yToTop);
		msg1.setData(bundle1);
		msg1.what = 2;
		locationHandler.sendMessageDelayed(msg1, 1000);
		
        Message msg = new Message();
        Bundle bundle = new Bundle() ;
        bundle.putInt("left", 0);
        bundle.putInt("right", 0);
		msg.setData(bundle);
        // First tick after one second, then every second; TimerTask runs on a background thread,
        // so each tick only posts to timerHandler, which touches the adapters on the UI thread.
        timer.schedule(task, 1000, 1000);
    }
    
    /**
     * Widths must be computed before updateTitleWidth and before the adapters inflate rows,
     * because both read lWidths and rWidths; the new adapters start with empty strings, which is
     * why rebuild paths call wpModel.updateCache() afterwards.
     */
    public void reInitPage(){
    	this.setContentView(R.layout.wp);
        this.computeTitleWidth();
        this.updateTitleWidth();
        this.loadButtons();
        
        left_list = (ListView)findViewById(R.id.left_items);
        right_list = (ListView)findViewById(R.id.right_items);	
        
        left_list.setOnScrollListener(listener);
        right_list.setOnScrollListener(listener);
        rightHS = (HorizontalScrollView)this.findViewById(R.id.right_scrollview);
        // The tags tell the shared scroll listener which list the user is moving.
        left_list.setTag("l");
    	right_list.setTag("r");
    	left_list.setVerticalScrollBarEnabled(false);
    	right_list.setVerticalScrollBarEnabled(false);
    	
        left_adapter = new EfficientAdapter(this, 0);
        right_adapter = new EfficientAdapter(this, 1);
        left_list.setAdapter(left_adapter);	 
		right_list.setAdapter(right_adapter);
		
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	// clearLast runs before the request so rows of the previous race are dropped; nothing is
    	// requested while registered or not connected.
    	if(! wpModel.isRegistered() && TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
    		wpModel.clearLast();
            int race = raceIndex + 1;
        	wpModel.requestRace(race);
    	}
    }

    @Override
	public void onPageSwitch() {
		super.onPageSwitch();
		// Detects an orientation change since the page was last shown and rebuilds the layout for
		// it.
		if (lastOrientation != this.getResources().getConfiguration().orientation) {
			lastOrientation = this.getResources().getConfiguration().orientation;
			this.reInitPage();
			wpModel.updateCache();
		}

    	// Triggers when the model is not registered or the app-wide race differs from the shown
    	// one; the old data is cleared even when not connected, but the request is sent only when
    	// connected.
    	if(! wpModel.isRegistered() || app.getRace()-1 != raceIndex){
    		raceIndex = app.getRace() - 1;
    		_raceIndex = raceIndex;
    		Message msg = new Message() ;
			btHandler.sendMessage(msg);
    		wpModel.clearLast();
    		
            int race = raceIndex + 1;
            if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
            	wpModel.requestRace(race);
            }
    	}	
	}
    
    // Called when the device configuration changes
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    lastOrientation = this.getResources().getConfiguration().orientation;
	    this.reInitPage();
	    wpModel.updateCache();
	}
	
	/**
	 * Example, portrait at 480 px: rshow 4, left weights 10, shown right weights 6+4+6+6 = 22,
	 * leftWidth 480*10/32 = 150, rightShowWidth 330; lWidths 30 and 120; rWidths[0] = 90 -
	 * ceil(10/4) = 87, rWidths[4] = 2*330/22 = 30. Columns past rshow use the same scale and
	 * overflow into the HorizontalScrollView.
	 */
	public void computeTitleWidth(){
		int left_totscales = 0;
		int right_ShowScales = 0;
		DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
		int rshow = 4;
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			rshow = 10;
		}
		for(int i=0;i<lscs.length; i++){
			left_totscales = left_totscales + lscs[i];
		}
		for(int i=0;i<rshow && i<rscs.length ; i++){
			right_ShowScales = right_ShowScales + rscs[i];
		}
		
		int leftWidth = width * left_totscales / (left_totscales+right_ShowScales);
		int rightShowWidth = width - leftWidth;
		for(int i=0;i<lscs.length; i++){
			lWidths[i] = lscs[i] * leftWidth / left_totscales;
		}
		for(int i=0;i<rscs.length; i++){
			rWidths[i] = rscs[i] * rightShowWidth / right_ShowScales;
			if(i<rshow){
				rWidths[i] = (int)(rWidths[i]-Math.ceil(10.0/rshow));
			}
		}
	}
	/**
	 * Id order must match the weight arrays, since index i takes lWidths[i] or rWidths[i].
	 */
	public void updateTitleWidth(){
		int[] left_tit_ids = new int[]{R.id.wp_no_tit, R.id.wp_name_tit};
		int[] right_tit_ids = new int[]{R.id.wp_right_tit_col0,R.id.wp_right_tit_col1,R.id.wp_right_tit_col2,R.id.wp_right_tit_col3,R.id.wp_right_tit_col4
				,R.id.wp_right_tit_col5,R.id.wp_right_tit_col6,R.id.wp_right_tit_col7,R.id.wp_right_tit_col8,R.id.wp_right_tit_col9,R.id.wp_right_tit_col10};
		for(int i=0;i<left_tit_ids.length; i++){
			TextView tit = (TextView)this.findViewById(left_tit_ids[i]);
			tit.getLayoutParams().width = lWidths[i];
		}
		for(int i=0;i<right_tit_ids.length; i++){
			TextView tit = (TextView)this.findViewById(right_tit_ids[i]);
			tit.getLayoutParams().width = rWidths[i];
		}
	}
    
    /**
     * Type 0 serves the left list with 2 columns, type 1 the right list with 11; each holds a ROWS
     * x COL string table that the model callbacks write and getView only reads.
     */
    private class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    
	    String[][] arrays = null;
	    int listType = 0;
	    class ViewHolder {
			TextView[] cols;

			public ViewHolder(){
				cols = new TextView[COL];
			}
		}
	    int COL ;
	    public EfficientAdapter(Context context, int type) {
	        mInflater = LayoutInflater.from(context);
	        listType = type;
	        if(listType == 0){
	        	COL = 2;
	        }else {
	        	COL = 11;
	        }
	        initStringArrays();

	    }
	    
	    public int getCount() {
	        return ROWS;	    
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
		public View getView(final int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Widths are applied only when a row is inflated; recycled rows keep theirs, which
	        // stays correct because a rebuild creates new adapters.
	        if (convertView == null) {
				holder = new ViewHolder();
	            if (listType == 0) {
		            convertView = mInflater.inflate(R.layout.wp_item_left, null);
					holder.cols[0] = (TextView) convertView.findViewById(R.id.no_item);
					holder.cols[0].getLayoutParams().width = lWidths[0];
					holder.cols[1] = (TextView) convertView.findViewById(R.id.name_item);
					holder.cols[1].getLayoutParams().width = lWidths[1];
	            } else if(listType == 1){
	            	convertView = mInflater.inflate(R.layout.wp_item_right, null);
	            	int[] idarrays_right = new int[]{R.id.right_item_col0,R.id.right_item_col1,R.id.right_item_col2,R.id.right_item_col3,R.id.right_item_col4
	        				,R.id.right_item_col5,R.id.right_item_col6,R.id.right_item_col7,R.id.right_item_col8,R.id.right_item_col9,R.id.right_item_col10};
	            	
	            	for(int i=0; i<COL; i++){
	            		holder.cols[i] = (TextView) convertView.findViewById(idarrays_right[i]);
	            		int height = holder.cols[i].getLayoutParams().height;
	            		holder.cols[i].getLayoutParams().width = rWidths[i];
	            	}

	            }
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        // Even rows get a white background, odd rows blue_grid2.
	        for(int i=0; i<COL; i++){
	        	if (holder.cols[i] != null) {
		            holder.cols[i].setText(arrays[position][i]);
		            holder.cols[i].setBackgroundColor((position%2==0)?getResources().getColor(R.drawable.white):getResources().getColor(R.drawable.blue_grid2));
	        	}
	        }

	        return convertView;
	    }
	    
	    /**
	     * Every cell starts as an empty string so setText never receives null before data arrives.
	     */
	    private void initStringArrays() {
	    	if(listType==0){
	    		arrays = new String[ROWS][COL];
	    	}else if(listType==1){
	    		arrays = new String[ROWS][COL];
	    	}
	    	for (int i=0; i<arrays.length; i++) {
	    		for (int j=0; j<arrays[i].length; j++) {
	        		arrays[i][j] = "";
	        	}
		    }

	    }
	    public void clearLastData(){
	    	for (int i=0; i<arrays.length; i++) {
	    		for (int j=0; j<arrays[i].length; j++) {
	    			// In the left table the number column is kept; every other cell is blanked.
	    			if(!(listType==0&&j==0)){
	    				arrays[i][j] = "";
	    			}
	        	}
		    }

	    }
	    
	}
    
    TimerTask task = new TimerTask() {
		@Override
        public void run() {
           Message message = new Message(); 
           timerHandler.sendMessage(message);
        }
    };
	
	/**
	 * Coalesces updates: any number of row writes within one second cause at most one
	 * notifyDataSetChanged per list.
	 */
	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(isLeftDataCome){
				left_adapter.notifyDataSetChanged();
				isLeftDataCome = false;
			}
			if(isRightDataCome){
				right_adapter.notifyDataSetChanged();
				isRightDataCome = false;
			}
		    super.handleMessage(msg);
		}
	};
	
	
	/**
	 * what matches the col passed to updateHeader: 0 race time, 1 distance; other values change
	 * nothing.
	 */
	Handler headHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==0){//racetime
				TextView v = (TextView)findViewById(R.id.racetime_val);
				v.setText(msg.getData().getString("val"));
			}else if(msg.what==1){//distance
				TextView v = (TextView)findViewById(R.id.dist_val);
				v.setText(msg.getData().getString("val"));
			}
		}
	};
	
	
	/**
	 * Shared by both lists: it records which list the user started moving and whether it is still
	 * moving, and forwards positions only from that list, so the programmatic scroll of the other
	 * list is not echoed back.
	 */
	private AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener(){
		boolean isStoped = true;
		String tiggerListTag = "";
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			tiggerListTag = (String)view.getTag();
			
			int firstVisibleItem = view.getFirstVisiblePosition();
			View v=view.getChildAt(0);
			int yToTop = (v == null) ? 0 : v.getTop();
			
			if(scrollState==SCROLL_STATE_FLING){
				isStoped = false;
			}else if(scrollState==SCROLL_STATE_IDLE){
				isStoped = true;
			}else if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
				isStoped = false;
			}
			
			if (tiggerListTag==null || tiggerListTag.equals("")) return;
			Message msg = new Message();
			Bundle bundle = new Bundle() ;
			
			bundle.putInt("row", firstVisibleItem);
			bundle.putInt("y", yToTop);
			msg.setData(bundle);
			
			// Left posts -1, which matches no branch in locationHandler, so only the stored
			// position is updated; right posts 1, which moves the left list.
			if(tiggerListTag.equals("l")){
				msg.what = -1;
			}else if(tiggerListTag.equals("p")){
				msg.what = 0;
			}else if(tiggerListTag.equals("r")){
				msg.what = 1;
			}
			locationHandler.sendMessage(msg);
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			View v=view.getChildAt(0);
			int yToTop;
			String tag;
			// Until a first scroll-state change, the tag is empty and layout-driven onScroll calls
			// are ignored.
			if (tiggerListTag.equals("")) return;
			if(v == null){
				yToTop = 0;
			}else{
				yToTop = v.getTop();
			}
			tag = (String)view.getTag();
			// Only the list the user moved, while in touch scroll or fling, drives the other.
			if (tag==null || isStoped || !tag.equals(tiggerListTag)) return;
				
				Message msg = new Message();
				Bundle bundle = new Bundle() ;
				bundle.putInt("row", firstVisibleItem);
				bundle.putInt("y", yToTop);
				msg.setData(bundle);
				// A left scroll sends 0, which moves the right list; a right scroll sends 1, which
				// moves the left list.
				if(tiggerListTag.equals("l")){
					msg.what = 0;
				}else if(tiggerListTag.equals("r")){
					msg.what = 1;
				}
				locationHandler.sendMessage(msg);
		}
	};
	 
	
	/**
	 * Last synced position, written by every locationHandler message and read by onCreate's
	 * delayed restore.
	 */
	int firstVisibleItem = 0;
	int yToTop = 0;
	Handler locationHandler = new Handler() {
		public void handleMessage(Message msg) {
			firstVisibleItem = msg.getData().getInt("row");
			yToTop = msg.getData().getInt("y");
			int type = msg.what;
		
			// yToTop is the top of the first visible child, negative when partly scrolled off: row
			// 3 at -12 shows row 3 with 12 px hidden in the other list.
			if(type == 0){
				 right_list.setSelectionFromTop(firstVisibleItem, yToTop);
			}else if(type == 1){
				 left_list.setSelectionFromTop(firstVisibleItem, yToTop);
			}else if(type == 2){
				 left_list.setSelectionFromTop(firstVisibleItem, yToTop);
				 right_list.setSelectionFromTop(firstVisibleItem, yToTop);
				
			}
		    super.handleMessage(msg);
		}
	};
    
	 /**
	  * Set by the model callbacks and clearLastUI, cleared by timerHandler after repainting.
	  */
	 boolean isLeftDataCome = false;
	 boolean isRightDataCome = false;
	 boolean ifHeaderDataCome = false;
	
	/**
	 * Setting both flags makes the next timer tick repaint the blanked tables.
	 */
	public void clearLastUI(){	
		left_adapter.clearLastData();
		right_adapter.clearLastData();
		isLeftDataCome = true;
		isRightDataCome = true;
	}

	/**
	 * Posts to headHandler so the TextViews are changed on the thread that created the handler.
	 */
	@Override
	public void updateHeader(int col, String val) {
		Message msg = new Message();
		msg.what = col;
		Bundle bundle = new Bundle() ;
		bundle.putString("val", val);
		msg.setData(bundle);
		headHandler.sendMessage(msg);
	}

	/**
	 * vals[0] is the name; the number column shows row+1 only when a name is present, e.g. row 0
	 * with a name shows "1". The write is direct; it appears at the next timer tick.
	 */
	@Override
	public void updateLeftRow(int row, String[] vals) {
		
		
		left_adapter.arrays[row][1] = vals[0];
		if(vals[0]==null||vals[0].equals("")){
			left_adapter.arrays[row][0] = "";
		}else{
			left_adapter.arrays[row][0] = row+1+"";
		}
		isLeftDataCome = true;
	}

	/**
	 * vals is offset by one: vals[1] fills column 0 and vals[11] column 10. In columns 9 and 10 a
	 * "0" is shown blank, null becomes "", and a short vals leaves the remaining columns
	 * unchanged.
	 */
	@Override
	public void updateRightRow(int row, String[] vals) {	
		
		for(int i=0; i<right_adapter.arrays[row].length; i++){		
			if(i+1>=vals.length){break;}
			if(vals[i+1]!=null){
				if(i>=9&&vals[i+1].trim().equals("0")){
					right_adapter.arrays[row][i] = "";
				}else{
					right_adapter.arrays[row][i] = vals[i+1].trim();
				}
			}else{
				right_adapter.arrays[row][i] = "";
			}
		}
		isRightDataCome = true;
	}

	public void updateHeaderColor() {
		LinearLayout header = (LinearLayout)findViewById(R.id.race_header);
		header.setBackgroundResource(R.drawable.blue_wp);
		TextView l = (TextView)findViewById(R.id.racetime_lab);
		l.setBackgroundResource(R.drawable.blue_wp);
		 l = (TextView)findViewById(R.id.racetime_val);
		l.setBackgroundResource(R.drawable.blue_wp);
		 l = (TextView)findViewById(R.id.dist_lab);
		l.setBackgroundResource(R.drawable.blue_wp);
		 l = (TextView)findViewById(R.id.dist_val);
		l.setBackgroundResource(R.drawable.blue_wp);
		
	}
	
    /**
     * Cancelling stops the ticks that would otherwise keep posting to timerHandler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

	/**
	 * Clears the previous race before requesting race r.
	 */
	@Override
	public void requestRace(int r) {

		wpModel.clearLast();
		wpModel.requestRace(r);
	}
}
