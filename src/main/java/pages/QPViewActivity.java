/*
 * Shows a triangular grid of odds cells for one race and paints the lowest value in red. initPage
 * maps each upper-triangle position of ITable.qpTable to a layout cell and groups the cells by
 * table key, so one model update addressed by key fills a whole group. updateValWithKey and
 * updateHeader only post messages, so views are changed on the thread the Handlers were created
 * on. A one-second timer watches the dataCome flag set after cell updates and, when it is set,
 * posts a recolor through timerHandler. Orientation changes and race switches rebuild the lookups
 * and reset minOdds before data is requested again.
 */
package pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import model.QPModel;

public class QPViewActivity extends PageActivity implements IQListener,
		IRaceModelListener {
	/**
	 * Source of odds; onCreate registers this activity as both its listener types.
	 */
	QPModel qpModel;

	/**
	 * Cells sharing one table key, in the row-major order initPage visits them; a cell's index
	 * here is its slot index in the value string for that key.
	 */
	HashMap<String, ArrayList<TextView>> groupedLabs = new HashMap<String, ArrayList<TextView>>();
	/**
	 * Because put overwrites, each key ends up mapped to the last cell name initPage visited for
	 * it.
	 */
	HashMap<String, String> keymaps = new HashMap<String, String>();
	/**
	 * Resource ID of the cell holding the lowest odds seen since the last reset, or -1 for none.
	 */
	int highLightResID = -1;
	/**
	 * Cell currently painted red, kept so computeHighLight can restore it before painting another.
	 */
	int lastHighLightResID = -1;
	/**
	 * Starts at MAX_VALUE so the first parsed number always becomes the minimum.
	 */
	float minOdds = Float.MAX_VALUE;
	Timer timer = new Timer();
	/**
	 * Maps "key_index" to a cell's resource ID, e.g. "5_2" is the third cell of group 5.
	 */
	HashMap<String, Integer> labIDHash = new HashMap<String, Integer>();

	/**
	 * Set after each cell update and cleared by task, so at most one recolor is posted per second
	 * however many updates arrive.
	 */
	boolean dataCome = false;

	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			computeHighLight();
			super.handleMessage(msg);
		}
	};

	TimerTask task = new TimerTask() {

		public void run() {
			if (dataCome) {
				Message message = new Message();
				timerHandler.sendMessage(message);
				dataCome = false;
			}
		}
	};

	/**
	 * The layout must be set before initPage and setTitles look cells up; raceIndex is the app's
	 * 1-based race minus one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qp);
		qpModel = app.getQPModel();
		qpModel.setIQListener(this);
		qpModel.setIRaceModelListener(this);
		raceIndex = app.getRace() - 1;
		initPage();
		setTitles();
		loadButtons();
		updateHeaderColor();
		timer.schedule(task, 1000, 1000);
	}

	public void initPage() {

		// Only i < j is visited (the upper triangle), and row and column 0 are skipped.
		for (int i = 1; i < ITable.qpTable.length; i++)
			for (int j = 1; j < ITable.qpTable[0].length; j++)
				if (i < j) {
					String groupKey = ITable.qpTable[i][j][0] + "";
					ArrayList<TextView> group = groupedLabs.get(groupKey);
					if (group == null)
						group = new ArrayList<TextView>();

					// Row and column are zero-padded to two digits, e.g. i=3, j=12 gives
					// "cell_0312".
					String cellName = "cell_"
							+ (i < 10 ? "0" + i : (i + ""))
							+ (j < 10 ? "0" + j : (j + ""));
					keymaps.put(groupKey, cellName);
					int cellId = getResources().getIdentifier(cellName, "id",
							getPackageName());
					// A lookup that finds no view still adds its null to the group, and
					// cellHandler checks for null, so slot indexes stay aligned with group
					// positions.
					TextView lab = (TextView) findViewById(cellId);
					group.add(lab);
					// group.size() - 1 is the index of the cell just added, matching the slot k
					// used in cellHandler.
					labIDHash.put(groupKey + "_" + (group.size() - 1), cellId);
					groupedLabs.put(groupKey, group);
				}
	}

	/**
	 * Portrait: T01–T13 read 2–14; L01–L06 read 9–14, L07 blank, L08–L14 read 1–7; R01–R06 read
	 * 1–6, R07 blank, R08–R14 read 1–7. IDs absent from the layout are skipped.
	 */
	public void setTitles() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			for (int i = 1; i < 14; i++) {
				String cellName = "tit_T" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					cell.setText((i + 1) + "");
				}
			}
			for (int i = 1; i < 15; i++) {
				String cellName = "tit_L" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					if (i < 7)
						cell.setText((i + 8) + "");
					else if (i == 7)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}
			for (int i = 1; i < 15; i++) {
				String cellName = "tit_R" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					if (i < 7)
						cell.setText("" + i);
					else if (i == 7)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}

			return;
		}

		// Landscape: top as in portrait; left starts at L02, with L02–L07 reading 9–14, L08 blank,
		// L09–L14 reading 2–7; R01–R14 read 1–14. Other orientations leave titles untouched.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			for (int i = 1; i < 14; i++) {
				String cellName = "tit_T" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					cell.setText((i + 1) + "");
				}
			}
			for (int i = 2; i < 15; i++) {
				String cellName = "tit_L" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					if (i < 8)
						cell.setText((i + 7) + "");
					else if (i == 8)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}
			for (int i = 1; i < 15; i++) {
				String cellName = "tit_R" + (i < 10 ? "0" + i : (i + ""));
				int cellId = getResources().getIdentifier(cellName, "id",
						getPackageName());
				TextView cell = (TextView) findViewById(cellId);
				if (cell != null) {
					if (i <= 8)
						cell.setText("" + i);
					else
						cell.setText(i + "");
				}
			}
			return;
		}
	}

	Handler headHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 0 sets the race time and 1 the distance; other values are ignored.
			if (msg.what == 0) {
				TextView view = (TextView) findViewById(R.id.racetime_val);
				view.setText(msg.getData().getString("val"));
			} else if (msg.what == 1) {
				TextView view = (TextView) findViewById(R.id.dist_val);
				view.setText(msg.getData().getString("val"));
			}
		}
	};

	public void updateHeader(int col, String val) {
		Message msg = new Message();
		msg.what = col;
		Bundle bundle = new Bundle();
		bundle.putString("val", val);
		msg.setData(bundle);
		headHandler.sendMessage(msg);
	}

	Handler cellHandler = new Handler() {
		public void handleMessage(Message msg) {
			String val = msg.getData().getString("val");
			String key = msg.getData().getString("key");

			ArrayList<TextView> group = groupedLabs.get(key);
			if (group == null)
				return;
			String parsedStr = "";
			// each cell's odds sit in a 5-character slot, the first 4 being the value
			for (int k = 0; k < group.size(); k++) {
				TextView lab = group.get(k);
				// E.g. val "12.5  3.4  8.0" (14 chars) fills a three-cell group with "12.5", "3.4"
				// and "8.0"; were val 9 chars long, the third cell would be blanked because 9 <
				// 2*5+4.
				parsedStr = val.length() >= k * 5 + 4 ? val.substring(k * 5, k * 5 + 4) : "";
				if (lab != null) {
					lab.setText(parsedStr.trim());
				}
				// Blank slots clear the cell but never touch minOdds; text that fails to parse is
				// shown and then ignored for the minimum.
				if (!parsedStr.trim().equals("")) {
					try {
						float odds = Float.parseFloat(parsedStr.trim());
						// Strict less-than keeps the first cell on a tie, and since minOdds spans
						// all groups the lowest value in the whole grid wins.
						if (odds < minOdds) {
							minOdds = odds;
							Integer cidInt = labIDHash.get(key + "_" + k);
							if (cidInt != null)
								highLightResID = cidInt;
							
						}
					} catch (Exception e) {
					}
				}
			}
			dataCome = true;
		}
	};

	/**
	 * Restores the old red cell to black on white, then paints the current one; with
	 * highLightResID at -1 only the restore happens and lastHighLightResID keeps its value.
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

	/**
	 * Packs key and value into a Bundle for cellHandler.
	 */
	public void updateValWithKey(String val, String key) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		bundle.putString("val", val);
		msg.setData(bundle);
		cellHandler.sendMessage(msg);

	}

	/**
	 * Views are fetched fresh each call, so it must run after setContentView.
	 */
	public void updateHeaderColor() {
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.race_header);
		headerLayout.setBackgroundResource(R.drawable.gray_qp_head);
		TextView raceTimeLab = (TextView) findViewById(R.id.racetime_lab);
		raceTimeLab.setBackgroundResource(R.drawable.gray_qp_head);
		TextView raceTimeVal = (TextView) findViewById(R.id.racetime_val);
		raceTimeVal.setBackgroundResource(R.drawable.gray_qp_head);
		TextView distLab = (TextView) findViewById(R.id.dist_lab);
		distLab.setBackgroundResource(R.drawable.gray_qp_head);
		TextView distVal = (TextView) findViewById(R.id.dist_val);
		distVal.setBackgroundResource(R.drawable.gray_qp_head);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastOrientation = getResources().getConfiguration().orientation;
		// Reinflating replaces every cell view, so groupedLabs and keymaps are emptied before
		// initPage, which appends to existing groups, and minOdds is reset so the next values
		// choose a highlight among the new cells.
		setContentView(R.layout.qp);
		loadButtons();
		updateHeaderColor();

		groupedLabs.clear();
		keymaps.clear();
		initPage();
		setTitles();
		minOdds = Float.MAX_VALUE;
		qpModel.updateCache();
	}

	public void onPageSwitch() {
		super.onPageSwitch();
		// Repeats the configuration-change rebuild when the orientation changed while this page
		// was not shown, then records the new orientation.
		if (lastOrientation != getResources().getConfiguration().orientation) {
			setContentView(R.layout.qp);
			loadButtons();
			updateHeaderColor();
			groupedLabs.clear();
			keymaps.clear();
			initPage();
			setTitles();
			minOdds = Float.MAX_VALUE;
			qpModel.updateCache();
			lastOrientation = getResources().getConfiguration().orientation;
		}

		// Re-requests when the model is unregistered or another race is selected; the request is
		// sent only while logged on.
		if (!qpModel.isRegistered() || (app.getRace() - 1) != raceIndex) {
			raceIndex = app.getRace() - 1;
			Message msg = new Message();
			btHandler.sendMessage(msg);
			int race = raceIndex + 1;
			minOdds = Float.MAX_VALUE;
			dataCome = false;
			qpModel.clearLast();
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				qpModel.requestRace(race);
			}
		}

	}

	/**
	 * Clearing highLightResID before computeHighLight returns the red cell to black on white
	 * without painting a new one.
	 */
	public void requestRace(int raceNumber) {
		minOdds = Float.MAX_VALUE;
		highLightResID = -1;
		computeHighLight();
		dataCome = false;
		qpModel.clearLast();
		qpModel.requestRace(raceNumber);
	}

	public void onStart() {
		super.onStart();

		// Requests the current race on start only if the model is unregistered and the logon state
		// is connected.
		if (!qpModel.isRegistered()
				&& TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			minOdds = Float.MAX_VALUE;
			dataCome = false;
			qpModel.clearLast();
			int race = raceIndex + 1;
			qpModel.requestRace(race);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timer thread, so task posts no more recolors after the activity is
		// gone.
		timer.cancel();
	}

	/**
	 * Back shows a confirmation; returning true consumes the key, so the activity closes only when
	 * OK is pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.WARNNING)
					.setMessage(R.string.SURE_EXIT)
					.setNegativeButton(R.string.CANCEL,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									QPViewActivity.this.finish();
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
