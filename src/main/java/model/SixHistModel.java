/*
 * Builds 22 history rows from the "MSIXHIST" symbol, each from three offsets: 2i and 2i+1 carry
 * two text pieces, and i+50 carries one more value. The pieces wait in values until the third
 * column arrives, and that arrival sends the row to the ISixListener.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import misc.TQMisc;

public class SixHistModel implements IDUPListener,ISymbolListener {
	IData idata;
	ISixListener listener;
	boolean isRequest=false;
	String[][] values;
	
	public SixHistModel(IData d){
		idata=d;
		values=new String[22][2];
	}
	
	public void setISixListener(ISixListener l){
		listener=l;
	}
	
	public void requestHist(){
		String sym="MSIXHIST";
		idata.registerSymbol(0, this, sym);
		isRequest=true;
	}
	
	public boolean isRequest(){
		return isRequest;
	}
	
	public void clearLast(){
		for(int i=0;i<values.length;i++){
			for(int j=0;j<values[i].length;j++){
				values[i][j]="";
			}
		}
	}
	
	public void setIsRequest(boolean b){
		isRequest=b;
	}
	
	public void onSymbolSuccess(int r,String instr) {
		String sym=instr.trim();
		requestHistItem(sym);
	}

	public void onSymbolFail(int r,String sym, String str) {
		
	}
	
	public void requestHistItem(String sym){
		for(int i=0;i<22;i++){
			for(int j=0;j<3;j++){
				int relative;
				if(j==2){
					// For row 3 the offsets are 6, 7 and 53.
					relative=i+50;
				}else{
					relative=i*2+j;
				}
				idata.registerOffset(i, j, this, sym, relative);
			}
		}
	}
	
	public void valueUpdated(int i, int j, String value, boolean isUpAtonce,String sym,String key) {
		if(j==0){
			values[i][j]=value;
		}else if(j==1){
			values[i][j]=value;
		}else if(j==2){
			// Joins the two pieces, so this column should arrive after both; a piece that was
			// never set and never cleared is appended as "null".
			StringBuilder buf=new StringBuilder();
			for(int k=0;k<values[i].length;k++){
				buf.append(values[i][k]);
			}
			// TQMisc.extract must return at least three elements; the row is sent as those three
			// plus the column 2 value.
			String[] vals=TQMisc.extract(buf.toString(),"|");
			String[] results=new String[4];
			results[0]=vals[0];
			results[1]=vals[1];
			results[2]=vals[2];
			results[3]=value;
			listener.updateList(i,results);
		}
	}

}
