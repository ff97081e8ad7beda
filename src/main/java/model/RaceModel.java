/*
 * Tracks the selected race's header, which is two values at offsets 137 and 13 of the "R<race>"
 * symbol. It caches them as raceTime and raceDist and forwards each to an IRaceModelListener.
 * requestRace registers the symbol with id 0, onSymbolSuccess subscribes the offsets, and
 * clearLast undoes this for selectRace.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

public class RaceModel implements IDUPListener,ISymbolListener{
		
	IRaceModelListener listener;
	boolean isRegistered=false;
	int selectRace=-1;
	IData idata;
	String raceTime="";
	String raceDist="";
	
	public RaceModel(IData data){
		idata=data;
	}
	
	public void clearLast(){
		raceTime="";
		raceDist="";
		isRegistered=false;
		// selectRace is not reset here; QModel and QPModel reset it after their own
		// unregistration.
		if(selectRace!=-1){
			String lastSym="R"+selectRace;
			idata.unregisterOffset(0, 0, this, lastSym, 137);
			idata.unregisterOffset(0, 1, this, lastSym, 13);
		}
	}

	public void setIRaceModelListener(IRaceModelListener l){
		listener=l;
	}
	
	public boolean isRegistered(){
		return isRegistered;
	}

	/**
	 * Replays the cached header, which is empty after clearLast or before any update.
	 */
	public void updateCache(){
		listener.updateHeader(0,raceTime);
		listener.updateHeader(1,raceDist);
	}
	
	public void requestRace(int r){
		String sym1="R"+r;
		selectRace=r;
		idata.registerSymbol(0, this, sym1);
	}
	
	public void onSymbolSuccess(int r,String inStr) {
		String sym=inStr.trim();
		isRegistered=true;
		if(r==0){
			idata.registerOffset(r, 0, this, sym, 137);
			idata.registerOffset(r, 1, this, sym, 13);
		}
	}

	public void onSymbolFail(int id, String sym, String reason) {
		
	}

	public void valueUpdated(int i, int j, String value, boolean isUpdate,String sym,String key) {
		if(i==0){
			listener.updateHeader(j, value);
			if(j==0){
				raceTime=value;
			}else if(j==1){
				raceDist=value;
			}
		}
	}
}
