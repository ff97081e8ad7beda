/*
 * Hosts three race pages in a ViewFlipper, chosen by a radio group, under a shared header showing
 * race time and distance. Each page object builds its view through makeNewView and initView and is
 * told of page switches and race changes; the first two pages own timers that this activity
 * cancels when they are replaced or destroyed. The race button opens a single-choice dialog over
 * 55 race names, where raceIndex holds the pending choice and _raceIndex the confirmed one, both
 * from 0 while races are requested from 1. Each page switch requests the current race again
 * through the shared RaceModel when the connection is up.
 */
package pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tq.jc.R;
import com.tq.jc.TQApp;

import misc.TQMisc;

import model.IRaceModelListener;
import model.RaceModel;

public class Q_QPActivity extends Activity implements IRaceModelListener{
	RadioGroup rg;
	Button raceBt;
	TQApp app;
	int lastOrientation;
	
	/**
	 * raceIndex follows the dialog's selection and _raceIndex keeps the last confirmed one, so
	 * Cancel can restore it.
	 */
	int raceIndex = 0;
	int _raceIndex = 0;
	/**
	 * Labels for races 1 to 55, built in onCreate from R.string.NUM, the matching entry of
	 * R.array.no and R.string.R.
	 */
	CharSequence[] races = new CharSequence[55];

	QView qView;
	QPView qpView;
	ResultView resultView;
	
	RaceModel raceModel;
	ViewFlipper vf ;
	/**
	 * 0, 1 or 2 for the QView, QPView and ResultView pages; also the ViewFlipper child index,
	 * because initPage adds the pages in that order.
	 */
	int currentPage = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.q_qp);
		// The header views are looked up before initPage, whose onPageSwitch calls
		// updateHeaderColor on them.
		headerLayout = (LinearLayout)findViewById(R.id.race_header);
		raceTimeLab = (TextView)findViewById(R.id.racetime_lab);
		raceTimeVal = (TextView)findViewById(R.id.racetime_val);
		distLab = (TextView)findViewById(R.id.dist_lab);
		distVal = (TextView)findViewById(R.id.dist_val);
		app = (TQApp) getApplicationContext();
		raceModel = app.getRaceModel();
		raceModel.setIRaceModelListener(this);
		vf = (ViewFlipper) findViewById(R.id.vf);
		rg = (RadioGroup) findViewById(R.id.rg);
		CharSequence[] nos = getResources().getTextArray(R.array.no);
		// R.array.no needs at least 55 entries: i runs from 1 to 55 and fills races[0] to
		// races[54].
		for (int i = 1; i < 56; i++) {
			races[i - 1] = getResources().getString(R.string.NUM) + nos[i - 1]
							+ getResources().getString(R.string.R);
		}
		// Each radio button maps to a page index; the flipper animates to it and the page now
		// shown is then notified.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb01) {
					currentPage = 0;
				} else if (checkedId == R.id.rb02) {
					currentPage = 1;
				} else if (checkedId == R.id.rb03) {
					currentPage = 2;
				}
				changeViewByHorizontalAnim(vf, currentPage);
				onPageSwitch();
			}
		});
		loadButtons();
		initPage();
	}

	/**
	 * Rebuilds all three pages against the current layout and refreshes the shown page; called
	 * from onCreate and after a configuration change.
	 */
	public void initPage() {
		lastOrientation = getResources().getConfiguration().orientation;
		// The views being replaced stop their repaint timers.
		if (qView != null) {
			qView.timer.cancel();
			qpView.timer.cancel();
		}
		qView = new QView(this);
		qpView = new QPView(this);
		resultView = new ResultView(this);
		// The order of addView sets child indices 0, 1 and 2 to match currentPage, and initView
		// runs only once the views are in the flipper.
		vf.removeAllViews();
		vf.addView(qView.makeNewView());
		vf.addView(qpView.makeNewView());
		vf.addView(resultView.makeNewView());
		qView.initView();
		qpView.initView();
		resultView.initView();
		onPageSwitch();
	}

	public void loadButtons() {
		// Race and settings buttons share mBtClickListener, which tells them apart by tag.
		raceBt = (Button) findViewById(R.id.race_no_bt);
		raceBt.setTag("race");
		raceBt.setOnClickListener(mBtClickListener);
		raceBt.setText(races[raceIndex].toString());
		ImageButton setBt = (ImageButton) findViewById(R.id.set_bt);
		setBt.setTag("set");
		setBt.setOnClickListener(mBtClickListener);
	}

	/**
	 * Only the visible page is notified; then the header is recoloured and, when logged on, race
	 * raceIndex + 1 is requested, so every switch refreshes the data.
	 */
	public void onPageSwitch() {
		if (currentPage == 0) {
			qView.onPageSwitch();
		}else if (currentPage == 1) {
			qpView.onPageSwitch();
		}else if (currentPage == 2) {
			resultView.onPageSwitch();
		}
		updateHeaderColor();
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			requestRace(raceIndex+1);
		}
	}
	
	/**
	 * Green for page 0, gray for 1, red for 2; any other value leaves the colours as they are.
	 * Only headerLayout is null-checked.
	 */
	public void updateHeaderColor() {
		if (currentPage == 0) {
			if(headerLayout != null)
				headerLayout.setBackgroundResource(R.drawable.green_q_head);
			raceTimeLab.setBackgroundResource(R.drawable.green_q_head);
			raceTimeVal.setBackgroundResource(R.drawable.green_q_head);
			distLab.setBackgroundResource(R.drawable.green_q_head);
			distVal.setBackgroundResource(R.drawable.green_q_head);
		} else if (currentPage == 1) {
			if(headerLayout != null)
				headerLayout.setBackgroundResource(R.drawable.gray_qp_head);
			raceTimeLab.setBackgroundResource(R.drawable.gray_qp_head);
			raceTimeVal.setBackgroundResource(R.drawable.gray_qp_head);
			distLab.setBackgroundResource(R.drawable.gray_qp_head);
			distVal.setBackgroundResource(R.drawable.gray_qp_head);
		} else if (currentPage == 2) {
			if(headerLayout != null)
				headerLayout.setBackgroundResource(R.drawable.red_result_head);
			raceTimeLab.setBackgroundResource(R.drawable.red_result_head);
			raceTimeVal.setBackgroundResource(R.drawable.red_result_head);
			distLab.setBackgroundResource(R.drawable.red_result_head);
			distVal.setBackgroundResource(R.drawable.red_result_head);
		}
	}

	//下两行头的元素
	LinearLayout headerLayout = null ;
	TextView raceTimeLab = null, raceTimeVal = null, distLab = null , distVal= null;
	/**
	 * what 0 updates the race time and 1 the distance; other values are ignored.
	 */
	Handler headHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				raceTimeVal.setText(msg.getData().getString("val"));
			} else if (msg.what == 1) {
				distVal.setText(msg.getData().getString("val"));
			}
		}
	};

	@Override
	public void updateHeader(int col,String val) {
		Message msg = new Message();
		msg.what = col;
		Bundle bundle = new Bundle();
		bundle.putString("val", val);
		msg.setData(bundle);
		headHandler.sendMessage(msg); // 向Handler发送消息	
	}
	
	View.OnClickListener mBtClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// The tag set in loadButtons selects the action; "set" opens the login screen through
			// app.getIUI().
			if (tag.equals("race")) {
				showRaceNoChoice();
			} else if (tag.equals("set")) {
				TQApp app = ((TQApp) getApplicationContext());
				app.getIUI().showLogin();
			}
		}
	};
	/**
	 * Resets the race button label from raceIndex when a message arrives.
	 */
	Handler btHandler = new Handler() {
		public void handleMessage(Message msg) {
			raceBt.setText(races[raceIndex].toString());
		}
	};
	
	/**
	 * Picking an item only moves raceIndex, and OK commits it. E.g. with _raceIndex 2, choosing
	 * the fifth item sets raceIndex to 4; OK then sets _raceIndex to 4, calls app.updateRace(5)
	 * and, if logged on, requests race 5 for the shown page and the RaceModel. OK without a change
	 * only refreshes the label.
	 */
	public void showRaceNoChoice() {
		AlertDialog.Builder spanDlgBuilder = new AlertDialog.Builder(this);
		spanDlgBuilder.setTitle(R.string.SEL_NO);
		spanDlgBuilder.setSingleChoiceItems(races, raceIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						raceIndex = whichButton;
					}
				});
		spanDlgBuilder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						raceBt.setText(races[raceIndex].toString());
						if (_raceIndex != raceIndex) {
							_raceIndex = raceIndex;
							app.updateRace(_raceIndex+1);
							if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
								int race = raceIndex+1;
								if(currentPage == 0){
									qView.requestRace(race);
								}else if(currentPage == 1){
									qpView.requestRace(race);
								}else if(currentPage == 2){
									resultView.requestRace(race);
								}
								requestRace(race);
							}
						}
					}
				});
		spanDlgBuilder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel puts back the last confirmed race, discarding the pending pick.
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
	
	public void requestRace(int r){
		raceModel.requestRace(r);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timers of the first two pages.
		qView.timer.cancel();
		qpView.timer.cancel();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The pages are rebuilt for the new configuration, then the flipper is moved back to the
		// selected page.
		initPage();
		changeViewByHorizontalAnim(vf, currentPage);
	}
	
	/**
	 * Moves straight to child idx, using the left animations when going to a higher index and the
	 * right ones when going lower; e.g. from 0 to 2 it plays left_in and left_out once. Nothing
	 * happens when idx is already shown.
	 */
	public void changeViewByHorizontalAnim(ViewFlipper vf, int idx){
		int currentIdx = vf.getDisplayedChild();
		if(idx!=currentIdx){
			Animation leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
			Animation leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
			Animation rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
			Animation rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
			Animation in = null;
			Animation out = null;
			if(idx > currentIdx){
				in = leftInAnim;
				out = leftOutAnim;
			}else if(idx < currentIdx){
				in = rightInAnim;
				out = rightOutAnim;
			}else {
				return;
			}
			vf.setInAnimation(in);
			vf.setOutAnimation(out);
			vf.setDisplayedChild(idx);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation; returning true stops the default Back handling from closing
		// the activity, so only OK calls finish.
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
									Q_QPActivity.this.finish();
								}
							}).show();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
