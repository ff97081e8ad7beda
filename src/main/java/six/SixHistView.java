/*
 * Shows the draw history as a fixed 22-row, four-column list backed by a string table in
 * EfficientAdapter. The view binds to the app's shared SixHistModel, which reports rows through
 * updateList. Each row is handed over through a Handler, written into the table, and then the list
 * is redrawn. requestRace clears the model's previous results and asks for the history only when
 * no request is pending. reInitView must follow makeNewView once that layout is attached to the
 * activity, because it finds the list there and wires up the adapter and the listener.
 */
package six;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import model.ISixListener;
import model.SixHistModel;

import pages.AbstractView;

public class SixHistView extends AbstractView implements ISixListener{
	
	/**
	 * Row count for both the adapter's table and getCount; rows passed to updateList must fall in
	 * 0 to ROWS - 1, that is 0 to 21.
	 */
	public static final int ROWS = 22;
	
	SixHistModel sixModel;
	
	ListView right_list = null;
	HorizontalScrollView rightHS = null;
	int firstVisibleItem;
    int rowH = 25;
	int[] rscs = {3, 22, 9, 9};
	int[] rWidths = new int[4];
	
	int width, height, yToTop;
	EfficientAdapter right_adapter;
	
	TQApp app;
	
	public SixHistView(Activity act){
		
		super(act);
		app = (TQApp)act.getApplicationContext();
	}
	
	public View makeNewView()
	{
		View view = View.inflate(context, R.layout.sixhist, null);		
		return view;
	}
	
	public void reInitView()
	{
		// The lookup goes through the activity, so it finds the list only after the layout from
		// makeNewView has been added to the window's view tree.
		right_list = (ListView)activity.findViewById(R.id.right_items);	
		rightHS  = (HorizontalScrollView)activity.findViewById(R.id.right_scrollview);
		
		right_list.setTag("r");
		right_list.setVerticalScrollBarEnabled(false);
		// Type 1 is the only type created here, so clearLastData on this adapter blanks every
		// column.
		right_adapter = new EfficientAdapter(activity, 1);
		right_list.setAdapter(right_adapter);

		sixModel = app.getSixHistModel();
		// sixModel stays null until this runs, so setNoRequest and requestRace both require
		// reInitView first.
		sixModel.setISixListener(this);

	}

	public void setNoRequest(){
		sixModel.setIsRequest(false);
	}	

	public void updateList(int row, String[] vals){
		
		// vals needs at least four entries; the row index travels in msg.what and the four cells
		// in the bundle, so the table is written only on the handler's thread.
		Message msg = new Message();	
		Bundle b = new Bundle(); // 存放数据
		msg.what = row;
		b.putString("val0", vals[0]);
		b.putString("val1", vals[1]);
		b.putString("val2", vals[2]);
		b.putString("val3", vals[3]);		
		msg.setData(b);
		dataHandler.sendMessage(msg); // 向Handler发送消息，更新UI
	}
	
	public void updateValue(int what, String val){
	}	

	public void requestRace(int r){

		if(!sixModel.isRequest()){
			
			// clearLast runs inside the guard, so a request already in flight keeps its partial
			// results.
			sixModel.clearLast();
			sixModel.requestHist();
		}	
	}	
	
	Handler dataHandler = new Handler() {
		 
		@Override
		public void handleMessage(Message msg) {
			 
		    String val0 = msg.getData().getString("val0");
		    String val1 = msg.getData().getString("val1");
		    String val2 = msg.getData().getString("val2");
		    String val3 = msg.getData().getString("val3");
		    
		    int row = msg.what;

		    // Example: a message with what 3 and values a, b, c, d fills arrays[3][0] through
		    // arrays[3][3]; notifyDataSetChanged then makes the ListView rebind its visible rows
		    // through getView.
		    right_adapter.arrays[row][0] = val0;				
		    right_adapter.arrays[row][1] = val1;		
		    right_adapter.arrays[row][2] = val2;		
		    right_adapter.arrays[row][3] = val3;			    
		    						
			right_adapter.notifyDataSetChanged();	
		}
		 
	};
	
	/**
	 * Holds a ROWS by COL table of strings that all start empty and hands them to the ListView row
	 * by row, reusing row views through ViewHolder.
	 */
	private  class EfficientAdapter extends BaseAdapter {
    	
        private LayoutInflater mInflater;       
        String[][] arrays = null;
        int COL;
        int listType = 0;
      
       	public EfficientAdapter(Context context, int type) {
               
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
           	listType = type;
           	
           	COL = 4;
           	initStringArrays();                       
       	}

       	private void initStringArrays()
       	{
           	if(listType==0){ 
           		
       			arrays = new String[ROWS][COL];
          	}
           	else if(listType==1){           		
       			arrays = new String[ROWS][COL];
           	}
           	
           	for(int i=0;i<arrays.length;i++){
           		for(int j=0;j<arrays[i].length;j++){
           			arrays[i][j]="";
           		}
           	}
       	}    

       	public void clearLastData(){

           	for(int i=0;i<arrays.length;i++){
           		for(int j=0;j<arrays[i].length;j++){
           			
           			// For type 0 the first column is kept and the other columns are blanked; for
           			// type 1 every cell is blanked.
           			if(listType==0 && j==0){
           			}
           			else{
           				arrays[i][j]="";
           			}
           		}
           	}       		
       	}
       	
        /**
	     * The list always shows a fixed number of rows.
	     *
	     * @see android.widget.ListAdapter#getCount()
	     */
	    public int getCount() {
	    	return ROWS;
	    }

	    /**
	     * The row index is returned as the item.
	     *
	     * @see android.widget.ListAdapter#getItem(int)
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    /**
	     * Use the array index as a unique id.
	     *
	     * @see android.widget.ListAdapter#getItemId(int)
	     */
	    public long getItemId(int position) {
		    return position;
	    }

	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        ViewHolder holder;
	        
	        // A row view is inflated only when the list has none to recycle; its four TextViews
	        // are looked up once and cached in the view's tag.
	        if (convertView == null) {        
	        	
	           	holder = new ViewHolder();
	           	convertView = mInflater.inflate(R.layout.sixhist_item, null);
	           	int[] idarrays_right = new int[]{
	           			R.id.six_item_col0, R.id.six_item_col1, R.id.six_item_col2, R.id.six_item_col3};	
	        	
	        	for(int i=0;i<COL;i++){
	        		
		        	holder.cols[i] = (TextView)convertView.findViewById(idarrays_right[i]);
	        	}
	            convertView.setTag(holder);
	            
	        } else {        	
	            holder = (ViewHolder) convertView.getTag();
	        }

	        for(int i=0;i<COL;i++){
	        	
	        	if(holder.cols[i]!=null){
	        		
		    	    holder.cols[i].setText(arrays[position][i]);
		    	    // Row backgrounds alternate: even positions such as 0 and 2 use the white
		    	    // color, and odd positions such as 3 use blue_grid2.
		    	    holder.cols[i].setBackgroundColor((position%2)==0?
		    	    		context.getResources().getColor(R.drawable.white):
		    	    		context.getResources().getColor(R.drawable.blue_grid2));
	        	}
	        }	        

	        return convertView;
	    }

	    class ViewHolder {
	        TextView[] cols;
	        
	        public ViewHolder(){
	        	cols = new TextView[COL];
	        }
	    }
	}	
}
