/*
 * Shows a 14-row odds table as two side-by-side lists: a fixed left column of row numbers and a
 * six-column right grid inside a horizontal scroller. The DoubleWinModel calls back into the
 * activity, which writes values and highlight colours into the right adapter's arrays and
 * `gridColors`. A one-second timer then redraws both lists once data has arrived. Scroll events
 * from either list are relayed through `locationHandler` so the other list follows. Dialogs pick
 * the race (`passes`) and the type (`types`), and both lead to a fresh `requestRace` on the model.
 * `onCreate` must fill those label arrays before `onStart` runs `reInitPage`, because
 * `loadButtons` reads them.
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

import model.DoubleWinModel;
import model.IDoubleWinListener;
import model.IRaceModelListener;

public class DoubleWinActivity extends Activity implements IDoubleWinListener ,IRaceModelListener{ 
	
	/**
	 * Row count for both adapters; it matches the 14 rows of `gridColors`.
	 */
	public static int ROWS = 14;//主列表的数据元素数
	TQApp                    app;
	DoubleWinModel           doubleWinModel;

	EfficientAdapter    left_adapter,right_adapter ;
	ListView left_list = null;
	ListView right_list = null;
	HorizontalScrollView rightHS = null;
	Button doublepassBt,doubleTypeBt;
	
	int rowH = 25;
	int width,lWidth,height;
	
	/**
	 * Runs `task` on its own background thread; the task only posts a message, so list redraws
	 * happen on the main thread.
	 */
	Timer timer = new Timer();
	
	/**
	 * Set by every model data or highlight callback and read by `timerHandler` to decide whether
	 * to redraw.
	 */
	boolean isDataCome = false;
	boolean ifHeaderDataCome = false;//头条数据块是否已经到达
	int l_scale = 1;
	int r_scale = 3;
	/**
	 * Pixel width of each of the six right-hand columns, filled by `computeTitleWidth` and applied
	 * to both the titles and the grid cells.
	 */
	int[] rWidths = new int[6];
	/**
	 * Text colour per cell of the right grid, indexed [row][column]; columns 0-2 take the left
	 * half of the model's data and columns 3-5 the right half.
	 */
	int[][] gridColors = new int[14][6];
	
	public DoubleWinActivity(){
		
	}
	
	/**
	 * Wires this activity into the model as listener, builds the race and type labels, and starts
	 * the delayed alignment and the refresh timer. Layout and adapters are created later in
	 * `onStart`.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		app = ((TQApp)getApplicationContext());
		doubleWinModel = app.getDoubleWinModel();     
        doubleWinModel.setIDoubleWinListener(this);
        doubleWinModel.setIRaceModelListener(this);
        CharSequence[] nos = this.getResources().getTextArray(R.array.no);
        // Fills `passes[0..54]` from the first 55 entries of the `no` array, so that array needs
        // at least 55 items; entry 0 stands for race 1.
        for(int i = 1 ; i < 56; i ++){
        	passes[i-1] = this.getResources().getString(R.string.NUM)+ nos[i-1] + this.getResources()
			.getString(R.string.HORSE_KOU) + this.getResources()
			.getString(R.string.DOUBLE);
        }
        types[0] = this.getResources().getString(R.string.HORSE_1ST);
    	types[1] = this.getResources().getString(R.string.HORSE_2ND);
    	types[2] = this.getResources().getString(R.string.HORSE_3RD);
    	types[3] = this.getResources().getString(R.string.HORSE_4TH);
    	
    	// After one second, a type-2 message moves both lists to the saved row and offset. Those
    	// are still 0 at this point, so both lists scroll to the top.
    	Message msg = new Message();
	    Bundle bundle = new Bundle() ;
	    
	    bundle.putInt("row", firstVisibleItem);
		bundle.putInt("y", yToTop);
		msg.setData(bundle);
		msg.what = 2;
		locationHandler.sendMessageDelayed(msg, 1000);
		Message msg1 = new Message();
	    Bundle bundle1 = new Bundle() ;
	    
	    bundle1.putInt("left", 0);
		bundle1.putInt("right", 0);
		msg1.setData(bundle1);
		// First tick after one second, then one tick every second.
		timer.schedule(task, 1000, 1000);
        
	}
   
	/**
	 * Gives the number title the left column width and each of the six right titles its computed
	 * width, so the headers line up with the grid cells. It needs `computeTitleWidth` to run
	 * first.
	 */
	public void initTitle() {
		int cid = getResources().getIdentifier("dw_no_tit",
				 "id", getPackageName());
		TextView no_tit = (TextView) findViewById(cid);
		no_tit.getLayoutParams().width = lWidth;
		int leftW = 0,rightW = 0;
		for(int i = 0 ; i < 6; i ++){
			cid = getResources().getIdentifier("dw_right_tit_"+ i,
					"id", getPackageName());
			TextView tit = (TextView) findViewById(cid);
			tit.getLayoutParams().width = rWidths[i];
			if(i < 3){
				leftW += rWidths[i];
			}else{
				rightW += rWidths[i];
			}
		}
		
	}

	/**
	 * Resets every cell colour to black, which clears all red highlights.
	 */
	public void initColor() {
		for(int i = 0 ; i < gridColors.length; i ++){
			for(int j = 0 ; j < gridColors[i].length; j ++){
				gridColors[i][j] = Color.BLACK;
			}
		}
	}
	
	
	
	
	
	/**
	 * Left column is 60 scaled-density units wide, and the rest of the screen is split six ways
	 * minus an adjustment. For example, at width 800 and scaledDensity 1.5, the left column is 90,
	 * the remaining 710 divided by 6 gives 118, and subtracting adj 5 leaves 113 per column.
	 */
	public void computeTitleWidth() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		int leftWidth = (int) (60 * dm.scaledDensity);
		int rightShowWidth = width - leftWidth;
		int w;
		
	    lWidth = leftWidth;
	    
	    int adj = 2;
	    
		// Adjustment depends on the exact pixel width; any width not listed keeps the default of
		// 2.
		if(width == 1024){
			adj = 2;
		}else if(width == 800){
			adj = 5;
		}else if(width == 1280){
			adj = 10;
		}
		
		
		// All six columns get the same width.
		for(int j = 0; j < 6;j ++){
			w = (rightShowWidth / 6) - adj;
			rWidths[j] = w;
		}
		
	}
	

	/**
	 * Binds the buttons and the percent field to the shared listeners by tag, and shows the
	 * current race, type and percent. Each view is looked up with a null check, so the layout may
	 * leave any of them out.
	 */
	public void loadButtons(){
		
		doublepassBt = (Button)findViewById(R.id.double_bt);
		if (doublepassBt != null) {
			doublepassBt.setTag("pass");
			doublepassBt.setOnClickListener(mClickListener);
			doublepassBt.setText(passes[_passIndex].toString());
		}
		doubleTypeBt = (Button)findViewById(R.id.double_type_bt);
		if (doubleTypeBt != null) {
			doubleTypeBt.setTag("type");
			doubleTypeBt.setOnClickListener(mClickListener);
			// Model type is 1-based while `types` is 0-based, so type 1 maps to index 0. Both the
			// pending and committed indexes start from it.
			_typeIndex = doubleWinModel.getType() - 1;
			typeIndex = _typeIndex;
			doubleTypeBt.setText(types[_typeIndex].toString());
			
			TextView name = (TextView) findViewById(R.id.head_name);
			if(name != null){
				name.setText(types[_typeIndex].toString());
			}
		}
		
		ImageButton setBt = (ImageButton)findViewById(R.id.set_bt);
		if (setBt != null) {
			setBt.setTag("set");
			setBt.setOnClickListener(mClickListener);
		}
		// Edits to this field go to the model through `mEditorActionListener`.
		EditText percentInput = (EditText)findViewById(R.id.percent_input);
		if (percentInput != null) {
			percentInput.setOnEditorActionListener(mEditorActionListener);
			int p = doubleWinModel.getPercent();
			percentInput.setText(""+p);
		}
		
	}
	/**
	 * Rebuilds the whole page from the layout. Widths are computed before `initTitle` and before
	 * the adapters exist, because both read `lWidth` and `rWidths`. The new adapters start with
	 * empty right data, so the callers invoke `updateCache` right after this.
	 */
	public void reInitPage(){	
		    //初始化数据元素颜色值
		    initColor();
		    setContentView(R.layout.double_win);
		    //重新加载按钮
		    loadButtons();
		    //计算分项的宽度
		    computeTitleWidth();
		    //调整标题
		    initTitle();
			//注册点击和监控事件
		    left_list = (ListView) findViewById(R.id.no_items);
			right_list = (ListView) findViewById(R.id.data_items);
			// The same listener serves both lists and tells them apart by the "l" and "r" tags set
			// below.
			left_list.setOnScrollListener(listener);
			right_list.setOnScrollListener(listener);

			rightHS = (HorizontalScrollView) findViewById(R.id.right_scrollview);
			
			//最主要的数据列表
			left_list.setTag("l");
			right_list.setTag("r");
			
			left_list.setVerticalScrollBarEnabled(false);
			right_list.setVerticalScrollBarEnabled(false);
			
			// Adapter type 0 is the single number column and type 1 is the six-column data grid.
			left_adapter = new EfficientAdapter(this,0);
			right_adapter = new EfficientAdapter(this,1);
			
			left_list.setAdapter(left_adapter);
			right_list.setAdapter(right_adapter);
			
	}

/*
* 被选内容更新
*/
	CharSequence [] passes = new CharSequence[55];
	/**
	 * Labels for the four types, indexed by type minus one.
	 */
	CharSequence [] types = new CharSequence[4];
 	/**
 	 * Each plain index holds the row picked in an open dialog, and each underscored index holds
 	 * the committed choice. OK copies plain to underscored, while Cancel or dismiss copies back.
 	 */
 	int passIndex = 0,_passIndex = 0,typeIndex = 0,_typeIndex = 0;
	
	/**
	 * Type picker dialog. Choosing the same type again only relabels the button, and a new type is
	 * applied only while logged on.
	 */
	public void switchPassWinTypeChoice(){
		AlertDialog.Builder spanDlgBuilder = new AlertDialog.Builder(this);
		spanDlgBuilder.setTitle(R.string.SEL_NO);
		spanDlgBuilder.setSingleChoiceItems(types, typeIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				typeIndex = whichButton;
			}
		})
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				doubleTypeBt.setText(types[typeIndex].toString());
				if(_typeIndex != typeIndex){
					_typeIndex = typeIndex;
					if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
						//注销之前的类型
						clearLastUI();
						right_adapter.notifyDataSetChanged();
						// Indexes are 0-based and model types 1-based, so index 2 sends type 3.
						switchPassWin(_typeIndex+1);
					}
				}
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
		 	public void onClick(DialogInterface dialog, int whichButton) {
		 		typeIndex = _typeIndex;
		    }
		})
		// Back or a tap outside the dialog restores the choice as Cancel does.
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		 		typeIndex = _typeIndex;
		    }
		})
		 .create().show();
	}
	
	/**
	 * Race picker over the 55 `passes` labels. It follows the same pending/committed pattern as
	 * the type dialog, and a changed race is requested only while logged on.
	 */
	public void showRaceNoChoice(){
		
		AlertDialog.Builder spanDlgBuilder = new AlertDialog.Builder(this);
		spanDlgBuilder.setTitle(R.string.SEL_NO);
		spanDlgBuilder.setSingleChoiceItems(passes, passIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				passIndex = whichButton;
			}
		})
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				doublepassBt.setText(passes[passIndex].toString());				
				if(_passIndex != passIndex){
					_passIndex = passIndex;
					if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
						//注销之前的类型
						clearLastUI();
						right_adapter.notifyDataSetChanged();
						// Race numbers are 1-based, so list index 0 requests race 1.
						int race = _passIndex + 1;
						requestRace(race);
					}
				}
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
		 	public void onClick(DialogInterface dialog, int whichButton) {
		 		passIndex = _passIndex;		 		
		    }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		 		passIndex = _passIndex;
		    }
		})
		 .create().show();
	
	}
	
	/**
	 * Acts only when the type differs from the model's current one. It clears the old data,
	 * switches the type, relabels the header and re-requests the current race under the new type.
	 */
	public void switchPassWin(int type){
		if(type != doubleWinModel.getType()){
			doubleWinModel.clearLast();
			doubleWinModel.setType(type);
			TextView name = (TextView) findViewById(R.id.head_name);
			if(name != null){
				name.setText(types[type - 1].toString());
			}
			int race = _passIndex + 1;
			doubleWinModel.requestRace(race);
		}
	}
	
	/**
	 * Rebuilds the page and refreshes cached data each time the activity becomes visible. It
	 * requests the selected race only if the model is not already registered and the app is logged
	 * on.
	 */
	public void onStart(){
		super.onStart();
		reInitPage();//重新初始化页面信息，包括相关的信息加载
	    doubleWinModel.updateCache();//刷新缓存数据
		//开始注册数据
		if(!doubleWinModel.isRegistered()){
			if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
				doubleWinModel.clearLast();
				int race = _passIndex + 1;
				doubleWinModel.requestRace(race);
	        }
		}		
	}
	
	/**
	 * Rebuilds the layout for the new configuration, which recomputes the column widths from the
	 * new screen width.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    reInitPage();
	    doubleWinModel.updateCache();//刷新缓存数据
	}
	
	/**
	 * Re-requests the selected race when the model is unregistered, clearing the previous data
	 * first. The request is sent only while logged on.
	 */
	public void onPageSwitch(){
		if(!doubleWinModel.isRegistered()){
			Message msg1 = new Message();
			doubleWinModel.clearLast();
			int race = _passIndex + 1;
			if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
				doubleWinModel.requestRace(race);
	        }
		}
	}
	
	/**
	 * Empties the right grid and resets the highlights; the number column keeps its labels.
	 */
	public void clearLastUI(){
    	right_adapter.clearLastData();
		initColor();
        right_adapter.notifyDataSetChanged();
	}
	

	//监听玩赛局以后，传递对象体以后的响应事件
	@Override
	public void updateHeader(int col, String val) {
	}
	
	/**
	 * Hands the name to `nameHandler`, so the text view is changed on the main thread. Index 0
	 * sets the `win_match` label and 1 sets `win_now`; any other index is ignored.
	 */
	public void updateName(int i,String name){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.what = i;
		bundle.putString("name", name);
		msg.setData(bundle);
		nameHandler.sendMessage(msg);
	}

	/**
	 * Writes column j of the grid row as given; only the row index is range-checked.
	 */
	@Override
	public void updateLeftDouble(int i, int j, String val) {
		if(i < right_adapter.arrays.length){
			right_adapter.arrays[i][j] = val.trim();
		}
		isDataCome = true;
	}
	
	@Override
	public void updateRightDouble(int i, int j, String val) {
		// The right half is shifted by three columns, so j=1 is stored in column 4. Any write past
		// column 5 is dropped.
		if(i < right_adapter.arrays.length){
			if(j + 3 < right_adapter.arrays[i].length){
				right_adapter.arrays[i][j +3] = val.trim();
			}
		}
		isDataCome = true;		        
	}

	/**
	 * Red marks a highlighted cell and black a plain one, in the left half of `gridColors`.
	 */
	@Override
	public void updateLeftHighLight(int i, int j, boolean isHi) {
		if(isHi){	
			gridColors[i][j] = Color.RED;
		}else{
			gridColors[i][j] = Color.BLACK;
		}
		isDataCome = true;
	}
	
	/**
	 * Same three-column shift as `updateRightDouble`, with both indexes range-checked.
	 */
	@Override
	public void updateRightHighLight(int i, int j, boolean isHi) {
		if(i < gridColors.length){
			if(j + 3 < gridColors[i].length){
				if(isHi){
					gridColors[i][j + 3] = Color.RED;
				}else{
					gridColors[i][j + 3] = Color.BLACK;
				}
			}
		}
		isDataCome = true;		
	}
	
	/**
	 * Switches the race header and its time and distance labels to the red background.
	 */
	public void updateHeaderColor(){
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.race_header);
		headerLayout.setBackgroundResource(R.drawable.red_dw_back);
		
		TextView raceTimeLab = (TextView) findViewById(R.id.racetime_lab);
		raceTimeLab.setBackgroundResource(R.drawable.red_dw_back);
		
		TextView raceTimeVal = (TextView) findViewById(R.id.racetime_val);
		raceTimeVal.setBackgroundResource(R.drawable.red_dw_back);
		
		TextView distLab = (TextView) findViewById(R.id.dist_lab);
		distLab.setBackgroundResource(R.drawable.red_dw_back);
		
		TextView distVal = (TextView) findViewById(R.id.dist_val);
		distVal.setBackgroundResource(R.drawable.red_dw_back);
		
	}
	
	/**
	 * Runs on the main thread for every timer tick and redraws both lists once any data has
	 * arrived.
	 */
	Handler timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(isDataCome) {
					left_adapter.notifyDataSetChanged();
					right_adapter.notifyDataSetChanged();
				}
	
				super.handleMessage(msg);
			}
	};
	
	/**
	 * Timer threads must not touch views, so this task only posts an empty message.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			timerHandler.sendMessage(message);
	    }
	};
	
	/**
	 * Applies names sent by `updateName` on the main thread.
	 */
	Handler nameHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				TextView name1 = (TextView) findViewById(R.id.win_match);
				String txt = msg.getData().getString("name");
				name1.setText(txt);
			}else if(msg.what == 1){
				TextView name2 = (TextView) findViewById(R.id.win_now);
				String txt = msg.getData().getString("name");
				name2.setText(txt);
			}
			
		}
	};
	
	//记录左侧表格当前的visible的行
	int firstVisibleItem = 0;
	
	//记录左侧表格当前的visible的行所处的屏幕位置
	int yToTop = 0;
	
	/**
	 * Keeps the two lists vertically aligned. The list the user last touched becomes the leader,
	 * and its scroll position is sent to `locationHandler` to move the other list.
	 */
	private AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
		
		//是否滚动停止
		boolean isStoped = true;
		String tiggerListTag = "";
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Records which list started the gesture. Its tag is later compared in `onScroll`, so
			// the follower's own scroll events, whose tag differs, are not sent back and cannot
			// loop.
			tiggerListTag = (String) view.getTag();
			
			int firstVisibleItem = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			int yToTop = (v == null) ? 0 : v.getTop();
		
			
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				isStoped = false;
			}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				isStoped = true;
			}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				isStoped = false;
			}
			
			// Views without a tag give no direction to sync in, so nothing is sent for them.
			if(tiggerListTag  == null || tiggerListTag.equals("")) return;
			
				Message msg = new Message();
				Bundle bundle = new Bundle() ;
				bundle.putInt("row", firstVisibleItem);
				bundle.putInt("y", yToTop);
				msg.setData(bundle);
				
				// what -1 (left) only stores the position in the handler, what 1 (right) moves the
				// left list, and what 0 moves the right list.
				if(tiggerListTag.equals("l")){
					msg.what = -1;
				}else if(tiggerListTag.equals("p")){
					msg.what = 0;
				}else if(tiggerListTag.equals("r")){
					msg.what = 1;
				}
				
				locationHandler.sendMessage(msg);
		}
		
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			View v = view.getChildAt(0);
			
			// Before any touch the leader tag is still empty, so scrolls caused by layout or by
			// `setSelectionFromTop` are not relayed.
			if(tiggerListTag.equals("")) return;
			int yToTop = (v == null) ? 0 : v.getTop();
			String tag = (String) view.getTag();
			// Nothing is relayed once scrolling is idle; only touch-drag and fling moves are
			// mirrored.
			if(tag == null || isStoped) return;
			
			// Relays only the leader's scrolls: a left-list move (0) drags the right list, and a
			// right-list move (1) drags the left list.
			if(tag.equals(tiggerListTag)){
				Message msg = new Message();
				Bundle bundle = new Bundle() ;
				bundle.putInt("row", firstVisibleItem);
				bundle.putInt("y", yToTop);
				msg.setData(bundle);
				if(tiggerListTag.equals("l")){
					msg.what = 0;
				}else if(tiggerListTag .equals("r")){
					msg.what = 1;
				}
				
				locationHandler.sendMessage(msg);
			}
				
		}
		
	};
	
	/**
	 * Saves the relayed row and pixel offset in the activity fields, then positions the follower
	 * list at exactly that row and offset.
	 */
	Handler locationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	firstVisibleItem = msg.getData().getInt("row");
    		yToTop = msg.getData().getInt("y");
    		int type = msg.what;
    		if(type == 0){
    			right_list.setSelectionFromTop(firstVisibleItem,yToTop);
    		}else if(type == 1){
    			left_list.setSelectionFromTop(firstVisibleItem,yToTop);
    		}else if(type == 2){
    			// Type 2, posted once from `onCreate`, aligns both lists at once.
    			left_list.setSelectionFromTop(firstVisibleItem,yToTop);
    			right_list.setSelectionFromTop(firstVisibleItem,yToTop);
    		}
    		
            super.handleMessage(msg);
        }
	};
	
	/**
	 * Drops the previous race's model data before asking for the new one.
	 */
	public void requestRace(int r) {
		doubleWinModel.clearLast();
		doubleWinModel.requestRace(r);
	}
	
	/**
	 * After the activity is destroyed, the whole app process is ended, which also stops the
	 * refresh timer thread.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		int nPid = android.os.Process.myPid(); 
		
        android.os.Process.killProcess(nPid);
	}
	
	
	/**
	 * Back asks for confirmation instead of leaving at once. Returning true consumes the key, and
	 * only OK calls `finish`.
	 */
	@Override 
	public boolean onKeyDown(final int keyCode, final KeyEvent event) { 
		boolean result =false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	new AlertDialog.Builder(DoubleWinActivity.this)
        	.setIcon(R.drawable.alert_dialog_icon)
    		.setTitle(R.string.WARNNING)
    		.setMessage(R.string.SURE_EXIT)
    		.setNegativeButton(R.string.CANCEL,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// no operation
    				}
    			})
    		.setPositiveButton(R.string.OK,
    			new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,
    					int whichButton) {
    				DoubleWinActivity.this.finish();
    			}
    		 }).show();
    		result = true;
        }else{
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
	}
	

	

	/**
	 * Applies the percent on Done or Enter. Blank text is ignored, and text that is not a number
	 * is parsed inside the try, so the model keeps its old percent.
	 */
	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener(){
		public boolean onEditorAction(TextView edittext, int actionId, KeyEvent event) {
			if( actionId == EditorInfo.IME_ACTION_DONE ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
				String perStr =	edittext.getText().toString().trim();
				// The keyboard is hidden only when there is text to apply.
				if(!perStr.equals("")){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					try {
						float f = Float.parseFloat(perStr);
						doubleWinModel.updatePercent(f);
					} catch (Exception e) {
						//ignore exception
					}
				}
			}
			// Always consumes the action, so the editor does not run its default handling.
			return true;
		}
	};
	
	/**
	 * Dispatches by the tag `loadButtons` gave each button: "pass" opens the race picker, "type"
	 * the type picker and "set" the login screen.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			String tag = (String) v.getTag();
	      	if(tag.equals("pass")){
	      		showRaceNoChoice();
	      	}else if(tag.equals("set")){
	      		TQApp app = (TQApp)(DoubleWinActivity.this.getApplicationContext());
	      		app.getIUI().showLogin();
	      	}else if(tag.equals("type")){
	      		switchPassWinTypeChoice();
	      	}
		}
	};
	
	
	
	/**
	 * List adapter with a fixed ROWS rows, backed by the string table `arrays` of ROWS by COL.
	 */
	private class EfficientAdapter extends BaseAdapter {    
		 private LayoutInflater mInflater;    
		 String[][] arrays;
		 int COL;
		 int listType = 0;
	     public EfficientAdapter(Context context,int type) {
	    	arrays = null;
	        mInflater = LayoutInflater.from(context);
	        listType = type;
	        // One column for the number list and six for the data grid; COL is set before any
	        // ViewHolder is made, because the holder sizes its array from it.
	        if(listType == 0){
	        	COL = 1;
	        }else{
	        	COL = 6;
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

		/**
		 * Finds and sizes each row's cells once per new row view and keeps them in a ViewHolder on
		 * the view's tag. Recycled rows then only rebind text and, in the grid, the colour from
		 * `gridColors[position]`.
		 */
		public View getView(int position, View convertView, ViewGroup parent){    		
			ViewHolder holder;    
			int cid;
			if (convertView == null) {    
				holder = new ViewHolder();
				if(listType == 0){
					 convertView = mInflater.inflate(R.layout.dw_item_left, null);    
					 //每列赋值
					 holder.cols[0] = (TextView)convertView.findViewById(R.id.no_item);
					 holder.cols[0].getLayoutParams().width = lWidth;
					 holder.cols[0].setBackgroundColor(Color.WHITE);		
				}else if(listType == 1){
					 convertView = mInflater.inflate(R.layout.dw_item_right, null);    
					 //每列赋值
					 for( int i = 0 ; i < COL; i ++){
						 	cid = getResources().getIdentifier("right_item_"+ i,
									 "id", getPackageName());
							holder.cols[i] = (TextView)convertView.findViewById(cid);
							holder.cols[i].getLayoutParams().width = rWidths[i];
							holder.cols[i].setBackgroundColor(Color.WHITE);
					 }	
				}
				convertView.setTag(holder);    
		    } else {    
		    	holder = (ViewHolder) convertView.getTag();    
		    }   
		     //每列赋值
			 if(listType == 0){
				 // The number column uses plain text with no highlight colour.
				 for( int i = 0 ; i < COL; i ++){
					 	if(holder.cols[i] != null){
							holder.cols[i].setText(arrays[position][i]);
						}
				 }	
			 }else if(listType == 1){
				 for( int i = 0 ; i < COL; i ++){
					 	if(holder.cols[i] != null){
							holder.cols[i].setText(arrays[position][i]);
							// Cell colour comes from the same [row][column] position as the text,
							// so highlights follow the data.
							holder.cols[i].setTextColor(gridColors[position][i]);
						}
				 }	 
			 }
		     
		     return convertView;    

		}
	
		/**
		 * Both list types use a ROWS by COL table, and it is filled right away so no cell starts
		 * out null.
		 */
		private void initStringArrays() {    
			if(listType == 0){
				arrays = new String[ROWS][COL];
			}else if(listType == 1){
				arrays = new String[ROWS][COL];
			}

	        clearLastData();
		} 
		
		/**
		 * Number list cells get "1" to "14"; grid cells are emptied to "".
		 */
		public void clearLastData(){
			for(int i = 0 ;i < arrays.length ; i ++){		    	
		    	for(int j = 0 ;j < arrays[i].length ; j ++){
		    		if(listType != 0){
		    			arrays[i][j] = "";
		    		}else{
		    			arrays[i][j] = (i+1)+"";
		    		}
		    	}
			}
		}
	
		/**
		 * Array length is taken from the enclosing adapter's COL when the holder is created.
		 */
		class ViewHolder{    
			TextView []cols = new TextView[COL];
	    }    
	}    
}
