/*
 * Base for pages that build a View and request races. It stores the owning Activity as both
 * activity and context; onPageSwitch only checks isInited.
 */
package pages;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tq.jc.TQApp;

public abstract class AbstractView {
	boolean isInited = false;
	int raceIndex = 0;
	int _raceIndex = 0; 
	protected Activity activity;
	protected Context context;
	TQApp app;
	public abstract View makeNewView();
	int lastOrientation;
	public abstract void requestRace(int race);
	
	public AbstractView(Activity owner) {
		context = owner;
		activity = owner;
	}
	
	public void onPageSwitch() {
		if(!isInited) {
			
		}
	}

}
