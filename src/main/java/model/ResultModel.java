/*
 * Shows a race's result figures from three symbols in addition to the RaceModel header: 21 offsets
 * of "R<race>A" as row 1, 2 offsets of "JCTRIR<race>" as row 2, and 6 offsets of "R<race>QP" as
 * row 3. requestRace registers each symbol with its row number as id, and onSymbolSuccess
 * subscribes that row's offsets with the column index as j. Each update is trimmed, cached under
 * "row_column" and sent to the IResultListener. updateCache replays the cache, and clearLast
 * unregisters everything and blanks every cell.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.HashMap;

public class ResultModel extends RaceModel implements IDUPListener,ISymbolListener {
	/**
	 * Hides RaceModel's listener; header updates still need setIRaceModelListener.
	 */
	IResultListener listener;
	/**
	 * Keys look like "1_20" or "3_0"; only rows 1 to 3 are stored, since row 0 goes to RaceModel.
	 */
	HashMap<String, String> cacheMap=new HashMap<String, String>();
	
	public ResultModel(IData data){
		super(data);
	}
	
	public void setIResultListener(IResultListener l){
		listener=l;
	}
	
	public void requestRace(int r){
		super.requestRace(r);
		String sym1="R"+r+"A";
		idata.registerSymbol(1, this, sym1);
		String sym2="JCTRIR"+r;
		idata.registerSymbol(2, this, sym2);
		String sym3="R"+r+"QP";
		idata.registerSymbol(3, this, sym3);
	}
	
	public void clearLast(){
		super.clearLast();
		cacheMap.clear();
		// The offset for each column repeats the list in onSymbolSuccess, so change both together.
		if(selectRace!=-1){
			String lastSym1="R"+selectRace+"A";
			idata.unregisterOffset(1, 0, this, lastSym1, 564);
			idata.unregisterOffset(1, 1, this, lastSym1, 480);
			idata.unregisterOffset(1, 2, this, lastSym1, 115);
			idata.unregisterOffset(1, 3, this, lastSym1, 111);
			idata.unregisterOffset(1, 4, this, lastSym1, 566);
			idata.unregisterOffset(1, 5, this, lastSym1, 482);
			idata.unregisterOffset(1, 6, this, lastSym1, 117);
			idata.unregisterOffset(1, 7, this, lastSym1, 116);
			idata.unregisterOffset(1, 8, this, lastSym1, 484);
			idata.unregisterOffset(1, 9, this, lastSym1, 120);
			idata.unregisterOffset(1, 10, this, lastSym1, 118);
			idata.unregisterOffset(1, 11, this, lastSym1, 486);
			idata.unregisterOffset(1, 12, this, lastSym1, 122);
			idata.unregisterOffset(1, 13, this, lastSym1, 486);
			idata.unregisterOffset(1, 14, this, lastSym1, 425);
			idata.unregisterOffset(1, 15, this, lastSym1, 428);
			idata.unregisterOffset(1, 16, this, lastSym1, 547);
			idata.unregisterOffset(1, 17, this, lastSym1, 551);
			idata.unregisterOffset(1, 18, this, lastSym1, 491);
			idata.unregisterOffset(1, 19, this, lastSym1, 477);
			idata.unregisterOffset(1, 20, this, lastSym1, 478);
			// Blanks all 21 cells so the view does not keep the previous race's figures until new
			// values arrive.
			for(int j=0;j<21;j++){
				listener.updateValue(1, j, "");
			}
			String lastSym2="JCTRIR"+selectRace;
			idata.unregisterOffset(2, 0, this, lastSym2, 0);
			idata.unregisterOffset(2, 1, this, lastSym2, 4);
			for(int j=0;j<2;j++){
				listener.updateValue(2, j, "");
			}
			String lastSym3="R"+selectRace+"QP";
			idata.unregisterOffset(3, 0, this, lastSym3, 2);
			idata.unregisterOffset(3, 1, this, lastSym3, 3);
			idata.unregisterOffset(3, 2, this, lastSym3, 4);
			idata.unregisterOffset(3, 3, this, lastSym3, 5);
			idata.unregisterOffset(3, 4, this, lastSym3, 6);
			idata.unregisterOffset(3, 5, this, lastSym3, 7);
			for(int j=0;j<6;j++){
				listener.updateValue(3, j, "");
			}
		}
	}

	public void onSymbolSuccess(int r,String inStr) {
		// The base call handles id 0 and sets isRegistered; the ids 1 to 3 set in requestRace
		// choose which list of offsets is subscribed.
		super.onSymbolSuccess(r,inStr);
		String newSym=inStr.trim();
		if(r==1){
			idata.registerOffset(1, 0, this, newSym, 564);
			idata.registerOffset(1, 1, this, newSym, 480);
			idata.registerOffset(1, 2, this, newSym, 115);
			idata.registerOffset(1, 3, this, newSym, 111);
			idata.registerOffset(1, 4, this, newSym, 566);
			idata.registerOffset(1, 5, this, newSym, 482);
			idata.registerOffset(1, 6, this, newSym, 117);
			idata.registerOffset(1, 7, this, newSym, 116);
			idata.registerOffset(1, 8, this, newSym, 484);
			idata.registerOffset(1, 9, this, newSym, 120);
			idata.registerOffset(1, 10, this, newSym, 118);
			idata.registerOffset(1, 11, this, newSym, 486);
			idata.registerOffset(1, 12, this, newSym, 122);
			idata.registerOffset(1, 13, this, newSym, 486);
			idata.registerOffset(1, 14, this, newSym, 425);
			idata.registerOffset(1, 15, this, newSym, 428);
			idata.registerOffset(1, 16, this, newSym, 547);
			idata.registerOffset(1, 17, this, newSym, 551);
			idata.registerOffset(1, 18, this, newSym, 491);
			idata.registerOffset(1, 19, this, newSym, 477);
			idata.registerOffset(1, 20, this, newSym, 478);
		}else if(r==2){
			idata.registerOffset(2, 0, this, newSym, 0);
			idata.registerOffset(2, 1, this, newSym, 4);
		}else if(r==3){
			idata.registerOffset(3, 0, this, newSym, 2);
			idata.registerOffset(3, 1, this, newSym, 3);
			idata.registerOffset(3, 2, this, newSym, 4);
			idata.registerOffset(3, 3, this, newSym, 5);
			idata.registerOffset(3, 4, this, newSym, 6);
			idata.registerOffset(3, 5, this, newSym, 7);
		}
	}

	public void onSymbolFail(int id, String sym, String reason) {
		
	}
	
	public void updateCache(){
		super.updateCache();
		// Cells with no cached value are skipped, so after clearLast the blanks already sent stay
		// in place.
		for(int j=0;j<21;j++){
			String mkey="1_"+j;
			String val=cacheMap.get(mkey);
			if(val!=null){
				listener.updateValue(1, j, val);
			}
		}
		for(int j=0;j<2;j++){
			String mkey="2_"+j;
			String val=cacheMap.get(mkey);
			if(val!=null){
				listener.updateValue(2, j, val);
			}
		}
		for(int j=0;j<6;j++){
			String mkey="3_"+j;
			String val=cacheMap.get(mkey);
			if(val!=null){
				listener.updateValue(3, j, val);
			}
		}
	}
	
	public void valueUpdated(int i, int j, String value, boolean isUpdate,String sym,String key) {
		// Row 0 is the header, handled by RaceModel, which caches raceTime and raceDist.
		if(i==0){
			super.valueUpdated(i, j, value, isUpdate, sym, key);
		}else{
			String mkey=i+"_"+j;
			// A null value is dropped, so neither the cache nor the listener changes. Otherwise "
			// 12.5 " at row 1, column 3 is stored as "12.5" under "1_3".
			if(value!=null){
				value=value.trim();
				cacheMap.put(mkey,value);
				listener.updateValue(i, j, value);
			}
		}
	}
}
