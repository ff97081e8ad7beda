/*
 * Subscribes one UtilWat per distinct key number in qpTable's upper triangle to the race's
 * "R<race>QP" symbol and relays its updates to an IQListener. requestRace registers the header
 * symbol through RaceModel, then registers "R<race>QP" under the race number as id. For ids above
 * zero, onSymbolSuccess registers each UtilWat by unify (type 0) or by offset (any other type).
 * clearLast unregisters the same way using the old selectRace, so it has to run before the next
 * race is requested.
 */
package model;

import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QPModel extends RaceModel implements IDUPListener,ISymbolListener,ITable {

	/**
	 * Keys are the decimal text of qpTable[i][j][0]; Integer.parseInt turns them back into the
	 * number passed on registration.
	 */
	HashMap<String, UtilWat> watHash=new HashMap<String,UtilWat>();
	/**
	 * Separate from RaceModel's own listener field, which still receives the header updates.
	 */
	IQListener listener;
	
	public QPModel(IData data){
		super(data);
		watHash=new HashMap<String,UtilWat>();
		for(int i=1;i<qpTable.length;i++){
			for(int j=1;j<qpTable[0].length;j++){
				if(i<j){
					String keystr=qpTable[i][j][0]+"";
					UtilWat wat=watHash.get(keystr);
					if(wat==null){
						wat=new UtilWat();
					}
					wat.setUnitype(qpTable[i][j][1]);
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
		String sym="R"+r+"QP";
		idata.registerSymbol(r, this, sym);
	}
	
	public void clearLast(){
		super.clearLast();
		if(selectRace!=-1){
			String lastSym1="R"+selectRace+"QP";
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
			// Cleared after unregistering, so a second clearLast skips both this block and the
			// header unregistration in RaceModel.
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
		// Trimmed before the base call; RaceModel sets isRegistered and handles id 0 itself.
		String sym=inStr.trim();
		super.onSymbolSuccess(r,inStr);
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
				while(key.startsWith("(")){
					key=key.substring(1);
				}
				// Zeros are removed only after parentheses, so "(05" yields "5", while " 05" keeps
				// its zero because the space stops the loop before the trim.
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
