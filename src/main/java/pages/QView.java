/*
 * Fills a triangular grid of odds cells from ITable.qTable inside a view hosted by an activity,
 * painting the lowest value red. initView must run once before use: it registers with the model,
 * builds the cell lookups and starts a one-second timer. The model's values reach cellHandler
 * through updateValWithKey; cellHandler fills one key's group of cells, tracks the minimum and
 * sets dataCome, which the timer turns into at most one recolor per second through timerHandler.
 * onPageSwitch rebuilds the lookups after an orientation change and re-requests the race when the
 * model is unregistered or the selected race changed.
 */
package pages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQMisc;

import model.IQListener;
import model.IRaceModelListener;
import model.ITable;
import model.QModel;

/**
 * This is the view-based counterpart of QViewActivity for the q table. Its labels are looked up
 * through the host activity, so they must already be attached to it.
 */
public class QView extends AbstractView implements IRaceModelListener,
		IQListener {
	QModel qModel;
	/**
	 * Cells per table key in initPage's row-major order; a cell's position is its slot in that
	 * key's value string.
	 */
	HashMap<String, ArrayList<TextView>> groupedLabs = new HashMap<String, ArrayList<TextView>>();
	HashMap<String, String> keymaps = new HashMap<String, String>();
	/**
	 * Cell with the lowest odds since the last reset, or -1; lastHighLightResID is the cell
	 * currently red.
	 */
	int highLightResID = -1;
	int lastHighLightResID = -1;
	/**
	 * Starts at MAX_VALUE so the first parsed odds always becomes the minimum.
	 */
	float minOdds = Float.MAX_VALUE;

	Timer timer = new Timer();
	/**
	 * Set by cellHandler and cleared by task, limiting recolors to one per timer tick.
	 */
	boolean dataCome = false;
	/**
	 * "key_index" to cell resource ID, e.g. "5_2" for the third cell of group 5.
	 */
	HashMap<String, Integer> labIDHash = new HashMap<String, Integer>();

	/**
	 * Recolors on the Handler's thread rather than the Timer thread.
	 */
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

	public QView(Activity activity) {
		super(activity);
		app = (TQApp) activity.getApplicationContext();
	}

	/**
	 * Inflates R.layout.q with no parent; the caller attaches it.
	 */
	public View makeNewView() {
		View view = View.inflate(context, R.layout.q, null);
		return view;
	}

	public void initView() {
		qModel = app.getQModel();
		qModel.setIQListener(this);
		qModel.setIRaceModelListener(this);
		// The app's race is 1-based; raceIndex is 0-based.
		raceIndex = app.getRace() - 1;
		initPage();
		setTitles();
		timer.schedule(task, 1000, 1000);
	}

	public void initPage() {
		// All three maps are emptied first, so initPage can be called again after an orientation
		// change without doubling groups.
		labIDHash.clear();
		keymaps.clear();
		groupedLabs.clear();
		for (int i = 1; i < ITable.qTable.length; i++)
			for (int j = 1; j < ITable.qTable[0].length; j++)
				if (i < j) {
					String groupKey = ITable.qTable[i][j][0] + "";
					ArrayList<TextView> group = groupedLabs.get(groupKey);
					if (group == null)
						group = new ArrayList<TextView>();

					// Row and column are zero-padded, e.g. i=3, j=12 gives "cell_q_0312"; cells
					// not found still add null so slot indexes stay aligned.
					String cellName = "cell_q_" + (i < 10 ? "0" + i : (i + ""))
							+ (j < 10 ? "0" + j : (j + ""));
					keymaps.put(groupKey, cellName);
					int cellId = context.getResources().getIdentifier(cellName,
							"id", context.getPackageName());
					TextView lab = (TextView) activity.findViewById(cellId);
					group.add(lab);
					labIDHash.put(groupKey + "_" + (group.size() - 1), cellId);
					groupedLabs.put(groupKey, group);
				}
	}

	/**
	 * Same numbering as the portrait and landscape header layouts, with "tit_q_" names; absent IDs
	 * are skipped and other orientations change nothing.
	 */
	public void setTitles() {
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			for (int i = 1; i < 14; i++) {
				String cellName = "tit_q_T" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
				if (cell != null) {
					cell.setText((i + 1) + "");
				}
			}
			for (int i = 1; i < 15; i++) {
				String cellName = "tit_q_L" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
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
				String cellName = "tit_q_R" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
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

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 1; i < 14; i++) {
				String cellName = "tit_q_T" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
				if (cell != null) {
					cell.setText((i + 1) + "");
				}
			}
			for (int i = 2; i < 15; i++) {
				String cellName = "tit_q_L" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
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
				String cellName = "tit_q_R" + (i < 10 ? "0" + i : (i + ""));
				int cellId = context.getResources().getIdentifier(cellName,
						"id", context.getPackageName());
				TextView cell = (TextView) activity.findViewById(cellId);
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

	/**
	 * This view has no header fields, so header updates are dropped.
	 */
	public void updateHeader(int col, String val) {

	}

	/**
	 * Restores the previous red cell first; with highLightResID at -1 nothing new is painted and
	 * lastHighLightResID is kept.
	 */
	public void computeHighLight() { 
		if (lastHighLightResID >= 0) {
			TextView highLightLab = (TextView) activity
					.findViewById(lastHighLightResID);
			if (highLightLab != null) {
				highLightLab.setTextColor(Color.BLACK);
				highLightLab.setBackgroundColor(Color.WHITE);
			}
		}
		if (highLightResID >= 0) {
			TextView highLightLab = (TextView) activity
					.findViewById(highLightResID);
			if (highLightLab != null) {
				highLightLab.setTextColor(Color.WHITE);
				highLightLab.setBackgroundColor(Color.RED);
			}
			lastHighLightResID = highLightResID;
		}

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
				// E.g. val "12.5  3.4  8.0" (14 chars) yields "12.5", "3.4" and "8.0"; a shorter
				// val blanks every cell whose slot k needs more than val.length() chars.
				parsedStr = val.length() >= k * 5 + 4 ? val.substring(k * 5, k * 5 + 4) : "";
				if (lab != null) {
					lab.setText(parsedStr.trim());
				}
				// Blank slots clear the cell without touching minOdds; unparsable text is shown
				// but ignored.
				if (!parsedStr.trim().equals("")) {
					try {
						float odds = Float.parseFloat(parsedStr.trim());
						// Strict less-than keeps the first cell on a tie; the minimum spans every
						// group.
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

	public void updateValWithKey(String val, String key) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		bundle.putString("val", val);
		msg.setData(bundle);
		cellHandler.sendMessage(msg);

	}

	public void onPageSwitch() {
		super.onPageSwitch();
		// Unlike a full page, views are not reinflated here; only lookups and titles are rebuilt
		// and minOdds reset.
		if (lastOrientation != context.getResources().getConfiguration().orientation) {
			initPage();
			setTitles();
			minOdds = Float.MAX_VALUE;
			qModel.updateCache();
			lastOrientation = context.getResources().getConfiguration().orientation;
		}

		// Requests race raceIndex + 1 only while logged on, after clearing the model's last data.
		if (!qModel.isRegistered() || (app.getRace() - 1) != raceIndex) {
			raceIndex = app.getRace() - 1;
			Message msg = new Message();
			int race = raceIndex + 1;
			minOdds = Float.MAX_VALUE;
			dataCome = false;
			qModel.clearLast();
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				qModel.requestRace(race);
			}
		}
	}

	/**
	 * Clearing highLightResID before computeHighLight unpaints the red cell without choosing a new
	 * one.
	 */
	public void requestRace(int raceNumber) {
		minOdds = Float.MAX_VALUE;
		highLightResID = -1;
		computeHighLight();
		dataCome = false;
		qModel.clearLast();
		qModel.requestRace(raceNumber);

	}
}
