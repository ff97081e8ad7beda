/*
 * Subscribes 30 offsets of the "MSIX" symbol and passes each value to an ISixListener, indexed by
 * its offset. requestCurrent registers the symbol and sets isRequest. onSymbolSuccess then
 * registers each offset with its array position as i and the offset itself as j.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

public class SixCurrentModel implements IDUPListener,ISymbolListener {
	IData idata;
	ISixListener listener;
	boolean isRequest=false;
	/**
	 * Offset 26 is absent, so position 26 holds 27, and the listener sees index 27 for that entry.
	 */
	int[] offsets=new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,27,28,29,30};

	public SixCurrentModel(IData d){
		idata=d;
	}
	
	public void requestCurrent(){
		String sym="MSIX";
		idata.registerSymbol(0, this, sym);
		isRequest=true;
	}
	
	public boolean isRequest(){
		return isRequest;
	}
	
	public void setIsRequest(boolean b){
		isRequest=b;
	}
	
	public void clearLast(){
		for(int i=0;i<offsets.length;i++){
			idata.unregisterOffset(i, offsets[i], this, "MSIX", offsets[i]);
		}
	}
	
	public void setISixListener(ISixListener l){
		listener=l;
	}
	
	public void onSymbolSuccess(int r,String instr) {
		String sym=instr.trim();
		for(int i=0;i<offsets.length;i++){
			idata.registerOffset(i, offsets[i], this, sym, offsets[i]);
		}
	}

	public void onSymbolFail(int r,String sym, String str) {
		
	}

	public void valueUpdated(int i, int j, String value, boolean isUpAtonce,String sym,String key) {
		if(value!=null){
			listener.updateValue(j, value);
		}
	}

}
