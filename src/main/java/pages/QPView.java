/*
 * Shows a grid of odds cells for pairs of numbers and marks the lowest odds in red. initPage maps
 * every upper-triangle cell of ITable.qpTable to that cell's key, grouping labels that share a key
 * in table order. The model pushes a value string per key through updateValWithKey; cellHandler
 * splits it into fields, fills the group's labels, tracks the lowest value and sets dataCome. A
 * Timer task checks dataCome each second and posts to timerHandler, which repaints the highlight,
 * so bursts of updates cause at most one repaint per tick.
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
import model.QPModel;

public class QPView extends AbstractView implements IQListener,
		IRaceModelListener {
	QPModel qpModel;
	HashMap<String, ArrayList<TextView>> groupedLabs = new HashMap<String, ArrayList<TextView>>();
	HashMap<String, String> keymaps = new HashMap<String, String>();

	/**
	 * View id of the lowest-odds cell, or -1 for none; lastHighLightResID is the cell painted red
	 * last time, kept so it can be reset to white.
	 */
	int highLightResID = -1;
	int lastHighLightResID = -1;
	/**
	 * Lowest value seen since the last reset; MAX_VALUE lets the next parsed value win.
	 */
	float minOdds = Float.MAX_VALUE;
	Timer timer = new Timer();
	/**
	 * Maps "key_position" to a view id, where position is the label's index in its group and the
	 * field index in the value string.
	 */
	HashMap<String, Integer> labIDHash = new HashMap<String, Integer>();

	/**
	 * Set by cellHandler and cleared by the timer thread.
	 */
	boolean dataCome = false;

	public QPView(Activity activity) {
		super(activity);
		app = (TQApp) activity.getApplicationContext();
	}

	public View makeNewView() {
		View view = View.inflate(context, R.layout.qp, null);
		return view;
	}

	/**
	 * Must run once, after the layout is shown: scheduling the same TimerTask again throws
	 * IllegalStateException. Ticks start after 1 s and repeat every 1 s.
	 */
	public void initView() {
		qpModel = app.getQPModel();
		qpModel.setIQListener(this);
		qpModel.setIRaceModelListener(this);
		raceIndex = app.getRace() - 1;
		initPage();
		setTitles();
		timer.schedule(task, 1000, 1000);
	}

	public void initPage() {
		for (int i = 1; i < ITable.qpTable.length; i++) {
			for (int j = 1; j < ITable.qpTable[0].length; j++) {
				// Only cells above the diagonal are used; row and column 0 are skipped by starting
				// at 1.
				if (i < j) {
					String keystr = ITable.qpTable[i][j][0] + "";
					ArrayList<TextView> oneGroup = groupedLabs
							.get(keystr);
					if (oneGroup == null) {
						oneGroup = new ArrayList<TextView>();
					}
					// For i=3, j=12 this gives "cell_qp_0312".
					String formatstr = "cell_qp_"
							+ ((i < 10) ? ("0" + i) : (i)) + 
							((j < 10) ? ("0" + j + "") : j);
					keymaps.put(keystr, formatstr);
					
					int cid = context.getResources().getIdentifier(
							formatstr, "id", activity.getPackageName());
					TextView lab = ((TextView) activity.findViewById(cid));
					// The label is added even if null so positions stay aligned with field
					// indices; cellHandler skips null labels.
					oneGroup.add(lab);
					labIDHash.put(keystr + "_" + (oneGroup.size() - 1)
							+ "", cid);
					groupedLabs.put(keystr, oneGroup);

				}
			}
		}
	}

	/**
	 * Header labels differ per orientation; ids missing from the current layout are skipped by the
	 * null checks.
	 */
	public void setTitles() {
		int i;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			for (i = 1; i < 14; i++) {
				String formatstr = "tit_qp_T"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null)
					cell.setText((i + 1) + "");
			}

			for (i = 1; i < 15; i++) {
				String formatstr = "tit_qp_L"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null) {
					// Portrait left column: rows 1..6 read 9..14, row 7 is blank, rows 8..14 read
					// 1..7 (row 8 gives "1").
					if (i < 7)
						cell.setText((i + 8) + "");
					else if (i == 7)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}

			for (i = 1; i < 15; i++) {
				String formatstr = "tit_qp_R"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null) {
					if (i < 7) {
						cell.setText(i + "");
					} else if (i == 7)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for (i = 1; i < 14; i++) {
				String formatstr = "tit_qp_T"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null)
					cell.setText((i + 1) + "");
			}

			for (i = 2; i < 15; i++) {
				String formatstr = "tit_qp_L"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null) {
					// Landscape left column starts at row 2: rows 2..7 read 9..14, row 8 is blank,
					// rows 9..14 read 2..7.
					if (i < 8)
						cell.setText((i + 7) + "");
					else if (i == 8)
						cell.setText("");
					else
						cell.setText((i - 7) + "");
				}
			}

			for (i = 1; i < 15; i++) {
				String formatstr = "tit_qp_R"
						+ ((i < 10) ? ("0" + i) : (i));
				int cid = context.getResources().getIdentifier(formatstr, "id",
						activity.getPackageName());
				TextView cell = ((TextView) activity.findViewById(cid));
				if (cell != null) {
					if (i <= 8)
						cell.setText(i + "");
					else
						cell.setText((i) + "");
				}
			}
		}
	}

	// Refreshes the highlight on the UI thread once new data has arrived
	TimerTask task = new TimerTask() {
		// Runs on the Timer's background thread, so it only posts a message; label changes happen
		// in timerHandler on the view's thread.
		public void run() {
			if (dataCome) {
				Message message = new Message();
				timerHandler.sendMessage(message);
				dataCome = false;
			}
		}
	};

	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			computeHighLight();
			super.handleMessage(msg);
		}
	};

	/**
	 * Resets the old cell first, then paints the new one, so if both are the same cell it ends up
	 * red. With highLightResID at -1, only the reset happens.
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

	public void updateHeader(int col, String HeaderName) {

	}

	Handler cellHandler = new Handler() {
		public void handleMessage(Message msg) {
			String val = msg.getData().getString("val");
			String key = msg.getData().getString("key");
			ArrayList<TextView> onegroup = groupedLabs.get(key);
			if (onegroup == null)
				return;
			String parsedStr = "";
			for (int k = 0; k < onegroup.size(); k++) {
				TextView lab = onegroup.get(k);
				// each cell value is 4 characters wide, values are 5 apart
				parsedStr = val.length() >= k * 5 + 4 ? val.substring(k * 5, k * 5 + 4) : "";
				if (lab != null) {
					lab.setText(parsedStr.trim());
				}
				if (!parsedStr.trim().equals("")) {
					// Values that do not parse are still shown but are ignored for the highlight.
					try {
						float f = Float.parseFloat(parsedStr.trim());
						// Strictly less, so on a tie the cell seen first keeps the highlight;
						// minOdds persists across messages until a reset.
						if (f < minOdds) {
							minOdds = f;
							Integer cidInt = labIDHash.get(key + "_" + k);
							if (cidInt != null) {
								highLightResID = cidInt;
							}
						}
					} catch (Exception e) {
					}
				}
			}
			dataCome = true;
		};
	};

	/**
	 * Packs the pair into a Bundle so cellHandler updates labels on the thread that created the
	 * view, whatever thread the model calls from.
	 */
	public void updateValWithKey(String val, String key) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("key", key);
		b.putString("val", val);
		msg.setData(b);
		cellHandler.sendMessage(msg);
	}

	public void onPageSwitch() {
		super.onPageSwitch();

		// A new orientation means a different layout, so groups and titles are rebuilt, the
		// minimum is reset, and the model is asked to updateCache.
		if (lastOrientation != context.getResources().getConfiguration().orientation) {
			groupedLabs.clear();
			keymaps.clear();
			initPage();
			setTitles();
			minOdds = Float.MAX_VALUE;

			qpModel.updateCache();
			lastOrientation = context.getResources().getConfiguration().orientation;
		}
		// Reloads when the model is not registered or the app's race differs from the shown one;
		// the request goes out only when connected.
		if (!qpModel.isRegistered() || app.getRace() - 1 != raceIndex) {
			raceIndex = app.getRace() - 1;
			Message message = new Message();
			final int race = raceIndex + 1;
			minOdds = Float.MAX_VALUE;
			dataCome = false;
			qpModel.clearLast();
			
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				qpModel.requestRace(race);
			}
		}
	}

	/**
	 * Clears the highlight before new data: with highLightResID at -1, computeHighLight only
	 * resets the last red cell.
	 */
	public void requestRace(int race) {
		minOdds = Float.MAX_VALUE;
		highLightResID = -1;
		computeHighLight();
		dataCome = false;
		qpModel.clearLast();
		qpModel.requestRace(race);
	}

}
