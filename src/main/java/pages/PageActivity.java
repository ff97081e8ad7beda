/*
 * Base screen for the race pages: onCreate builds 55 race labels, and loadButtons wires the
 * race-number button and the settings button to one click listener. The race dialog tracks two
 * indexes: raceIndex holds the row tapped while the dialog is open, and _raceIndex holds the last
 * race confirmed with OK. A confirmed change is reported to the app as a 1-based race number and,
 * when logged on, handed to the subclass's requestRace. Back opens an exit confirmation instead of
 * closing straight away.
 */
package pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import misc.TQMisc;

import model.IRaceModelListener;

abstract public class PageActivity extends Activity implements IRaceModelListener {
	TQApp app;
	boolean isInited = false;
	int raceIndex = 0;
	/**
	 * Last confirmed index; Cancel and dismissal copy it back into raceIndex so an abandoned pick
	 * is discarded.
	 */
	int _raceIndex = 0;
	Button raceBt;

	/**
	 * Index is the race number minus one, so races[0] labels race 1.
	 */
	CharSequence[] races = new CharSequence[55];

	int lastOrientation;

	/**
	 * raceBt is only set by loadButtons, so that must run before this handler receives a message.
	 */
	Handler btHandler = new Handler() {
		public void handleMessage(Message msg) {
			raceBt.setText(races[raceIndex].toString());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TQApp) getApplicationContext();
		CharSequence[] nos = getResources().getTextArray(R.array.no);
		// Builds entries 0..54 from the NUM string, the matching R.array.no item and the R string,
		// so that array needs at least 55 items.
		for (int i = 1; i < 56; i++) {
			races[i - 1] = getResources().getString(R.string.NUM) + nos[i - 1]
					+ getResources().getString(R.string.R);
		}
		lastOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onStart() {
		isInited = true;
		super.onStart();
	}

	public void onPageSwitch() {
		if (!isInited) {
		}
	}

	/**
	 * Needs the content view already set, since both buttons are looked up by id.
	 */
	public void loadButtons() {
		raceBt = (Button) findViewById(R.id.race_no_bt);
		raceBt.setTag("race");
		raceBt.setOnClickListener(mBtClickListener);
		raceBt.setText(races[raceIndex].toString());

		ImageButton setBt = (ImageButton) findViewById(R.id.set_bt);
		setBt.setTag("set");
		setBt.setOnClickListener(mBtClickListener);
	}

	android.view.View.OnClickListener mBtClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag.equals("race")) {
				showRaceNoChoice();
			} else if (tag.equals("set")) {
				TQApp app = (TQApp) getApplicationContext();
				app.getIUI().showLogin();
			}
		}
	};

	public void showRaceNoChoice() {
		AlertDialog.Builder spanDlgBuilder = new AlertDialog.Builder(this);
		spanDlgBuilder.setTitle(R.string.SEL_NO);
		spanDlgBuilder.setSingleChoiceItems(races, raceIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Tapping a row only moves the tentative index; nothing is sent until OK.
						raceIndex = whichButton;
					}
				});
		spanDlgBuilder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						raceBt.setText(races[raceIndex].toString());
						// Re-confirming the current race returns here, so no duplicate request
						// goes out.
						if (_raceIndex == raceIndex)
							return;
						_raceIndex = raceIndex;
						// The app stores the race 1-based: index 4 is stored as race 5.
						app.updateRace(_raceIndex + 1);
						// When not connected the app still records the race, but no request is
						// made.
						if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
							final int race = raceIndex + 1;
							requestRace(race);
						}
					}
				});
		spanDlgBuilder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						raceIndex = _raceIndex;
					}
				});
		// Back or a tap outside the dialog restores the choice as Cancel does.
		spanDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						raceIndex = _raceIndex;
					}
				});
		spanDlgBuilder.create().show();
	}

	abstract public void requestRace(int race);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Returning true consumes Back, so the activity closes only through finish() under OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.WARNNING).setMessage(R.string.SURE_EXIT)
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
									finish();
								}
							}).show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
