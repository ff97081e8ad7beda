/*
 * Keeps a 14x14 grid of pair prices for one race and the next, and a 14-entry win-price row for
 * each of the two races, all fed by symbol subscriptions on the shared IData. requestRace asks for
 * three symbols; onSymbolSuccess then registers per-cell offsets so updates reach the DoubleWat,
 * Win1Wat and Win2Wat listeners, and clearLast unregisters them with the same keys. A pair cell is
 * highlighted when its price beats the product of the two win prices divided by 10 by more than
 * percent, and the lowest highlighted positive price gets its own colour. The inner listeners read
 * each other's arrays and the outer percent, and they call idpListener, so setIDoubleListener must
 * run before any update arrives.
 */
package model;

import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import misc.TQMisc;

public class DoublePassModel extends RaceModel implements ISymbolListener,
		IDUPListener {

	
	/**
	 * Offset of runner i's win price within both win symbols; registration and unregistration both
	 * index this table, so it must stay the same between the two.
	 */
	int wpTable[] = new int[] { 568, 570, 572, 574, 576, 578, 580, 582, 584,
			586, 588, 590, 592, 594 };

	IDoublePassListener idpListener;
	
	DoubleWat doublewats = new DoubleWat();
	Win1Wat win1s = new Win1Wat();
	Win2Wat win2s = new Win2Wat();
	
	/**
	 * Highlight threshold in whole percent; the default 30 means a pair price must exceed the
	 * expected value by more than 30%.
	 */
	int percent = 30;

	public void setIDoubleListener(IDoublePassListener listener) {
		this.idpListener = listener;
	}
	
	
	public DoublePassModel(IData data) {
		super(data);
		
		doublewats = new DoubleWat();
		win1s = new Win1Wat();
		win2s = new Win2Wat();
	}

	@Override
	public void clearLast() {
		super.clearLast();
		if (this.selectRace != -1) {

			// The symbol and offset i*14+j+1 must match those registered in onSymbolSuccess; the
			// offsets run from 1 at (0,0) to 196 at (13,13).
			String lastsym1 = "JC" + this.selectRace + "D1";
			for (int i = 0; i < 14; i++) {
				for (int j = 0; j < 14; j++) {

					this.idata.unregisterOffset(i, j, this.doublewats,
							lastsym1,
							(i * 14 + j + 1));
					this.doublewats.clear(i, j);
				}
			}
			
			// Rows 100 and 200 as at registration.
			String lastsym2 = "R" + this.selectRace + "A";
			for (int i = 0; i < 14; i++) {
				this.idata.unregisterOffset(100, i, this.win1s,
						lastsym2,
						wpTable[i]);
			}

			// The second win row belongs to the following race, so it uses selectRace+1, as
			// requestRace does.
			String lastsym3 = "R" + (this.selectRace+1) + "A";
			for (int i = 0; i < 14; i++) {
				this.idata.unregisterOffset(200, i, this.win2s,
						lastsym3,
						wpTable[i]);
			}
			this.win1s.clear();
			this.win2s.clear();
		}
	}

	@Override
	public void requestRace(int r) {
		super.requestRace(r);
		String sym = "JC" + r + "D1";
		// The request ids 1, 2 and 3 tell onSymbolSuccess which kind of offsets to register for
		// the returned symbol.
		this.idata.registerSymbol(1, this, sym);

		String sym1 = "R" + r + "A";
		this.idata.registerSymbol(2, this, sym1);

		String sym2 = "R" + (r + 1) + "A";
		this.idata.registerSymbol(3, this, sym2);
	}

	@Override
	public void onSymbolSuccess(int r, String inStr) {
		super.onSymbolSuccess(r, inStr);
		String sym = inStr.trim();
		if (r == 1) {
			for (int i = 0; i < 14; i++) {
				for (int j = 0; j < 14; j++) {

					this.idata.registerOffset(i, j, this.doublewats,
							sym, (i * 14 + j + 1));
				}
			}
		} else if (r == 2) { // win1

			for (int i = 0; i < 14; i++) {
				this.idata.registerOffset(100, i, this.win1s,
						sym, wpTable[i]);
			}

		} else if (r == 3) { // win 2

			for (int i = 0; i < 14; i++) {
				this.idata.registerOffset(200, i, this.win2s,
						sym, wpTable[i]);
			}

		}
	}

	@Override
	public void updateCache() {
		super.updateCache();
		this.doublewats.updateCache();
	}

	/**
	 * Paints every highlighted cell colour 1, then repaints colour 2 on the one with the smallest
	 * positive price. Because the test is a strict <, a tie keeps the first cell in row-major
	 * order.
	 */
	public void queryHighLightest() {

		double min = Double.MAX_VALUE;
		int m = -1;
		int n = -1;
		for (int i = 0; i < 14; i++) {

			for (int j = 0; j < 14; j++) {

				if (doublewats.isHiLight(i, j)) {
					this.idpListener.updateCellColor(i, j, 1);

					double douv = this.doublewats.getDouVal(i, j);

					if (douv>0 && douv < min) {

						m = i;
						n = j;
						min = Math.min(min, douv);
					}

				}

			}
		}

		// the lowest highlighted value gets its own colour
		if (m >= 0 && n >= 0) {
			this.idpListener.updateCellColor(m, n, 2);
		}
	}

	/**
	 * The float is truncated, so 30.9 becomes 30. All 196 cells are then re-evaluated against the
	 * new threshold.
	 */
	public void updatePercent(float p) {
		this.percent = (int) p;
		for (int i = 0; i < 14; i++) {
			for (int j = 0; j < 14; j++) {
				try {
					double douval = this.doublewats.getDouVal(i, j);
					// Expected pair price, for example win prices 4 and 5 give 20/10 = 2. A pair
					// price of 12 then gives (12-2)/2*100 = 500%, which is highlighted at 30.
					double ww = (this.win1s.getWinValue(i) * this.win2s
							.getWinValue(j)) / 10;
					
					if (douval != 0 && ww != 0) {
						double percentage = ((douval - ww) / ww) * 100;

						if (percentage > this.percent) {
							this.doublewats.setHighLightFlag(i, j, true);

							idpListener.updateCellColor(i, j, 1);
						} else {
							this.doublewats.setHighLightFlag(i, j, false);

							idpListener.updateCellColor(i, j, 0);
						}
					} else {
						this.doublewats.setHighLightFlag(i, j, false);

						idpListener.updateCellColor(i, j, 0);
					}
					// Runs once per cell, so the colour-2 cell is recomputed 196 times per call.
					queryHighLightest();
					
				}catch(Exception ex) {
					Log.v("TQAndroid","exception at"+ex.getMessage());
					// An exception stops the scan and leaves the later cells with their old flags
					// and colours.
					return;
				}
				
				
			}
		}
	}
	
	public int getPercent() {
		return this.percent;
	}

	

	/**
	 * Holds the parsed pair prices and their highlight flags; a zero entry means there is no
	 * price.
	 */
	private class DoubleWat implements IDUPListener {

		double douval[][];
		boolean isHi[][];

		public DoubleWat() {
			this.douval = new double[14][14];
			this.isHi = new boolean[14][14];
		}

		@Override
		public void valueUpdated(int i, int j, String value,
				boolean isUpAtonce, String sym, String key) {
			if (value != null && !value.equals("")) {
				try {
					String s = value.trim();
					if (s.indexOf(",") != -1) {

						s = TQMisc.removeChr(s, ',');
					}

					// Limits both the display and the parsed value to six characters, for example
					// "1,234.567" becomes "1234.567" and then "1234.5".
					if (s.trim().length() > 6) {
						s = s.substring(0, 6);
					}
					idpListener.updateCell(i, j, s);

					
					double v = 0.0;
					try {
						// An unparseable value leaves v at 0, which clears the cell's highlight
						// below.
						v = Double.parseDouble(s);
					} catch (NumberFormatException e) {

					}
					
					douval[i][j] = v;
										
					
					/*
					 * storage the hi-lighted cell
					 */
					double ww = (win1s.getWinValue(i) * win2s
							.getWinValue(j)) / 10;
					
					if (douval[i][j] != 0 && ww != 0) {
						double percentage = ((douval[i][j] - ww) / ww) * 100;

						if (percentage > percent) {
							isHi[i][j] = true;
							idpListener.updateCellColor(i, j, 1);
						} else {
							isHi[i][j] = false;
							idpListener.updateCellColor(i, j, 0);
						}
					}else {
						isHi[i][j] = false;
						idpListener.updateCellColor(i, j, 0);
					}
					queryHighLightest();

					
					
				} catch (NumberFormatException e) {

				}
			} else {
				idpListener.updateCell(i, j, "");
			}

		}

		/**
		 * Re-sends all 196 stored prices to the listener and shows "" for zero entries, then
		 * refreshes the colour-2 cell.
		 */
		public void updateCache() {//this kind of update is very expensive

			for (int i = 0; i < douval.length; i++) {
				for (int j = 0; j < douval[i].length; j++) {

					if (douval[i][j] != 0) {
						idpListener.updateCell(i, j,
								String.valueOf(douval[i][j]));

					} else {
						idpListener.updateCell(i, j, "");

					}

				}
			}

			queryHighLightest();
		}

		public void setHighLightFlag(int i, int j, boolean b) {
			isHi[i][j] = b;
		}

		public boolean isHiLight(int i, int j) {
			return isHi[i][j];
		}

		public double getDouVal(int i, int j) {
			return douval[i][j];
		}

		public void clear(int i, int j) {

			douval[i][j] = 0.0;
			isHi[i][j] = false;
		}

	}

	private class Win1Wat implements IDUPListener {
		double w1vals[];

		public Win1Wat() {
			w1vals = new double[14];

		}

		/**
		 * An update for runner j changes the expected value of every pair in row j, so the loop
		 * re-evaluates all 14 cells of that row against the second race.
		 */
		@Override
		public void valueUpdated(int i, int j, String value,
				boolean isUpAtonce, String sym, String key) {
			try {
				if (value != null && !value.equals("")) {
					String s = value.trim();
					if (s.indexOf(",") != -1) {

						s = TQMisc.removeChr(s, ',');
					}

					double d = 0.0;
					try {
						d = Double.parseDouble(s);
					} catch (NumberFormatException e) {

					}

					// The value is stored even if parsing failed, in which case it is 0, and this
					// turns off highlighting for the whole row.
					this.w1vals[j] = d;

					double ww;
					for (int z = 0; z < 14; z++) {
						ww = (this.w1vals[j] * win2s.getWinValue(z)) / 10;
						double douVal = doublewats.getDouVal(j, z);
						if (douVal != 0 && ww != 0) {
							double percentage = ((douVal - ww) / ww) * 100;

							if (percentage > percent) {
								doublewats.setHighLightFlag(j, z, true);

								idpListener.updateCellColor(j, z, 1);
							} else {
								doublewats.setHighLightFlag(j, z, false);

								idpListener.updateCellColor(j, z, 0);
							}
						} else {
							doublewats.setHighLightFlag(j, z, false);

							idpListener.updateCellColor(j, z, 0);
						}
					}
					queryHighLightest();

				}
			} catch (NumberFormatException e) {

			} catch (Exception e) {
				
			}
		}

		public double getWinValue(int j) {
			return this.w1vals[j];
		}

		public void clear() {
			for (int i = 0; i < 14; i++) {
				this.w1vals[i] = 0.0;
			}
		}
	}

	private class Win2Wat implements IDUPListener {
		double w2vals[];

		public Win2Wat() {
			w2vals = new double[14];

		}

		/**
		 * Mirrors Win1Wat but for the second race: runner j's price affects column j, so the loop
		 * walks the rows z. Only NumberFormatException is caught here.
		 */
		@Override
		public void valueUpdated(int i, int j, String value,
				boolean isUpAtonce, String sym, String key) {
			try {
				if (value != null && !value.equals("")) {
					String s = value.trim();
					if (s.indexOf(",") != -1) {

						s = TQMisc.removeChr(s, ',');
					}

					double d = 0.0;
					try {
						d = Double.parseDouble(s);
					} catch (NumberFormatException e) {

					}

					this.w2vals[j] = d;

					double ww;
					for (int z = 0; z < 14; z++) {
						ww = (this.w2vals[j] * win1s.getWinValue(z)) / 10;
						double douVal = doublewats.getDouVal(z, j);
						if (douVal != 0 && ww != 0) {
							double percentage = ((douVal - ww) / ww) * 100;

							if (percentage > percent) {
								doublewats.setHighLightFlag(z, j, true);

								idpListener.updateCellColor(z, j, 1);
							} else {
								doublewats.setHighLightFlag(z, j, false);

								idpListener.updateCellColor(z, j, 0);
							}
						} else {
							doublewats.setHighLightFlag(z, j, false);
							idpListener.updateCellColor(z, j, 0);
						}
					}
					queryHighLightest();

				}
			} catch (NumberFormatException e) {

			}
		}

		public double getWinValue(int j) {
			return this.w2vals[j];
		}

		public void clear() {
			for (int i = 0; i < 14; i++) {
				this.w2vals[i] = 0.0;
			}
		}
	}
}
