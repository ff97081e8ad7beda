/*
 * Computes, for a selected race, how far each of 14 horses' quoted values sit from an expected
 * value, and pushes cell text, names and highlight flags to an IDoubleWinListener as a left grid
 * and a right grid. requestRace subscribes three symbols, and their success callbacks bind feed
 * offsets to WinPayWat: the winner number and pay, values from race r+1 (texts2) and values from
 * JCWOTN (texts1). Once the winner and its pay are known, registerAllDouble subscribes two more
 * symbols, which feed both ResultWat objects with quotes and names. Column 1 is the per-horse
 * value times pay/10, and column 2 is the percent difference. Whichever side arrives last
 * recomputes them.
 */
package model;

import com.tq.jc.TQApp;

import data.IDUPListener;
import data.IData;

import java.text.NumberFormat;

import misc.TQMisc;

public class DoubleWinModel extends RaceModel
{

    /**
     * Every watcher calls this directly on each update, so it must be set before any feed data
     * arrives.
     */
    IDoubleWinListener listener;
    /**
     * Highlight threshold in whole percent. A row lights up only when its column 2 is strictly
     * greater, so 30.0% stays unhighlighted at the default.
     */
    int percent;
    /**
     * Chooses the offset watched for item 0 of the race symbol: 1→111, 2→116, 3→118, 4→486. Any
     * other value registers nothing. It must be unchanged at clearLast so the same offset is
     * unregistered.
     */
    int type;
    /**
     * Row is the winner number minus one and column is the horse index. Both ResultWat objects
     * watch these offsets on the D1 symbol.
     */
    int doubletable[][];
    TQApp app;
    ResultWat result1;
    ResultWat result2;
    WinPayWat winpay;
    NumberFormat nf;
    /**
     * Indexed by horse number minus one. Column 1 gives a name offset and column 2 a pay offset on
     * a race symbol.
     */
    public static final int wpTable[][];

    public DoubleWinModel(TQApp ap, IData data)
    {
        super(data);
        percent = 30;
        type = 1;
        doubletable = new int[14][14];
        app = ap;
        // Keeps the default resultType 0, so it paints the left grid.
        result1 = new ResultWat();
        result2 = new ResultWat();
        // result2 only ever fills the right side
        result2.resultType = 1;
        winpay = new WinPayWat();
        nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        // With no grouping and one decimal at most, 1234.56 formats as "1234.6".
        nf.setMaximumFractionDigits(1);
        // Sequential offsets, one per pair of horses
        for(int i = 0; i < doubletable.length; i++)
        {
            for(int j = 0; j < doubletable[i].length; j++)
                doubletable[i][j] = i * 14 + j + 1;

        }

    }

    public void setIDoubleWinListener(IDoubleWinListener l)
    {
        listener = l;
    }

    public void setType(int t)
    {
        type = t;
    }

    public int getType()
    {
        return type;
    }

    public int getPercent()
    {
        return percent;
    }

    public void updatePercent(float p)
    {
        // The cast drops the fraction, so 30.9 becomes 30. Rows are then re-highlighted from the
        // stored column 2 without recomputing anything.
        percent = (int)p;
        try
        {
            for(int i = 0; i < 14; i++)
            {
                if(result1.getValues(i, 2) > percent)
                {
                    listener.updateLeftHighLight(i, 1, true);
                    listener.updateLeftHighLight(i, 2, true);
                } else
                {
                    listener.updateLeftHighLight(i, 1, false);
                    listener.updateLeftHighLight(i, 2, false);
                }
                if(result2.getValues(i, 2) > percent)
                {
                    listener.updateRightHighLight(i, 1, true);
                    listener.updateRightHighLight(i, 2, true);
                } else
                {
                    listener.updateRightHighLight(i, 1, false);
                    listener.updateRightHighLight(i, 2, false);
                }
            }

        }
        catch(Exception exception)
        {
            System.out.println("Exception at HorseWPanel.onOneUpdate() " + exception.getMessage());
        }
    }

    /**
     * Undoes every registration made by requestRace, onSymbolSuccess and WinPayWat for selectRace,
     * with the same symbols and offsets, and then zeroes all three watchers.
     */
    public void clearLast()
    {
        super.clearLast();
        String symbol = "R" + selectRace + "A";
        // With -1 nothing was registered, so only the watchers are reset.
        if(selectRace != -1)
        {
            if(type == 1)
            {
                if(!symbol.equals(""))
                    idata.unregisterOffset(0, 0, winpay, symbol, 111);
            } else
            if(type == 2)
            {
                if(!symbol.equals(""))
                    idata.unregisterOffset(0, 0, winpay, symbol, 116);
            } else
            if(type == 3)
            {
                if(!symbol.equals(""))
                    idata.unregisterOffset(0, 0, winpay, symbol, 118);
            } else
            if(type == 4 && !symbol.equals(""))
                idata.unregisterOffset(0, 0, winpay, symbol, 486);
            // Race selectRace+1 is where the texts2 offsets were bound.
            symbol = "R" + (selectRace + 1) + "A";
            for(int i = 0; i < 14; i++)
                idata.unregisterOffset(1, i, winpay, symbol, wpTable[i][2]);

            symbol = "JCWOTN" + selectRace;
            for(int j = 0; j < 14; j++)
                idata.unregisterOffset(2, j, winpay, symbol, j);

            symbol = "JC" + selectRace + "D1";
            // The D1 and name offsets depend on the winner row. They are only removed while winpay
            // still reports it, which is why winpay.clearLast comes last.
            if(winpay.getResult() > 0)
            {
                for(int k = 0; k < 14; k++)
                {
                    idata.unregisterOffset(0, k, result1, symbol, doubletable[winpay.getResult() - 1][k]);
                    idata.unregisterOffset(1, k, result2, symbol, doubletable[winpay.getResult() - 1][k]);
                }

            }
            String raceSym = "R" + selectRace + "A";
            int move = 0;
            // The name field sits one offset later in English locales (en, en_US, ...).
            if(TQMisc.LOCALE.substring(0, 2).equals("en"))
                move = 1;
            if(winpay.getResult() > 0)
            {
                // the winner's pay, watched by WinPayWat once the winner arrived
                idata.unregisterOffset(0, 1, winpay, raceSym, wpTable[winpay.getResult() - 1][2]);
                idata.unregisterOffset(2, 0, result1, raceSym, wpTable[winpay.getResult() - 1][1] + move);
                idata.unregisterOffset(2, 1, result2, raceSym, wpTable[winpay.getResult() - 1][1] + move);
            }
        }
        // Resetting before the unregister steps would set horse to 0, skip the winner-dependent
        // blocks and leave those offsets registered.
        winpay.clearLast();
        result1.clearLast();
        result2.clearLast();
    }

    public void updateCache()
    {
        // Repaints both grids from cached values and names without touching the feed.
        result1.updateCache();
        result2.updateCache();
    }

    /**
     * Symbol ids 1 to 3 come back through onSymbolSuccess, where the offsets are bound. Ids 4 and
     * 5 are requested later by registerAllDouble.
     */
    public void requestRace(int r)
    {
        super.requestRace(r);
        String sym = "R" + r + "A";
        idata.registerSymbol(1, this, sym);
        String newDouSym = "R" + (r + 1) + "A";
        idata.registerSymbol(2, this, newDouSym);
        String justRaceSym = "JCWOTN" + r;
        idata.registerSymbol(3, this, justRaceSym);
    }

    public void onSymbolSuccess(int symType, String inStr)
    {
        super.onSymbolSuccess(symType, inStr);
        // The trimmed symbol is used for every offset registration that follows.
        String sym = inStr.trim();
        if(symType == 1)
        {
            // Id 1: item 0 of list 0 receives the winner number. WinPayWat then adds item 1 for
            // the pay itself.
            if(type == 1)
                idata.registerOffset(0, 0, winpay, sym, 111);
            else
            if(type == 2)
                idata.registerOffset(0, 0, winpay, sym, 116);
            else
            if(type == 3)
                idata.registerOffset(0, 0, winpay, sym, 118);
            else
            if(type == 4)
                idata.registerOffset(0, 0, winpay, sym, 486);
        } else
        if(symType == 2)
        {
            // Id 2: race r+1 pay offsets of all 14 horses go to list 1, which fills texts2 and the
            // right grid.
            for(int j = 0; j < 14; j++)
                idata.registerOffset(1, j, winpay, sym, wpTable[j][2]);

        } else
        if(symType == 3)
        {
            // Id 3: offsets 0 to 13 of JCWOTN go to list 2, which fills texts1 and the left grid.
            for(int k = 0; k < 14; k++)
                idata.registerOffset(2, k, winpay, sym, k);

        } else
        if(symType == 4)
        {
            int winH = winpay.getResult();
            // A winner is required because its number selects the doubletable row. Both ResultWat
            // objects watch the same 14 offsets, so the left and right grids show the same quotes
            // measured against different expected values.
            if(winH > 0)
            {
                for(int n = 0; n < 14; n++)
                {
                    idata.registerOffset(0, n, result1, sym, doubletable[winH - 1][n]);
                    idata.registerOffset(1, n, result2, sym, doubletable[winH - 1][n]);
                }

            }
        } else
        if(symType == 5)
        {
            // This must be computed as in clearLast so the later unregister targets the same
            // offset. LOCALE needs at least two characters for substring.
            int move = 0;
            if(TQMisc.LOCALE.substring(0, 2).equals("en"))
                move = 1;
            int winH = winpay.getResult();
            if(winH > 0)
            {
                // Item 0 goes to result1 and item 1 to result2, so each fills the names slot its
                // updateCache reads.
                idata.registerOffset(2, 0, result1, sym, wpTable[winH - 1][1] + move);
                idata.registerOffset(2, 1, result2, sym, wpTable[winH - 1][1] + move);
            }
        }
    }

    /**
     * WinPayWat calls this on every pay update once a winner is set. Ids 4 and 5 continue in
     * onSymbolSuccess.
     */
    public void registerAllDouble()
    {
        try
        {
            if(winpay.getResult() > 0)
            {
                String sym = "JC" + selectRace + "D1";
                idata.registerSymbol(4, this, sym);
                String sym1 = "R" + selectRace + "A";
                idata.registerSymbol(5, this, sym1);
            }
        }
        catch(Exception exception)
        {
            // Failures are only logged, and the symbols stay unrequested until the next pay
            // update.
            TQMisc.debugEx("Exception at DoublePanel.registerAllDouble() " + exception.getMessage());
        }
    }

    static
    {
        // Column 1 rises by 4 from 23 and column 2 by 2 from 568, and column 3 is column 2 plus
        // one. For example, horse 3 (row 2) gets name offset 31 (32 under English) and pay offset
        // 572.
        wpTable = new int[][] {
                {0, 23, 568, 569}, {0, 27, 570, 571}, {0, 31, 572, 573}, {0, 35, 574, 575}, {0, 39, 576, 577}, {0, 43, 578, 579}, {0, 47, 580, 581}, {0, 51, 582, 583}, {0, 55, 584, 585}, {0, 59, 586, 587}, 
                {0, 63, 588, 589}, {0, 67, 590, 591}, {0, 71, 592, 593}, {0, 75, 594, 595}
        };
    }

    /**
     * Caches one grid side: 14 rows of quote, expected value and percent difference, plus the name
     * shown above that side.
     */
    private class ResultWat
        implements IDUPListener
    {
        double values[][];
        /**
         * 0 paints the left grid and 1 the right. Any other value makes updateCache do nothing.
         */
        int resultType;
        String names[];

        public void clearLast()
        {
            // resultType is left unchanged, so the object keeps its side after a reset.
            names[0] = "";
            names[1] = "";
            for(int i = 0; i < values.length; i++)
            {
                for(int j = 0; j < values[i].length; j++)
                    values[i][j] = 0.0;

            }

        }

        public double getValues(int i, int j)
        {
            return values[i][j];
        }

        public void setValues(int i, int j, double val)
        {
            values[i][j] = val;
        }

        public void updateCache()
        {
            // Every cell is resent, and each row's highlight is re-evaluated against the current
            // percent.
            if(resultType == 0)
            {
                listener.updateName(0, names[0]);
                for(int i = 0; i < values.length; i++)
                {
                    for(int j = 0; j < values[i].length; j++)
                        if(j == 2)
                        {
                            listener.updateLeftDouble(i, j, nf.format(values[i][j]) + "%");
                            if(values[i][2] > percent)
                            {
                                listener.updateLeftHighLight(i, 1, true);
                                listener.updateLeftHighLight(i, 2, true);
                            } else
                            {
                                listener.updateLeftHighLight(i, 1, false);
                                listener.updateLeftHighLight(i, 2, false);
                            }
                        } else
                        {
                            listener.updateLeftDouble(i, j, nf.format(values[i][j]));
                        }

                }

            } else
            if(resultType == 1)
            {
                listener.updateName(1, names[1]);
                for(int k = 0; k < values.length; k++)
                {
                    for(int l = 0; l < values[k].length; l++)
                        if(l == 2)
                        {
                            listener.updateRightDouble(k, l, nf.format(values[k][l]) + "%");
                            if(values[k][2] > percent)
                            {
                                listener.updateRightHighLight(k, 1, true);
                                listener.updateRightHighLight(k, 2, true);
                            } else
                            {
                                listener.updateRightHighLight(k, 1, false);
                                listener.updateRightHighLight(k, 2, false);
                            }
                        } else
                        {
                            listener.updateRightDouble(k, l, nf.format(values[k][l]));
                        }

                }

            }
        }

        /**
         * List 0 or 1 carries the quote for horse j on that side, and list 2 carries a name whose
         * item j is the names slot.
         */
        public void valueUpdated(int i, int j, String value, boolean isUpAtonce, String sym, String key)
        {
            if(i == 0)
            {
                // The side follows the list that delivered the value, so a watcher bound to list 0
                // paints left.
                resultType = i;
                if(value != null && !value.trim().equals(""))
                {
                    // Commas are removed before parsing, so "1,234" becomes 1234.
                    if(value.indexOf(",") != -1)
                        value = TQMisc.removeChr(value, ',');
                    // The raw text is shown in column 0 before parsing, so even a non-numeric
                    // quote is displayed.
                    listener.updateLeftDouble(j, 0, value);
                    try
                    {
                        values[j][0] = Double.parseDouble(value);
                        // Expected value is texts1[j] × pay/10. With texts1 5.0 and pay 80 it is
                        // 5×8 = 40, and a quote of 60 gives 100×(60−40)/40 = 50%, above 30, so the
                        // row is highlighted.
                        double jwin = winpay.gettexts1(j);
                        double lastpay = winpay.getPay() / 10;
                        double trycal = jwin * lastpay;
                        // Zero means texts1[j] or pay has not arrived yet. The division is
                        // skipped, and WinPayWat fills columns 1 and 2 once the missing factor
                        // comes in.
                        if(trycal != 0)
                        {
                            values[j][1] = trycal;
                            listener.updateLeftDouble(j, 1, nf.format(trycal));
                            double per = (100 * (values[j][0] - trycal)) / trycal;
                            values[j][2] = per;
                            listener.updateLeftDouble(j, 2, nf.format(per) + "%");
                            if(per > percent)
                            {
                                listener.updateLeftHighLight(j, 1, true);
                                listener.updateLeftHighLight(j, 2, true);
                            } else
                            {
                                listener.updateLeftHighLight(j, 1, false);
                                listener.updateLeftHighLight(j, 2, false);
                            }
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        // For a non-numeric quote, column 0 keeps its previous number, while
                        // columns 1 and 2 are zeroed and show "SCR".
                        values[j][1] = 0.0;
                        values[j][2] = 0.0;
                        listener.updateLeftDouble(j, 1, "SCR");
                        listener.updateLeftDouble(j, 2, "SCR");
                    }
                }
            } else
            if(i == 1)
            {
                resultType = i;
                if(value != null && !value.trim().equals(""))
                {
                    if(value.indexOf(",") != -1)
                        value = TQMisc.removeChr(value, ',');
                    listener.updateRightDouble(j, 0, value);
                    try
                    {
                        values[j][0] = Double.parseDouble(value);
                        // This is the same calculation as the left side, but against texts2 from
                        // race r+1.
                        double jwin = winpay.gettexts2(j);
                        double lastpay = winpay.getPay() / 10;
                        double trycal = jwin * lastpay;
                        if(trycal != 0)
                        {
                            values[j][1] = trycal;
                            listener.updateRightDouble(j, 1, nf.format(trycal));
                            double per = (100 * (values[j][0] - trycal)) / trycal;
                            values[j][2] = per;
                            listener.updateRightDouble(j, 2, nf.format(per) + "%");
                            if(per > percent)
                            {
                                listener.updateRightHighLight(j, 1, true);
                                listener.updateRightHighLight(j, 2, true);
                            } else
                            {
                                listener.updateRightHighLight(j, 1, false);
                                listener.updateRightHighLight(j, 2, false);
                            }
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        values[j][1] = 0.0;
                        values[j][2] = 0.0;
                        listener.updateRightDouble(j, 1, "SCR");
                        listener.updateRightDouble(j, 2, "SCR");
                    }
                }
            } else
            if(i == 2)
            {
                if(!value.trim().equals(""))
                {
                    // Chinese locales keep 5 characters and other locales 9. A CN locale also
                    // converts the text through app.big5ToGB.
                    if(TQMisc.LOCALE.indexOf("zh") != -1)
                    {
                        if(value.length() >= 5)
                            value = value.substring(0, 5);
                        if(TQMisc.LOCALE.indexOf("CN") != -1)
                            value = app.big5ToGB(value);
                    } else
                    if(value.length() >= 9)
                        value = value.substring(0, 9);
                    // The winner number is prefixed, so winner 7 with name X shows as "7 X".
                    names[j] = winpay.getResult() + " " + value;
                    listener.updateName(j, winpay.getResult() + " " + value);
                } else
                {
                    // Only the display is blanked, and the cached names[j] still holds the
                    // previous name.
                    listener.updateName(j, "");
                }
            }
        }

        public ResultWat()
        {
            values = new double[14][3];
            resultType = 0;
            names = new String[2];
            names[0] = "";
            names[1] = "";
        }
    }


    /**
     * Holds the winner number, its pay and two 14-entry per-horse value arrays: texts1 feeds the
     * left grid and texts2 the right.
     */
    private class WinPayWat
        implements IDUPListener
    {

        /**
         * 0 means no winner is known yet. Once set, it must lie in 1 to 14, because it indexes
         * wpTable and doubletable.
         */
        int horse;
        double pay;
        double texts1[];
        double texts2[];

        public void clearLast()
        {
            // Zeroing horse makes every winner-dependent branch wait for a new winner.
            horse = 0;
            pay = 0.0;
            for(int i = 0; i < texts1.length; i++)
                texts1[i] = 0.0;

            for(int j = 0; j < texts2.length; j++)
                texts2[j] = 0.0;

        }

        public int getResult()
        {
            return horse;
        }

        public double getPay()
        {
            return pay;
        }

        public double gettexts1(int i)
        {
            return texts1[i];
        }

        public double gettexts2(int i)
        {
            return texts2[i];
        }

        public void valueUpdated(int i, int j, String value, boolean isUpAtonce, String sym, String key)
        {
            if(i == 0)
            {
                // Item 0 is the winner number, and every other item of list 0 is the pay.
                if(j == 0)
                {
                    int hor;
                    if(value == null || value.trim().equals(""))
                    {
                        listener.updateName(0, "");
                        listener.updateName(1, "");
                    } else
                    {
                        // A non-numeric value throws NumberFormatException out of this method, and
                        // a number outside 1 to 14 fails the wpTable lookup.
                        hor = Integer.parseInt(value.trim());
                        horse = hor;
                        // The pay is then watched as item 1 on the same symbol and arrives in the
                        // branch below.
                        idata.registerOffset(i, 1, this, sym, wpTable[hor - 1][2]);
                    }
                } else
                if(value == null || value.trim().equals(""))
                {
                    listener.updateName(0, "");
                    listener.updateName(1, "");
                } else
                {
                    // A leading "$" and commas are stripped, so "$1,234.5" parses as 1234.5.
                    if(value.startsWith("$"))
                        value = value.substring(1).trim();
                    String plain;
                    if(value.indexOf(",") != -1)
                        plain = TQMisc.removeChr(value, ',');
                    else
                        plain = value;
                    try
                    {
                        // A value that cannot be parsed leaves the previous pay in place.
                        pay = Double.parseDouble(plain);
                    }
                    catch(Exception e) { }
                    // Pay and winner together are enough to subscribe the quote and name symbols.
                    if(horse > 0)
                        registerAllDouble();
                }
            } else
            if(i == 1)
            {
                if(value != null && !value.trim().equals(""))
                {
                    // Later pay changes do not recompute rows already shown. A row updates again
                    // only when its quote or its texts2 entry arrives.
                    String plain = value.indexOf(",") != -1 ? TQMisc.removeChr(value, ',') : value;
                    try
                    {
                        texts2[j] = Double.parseDouble(plain);
                        // This winpay is the only WinPayWat created, so it reads this object's own
                        // pay.
                        double lastpay = winpay.getPay() / 10;
                        double trycal = texts2[j] * lastpay;
                        if(trycal != 0)
                        {
                            result2.setValues(j, 1, trycal);
                            listener.updateRightDouble(j, 1, nf.format(trycal));
                            // If the quote has not arrived, column 0 is still 0, so the row shows
                            // -100% until ResultWat recomputes it.
                            double per = (100 * (result2.getValues(j, 0) - trycal)) / trycal;
                            result2.setValues(j, 2, per);
                            listener.updateRightDouble(j, 2, nf.format(per) + "%");
                            if(per > percent)
                            {
                                listener.updateRightHighLight(j, 1, true);
                                listener.updateRightHighLight(j, 2, true);
                            } else
                            {
                                listener.updateRightHighLight(j, 1, false);
                                listener.updateRightHighLight(j, 2, false);
                            }
                        }
                    }
                    catch(Exception e) { }
                }
            } else
            if(i == 2 && value != null && !value.trim().equals(""))
                try
                {
                    String plain = value.indexOf(",") != -1 ? TQMisc.removeChr(value, ',') : value;
                    texts1[j] = Double.parseDouble(plain);
                    // This mirrors the list 1 branch for the left grid and reads the pay field
                    // directly.
                    double lastpay = pay / 10;
                    double trycal = texts1[j] * lastpay;
                    if(trycal != 0)
                    {
                        result1.setValues(j, 1, trycal);
                        listener.updateLeftDouble(j, 1, nf.format(trycal));
                        double per = (100 * (result1.getValues(j, 0) - trycal)) / trycal;
                        result1.setValues(j, 2, per);
                        listener.updateLeftDouble(j, 2, nf.format(per) + "%");
                        if(per > percent)
                        {
                            listener.updateLeftHighLight(j, 1, true);
                            listener.updateLeftHighLight(j, 2, true);
                        } else
                        {
                            listener.updateLeftHighLight(j, 1, false);
                            listener.updateLeftHighLight(j, 2, false);
                        }
                    }
                }
                catch(Exception e) { }
        }

        public WinPayWat()
        {
            horse = 0;
            pay = 0.0;
            texts1 = new double[14];
            texts2 = new double[14];
        }
    }

}
