/*
 * Subscribes one UtilWat per distinct key number in qTable's upper triangle to the race's
 * "R<race>A" symbol. requestRace lets RaceModel register the header symbol, then registers
 * "R<race>A" with the race number as id. onSymbolSuccess answers ids above zero by registering
 * each UtilWat through unify or offset according to its type. Each UtilWat pushes its cleaned key
 * and value to the IQListener and keeps them for updateCache.
 */
package model;

import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QModel extends RaceModel implements IDUPListener,ISymbolListener,ITable {

	HashMap<String, UtilWat> watHash=new HashMap<String,UtilWat>();
	/**
	 * Hides RaceModel's listener field, so setIQListener and setIRaceModelListener are both needed
	 * before updateCache runs.
	 */
	IQListener listener;
	
	public QModel(IData data){
		super(data);
		watHash=new HashMap<String,UtilWat>();
		// Rows and columns start at 1 and only i<j is read, so for a 4x4 table the cells are
		// (1,2), (1,3) and (2,3); cells sharing a key share one UtilWat, and the type from the
		// last such cell wins.
		for(int i=1;i<qTable.length;i++){
			for(int j=1;j<qTable[0].length;j++){
				if(i<j){
					String keystr=qTable[i][j][0]+"";
					UtilWat wat=watHash.get(keystr);
					if(wat==null){
						wat=new UtilWat();
					}
					wat.setUnitype(qTable[i][j][1]);
					watHash.put(keystr, wat);
				}
			}
		}
	}
	
	public void setIQListener(IQListener l){
		listener=l;
	}
	
	public void requestRace(int r){
		super.requestRace(r);
		String sym="R"+r+"A";
		idata.registerSymbol(r, this, sym);
	}
	
	public void clearLast(){
		super.clearLast();
		if(selectRace!=-1){
			String lastSym1="R"+selectRace+"A";
			Iterator<Map.Entry<String, UtilWat>> iter=watHash.entrySet().iterator();
			int i=0;
			while(iter.hasNext()){
				Map.Entry<String, UtilWat> entry=iter.next();
				String key=entry.getKey();
				UtilWat wat=entry.getValue();
				int val=Integer.parseInt(key);
				int utype=wat.getUnitype();
				if(utype==0){
					idata.unregisterUnify(i, 0, wat, lastSym1, val);
				}else{
					idata.unregisterOffset(i, 0, wat, lastSym1, val);
				}
			}
			selectRace=-1;
		}
	}
	
	public void updateCache(){
		super.updateCache();
		Iterator<Map.Entry<String, UtilWat>> iter=watHash.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, UtilWat> entry=iter.next();
			UtilWat wat=entry.getValue();
			wat.updateCache();
		}
	}
	
	public void onSymbolSuccess(int r,String inStr) {
		super.onSymbolSuccess(r,inStr);
		String sym=inStr.trim();
		isRegistered=true;
		if(r>0){
			Iterator<Map.Entry<String, UtilWat>> iter=watHash.entrySet().iterator();
			int i=0;
			while(iter.hasNext()){
				Map.Entry<String, UtilWat> entry=iter.next();
				String key=entry.getKey();
				UtilWat wat=entry.getValue();
				int val=Integer.parseInt(key);
				int utype=wat.getUnitype();
				if(utype==0){
					idata.registerUnify(i, 0, wat, sym, val);
				}else{
					idata.registerOffset(i, 0, wat, sym, val);
				}
			}
		}
	}

	private class UtilWat implements IDUPListener{
		int unitype;
		String lastkey="";
		String lastvalue="";
		public void setUnitype(int type){
			unitype=type;
		}
		public int getUnitype(){
			return unitype;
		}
		public void updateCache(){
			listener.updateValWithKey(lastvalue, lastkey);
		}
		public void valueUpdated(int i, int j, String value, boolean isUpAtonce,String sym,String key) {
			try{
				// Leading "(" characters go first, then leading zeros, then outer whitespace:
				// "(007 " becomes "7 " and then "7".
				while(key.startsWith("(")){
					key=key.substring(1);
				}
				while(key.startsWith("0")){
					key=key.substring(1);
				}
				key=key.trim();
				lastkey=key;
				lastvalue=value;
				listener.updateValWithKey(value, key);
			}catch(Exception e){
				Log.v("TQAndroid","Exception at valueUpdate "+value);
			}
		}
	}
}
