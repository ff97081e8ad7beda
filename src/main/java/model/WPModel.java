/*
 * Holds a race's win/place table as 14 rows of 12 display columns and pushes them to an
 * IWPListener as data arrives. requestRace registers the race's "R<n>A" symbol; onSymbolSuccess
 * then registers one offset per wpTable cell, with each row's SegItem as the receiver.
 * SegItem.valueUpdated slices each fixed-width field string into columns and refreshes that row.
 * WPModel.valueUpdated handles header fields. clearLast undoes the offset registrations and blanks
 * every row. The listener must be set before any update arrives, since it is called without a null
 * check.
 */
package model;

import android.util.Log;

import com.tq.jc.TQApp;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;

import misc.TQMisc;

public class WPModel extends RaceModel implements ISymbolListener, ITable, IDUPListener{
	IWPListener listener;
	/**
	 * Column positions inside each SegItem.cols array. There are 12 of them, matching the size
	 * passed to SegItem.
	 */
	int nameIndex = 0;
	int wOddIndex = 1;
	int pOddIndex = 2;
	int weightIndex = 3;
	int jockeyIndex = 4;
	int dbIndex = 5;
	int trIndex = 6;
	int wIndex = 7;
	int pIndex = 8;
	int rateIndex = 9;
	int wAmIndex = 10;
	int qAmIndex = 11;
	
	/**
	 * Row i matches wpTable row i, so wpTable may have at most 14 rows or dataRows.get throws.
	 */
	ArrayList<SegItem> dataRows = new ArrayList<SegItem>();
	TQApp app;
	
	public WPModel(TQApp tqApp, IData data) {
		super(data);
		app = tqApp;
		for(int i =0; i < 14; i++) {
			SegItem item = new SegItem(12);
			dataRows.add(item);
		}
	}
	
	public void setIWPListener(IWPListener l) {
		listener = l;
	}
	
	public void clearLast() {
		super.clearLast();
		// Only runs while a race is selected, and resets selectRace to -1 at the end, so a second
		// call does nothing.
		if(selectRace != -1) {
			String lastSym1 = "R" + selectRace + "A";
			int move = 0;
			// English data sits one character further along for fields 0 and 1, so those offsets
			// get +1 here, the same as in onSymbolSuccess, for the unregister calls to match.
			if(TQMisc.LOCALE.substring(0, 2).equals("en")) move = 1;
			for(int i = 0; i < wpTable.length; i++) {
				SegItem item = dataRows.get(i);
				for(int j = 0; j< wpTable[i].length; j++) {
					if(j==0||j==1) {
						idata.unregisterOffset(i, j, item, lastSym1, wpTable[i][j] + move);
					} else {
						idata.unregisterOffset(i, j, item, lastSym1, wpTable[i][j]);
					}
				}
			}
			
			// Blanks each row and pushes the empty columns to both sides of the listener.
			for (int i=0; i<dataRows.size(); i++){
				SegItem item = dataRows.get(i);
				item.clearLast(i);
			}
			
			selectRace = -1;
		}
	}
	
	public void requestRace(int r) {
		super.requestRace(r);
 
		String sym = "R" + r + "A";
		idata.registerSymbol(r, this, sym);
	}
	
	public void valueUpdated(int i, int j, String value, boolean isUpdate,
			String sym, String key) {
		// Header field 0 is kept as raceTime and field 1 as raceDist.
		listener.updateHeader(j, value);
		if(j == 0) raceTime = value;
		else if (j==1) raceDist = value;
	}

	public void onSymbolSuccess(int r, String inStr) {
		super.onSymbolSuccess(r, inStr);
		String sym = inStr.trim();
		// The symbol string returned for the race is trimmed before being used for the offset
		// registrations.
		if(r > 0) {
			int move = 0;
			if(TQMisc.LOCALE.substring(0, 2).equals("en")) move = 1;
			for(int i = 0; i < wpTable.length; i++) {
				SegItem item = dataRows.get(i);
				for(int j = 0; j< wpTable[i].length; j++) {
					if(j==0||j==1) {
						idata.registerOffset(i, j, item, sym, wpTable[i][j] + move);
					} else {
						idata.registerOffset(i, j, item, sym, wpTable[i][j]);						
					}
				}
			}
		}
	}

	public void updateCache() {
		super.updateCache();
		for (int i=0; i < dataRows.size(); i++) {
			SegItem item = dataRows.get(i);
			item.updateCache(i);
		}
	}
	
	// counts characters outside Latin-1 (double-width Chinese characters)
	private int countHan(String hanstr) {
		// Each char above 255 counts once, for example "AB中文" gives 2.
		int count = 0;
		for(int i = 0; i < hanstr.length(); i++) {
			if(hanstr.charAt(i) > 255) count++;
		}
		return count;
	}
	
	/**
	 * Holds one runner row. seg1 and seg2 are the two pieces of the jockey name, split across
	 * fields 0 and 1.
	 */
	private class SegItem implements IDUPListener {
		String seg1 = "";
		String seg2 = "";
		/**
		 * Shift applied to the fixed slice positions. Field 0 sets it from countHan and field 1
		 * sets it from its first character.
		 */
		int adj = 0;

		String[] cols;

		public SegItem(int c) {
			cols = new String[c];
		}
		
		public void clearLast(int i) {
			seg1 = "";
			seg2 = "";
			for(int j = 0; j < cols.length; j++) {
				cols[j] = "";
			}
			listener.updateLeftRow(i, cols);
			listener.updateRightRow(i, cols);
		}

		public void updateCache(int i) {
			listener.updateLeftRow(i, cols);
			listener.updateRightRow(i, cols);
		}
		
		public void valueUpdated(int i, int j, String value, boolean isUpdate,
				String sym, String key) {
			try{
			if(j == 0) {
				if(TQMisc.LOCALE.substring(0, 2).equals("en")) {
					if(value.length() >= 9) {
						// English field 0 layout: name in chars 0 to 9, weight in chars 9 to 15,
						// and the jockey's first part after that.
						String eName = value.substring(0, 9).trim();
						cols[nameIndex] = eName;
					}
					if(value.length() >= 15) {
						String weight = value.substring(9, 15);
						cols[weightIndex] = weight;
					}
					if(value.length() > 15) {
						seg1 = value.substring(15);
					}
				} else {
					if(value.length() >= 5) {
						String big5Name = value.substring(0, 5);
						int c = countHan(big5Name);
						// The name area is 5 chars. With c=3 Han chars, adj=1, so the weight is
						// read from chars 6 to 12 and seg1 starts at 12.
						adj = 4 - c;
						if(TQMisc.LOCALE.indexOf("CN")!=-1)
							cols[nameIndex] = app.big5ToGB(big5Name);
						else 
							cols[nameIndex] = big5Name;
					}
					if(value.length() >= 11 + adj) {
						String weight = value.substring(5 + adj, 11 + adj).trim();
						cols[weightIndex] = weight;
					}
					if(value.length() > 11 + adj) {
						seg1 = value.substring(11 + adj);
					}
				}
				// Only field 0 refreshes the left row.
				cols[jockeyIndex] = (seg1 + seg2).trim();
				listener.updateLeftRow(i, cols);
				listener.updateRightRow(i, cols);
			}
			else if(j == 1) {
				if(TQMisc.LOCALE.substring(0, 2).equals("en")) {
					// A value shorter than 2 chars throws here. The catch then logs it and the
					// rest of this field is skipped.
					seg2 = value.substring(0, 2);
					// Field 0 sets the jockey too, so either field may arrive first.
					if(seg1.length() > 0) {
						String jockey = (seg1 + seg2).trim();
						cols[jockeyIndex] = jockey;
					}
					if(value.length() >= 6) {
						String db = value.substring(2, 6).trim();
						cols[dbIndex] = db;
					}
					if(value.length() >= 8) {
						String tr = value.substring(6, 8).trim();
						cols[trIndex] = tr;
					}
					if(value.length() >= 10) {
						String w = value.substring(8, 10).trim();
						cols[wIndex] = w;
					}
					if(value.length() >= 12) {
						String p = value.substring(10, 12).trim();
						cols[pIndex] = p;
					}
					if(value.length() >= 15) {
						String rate = value.substring(12, 15).trim();
						cols[rateIndex] = rate;
					}
				} else {
					if(value.length() >= 1) {
						seg2 = value.substring(0, 1);
					}
					
					
					// A blank first char moves every later slice one place right, for example db
					// comes from chars 2 to 6 and not 1 to 5.
					if (seg2.trim().equals("")) {
						adj = 1;
					} else {
						adj = 0;
					}

					if(seg1.length() > 0) {
						String jockey = (seg1 + seg2).trim();
						cols[jockeyIndex] = jockey;
					}
					if(value.length() >= 5 + adj) {
						String db = value.substring(1 + adj, 5 + adj).trim();
						cols[dbIndex] = db;
					}
					if(value.length() >= 6 + adj) {
						String tr = value.substring(5 + adj, 6 + adj).trim();
						cols[trIndex] = tr;
					}
					if(value.length() >= 8 + adj) {
						String w = value.substring(6 + adj, 8 + adj).trim();
						cols[wIndex] = w;
					}
					if(value.length() >= 10 + adj) {
						String p = value.substring(8 + adj, 10 + adj).trim();
						cols[pIndex] = p;
					}
					if(value.length() >= 13 + adj) {
						String rate = value.substring(10 + adj, 13 + adj).trim();
						cols[rateIndex] = rate;
					}
				}
				listener.updateRightRow(i, cols);
			}
			else if(j == 2) {	
				String val = value.trim();
				// Drops the last character after trimming, for example " 4.5x " becomes "4.5". An
				// empty value throws and is logged.
				val = val.substring(0, val.length() - 1);
				cols[wOddIndex] = val;
				listener.updateRightRow(i, cols);
			}
			else if(j == 3) {
				cols[pOddIndex] = value.trim();
				listener.updateRightRow(i, cols);
			} else if(j == 4) {
				cols[wAmIndex] = value.trim();
				listener.updateRightRow(i, cols);
			}
			else if(j == 5) {
				cols[qAmIndex] = value.trim();
				listener.updateRightRow(i, cols);
			}
			} catch (Exception ex){Log.v("TQAndroid", "Exception at WPMOdel.SegItem.updateValue:" + ex.getMessage());}
		}
	}
}
