/*
 * Shows a triangular grid of odds cells for one race and keeps the lowest value highlighted. The
 * model calls updateValWithKey for cells and updateHeader for header fields, and each call is
 * posted to a Handler so the labels are written on the activity's thread. cellHandler writes each
 * key's fixed-width values into that key's group of cells, records the lowest value seen with its
 * cell id, and sets dataCome. A Timer task checks dataCome once a second and asks timerHandler to
 * repaint the highlight. initPage must run after each setContentView, because groupedLabs and
 * labIDHash hold the views and ids of the current layout.
 */
package pages;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tq.jc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQMisc;

import model.IQListener;
import model.IRaceModelListener;
import model.ITable;
import model.QModel;

public class QViewActivity extends PageActivity implements IQListener,
		IRaceModelListener {

	/**
	 * Shared model from the application; onCreate registers this activity as both its cell
	 * listener and its header listener.
	 */
	QModel qModel;
	/**
	 * Maps each table key to its cells in the order initPage met them, so slot k of a value string
	 * lands on the k-th cell of the group.
	 */
	HashMap<String, ArrayList<TextView>> groupedLabs = new HashMap<String, ArrayList<TextView>>();
	HashMap<String, String> keymaps = new HashMap<String, String>();
	/**
	 * Resource id of the cell holding the lowest value, or -1 for none; lastHighLightResID
	 * remembers the cell painted red so it can be restored before another is painted.
	 */
	int highLightResID = -1;
	int lastHighLightResID = -1;
	/**
	 * Lowest value seen since the last reset; a cell takes the highlight only when its value is
	 * strictly below this, so Float.MAX_VALUE lets the first number win.
	 */
	float minOdds = Float.MAX_VALUE;
	Timer timer = new Timer();
	/**
	 * Set by cellHandler and cleared by the timer task, so the highlight is repainted at most once
	 * a second however many updates arrive.
	 */
	boolean dataCome = false;
	HashMap<String, Integer> labIDHash = new HashMap<String, Integer>();

	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			computeHighLight();
			super.handleMessage(msg);
		}
	};

	TimerTask task = new TimerTask() // 每秒检查一次，有新数据时发送信息给Handler
	{
		public void run() {
			if (dataCome) {
				// The task runs on the Timer's own thread, so it only sends a message and leaves
				// the view work to timerHandler.
				Message message = new Message();
				timerHandler.sendMessage(message);
				dataCome = false;
			}
		}
	};

	Handler headHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 0 carries the race time and 1 the distance, matching the col passed to
			// updateHeader; any other value is ignored.
			if (msg.what == 0) {
				TextView v = (TextView) findViewById(R.id.racetime_val);
				v.setText(msg.getData().getString("val"));
			} else if (msg.what == 1) {
				TextView v = (TextView) findViewById(R.id.dist_val);
				v.setText(msg.getData().getString("val"));
			}
		}
	};

	Handler cellHandler = new Handler() {
		public void handleMessage(Message msg) {
			String val = msg.getData().getString("val");
			String key = msg.getData().getString("key");
			// A key with no cells in the current grid is dropped.
			ArrayList<TextView> onegroup = groupedLabs.get(key);
			if (onegroup == null) {
				return;
			}
			String parsedStr = "";
			for (int k = 0; k < onegroup.size(); k++) {
				TextView lab = onegroup.get(k);
				// Each cell value takes five characters in val, four for the number and one
				// separator, so slot k is chars k*5 to k*5+3. For "12.3 45.6", slot 0 is "12.3"
				// and slot 1 is "45.6". When val is too short for slot k, that cell is blank.
				parsedStr = val.length() >= k * 5 + 4 ? val.substring(k * 5, k * 5 + 4) : "";
				if (lab != null) {
					lab.setText(parsedStr.trim());
				}
				// Blank slots are skipped; a slot that does not parse as a float falls into the
				// empty catch and leaves the minimum unchanged.
				if (!parsedStr.trim().equals("")) {
					try {
						float f = Float.parseFloat(parsedStr.trim());
						if (f < minOdds) {
							minOdds = f;
							// The key_k form matches what initPage stored for the k-th cell of the
							// group, e.g. the third cell of key "7" is under "7_2".
							Integer cidInt = labIDHash.get(key + "_" + k);
							if (cidInt != null) {
								highLightResID = cidInt;
							}
						}
					} catch (Exception e) {
					}
				}
			}
			// Marks that the highlight may have moved; the repaint waits for the next timer tick.
			dataCome = true;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.q);
		qModel = app.getQModel();
		qModel.setIQListener(this);
		qModel.setIRaceModelListener(this);
		// The app counts races from 1, while raceIndex counts from 0.
		raceIndex = app.getRace()-1;
		initPage();
		setTitles();
		loadButtons();
		updateHeaderColor();
		// First check after one second, then every second until onDestroy cancels the timer.
		timer.schedule(task, 1000, 1000);
	}

	/**
	 * Walks the upper triangle of ITable.qTable (i < j, both from 1) and binds each entry to the
	 * view named cell_ plus two-digit i and j, e.g. i=3, j=12 gives cell_0312. Entries with the
	 * same first element share one key, grouped in visiting order, and labIDHash stores each
	 * cell's id as key_position.
	 */
	public void initPage() {
		// Clearing first keeps views of an earlier layout out of the groups when this reruns after
		// setContentView.
		labIDHash.clear();
		keymaps.clear();
		groupedLabs.clear();
		for (int i = 1; i < ITable.qTable.length; i++) {
			for (int j = 1; j < ITable.qTable[0].length; j++) {
				if(i<j){
					String keystr = "" + ITable.qTable[i][j][0];
					ArrayList<TextView> oneGroup = groupedLabs.get(keystr);
					if(oneGroup == null)
						oneGroup = new ArrayList<TextView>();
					String formatstr = "cell_"
							+ ((i < 10) ? ("0" + i) : i)
							+ ((j < 10) ? ("0" + j) : j);
					keymaps.put(keystr, formatstr);
					int cid = getResources().getIdentifier(formatstr, "id",
							this.getPackageName());
					TextView lab = (TextView) findViewById(cid);
					oneGroup.add(lab);
					labIDHash.put(keystr+"_"+(oneGroup.size()-1), cid);
					groupedLabs.put(keystr, oneGroup);
				}
			}
		}
	}

	/**
	 * Fills the grid headings for the current orientation; missing heading views are skipped. In
	 * portrait the top row reads 2 to 14, and both side columns are blank at position 7: left
	 * reads 9 to 14 then 1 to 7, right 1 to 6 then 1 to 7.
	 */
	public void setTitles() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏显示
			for (int i = 1; i < 14; i++) {
				String formatstr = "tit_T" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id",
						this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					cell.setText("" + (i + 1));
				}
			}
			for (int i = 1; i < 15; i++) {
				String formatstr = "tit_L" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id",
						this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					if (i < 7) {
						cell.setText("" + (i + 8));
					} else if (i == 7) {
						cell.setText("");
					} else {
						cell.setText("" + (i - 7));
					}
				}
			}
			for (int i = 1; i < 15; i++) {
				String formatstr = "tit_R" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id",
						this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					if (i < 7) {
						cell.setText("" + i);
					} else if (i == 7) {
						cell.setText("");
					} else {
						cell.setText("" + (i - 7));
					}
				}
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏显示
			for (int i = 1; i < 14; i++) {
				String formatstr = "tit_T" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id", this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					cell.setText("" + (i + 1));
				}
			}
			// In landscape the left column starts at tit_L02: positions 2 to 7 read 9 to 14,
			// position 8 is blank and 9 to 14 read 2 to 7.
			for (int i = 2; i < 15; i++) {
				String formatstr = "tit_L" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id", this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					if (i < 8) {
						cell.setText("" + (i + 7));
					} else if (i==8) {
						cell.setText("");
					} else {
						cell.setText("" + (i - 7));
					}
				}
			}
			// Each right heading shows its own position, 1 to 14.
			for (int i = 1; i < 15; i++) {
				String formatstr = "tit_R" + ((i < 10) ? ("0" + i) : i);
				int cid = getResources().getIdentifier(formatstr, "id", this.getPackageName());
				TextView cell = (TextView) findViewById(cid);
				if (cell != null) {
					if (i <= 8) {
						cell.setText("" + i);
					} else {
						cell.setText("" + i);
					}
				}
			}
		}
	}

	@Override
	public void updateHeader(int col, String val) {
		// Posted rather than set directly, so the header TextViews are only touched by headHandler
		// on the activity's thread.
		Message msg = new Message();
		msg.what = col;
		Bundle bundle = new Bundle();
		bundle.putString("val", val);
		msg.setData(bundle);
		headHandler.sendMessage(msg); // 向Handler发送消息	
	}

	public void updateHeaderColor() {
		LinearLayout headerLayout;
		TextView raceTimeLab, raceTimeVal, distLab, distVal;
		headerLayout = (LinearLayout) findViewById(R.id.race_header);
		headerLayout.setBackgroundResource(R.drawable.green_q_head);
		raceTimeLab = (TextView) findViewById(R.id.racetime_lab);
		raceTimeLab.setBackgroundResource(R.drawable.green_q_head);
		raceTimeVal = (TextView) findViewById(R.id.racetime_val);
		raceTimeVal.setBackgroundResource(R.drawable.green_q_head);
		distLab = (TextView) findViewById(R.id.dist_lab);
		distLab.setBackgroundResource(R.drawable.green_q_head);
		distVal = (TextView) findViewById(R.id.dist_val);
		distVal.setBackgroundResource(R.drawable.green_q_head);
	}

	/**
	 * Restores the previous red cell to black on white, then paints the current lowest cell white
	 * on red. With highLightResID at -1 only the restore happens, which is how requestRace and
	 * onStart clear the highlight.
	 */
	public void computeHighLight() {
		if (lastHighLightResID >= 0) {
			TextView highLightLab = (TextView) findViewById(lastHighLightResID);
			if (highLightLab != null) {
				highLightLab.setTextColor(Color.BLACK);
				highLightLab.setBackgroundColor(Color.WHITE);
			}
		}
		if (highLightResID >= 0) {
			TextView highLightLab = (TextView) findViewById(highLightResID);
			if (highLightLab != null) {
				highLightLab.setTextColor(Color.WHITE);
				highLightLab.setBackgroundColor(Color.RED);
			}
			lastHighLightResID = highLightResID;
		}
	}

	@Override
	public void updateValWithKey(String val, String key) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("key", key);
		b.putString("val", val);
		msg.setData(b);
		cellHandler.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastOrientation = getResources().getConfiguration().orientation;
		// The layout is inflated again, so buttons, header colours, cell groups and headings are
		// rebuilt against the new views before qModel.updateCache(); minOdds is reset so the
		// minimum is found again from the values that follow.
		setContentView(R.layout.q);
		loadButtons();
		updateHeaderColor();
		initPage();
		setTitles();
		minOdds = Float.MAX_VALUE;
		qModel.updateCache();
	}

	@Override
	public void onPageSwitch() {
		super.onPageSwitch();
		// An orientation change that happened while another page was shown is caught up here with
		// the same rebuild as onConfigurationChanged.
		if (lastOrientation != getResources().getConfiguration().orientation) {
			setContentView(R.layout.q);
			loadButtons();
			updateHeaderColor();
			initPage();
			setTitles();
			minOdds = Float.MAX_VALUE;
			qModel.updateCache();
			lastOrientation = getResources().getConfiguration().orientation;
		}
		// Runs when the model is not registered or the app's race differs from the shown one, e.g.
		// app race 5 with raceIndex 3 sets raceIndex to 4 and, if logged on, requests race 5.
		if (!qModel.isRegistered()||(app.getRace()-1)!=raceIndex) {
			raceIndex = app.getRace()-1;
			Message msg = new Message();
			btHandler.sendMessage(msg); // 向Handler发送消息
			int race = raceIndex + 1;
			minOdds = Float.MAX_VALUE;
			dataCome= false;
			qModel.clearLast();
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				qModel.requestRace(race);
			}
		}
	}

	@Override
	public void requestRace(int r) {
		// Clears the highlight at once, drops any pending repaint and the model's last data, then
		// asks for race r.
		minOdds = Float.MAX_VALUE;
		highLightResID = -1;
		computeHighLight();
		dataCome = false;
		qModel.clearLast();
		qModel.requestRace(r);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Timer thread so the task no longer fires after the activity is gone.
		timer.cancel();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests the current race again only when the model has no registration and the
		// connection is up.
		if (!qModel.isRegistered()) {
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				minOdds = Float.MAX_VALUE;
				highLightResID = -1;
				computeHighLight();
				dataCome = false;
				qModel.clearLast();
				int race = raceIndex + 1;
				qModel.requestRace(race);
			}
		}
	}
}
