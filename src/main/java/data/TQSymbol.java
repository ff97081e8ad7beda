/*
 * Keeps the live quote state of one instrument as strings indexed by numeric display codes,
 * derives dependent fields from incoming updates, and tracks which data items are requested
 * through the ICast object. A watch registered through addIDUPListener turns its code into one of
 * three kinds of request: request characters taken from keyMap column 2 and matched against IList,
 * an extended slot for codes 256 to 325, or an offset key starting with "(". Each of these is
 * requested once and reference-counted. Incoming data enters through receiveDUPxi and is written
 * by updateStorage, updateExt or updateOffset, which recompute related codes and push each changed
 * display to watchers held by the inner RegiMgr. removeIDUPListener only lowers counts, and
 * clearUnuseItem must run afterwards to send release requests for anything no longer counted.
 */
package data;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import misc.TQMisc;

/**
 * Field values are kept in four places: values (codes 0 to 217), valuesExt (codes 256 to 325,
 * stored at code minus 256), the offset cache tRARIOffset, and forty bid and sell price and volume
 * strings that getDisplay formats into depth rows.
 */
public class TQSymbol
{

    /**
     * Returns false only for instances made by the two-argument constructor, which clears the flag
     * as its last step.
     */
    public boolean isAvailable()
    {
        return isAvailable;
    }


    /**
     * Set only by the two-argument constructor; a symbol built by the full constructor returns
     * null.
     */
    public String getCause()
    {
        return cause;
    }


    public String getSym()
    {
        return sym;
    }


    /**
     * A symbol is a virtual option when its type is "O" and the third character from the end of
     * the trimmed symbol is not 'O'. For type "O" the trimmed symbol needs at least three
     * characters, or charAt throws. Virtual options get their fields from the "(0000" offset
     * record instead of per-character requests, as addIDUPListener and receiveDUPxi show.
     */
    public boolean isVirtualOption()
    {
        String sym = this.sym.trim();
        return type.equals("O") && sym.charAt(sym.length() - 3) != 'O';
    }


    /**
     * Builds a month-year string from the last two characters of the trimmed symbol: the second to
     * last is a month letter looked up in futureMonths (positions 0 to 11 give "01" to "12"), and
     * the last is a one-digit year. "ABCZ4" gives "12-14"; year 9 takes the other branch, so
     * "ABCH9" gives "03-09". A symbol of two characters or fewer gives "". So do an unknown letter
     * (index -1), a non-digit year or a null symbol, because the exception is swallowed before s
     * is assigned.
     */
    private String calFutureMonth(String sym)
    {
        String s = "";
        try
        {
            String futureMonths = "FGHJKMNQUVXZ";
            String futureMonStr[] = {
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
                "11", "12"
            };
            String tmp = sym.trim();
            if (tmp.length() <= 2)
            {
                s = "";
            } else
            {
                String sMonth = tmp.substring(tmp.length() - 2, tmp.length() - 1);
                int index = futureMonths.indexOf(sMonth);
                String sYear = tmp.substring(tmp.length() - 1);
                int year = Integer.parseInt(sYear);
                s = year != 9 ? futureMonStr[index] + "-1" + year : futureMonStr[index] + "-0" + year;
            }
        }
        catch (Exception e)
        {}
        return s;
    }


    /**
     * Splits s at spaces into alternative parts and hands them to addchar(String[]); when
     * TQMisc.extract yields null, nothing is requested and the result is false.
     */
    private boolean addchar(String s)
    {
        String parts[] = TQMisc.extract(s, " ");
        return parts == null ? false : addchar(parts);
    }


    /**
     * Uses the same split as addchar(String), so a removal walks the same alternatives that the
     * matching add walked.
     */
    private boolean removechar(String s)
    {
        String parts[] = TQMisc.extract(s, " ");
        return parts == null ? false : removechar(parts);
    }


    /**
     * Tries each part in order and returns true at the first one whose every character is in IList
     * and was sent successfully; if none qualifies, it returns false. Each character found in
     * IList is counted, even in parts that fail: the first time it is seen it is sent with
     * sendRARI and its count set to 1, and after that it is only incremented. For "3 L H 1" with
     * '3' in IList, the first part succeeds at once and 'L', 'H' and '1' are never touched;
     * without '3' the loop moves on to "L".
     */
    private boolean addchar(String parts[])
    {
        String list = IList;
        for (int i = 0; i < parts.length; i++)
        {
            String item = parts[i];
            boolean found = true;
            for (int j = 0; j < item.length(); j++)
            {
                char c = item.charAt(j);
                // The position of the character in IList is its index into the parallel IListSent
                // and bListSent arrays; a character absent from IList makes the whole part fail.
                int k = list.indexOf(c);
                if (k == -1)
                    found = false;
                else
                if (bListSent[k])
                    IListSent[k]++;
                else
                {
                    // The sent flag and a count of 1 are stored whether or not sendRARI succeeded.
                    // A failed send only marks this part as not found, and the character is not
                    // sent again until its count falls to 0 and clearUnuseItem clears the flag.
                    boolean sent = icast.sendRARI(sym, c);
                    IListSent[k] = 1;
                    bListSent[k] = true;
                    if (!sent)
                        found = false;
                }
            }

            if (found)
                return true;
        }

        return false;
    }


    /**
     * Walks the parts like addchar and lowers the count of each character that was sent and still
     * counts above 0, stopping after the first part whose characters are all in IList. It sends
     * nothing; the release happens in clearUnuseItem once a count reaches 0.
     */
    private boolean removechar(String parts[])
    {
        String list = IList;
        for (int i = 0; i < parts.length; i++)
        {
            String item = parts[i];
            boolean found = true;
            for (int j = 0; j < item.length(); j++)
            {
                char c = item.charAt(j);
                int k = list.indexOf(c);
                if (k == -1)
                    found = false;
                else
                if (bListSent[k] && (IListSent[k] > 0))
                    IListSent[k]--;
            }

            if (found)
                return true;
        }

        return false;
    }


    /**
     * Drops every watcher and the offset cache. The character and extended-slot counts and sent
     * flags are left as they are, and no release requests are sent. Needs the regiMgr that only
     * the full constructor creates.
     */
    public void destroy()
    {
        regiMgr.destroy();
        tRARIOffset.clear();
    }


    /**
     * Same effect as destroy: watchers and offset cache are cleared, and counts and sent flags are
     * kept.
     */
    public void clearUp()
    {
        regiMgr.clearUp();
        tRARIOffset.clear();
    }


    /**
     * Splits at '/' when the string contains one, and otherwise leaves the split to
     * TQMisc.extract2. updateStorage uses the parts as divs, and RegiMgr uses this method to take
     * apart its "row/col/class" keys.
     */
    private String[] extract(String s)
    {
        String ss[];
        if (s.indexOf('/') != -1)
        {
            ss = TQMisc.extract(s, "/");
        } else
        {
            ss = TQMisc.extract2(s);
        }
        return ss;
    }


    /**
     * Builds the display text for a code. 164 to 168 are bid/sell levels 1 to 5, laid out as bid
     * price (width 6), bid volume, a space, sell price, sell volume; 282 to 286 are levels 6 to 10
     * with width 4. A level whose four fields are all empty yields "", so RegiMgr sends no initial
     * value. 156 to 159 join the five level volumes or prices with "/". Codes 256 to 281 and codes
     * above 286 read valuesExt[code - 256], so valid codes stop at 325. Every other code reads
     * values, which holds 0 to 217.
     */
    private String getDisplay(int code)
    {
        String data = "";
        int c = 6; 
        if (code == 164)
        {
        if (!bidPrice1.equals("") || !bidVolume1.equals("") || !sellPrice1.equals("") || !sellVolume1.equals(""))
                data = TQMisc.rAlign(bidPrice1, c) + TQMisc.qvAlign(bidVolume1) + " " + TQMisc.rAlign(sellPrice1, c) + TQMisc.qvAlign(sellVolume1);
        } else
        if (code == 165)
        {
        if (!bidPrice2.equals("") || !bidVolume2.equals("") || !sellPrice2.equals("") || !sellVolume2.equals(""))
                data = TQMisc.rAlign(bidPrice2, c) + TQMisc.qvAlign(bidVolume2) + " " + TQMisc.rAlign(sellPrice2, c) + TQMisc.qvAlign(sellVolume2);
        } else
        if (code == 166)
        {
        if (!bidPrice3.equals("") || !bidVolume3.equals("") || !sellPrice3.equals("") || !sellVolume3.equals(""))
                data = TQMisc.rAlign(bidPrice3, c) + TQMisc.qvAlign(bidVolume3) + " " + TQMisc.rAlign(sellPrice3, c) + TQMisc.qvAlign(sellVolume3);
        } else
        if (code == 167)
        {
        if (!bidPrice4.equals("") || !bidVolume4.equals("") || !sellPrice4.equals("") || !sellVolume4.equals(""))
                data = TQMisc.rAlign(bidPrice4, c) + TQMisc.qvAlign(bidVolume4) + " " + TQMisc.rAlign(sellPrice4, c) + TQMisc.qvAlign(sellVolume4);
        } else
        if (code == 168)
        {
            if (!bidPrice5.equals("") || !bidVolume5.equals("") || !sellPrice5.equals("") || !sellVolume5.equals(""))
                data = TQMisc.rAlign(bidPrice5, c) + TQMisc.qvAlign(bidVolume5) + " " + TQMisc.rAlign(sellPrice5, c) + TQMisc.qvAlign(sellVolume5);
        } else
        if (code == 282)
        {
            if (!bidPrice6.equals("") || !bidVolume6.equals("") || !sellPrice6.equals("") || !sellVolume6.equals(""))
                data = TQMisc.rAlign(bidPrice6, 4) + TQMisc.qvAlign(bidVolume6) + " " + TQMisc.rAlign(sellPrice6, 4) + TQMisc.qvAlign(sellVolume6);
        } else
        if (code == 283)
        {
            if (!bidPrice7.equals("") || !bidVolume7.equals("") || !sellPrice7.equals("") || !sellVolume7.equals(""))
                data = TQMisc.rAlign(bidPrice7, 4) + TQMisc.qvAlign(bidVolume7) + " " + TQMisc.rAlign(sellPrice7, 4) + TQMisc.qvAlign(sellVolume7);
        } else
        if (code == 284)
        {
            if (!bidPrice8.equals("") || !bidVolume8.equals("") || !sellPrice8.equals("") || !sellVolume8.equals(""))
                data = TQMisc.rAlign(bidPrice8, 4) + TQMisc.qvAlign(bidVolume8) + " " + TQMisc.rAlign(sellPrice8, 4) + TQMisc.qvAlign(sellVolume8);
        } else
        if (code == 285)
        {
            if (!bidPrice9.equals("") || !bidVolume9.equals("") || !sellPrice9.equals("") || !sellVolume9.equals(""))
                data = TQMisc.rAlign(bidPrice9, 4) + TQMisc.qvAlign(bidVolume9) + " " + TQMisc.rAlign(sellPrice9, 4) + TQMisc.qvAlign(sellVolume9);
        } else
        if (code == 286)
        {
            if (!bidPrice10.equals("") || !bidVolume10.equals("") || !sellPrice10.equals("") || !sellVolume10.equals(""))
                data = TQMisc.rAlign(bidPrice10, 4) + TQMisc.qvAlign(bidVolume10) + " " + TQMisc.rAlign(sellPrice10, 4) + TQMisc.qvAlign(sellVolume10);
        } else
        if (code == 158)
        {
            if (!bidPrice1.equals("") || !bidPrice2.equals("") || !bidPrice3.equals("") || !bidPrice4.equals("") || !bidPrice5.equals(""))
                data = bidPrice1 + "/" + bidPrice2 + "/" + bidPrice3 + "/" + bidPrice4 + "/" + bidPrice5;
        } else
        if (code == 159)
        {
            if (!sellPrice1.equals("") || !sellPrice2.equals("") || !sellPrice3.equals("") || !sellPrice4.equals("") || !sellPrice5.equals(""))
                data = sellPrice1 + "/" + sellPrice2 + "/" + sellPrice3 + "/" + sellPrice4 + "/" + sellPrice5;
        } else
        if (code == 156)
        {
            if (!bidVolume1.equals("") || !bidVolume2.equals("") || !bidVolume3.equals("") || !bidVolume4.equals("") || !bidVolume5.equals(""))
                data = bidVolume1 + "/" + bidVolume2 + "/" + bidVolume3 + "/" + bidVolume4 + "/" + bidVolume5;
        } else
        if (code == 157)
        {
            if (!sellVolume1.equals("") || !sellVolume2.equals("") || !sellVolume3.equals("") || !sellVolume4.equals("") || !sellVolume5.equals(""))
                data = sellVolume1 + "/" + sellVolume2 + "/" + sellVolume3 + "/" + sellVolume4 + "/" + sellVolume5;
        } else
        if (code == 131)
        {
            // Codes 131 and 146 join the trimmed pairs 49/50 and 52/53 with "/", while 179 and 182
            // join 177/178 and 180/181 without trimming.
            data = values[49].trim() + "/" + values[50].trim();
        } else
        if (code == 146)
        {
            data = values[52].trim() + "/" + values[53].trim();
        } else
        if (code == 179)
        {
            data = values[177] + "/" + values[178];
        } else
        if (code == 182)
        {
            data = values[180] + "/" + values[181];
        } else
        if ((code > 255 && code < 282) || code > 286)
        {
            data = valuesExt[code - 256];
        } else
        {
            data = values[code];
        }
        return data;
    }


    /**
     * Returns the cached offset record, or "" when the key was never requested or was released by
     * sendRDRIOffset; a requested key holds "" until its first record arrives.
     */
    private String getDisplayOffset(String offStr)
    {
        Object o = tRARIOffset.get(offStr);
        if (o == null)
            o = "";
        return (String)o;
    }


    /**
     * Registers nothing when regiMgr is null or IList is empty, which covers symbols built by the
     * two-argument constructor; otherwise it delegates to the five-argument form and drops its
     * display result.
     */
    public void addIDUPListener(int row, int col, IDUPListener wat, String code)
    {
        if (regiMgr != null)
            if (IList != null && !IList.equals(""))
                addIDUPListener(row, col, wat, code, "");
    }


    /**
     * Routes a watch by code. A non-numeric code is an offset key, codes up to 255 go through
     * keyMap request characters, and higher codes go to the extended handlers. The returned string
     * is the current display value that was also handed to the watcher. For codes of 326 and above
     * it is null, and nothing is requested or registered.
     */
    private String addIDUPListener(int row, int col, IDUPListener wat, String code, String nil)
    {
        int i;
        try
        {
            i = Integer.parseInt(code);
        }
        catch (NumberFormatException e)
        {
            // Any string that does not parse as an int, such as "(0000", is treated as an offset
            // key.
            return addIDUPListenerOffset(row, col, wat, code, "");
        }
        String display;
        // A virtual option registers the watcher with the value already in values but raises no
        // character counts. Its fields come from the single "(0000" offset record, which is
        // requested only while that key is absent from tRARIOffset.
        if (isVirtualOption() && i <= 255)
        {
            display = getDisplay(i);
            if (wat != null)
                regiMgr.addIDUPListener(row, col, wat, code, display);
            requestVirtualOptionOffset("(0000");
        } else
        if (i <= 255)
        {
            // addchar sends any needed requests first. The display handed over is whatever values
            // already holds, and before data arrives that is "", in which case RegiMgr sends the
            // watcher nothing yet.
            String rs = keyMap[i][2];
            addchar(rs);
            display = getDisplay(i);
            if (wat != null)
                regiMgr.addIDUPListener(row, col, wat, code, display);
        } else
        if (i == 278)
            display = addIDUPListenerExt278(row, col, wat, code, i);
        else
        if (i >= 282 && i <= 286)
            display = addIDUPListenerExt282to286(row, col, wat, code, i);
        else
        if (i < 326)
            display = addIDUPListenerExt(row, col, wat, code, i);
        else
            display = null;
        return display;
    }


    /**
     * Every watch raises the item's count, which each removal lowers again; sendRARIExt goes out
     * only the first time the item is wanted. Later watches get the cached valuesExt entry, which
     * stays " " until data arrives. The index is i - 256, so i must lie in 256 to 325.
     */
    private String addIDUPListenerExt(int row, int col, IDUPListener wat, String extStr, int i)
    {
        // The count is raised before the sent check, so the first watch leaves the count at 1 with
        // one request sent, and a second watch makes it 2 without sending.
        extSent[i - 256]++;
        if (!bExtSent[i - 256])
        {
            bExtSent[i - 256] = true;
            icast.sendRARIExt(sym, i);
        }
        String data = valuesExt[i - 256];
        if (wat != null)
            regiMgr.addIDUPListener(row, col, wat, extStr, data);
        return data;
    }


    /**
     * Code 278 has no request of its own. It is computed from code 271 and from values[217], the
     * second part of code 114, so this counts slot 15 (271 minus 256), requests code 271, and then
     * requests 'r', the character keyMap lists for code 114. The value handed over is
     * valuesExt[22], which updateExt or updateStorage fill once both inputs have arrived.
     */
    private String addIDUPListenerExt278(int row, int col, IDUPListener wat, String extStr, int i)
    {


        extSent[15]++;
        if (!bExtSent[15])
        {
            bExtSent[15] = true;
            icast.sendRARIExt(sym, 271);
        }
        addchar("r");
        String data = valuesExt[i - 256];
        if (wat != null)
            regiMgr.addIDUPListener(row, col, wat, extStr, data);
        return data;
    }


    /**
     * Depth rows 6 to 10 need the requests for codes 60, 62, 91 and 93, whose keyMap characters
     * are '<', '>', '[' and ']'. Because they form one part, all four must be in IList and sent
     * for addchar to report success. The row text comes from getDisplay, not valuesExt.
     */
    private String addIDUPListenerExt282to286(int row, int col, IDUPListener wat, String extStr, int i)
    {
        addchar("<>[]");
        String data = getDisplay(i);
        if (wat != null)
            regiMgr.addIDUPListener(row, col, wat, extStr, data);
        return data;
    }


    /**
     * Offset keys are counted by watcher presence, not by a number. A key is requested the first
     * time it appears in tRARIOffset and released by clearUnuseItem once its RegiMgr table is
     * empty. With no regiMgr, nothing is requested and "" is returned.
     */
    private String addIDUPListenerOffset(int row, int col, IDUPListener wat, String offStr, String nil)
    {
        String data;
        if (regiMgr == null)
        {
            data = "";
        } else
        {
            if (!tRARIOffset.containsKey(offStr))
            {
                tRARIOffset.put(offStr, "");
                icast.sendRARIOffset(sym, offStr);
            }
            data = getDisplayOffset(offStr);
            if (wat != null)
                regiMgr.addIDUPListener(row, col, wat, offStr, data);
        }
        return data;
    }


    /**
     * Stores the placeholder before sending, so repeated watches on a virtual option request
     * "(0000" only once, until sendRDRIOffset removes the key.
     */
    private void requestVirtualOptionOffset(String offStr)
    {
        if (!tRARIOffset.containsKey(offStr))
        {
            tRARIOffset.put(offStr, "");
            icast.sendRARIOffset(sym, offStr);
        }
    }


    /**
     * Reads a code's current value for callers that have no watcher. Because wat is null, the same
     * requests and counts as a real watch are raised but nothing is registered. Returns null when
     * IList is null or empty or the value is still "", and otherwise the display text.
     */
    public String getDispItemValue(int code)
    {
        String s = null;
        if (IList != null && !IList.equals(""))
        {
            String display = addIDUPListener(1, 1, null, "" + code, null);
            if (!display.equals(""))
                s = display;
        }
        return s;
    }


    /**
     * Does for an offset key what getDispItemValue does for a code: the key is requested on first
     * use and its cached record returned, with "" mapped to null. A symbol without regiMgr also
     * yields null.
     */
    public String getOffsetItemValue(String offStr)
    {
        String s = addIDUPListenerOffset(1, 1, null, offStr, null);
        return !s.equals("") ? s : null;
    }


    public String getIList()
    {
        return IList;
    }


    public String getBaseItem()
    {
        return baseItem;
    }


    /**
     * Option symbols without their own full-page name fall back to "option.fpg"; fullpage was
     * lower-cased and trimmed at construction.
     */
    public String getFullpage()
    {
        return type.equals("O") && fullpage.equals("") ? "option.fpg" : fullpage;
    }


    /**
     * Pushes the last-trade history back one position along 134, 135, 136, 137, 170, 171, 172,
     * 173, 174, dropping the old 174. Copying starts at the far end so each value moves before it
     * is overwritten, and the caller then writes the newest entry into 134.
     */
    private void shiftLast()
    {
        values[174] = values[173];
        values[173] = values[172];
        values[172] = values[171];
        values[171] = values[170];
        values[170] = values[137];
        values[137] = values[136];
        values[136] = values[135];
        values[135] = values[134];
    }


    /**
     * Undoes addIDUPListener along the same code paths, so the counts read by clearUnuseItem stay
     * balanced; nothing is released until clearUnuseItem runs. For a virtual option's codes up to
     * 255 only the watcher is removed, because no per-character counts were taken.
     */
    public void removeIDUPListener(int row, int col, IDUPListener wat, String ss)
    {
        if (regiMgr != null)
        {
            int i;
            try
            {
                i = Integer.parseInt(ss);
            }
            catch (NumberFormatException e)
            {
                // A non-numeric key is an offset key, so only the watcher is removed. The key
                // itself is released later by clearUnuseItemOffset once no watcher is left under
                // it.
                regiMgr.removeIDUPListener(row, col, wat, ss);
                return;
            }
            if (isVirtualOption() && i <= 255)
                regiMgr.removeIDUPListener(row, col, wat, ss);
            else
            if (i <= 255)
            {
                // Reverses the addchar made for this code from the same keyMap entry, so the
                // counts fall for the same alternative that was raised.
                String rs = keyMap[i][2];
                removechar(rs);
                regiMgr.removeIDUPListener(row, col, wat, ss);
            } else
            {
                if (i == 278)
                {
                    // Mirrors addIDUPListenerExt278. Slot 15 (code 271) loses a count, a watcher
                    // is removed under key "271", and the recursive call lowers the 'r' count
                    // taken for code 114.
                    if (extSent[15] >= 1)
                        extSent[15]--;
                    regiMgr.removeIDUPListener(row, col, wat, "271");
                    removeIDUPListener(row, col, wat, "114");
                }
                // Code 278 also reaches this check and, not being in 282 to 286, falls to the
                // generic branch. That branch lowers slot 22 only if it is above 0 and removes the
                // watcher under "278" itself. The generic branch expects i in 256 to 325.
                if (i >= 282 && i <= 286)
                {
                    removechar("<>[]");
                    regiMgr.removeIDUPListener(row, col, wat, ss);
                } else
                {
                    if (extSent[i - 256] >= 1)
                        extSent[i - 256]--;
                    regiMgr.removeIDUPListener(row, col, wat, ss);
                }
            }
        }
    }


    /**
     * Removing the cached entry before sending the release means a later watch on the same key is
     * treated as new and requests the key again.
     */
    public void sendRDRIOffset(String key)
    {
        tRARIOffset.remove(key);
        icast.sendRDRIOffset(sym, key);
    }


    /**
     * Releases items nobody counts any more: request characters whose count is 0, offset keys with
     * no watchers, and extended items sent whose count is 0. bListSent is cleared before sendRDRI,
     * so a later addchar sends the request again. With an empty IList the first loop does not run.
     */
    public void clearUnuseItem()
    {
        int i;
        for (i = 0; i < IList.length(); i++)
            if (bListSent[i])
                if (IListSent[i] == 0)
                {
                    bListSent[i] = false;
                    icast.sendRDRI(sym, IList.charAt(i));
                }

        // Offset keys are released by RegiMgr, which calls sendRDRIOffset for each "(" key whose
        // watcher table is empty.
        regiMgr.clearUnuseItemOffset();
        for (i = 0; i < EXT_DISPLAY_SIZE; i++)
        {
            if (bExtSent[i] && extSent[i] == 0)
            {
                bExtSent[i] = false;
                // Slot i corresponds to code i + 256, so slot 15 releases code 271.
                icast.sendRDRI(sym, i + 256);
            }
        }

    }


    /**
     * Forwards a watch to icast by item number. A leading "(" marks an offset item and is
     * stripped, so "(12" becomes offset item 12 and "12" plain item 12. A null key, or one that
     * does not parse after stripping, is dropped silently by the catch.
     */
    public void sendWatch(int row, int col, IDUPListener wat, String key)
    {
        try
        {
            boolean isOffset = false;
            if (key.startsWith("("))
            {
                isOffset = true;
                key = key.substring(1);
            }
            int item = Integer.parseInt(key);
            if (isOffset)
                icast.addIDUPListenerOffset(row, col, wat, sym, item);
            else
                icast.addIDUPListener(row, col, wat, sym, item);
        }
        catch (Exception e)
        {}
    }


    /**
     * Re-reads the display text and notifies watchers of that code with the update flag false.
     */
    private void updateDisplay(int code)
    {
        String data = getDisplay(code);
        regiMgr.updateListener("" + code, data);
    }


    /**
     * Works like updateDisplay(int), but RegiMgr sets the update flag true when type is "U".
     */
    private void updateDisplay(int code, String type)
    {
        String data = getDisplay(code);
        regiMgr.updateListener("" + code, data, type);
    }


    /**
     * Entry point for incoming data. Keys starting with "(" are offset records: for a virtual
     * option the record is first spread over its fields, and then the raw record is cached and
     * sent to watchers of the key. Numeric keys up to 255 go to updateStorage and larger ones to
     * updateExt, and any other key is ignored. sending must not be empty, since charAt(0) is read
     * first.
     */
    public void receiveDUPxi(String sending, String data, String type)
    {
        if (sending.charAt(0) == '(')
        {
            if (isVirtualOption())
                updateVirtualOption(data, type);
            updateOffset(sending, data, type);
        } else
        {
            int m;
            try
            {
                m = Integer.parseInt(sending);
            }
            catch (NumberFormatException e)
            {
                return;
            }
            if (m <= 255)
                updateStorage(m, data, type);
            else
                updateExt(m, data, type);
        }
    }


    /**
     * Refreshes watchers of all nine history codes after shiftLast, in the reverse of the order in
     * which shiftLast moves them.
     */
    private void updateLast()
    {
        updateDisplay(174);
        updateDisplay(173);
        updateDisplay(172);
        updateDisplay(171);
        updateDisplay(170);
        updateDisplay(137);
        updateDisplay(136);
        updateDisplay(135);
        updateDisplay(134);
    }


    /**
     * Caches first, so a watch added afterwards gets this record from getDisplayOffset.
     */
    private void updateOffset(String sending, String data, String type)
    {
        tRARIOffset.put(sending, data);
        regiMgr.updateListener(sending, data, type);
    }


    /**
     * Stores at code minus 256, so code must be 256 to 325, and notifies its watchers. When code
     * 271 arrives and values[217] is set, code 278 is recomputed after TQMisc.trim_alphabet as
     * values[217] times the absolute value of 271, divided by 100. For example, 271 at "-50" and
     * 217 at "2.5" give 1.25. A value that fails to parse leaves 278 as it was.
     */
    private void updateExt(int code, String data, String type)
    {
        valuesExt[code - 256] = data;
        regiMgr.updateListener(code + "", data, type);
        if (code == 271 && !values[217].equals(""))
            try
            {
                // A fresh NumberFormat with grouping and at most two decimals is used here, so the
                // digit settings left in fmt by updateStorage do not apply.
                NumberFormat form = NumberFormat.getInstance();
                form.setMaximumFractionDigits(2);
                form.setGroupingUsed(true);
                double d271 = Math.abs(Double.parseDouble(TQMisc.trim_alphabet(data)));
                double d217 = Double.parseDouble(TQMisc.trim_alphabet(values[217]));
                valuesExt[22] = form.format((d217 * d271) / 100);
                regiMgr.updateListener("278", valuesExt[22], type);
            }
            catch (NumberFormatException e) { }
    }


    /**
     * Splits a virtual option's offset record into fields described by IList. After its first two
     * characters, IList holds three-character entries, each a code character and a two-digit start
     * position, and the entry count is (length - 2) / 3. With IList "ab300A05" there are two
     * entries: '3' (code 51) from position 0 and 'A' (code 65) from position 5. So data "12.5 300"
     * stores positions 0 to 4 under 51 and the rest under 65, each passed through
     * TQMisc.removeCharInString with "/ ()".
     */
    private void updateVirtualOption(String data, String type)
    {
        try
        {
            int itemCount = (IList.length() - 2) / 3;
            String itemList = IList.substring(2) + " ";
            int unifyType[] = new int[20];
            int startIndex[] = new int[20];
            int i;
            for (i = 0; i < itemCount; i++)
            {
                char ch = itemList.charAt(i * 3);
                unifyType[i] = ch;
                startIndex[i] = Integer.parseInt(itemList.substring(i * 3 + 1, i * 3 + 3));
            }

            // Each entry except the last ends where the next begins, and the last runs to the end
            // of data. At most 20 entries fit the arrays.
            for (i = 0; i < itemCount - 1; i++)
            {
                String value = TQMisc.removeCharInString(data.substring(startIndex[i], startIndex[i + 1]), "/ ()");



                updateStorage(unifyType[i], value, type);
            }

            // With no entries, this step stores under code 0, which updateStorage ignores.
            String value = TQMisc.removeCharInString(data.substring(startIndex[i]), "/ ()");



            updateStorage(unifyType[i], value, type);
        }
        catch (Exception ex)
        {
            // Any exception stops the split, and the fields stored before it keep their new
            // values.
            TQMisc.debugEx("Exception in updateVirtualOption" + ex.toString());
        }

    }


    /**
     * Removes leading spaces only; tabs and trailing spaces stay. "  12 " becomes "12 ", and an
     * empty or all-space string gives "".
     */
    private String trimLeft(String data)
    {
        char value[]=data.toCharArray();
        int len = value.length;
        if(len!=0)
        {
            int i;
            for (i = 0; i < len && value[i] == ' '; i++);
            return new String(value, i, value.length-i);
        } 
            return "";
    }


    /**
     * Applies one incoming field; codes outside 33 to 126 are ignored. The value is stored and
     * shown, then copied to the code named by the first character of keyMap column 0. A per-code
     * branch then splits it and updates related codes. Finally each code in viewer (keyMap column
     * 1 plus whatever the branch appends) is refreshed. Any exception is logged with symbol, code
     * and data and skips the remaining steps, including the viewer refresh.
     */
    private void updateStorage(int code, String data, String type)
    {
        if (code < STORAGE_MIN || code > STORAGE_MAX)
            return;
        try
        {
            // Leading spaces are dropped before storing, so the copies, splits and parsing below
            // all see the trimmed text.
            data = trimLeft(data);
            String oldValues = values[code];
            values[code] = data;
            updateDisplay(code, type);
            // Column 0, when not empty, holds a character whose numeric value is a second code
            // that mirrors this one and is displayed with it.
            String s = keyMap[code][0];
            if (!s.equals(""))
            {
                char c = s.charAt(0);
                values[c] = data;
                updateDisplay(c, type);
            }
            // Both time stamps are rewritten on every stored update, but their watchers are told
            // only for type "U" at the end, and RegiMgr never sends their value when a watch is
            // added.
            values[128] = TQMisc.getGMTime();
            values[161] = TQMisc.getLocalTime();
            String viewer = keyMap[code][1];
            // Branches that check divs for null set defaults. The others index it directly and
            // need enough parts, or the exception ends the update in the outer catch.
            String[] divs = extract(data);
            if (code == 40)
            {
                if (divs == null)
                {
                    bidPrice1 = "";
                    bidPrice2 = "";
                    bidPrice3 = "";
                } else
                {
                    // Access group "003" formats prices with TQMisc.formatValueHK and every other
                    // group with formatValue; a non-null split here needs at least three parts.
                    if (accessGroup.equals("003"))
                    {
                        bidPrice1 = TQMisc.formatValueHK(divs[0]);
                        bidPrice2 = TQMisc.formatValueHK(divs[1]);
                        bidPrice3 = TQMisc.formatValueHK(divs[2]);
                    }
                    else
                    {
                        bidPrice1 = TQMisc.formatValue(divs[0]);
                        bidPrice2 = TQMisc.formatValue(divs[1]);
                        bidPrice3 = TQMisc.formatValue(divs[2]);
                    }
                }
                // The three bid prices are mirrored into codes 151, 199 and 201, so those codes
                // display them directly.
                values[151] = bidPrice1;
                values[199] = bidPrice2;
                values[201] = bidPrice3;
                updateDisplay(151, type);
                updateDisplay(199, type);
                updateDisplay(201, type);
            } else
            if (code == 41)
            {
                if (divs == null)
                {
                    sellPrice1 = "";
                    sellPrice2 = "";
                    sellPrice3 = "";
                } else
                {
                    if (accessGroup.equals("003"))
                    {
                        sellPrice1 = TQMisc.formatValueHK(divs[0]);
                        sellPrice2 = TQMisc.formatValueHK(divs[1]);
                        sellPrice3 = TQMisc.formatValueHK(divs[2]);
                    }
                    else
                    {
                        sellPrice1 = TQMisc.formatValue(divs[0]);
                        sellPrice2 = TQMisc.formatValue(divs[1]);
                        sellPrice3 = TQMisc.formatValue(divs[2]);
                    }
                }
                values[152] = sellPrice1;
                values[200] = sellPrice2;
                values[202] = sellPrice3;
                updateDisplay(152, type);
                updateDisplay(200, type);
                updateDisplay(202, type);
            } else
            if (code == 48)
            {
                // In this branch, 139 is computed only when IList lacks 'Y' (89), and 140 only
                // when it lacks 'Z' (90). 139 is (values[51] - data) / data as a signed
                // percentage, so data 10 with 51 at 10.5 gives +5. The number of decimals depends
                // on whatever digits an earlier branch left set on fmt.
                if (IList.indexOf(89) == -1)
                    try
                    {
                        double dData = Double.parseDouble(TQMisc.trim_alphabet(data));
                        double dLTrade = Double.parseDouble(TQMisc.trim_alphabet(values[51]));
                        if (dData != 0 && dLTrade != 0)
                        {
                            double f = (dLTrade - dData) / dData;
                            values[139] = (f >= 0 ? "+" : "") + fmt.format(100 * f);
                            updateDisplay(139, type);
                        }
                    }
                    catch (NumberFormatException e) { }
                if (IList.indexOf(90) == -1)
                    try
                    {
                        double dData = Double.parseDouble(TQMisc.trim_alphabet(data));
                        double dLTrade = Double.parseDouble(TQMisc.trim_alphabet(values[51]));
                        if (dData != 0)
                        {
                            double f = dLTrade - dData;
                            // 140 is values[51] minus data with exactly four decimals, as in
                            // "+0.5000". These digit settings stay on the shared fmt for later
                            // calls.
                            fmt.setMaximumFractionDigits(4);
                            fmt.setMinimumFractionDigits(4);
                            values[140] = (f >= 0 ? "+" : "") + fmt.format(f);
                            updateDisplay(140, type);
                        }
                    }
                    catch (NumberFormatException e) { }
            } else
            if (code == 49)
            {
                // Only when IList lacks '3' (51) is code 49 taken as the value for 51. It is
                // copied into 51, 133, 70, 71, 162 and 163, the history shifts and takes the
                // previous value of 49, and 'L' plus two more codes join the viewer list.
                if (IList.indexOf(51) == -1)
                {
                    values[51] = data;
                    values[133] = values[51];
                    updateDisplay(51, type);
                    updateDisplay(133, type);
                    values[70] = data;
                    values[71] = data;
                    values[162] = data;
                    values[163] = data;
                    shiftLast();
                    values[134] = oldValues;
                    viewer = viewer + "\u00a2\u00a3L";
                    // With 48 set and neither 'Y' nor 'Z' in IList, 140 is data minus 48, rounded
                    // to four decimals. 139 is that change times 100 over 48, rounded to two
                    // decimals. So data 10.5 with 48 at 10 gives "+0.5000" and "+5.00". If data
                    // does not parse, change stays 0 and "+0.0000" is stored.
                    if (IList.indexOf(89) == -1 && IList.indexOf(90) == -1)
                        try
                        {
                            if (!values[48].equals(""))
                            {
                                double change = 0;
                                try
                                {
                                    change = TQMisc.round(Double.parseDouble(TQMisc.trim_alphabet(data)) - Double.parseDouble(TQMisc.trim_alphabet(values[48])), 4);
                                }
                                catch (NumberFormatException e) { }
                                fmt.setMaximumFractionDigits(4);
                                fmt.setMinimumFractionDigits(4);
                                String f = fmt.format(change);
                                values[140] = f;
                                if (!f.startsWith("-"))
                                    values[140] = "+" + f;
                                change *= 100;
                                double d1 = TQMisc.round(change / Double.parseDouble(TQMisc.trim_alphabet(values[48])), 2);
                                fmt.setMaximumFractionDigits(2);
                                fmt.setMinimumFractionDigits(2);
                                String f1 = fmt.format(d1);
                                values[139] = f1;
                                if (!f1.startsWith("-"))
                                    values[139] = "+" + f1;
                                updateDisplay(139, type);
                                updateDisplay(140, type);
                            }
                        }
                        catch (NumberFormatException e) { }
                }
            } else
            if (code == 51)
            {
                // A new value for 51 first pushes the current one into history position 134, and
                // is then stored and copied to 70, 71, 162 and 163.
                shiftLast();
                values[134] = values[51];
                values[51] = data;
                values[70] = data;
                values[71] = data;
                values[162] = data;
                values[163] = data;
                // With 'Z' but not 'Y' in IList, 139 is derived from the stored 90 as 90 / (data -
                // 90), so data 10.5 with 90 at 0.5 gives +5.
                if (IList.indexOf(89) == -1 && IList.indexOf(90) > -1)
                    try
                    {
                        double dData = Double.parseDouble(TQMisc.trim_alphabet(data));
                        if (dData != 0 && !values[90].trim().equals(""))
                        {
                            double dRChg = Double.parseDouble(TQMisc.trim_alphabet(values[90]));
                            double f = dRChg / (dData - dRChg);
                            values[139] = (f >= 0 ? "+" : "") + fmt.format(100 * f);
                            updateDisplay(139, type);
                        }
                    }
                    catch (NumberFormatException e) { }
                // With neither letter in IList, 139 is (data - 48) / 48 as a signed percentage; a
                // zero on either side skips it.
                if (IList.indexOf(89) == -1 && IList.indexOf(90) == -1)
                    try
                    {
                        double dData = Double.parseDouble(TQMisc.trim_alphabet(data));
                        double dPClose = Double.parseDouble(TQMisc.trim_alphabet(values[48]));
                        if (dData != 0 && dPClose != 0)
                        {
                            double f = (dData - dPClose) / dPClose;
                            values[139] = (f >= 0 ? "+" : "") + fmt.format(100 * f);
                            updateDisplay(139, type);
                        }
                    }
                    catch (NumberFormatException e) { }
                // 140 is data minus 48 with at most four decimals; the minimum number of digits is
                // whatever fmt last had.
                if (IList.indexOf(90) == -1 && !values[48].trim().equals(""))
                    if (Double.parseDouble(TQMisc.trim_alphabet(data)) != 0)
                        try
                        {
                            double dData = Double.parseDouble(TQMisc.trim_alphabet(data));
                            double dPClose = Double.parseDouble(TQMisc.trim_alphabet(values[48]));
                            if (dData != 0 && dPClose != 0)
                            {
                                double f = dData - dPClose;
                                fmt.setMaximumFractionDigits(4);
                                values[140] = (f >= 0 ? "+" : "") + fmt.format(f);
                                updateDisplay(140, type);
                            }
                        }
                        catch (NumberFormatException e) { }
            } else
            if (code == 57)
            {
                // Code 57 needs two parts: the first goes to 49 and 129, the second to 50 and 130.
                // Before 51 has any value, values[77] enters history position 134, and 'L'
                // refreshes the history.
                values[49] = divs[0];
                values[129] = divs[0];
                if (values[51].equals(""))
                {
                    shiftLast();
                    values[134] = values[77];
                    viewer = viewer + "L";
                }
                values[50] = divs[1];
                values[130] = divs[1];
            } else
            if (code == 59)
            {
                // Only data longer than 11 characters is used. Characters 6 to 10 go to 55 and
                // 190, so "abcdefghijkl" gives "ghijk".
                if (data.length() > 11)
                {
                    values[55] = data.substring(6, 11);
                    values[190] = values[55];
                }
            } else
            if (code == 60)
            {
                // Without 'A' (65) in IList, the three parts are bid volumes 1 to 3. With 'A'
                // present, volumes 1 and 2 come from codes 65 and 66, so the parts shift to
                // volumes 3 to 5, and an eight-part split also fills volumes 6 to 10. A null split
                // shows "0" for the three volumes.
                if (IList.indexOf(65) == -1)
                {
                    if (divs != null)
                    {
                        bidVolume1 = divs[0];
                        bidVolume2 = divs[1];
                        bidVolume3 = divs[2];
                    } else
                    {
                        bidVolume1 = "0";
                        bidVolume2 = "0";
                        bidVolume3 = "0";
                    }
                } else
                {
                    if (divs != null)
                    {
                        bidVolume3 = divs[0];
                        bidVolume4 = divs[1];
                        bidVolume5 = divs[2];
                    } else
                    {
                        bidVolume3 = "0";
                        bidVolume4 = "0";
                        bidVolume5 = "0";
                    }
                    if (divs != null && divs.length == 8)
                    {
                        bidVolume6 = divs[3];
                        bidVolume7 = divs[4];
                        bidVolume8 = divs[5];
                        bidVolume9 = divs[6];
                        bidVolume10 = divs[7];
                    }
                }
                // Rows 164 and 165 and the deep rows 282 to 286 are rebuilt from the new volumes.
                updateDisplay(164, type);
                updateDisplay(165, type);
                updateDisplay(282, type);
                updateDisplay(283, type);
                updateDisplay(284, type);
                updateDisplay(285, type);
                updateDisplay(286, type);
            } else
            if (code == 62)
            {
                // Same layout as code 60 for sell volumes, with codes 67 and 68 supplying volumes
                // 1 and 2 when 'A' is in IList; in that case rows 166 to 168 are also rebuilt.
                if (IList.indexOf(65) == -1)
                {
                    if (divs != null)
                    {
                        sellVolume1 = divs[0];
                        sellVolume2 = divs[1];
                        sellVolume3 = divs[2];
                    } else
                    {
                        sellVolume1 = "0";
                        sellVolume2 = "0";
                        sellVolume3 = "0";
                    }
                } else
                {
                    if (divs != null)
                    {
                        sellVolume3 = divs[0];
                        sellVolume4 = divs[1];
                        sellVolume5 = divs[2];
                    } else
                    {
                        sellVolume3 = "0";
                        sellVolume4 = "0";
                        sellVolume5 = "0";
                    }
                    if (divs != null && divs.length == 8)
                    {
                        sellVolume6 = divs[3];
                        sellVolume7 = divs[4];
                        sellVolume8 = divs[5];
                        sellVolume9 = divs[6];
                        sellVolume10 = divs[7];
                    }
                    updateDisplay(166, type);
                    updateDisplay(167, type);
                    updateDisplay(168, type);
                }
                updateDisplay(164, type);
                updateDisplay(165, type);
                updateDisplay(282, type);
                updateDisplay(283, type);
                updateDisplay(284, type);
                updateDisplay(285, type);
                updateDisplay(286, type);
            } else
            if (code == 65)
                bidVolume1 = data;
            else
            if (code == 66)
                bidVolume2 = data;
            else
            if (code == 67)
                sellVolume1 = data;
            else
            if (code == 68)
                sellVolume2 = data;
            else
            if (code == 72)
            {
                // Code 72 needs four parts. The first becomes the value of 51 and its copies, and
                // after the shift, parts two to four overwrite history positions 134 to 136.
                values[51] = divs[0];
                values[133] = divs[0];
                values[70] = divs[0];
                values[71] = divs[0];
                values[162] = divs[0];
                values[163] = divs[0];
                shiftLast();
                values[134] = divs[1];
                values[135] = divs[2];
                values[136] = divs[3];
            } else
            if (code == 76)
            {
                // Code 76 uses only its second part as the new value of 51, pushing the old value
                // into 134 first.
                shiftLast();
                values[134] = values[51];
                values[51] = divs[1];
                values[133] = divs[1];
                values[70] = divs[1];
                values[71] = divs[1];
                values[162] = divs[1];
                values[163] = divs[1];
            } else
            if (code == 78)
            {
                values[54] = divs[0];
                values[147] = divs[0];
                values[69] = divs[1];
                values[148] = divs[1];
            } else
            if (code == 80)
            {
                // Code 80 fills 48/153 and 79/154 only for the parts that are present, so a
                // one-part split leaves 79 unchanged.
                if (divs != null)
                {
                    if (divs.length >= 1)
                    {
                        values[48] = divs[0];
                        values[153] = divs[0];
                    }
                    if (divs.length >= 2)
                    {
                        values[79] = divs[1];
                        values[154] = divs[1];
                    }
                }
            } else
            if (code == 85)
            {
                bidVolume1 = divs[0];
                sellVolume1 = divs[1];
            } else
            if (code == 86)
            {
                values[54] = divs[0];
                values[147] = divs[0];
                values[73] = divs[1];
                values[155] = divs[1];
            } else
            if (code == 88)
            {
                // Same rule as code 80, for 34/160 and 73/155.
                if (divs != null)
                {
                    if (divs.length >= 1)
                    {
                        values[34] = divs[0];
                        values[160] = divs[0];
                    }
                    if (divs.length >= 2)
                    {
                        values[73] = divs[1];
                        values[155] = divs[1];
                    }
                }
            } else
            if (code == 90)
            {
                // When IList lacks 'Y', 139 is computed from code 90 as 90 / (51 - 90) times 100,
                // rounded to two decimals. So 51 at 10.5 with data 0.5 gives "+5.00", and a zero
                // 51 skips the computation.
                if (IList.indexOf(89) == -1)
                {
                    try
                    {
                        String sData = TQMisc.trim_alphabet(data);
                        String sLTrade = TQMisc.trim_alphabet(values[51]);
                        if (Double.parseDouble(sLTrade) != 0)
                        {
                            double f = Double.parseDouble(sData) / (Double.parseDouble(sLTrade) - Double.parseDouble(sData));
                            f = TQMisc.round(100 * f, 2);
                            fmt.setMaximumFractionDigits(2);
                            fmt.setMinimumFractionDigits(2);
                            values[139] = (f >= 0 ? "+" : "") + fmt.format(f);
                            updateDisplay(139, type);
                        }
                    }
                    catch (NumberFormatException e) { }
                }
            } else
            if (code == 91)
            {
                // Levels 4 and 5 need two parts. Only group "003" mirrors them into 203 and 205;
                // with a seven-part split it also fills levels 6 to 10 and rebuilds rows 282 to
                // 286. Other groups only store levels 4 and 5.
                if (divs == null)
                {
                    bidPrice4 = "";
                    bidPrice5 = "";
                } else
                if (accessGroup.equals("003"))
                {
                    bidPrice4 = TQMisc.formatValueHK(divs[0]);
                    bidPrice5 = TQMisc.formatValueHK(divs[1]);
                    values[203] = bidPrice4;
                    values[205] = bidPrice5;
                    updateDisplay(203, type);
                    updateDisplay(205, type);
                    if (divs.length == 7)
                    {
                        bidPrice6 = TQMisc.formatValueHK(divs[2]);
                        bidPrice7 = TQMisc.formatValueHK(divs[3]);
                        bidPrice8 = TQMisc.formatValueHK(divs[4]);
                        bidPrice9 = TQMisc.formatValueHK(divs[5]);
                        bidPrice10 = TQMisc.formatValueHK(divs[6]);
                        updateDisplay(282, type);
                        updateDisplay(283, type);
                        updateDisplay(284, type);
                        updateDisplay(285, type);
                        updateDisplay(286, type);
                    }
                }
                else
                {
                    bidPrice4 = TQMisc.formatValue(divs[0]);
                    bidPrice5 = TQMisc.formatValue(divs[1]);
                }
            } else
            if (code == 93)
            {
                // Sell side of code 91, mirrored into 204 and 206 for group "003".
                if (divs == null)
                {
                    sellPrice4 = "";
                    sellPrice5 = "";
                } else
                if (accessGroup.equals("003"))
                {
                    sellPrice4 = TQMisc.formatValueHK(divs[0]);
                    sellPrice5 = TQMisc.formatValueHK(divs[1]);
                    values[204] = sellPrice4;
                    values[206] = sellPrice5;
                    updateDisplay(204, type);
                    updateDisplay(206, type);
                    if (divs.length == 7)
                    {
                        sellPrice6 = TQMisc.formatValueHK(divs[2]);
                        sellPrice7 = TQMisc.formatValueHK(divs[3]);
                        sellPrice8 = TQMisc.formatValueHK(divs[4]);
                        sellPrice9 = TQMisc.formatValueHK(divs[5]);
                        sellPrice10 = TQMisc.formatValueHK(divs[6]);
                        updateDisplay(282, type);
                        updateDisplay(283, type);
                        updateDisplay(284, type);
                        updateDisplay(285, type);
                        updateDisplay(286, type);
                    }
                }
                else
                {
                    sellPrice4 = TQMisc.formatValue(divs[0]);
                    sellPrice5 = TQMisc.formatValue(divs[1]);
                }
            } else
            if (code == 123)
            {
                // Codes 123 and 125 need two parts, for volumes 1 and 2 of their side.
                bidVolume1 = divs[0];
                bidVolume2 = divs[1];
            } else
            if (code == 124)
            {
                // Same partial-fill rule as code 80, for 149/151 and 150/152.
                if (divs != null)
                {
                    if (divs.length >= 1)
                    {
                        values[149] = divs[0];
                        values[151] = divs[0];
                    }
                    if (divs.length >= 2)
                    {
                        values[150] = divs[1];
                        values[152] = divs[1];
                    }
                }
            } else
            if (code == 125)
            {
                sellVolume1 = divs[0];
                sellVolume2 = divs[1];
            } else
            if (code == 114)
            {
                // A null split changes nothing. For types "W", "C" and "P", the whole value and
                // its two parts go to 215, 216 and 217, and 278 is recomputed as in updateExt, but
                // with the shared fmt, once 271 and 217 are no longer " ". Other types store them
                // in 179, 177 and 178.
                if (divs != null)
                    if (this.type.equals("W") || this.type.equals("C") || this.type.equals("P"))
                    {
                        values[215] = data;
                        values[216] = divs[0];
                        values[217] = divs[1];
                        viewer = viewer + "\u00d7\u00d8\u00d9";
                        if (!valuesExt[15].equals(" ") && !values[217].equals(" ") && !data.equals(" "))
                            try
                            {
                                double d271 = Math.abs(Double.parseDouble(TQMisc.trim_alphabet(valuesExt[15])));
                                double d217 = Double.parseDouble(TQMisc.trim_alphabet(values[217]));
                                valuesExt[22] = fmt.format((d217 * d271) / 100);
                                regiMgr.updateListener("278", valuesExt[22], type);
                            }
                            catch (NumberFormatException e) { }
                    } else
                    {
                        values[179] = data;
                        values[177] = divs[0];
                        values[178] = divs[1];
                        viewer = viewer + "\u00b3\u00b1\u00b2";
                    }
            } else
            if (code == 115)
            {
                values[180] = divs[0];
                values[181] = divs[1];
            }
            // Each character of viewer is read as a display code and refreshed; 'L' (76) instead
            // refreshes the nine history codes, so code 76 itself is never refreshed from this
            // loop.
            for (int i = 0; i < viewer.length(); i++)
            {
                int k = viewer.charAt(i);
                if (k == 76)
                    updateLast();
                else
                    updateDisplay(k, type);
            }

            // Time stamps 128 and 161 are pushed only for type "U", with the update flag set.
            if (type.equals("U"))
            {
                updateDisplay(128, type);
                updateDisplay(161, type);
            }
        }
        catch (Exception ex)
        {
            TQMisc.debugEx("TQSymbol.updateStorage: sym=" + sym + "code=" + code + "data=" + data + ex.toString());
        }
    }

    /**
     * Every request and release for this symbol goes through this object: characters, extended
     * codes, offset keys and forwarded watches.
     */
    private ICast icast;

    /**
     * values spans display codes 0 to 217, 215 to 217 holding item 114's parts, and valuesExt
     * spans codes 256 to 325 (70 entries); updateStorage accepts 33 to 126.
     */
    private final static int DISPLAY_MAX = 217;

    /**
     * Number of slots in valuesExt, bExtSent and extSent; slot i holds code 256 + i.
     */
    private final static int EXT_DISPLAY_SIZE = 70;

    private final static int STORAGE_MAX = 126;

    private final static int STORAGE_MIN = 33;

    /**
     * Column 0 names, by its first character's value, a code that mirrors this one. Column 1 lists
     * codes to refresh after an update, and column 2 lists space-separated alternatives of request
     * characters looked up in IList. Columns 0 and 1 are read only by updateStorage, so they
     * matter only for codes 33 to 126.
     */
    private static final String keyMap[][];

    static 
    {
        // 207 rows, codes 0 to 206, by 3 columns.
        keyMap = new String[207][3];
        for (int i = 0; i <= 32; i++)
        {
            keyMap[i][0] = "";
            keyMap[i][1] = "";
            keyMap[i][2] = "";
        }

        keyMap[33] = (new String[] {
            "\227", "", "!"
        });
        keyMap[34] = (new String[] {
            "\240", "", "\""
        });
        keyMap[35] = (new String[] {
            "", "", ""
        });
        keyMap[36] = (new String[] {
            "\212", "", "$"
        });
        keyMap[37] = (new String[] {
            "", "", ""
        });
        keyMap[38] = (new String[] {
            "", "", ""
        });
        keyMap[39] = (new String[] {
            "", "", ""
        });
        keyMap[40] = (new String[] {
            "", "\u00a4\u00a5\u00a6\u009e", "("
        });
        keyMap[41] = (new String[] {
            "", "\u00a4\u00a5\u00a6\u009f", ")"
        });
        keyMap[42] = (new String[] {
            "", "", ""
        });
        keyMap[43] = (new String[] {
            "", "", ""
        });
        keyMap[44] = (new String[] {
            "", "", ""
        });
        keyMap[45] = (new String[] {
            "", "", ""
        });
        keyMap[46] = (new String[] {
            "", "", ""
        });
        keyMap[47] = (new String[] {
            "", "", ""
        });
        keyMap[48] = (new String[] {
            "\231", "", "0"
        });
        keyMap[49] = (new String[] {
            "\201", "\203", "1"
        });
        keyMap[50] = (new String[] {
            "\202", "\203", "2"
        });
        keyMap[51] = (new String[] {
            "\u0085", "L\u00a2\u00a3", "3"
        });
        keyMap[52] = (new String[] {
            "\220", "\222", "4"
        });
        keyMap[53] = (new String[] {
            "\221", "\222", "5"
        });
        keyMap[54] = (new String[] {
            "\223", "", "6"
        });
        keyMap[55] = (new String[] {
            "\u00be", "", "7"
        });
        keyMap[56] = (new String[] {
            "", "", ""
        });
        keyMap[57] = (new String[] {
            "\203", "\201\202\204", "9"
        });
        keyMap[58] = (new String[] {
            "", "", ""
        });
        keyMap[59] = (new String[] {
            "", "\u00be", ";"
        });
        keyMap[60] = (new String[] {
            "", "\u00a6\u00a7\u00a8\u009c", "<"
        });
        keyMap[61] = (new String[] {
            "", "", ""
        });
        keyMap[62] = (new String[] {
            "", "\u00a6\u00a7\u00a8\u009d", ">"
        });
        keyMap[63] = (new String[] {
            "", "", ""
        });
        keyMap[64] = (new String[] {
            "\230", "", "@"
        });
        keyMap[65] = (new String[] {
            "", "\u00a4\u009c", "A"
        });
        keyMap[66] = (new String[] {
            "", "\u00a5\u009c", "B"
        });
        keyMap[67] = (new String[] {
            "", "\u00a4\u009d", "C"
        });
        keyMap[68] = (new String[] {
            "", "\u00a5\u009d", "D"
        });
        keyMap[69] = (new String[] {
            "\224", "", "E"
        });
        keyMap[70] = (new String[] {
            "", "", ""
        });
        keyMap[71] = (new String[] {
            "", "", ""
        });
        keyMap[72] = (new String[] {
            "", "L\u0085\u00a2\u00a3", "H"
        });
        keyMap[73] = (new String[] {
            "\233", "", "I"
        });
        keyMap[74] = (new String[] {
            "\u00bb", "", "J"
        });
        keyMap[75] = (new String[] {
            "\u00bc", "", "K"
        });
        keyMap[76] = (new String[] {
            "", "L\u0085\u00a2\u00a3", "L"
        });
        keyMap[77] = (new String[] {
            "\204", "", "M"
        });
        keyMap[78] = (new String[] {
            "", "\223\224", "N"
        });
        keyMap[79] = (new String[] {
            "\232", "", "O"
        });
        keyMap[80] = (new String[] {
            "", "\231\232", "P"
        });
        keyMap[81] = (new String[] {
            "", "", ""
        });
        keyMap[82] = (new String[] {
            "", "", ""
        });
        keyMap[83] = (new String[] {
            "", "", ""
        });
        keyMap[84] = (new String[] {
            "", "", ""
        });
        keyMap[85] = (new String[] {
            "", "\u009c\u009d", "U"
        });
        keyMap[86] = (new String[] {
            "", "\223\233", "V"
        });
        keyMap[87] = (new String[] {
            "", "", ""
        });
        keyMap[88] = (new String[] {
            "", "\240\233", "X"
        });
        keyMap[89] = (new String[] {
            "\213", "", "Y"
        });
        keyMap[90] = (new String[] {
            "\214", "", "Z"
        });
        keyMap[91] = (new String[] {
            "", "\u00a7\u00a8\u009e", "["
        });
        keyMap[92] = (new String[] {
            "", "", ""
        });
        keyMap[93] = (new String[] {
            "", "\u00a7\u00a8\u009f", "]"
        });
        keyMap[94] = (new String[] {
            "\u00b8", "", "^"
        });
        keyMap[95] = (new String[] {
            "\u00b9", "", "_"
        });
        keyMap[96] = (new String[] {
            "\u00ba", "", "`"
        });
        keyMap[97] = (new String[] {
            "\u00bf", "", "a"
        });
        keyMap[98] = (new String[] {
            "\u00c0", "", "b"
        });
        keyMap[99] = (new String[] {
            "\u00c1", "", "c"
        });
        keyMap[100] = (new String[] {
            "\u00c2", "", "d"
        });
        keyMap[101] = (new String[] {
            "\u00c3", "", "e"
        });
        keyMap[102] = (new String[] {
            "\u00c4", "", "f"
        });
        keyMap[103] = (new String[] {
            "\u00c5", "", "g"
        });
        keyMap[104] = (new String[] {
            "\u00c6", "", "h"
        });
        keyMap[105] = (new String[] {
            "\u00c7", "", "i"
        });
        keyMap[106] = (new String[] {
            "\u00c8", "", "j"
        });
        keyMap[107] = (new String[] {
            "\u00c9", "", "k"
        });
        keyMap[108] = (new String[] {
            "\u00ca", "", "l"
        });
        keyMap[109] = (new String[] {
            "\u00cb", "", "m"
        });
        keyMap[110] = (new String[] {
            "\u00cc", "", "n"
        });
        keyMap[111] = (new String[] {
            "\u00cd", "", "o"
        });
        keyMap[112] = (new String[] {
            "\u00ce", "", "p"
        });
        keyMap[113] = (new String[] {
            "\u00b0", "", "q"
        });
        keyMap[114] = (new String[] {
            "\u00b3", "\u00b1\u00b2", "r"
        });
        keyMap[115] = (new String[] {
            "\u00b6", "\u00b4\u00b5", "s"
        });
        keyMap[116] = (new String[] {
            "\u00b7", "", "t"
        });
        keyMap[117] = (new String[] {
            "", "", ""
        });
        keyMap[118] = (new String[] {
            "v", "", "v"
        });
        keyMap[119] = (new String[] {
            "w", "", "w"
        });
        keyMap[120] = (new String[] {
            "", "", ""
        });
        keyMap[121] = (new String[] {
            "", "", ""
        });
        keyMap[122] = (new String[] {
            "", "", ""
        });
        keyMap[123] = (new String[] {
            "", "\u009c", "{"
        });
        keyMap[124] = (new String[] {
            "", "\225\226\227\230", "|"
        });
        keyMap[125] = (new String[] {
            "", "\u009d", "}"
        });
        keyMap[126] = (new String[] {
            "~", "", "~"
        });
        keyMap[127] = (new String[] {
            "\177", "", "\177"
        });
        keyMap[128] = (new String[] {
            "", "", ""
        });
        keyMap[129] = (new String[] {
            "", "1", "19"
        });
        keyMap[130] = (new String[] {
            "", "2", "2 9"
        });
        keyMap[131] = (new String[] {
            "", "9", "9 12"
        });
        keyMap[132] = (new String[] {
            "", "M", "M 9 12"
        });
        keyMap[133] = (new String[] {
            "", "3", "3 L H 1"
        });
        keyMap[134] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[135] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[136] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[137] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[138] = (new String[] {
            "", "$", "$"
        });
        // Row 139 can be served by 'Y' alone, by 'Z', 'X' and '3' together, by '0' and '3', or by
        // 'P', '1' and '2'; addchar takes the first of these that IList fully holds and sends
        // successfully.
        keyMap[139] = (new String[] {
            "", "Y", "Y ZX3 03 P12"
        });
        keyMap[140] = (new String[] {
            "", "Z", "Z YX3 03 P12"
        });
        keyMap[141] = (new String[] {
            "", "", ""
        });
        keyMap[142] = (new String[] {
            "", "", ""
        });
        keyMap[143] = (new String[] {
            "", "", ""
        });
        keyMap[144] = (new String[] {
            "", "4", "4"
        });
        keyMap[145] = (new String[] {
            "", "5", "5"
        });
        keyMap[146] = (new String[] {
            "", "", "45"
        });
        keyMap[147] = (new String[] {
            "", "6", "6 N V"
        });
        keyMap[148] = (new String[] {
            "", "N", "N E"
        });
        keyMap[149] = (new String[] {
            "", "!", "| !"
        });
        keyMap[150] = (new String[] {
            "", "@", "| @"
        });
        keyMap[151] = (new String[] {
            "", "!", "| !("
        });
        keyMap[152] = (new String[] {
            "", "@", "| @)"
        });
        keyMap[153] = (new String[] {
            "", "0", "P 0"
        });
        keyMap[154] = (new String[] {
            "", "O", "P O"
        });
        keyMap[155] = (new String[] {
            "", "I", "V X I"
        });
        keyMap[156] = (new String[] {
            "", "", "{< ABU"
        });
        keyMap[157] = (new String[] {
            "", "", "}> CDU"
        });
        keyMap[158] = (new String[] {
            "", "", "(["
        });
        keyMap[159] = (new String[] {
            "", "", ")]"
        });
        keyMap[160] = (new String[] {
            "", "\"", "\"X"
        });
        keyMap[161] = (new String[] {
            "", "", ""
        });
        keyMap[162] = (new String[] {
            "", "F", "3 1"
        });
        keyMap[163] = (new String[] {
            "", "G", "3 2"
        });
        keyMap[164] = (new String[] {
            "", "", "()AC"
        });
        keyMap[165] = (new String[] {
            "", "", "()BD"
        });
        keyMap[166] = (new String[] {
            "", "", "()<>"
        });
        keyMap[167] = (new String[] {
            "", "", "<>[]"
        });
        keyMap[168] = (new String[] {
            "", "", "<>[]"
        });
        keyMap[169] = (new String[] {
            "", "S", "S"
        });
        keyMap[170] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[171] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[172] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[173] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[174] = (new String[] {
            "", "", "3 H L 1 9"
        });
        keyMap[175] = (new String[] {
            "", "", ""
        });
        keyMap[176] = (new String[] {
            "", "q", "q"
        });
        keyMap[177] = (new String[] {
            "", "", "r"
        });
        keyMap[178] = (new String[] {
            "", "", "r"
        });
        keyMap[179] = (new String[] {
            "", "r", "r"
        });
        keyMap[180] = (new String[] {
            "", "", "s"
        });
        keyMap[181] = (new String[] {
            "", "", "s"
        });
        keyMap[182] = (new String[] {
            "", "s", "s"
        });
        keyMap[183] = (new String[] {
            "", "t", "t"
        });
        keyMap[184] = (new String[] {
            "", "^", "^"
        });
        keyMap[185] = (new String[] {
            "", "_", "_"
        });
        keyMap[186] = (new String[] {
            "", "`", "`"
        });
        keyMap[187] = (new String[] {
            "", "J", "J"
        });
        keyMap[188] = (new String[] {
            "", "K", "K"
        });
        keyMap[189] = (new String[] {
            "", "", ""
        });
        keyMap[190] = (new String[] {
            "", "7", "7 ;"
        });
        keyMap[191] = (new String[] {
            "", "a", "a<"
        });
        keyMap[192] = (new String[] {
            "", "b", "b>"
        });
        keyMap[193] = (new String[] {
            "", "c", "c<"
        });
        keyMap[194] = (new String[] {
            "", "d", "d>"
        });
        keyMap[195] = (new String[] {
            "", "e", "e"
        });
        keyMap[196] = (new String[] {
            "", "f", "f"
        });
        keyMap[197] = (new String[] {
            "", "g", "g"
        });
        keyMap[198] = (new String[] {
            "", "h", "h"
        });
        keyMap[199] = (new String[] {
            "", "i", "i("
        });
        keyMap[200] = (new String[] {
            "", "j", "j)"
        });
        keyMap[201] = (new String[] {
            "", "k", "k("
        });
        keyMap[202] = (new String[] {
            "", "l", "l)"
        });
        keyMap[203] = (new String[] {
            "", "m", "m["
        });
        keyMap[204] = (new String[] {
            "", "n", "n]"
        });
        keyMap[205] = (new String[] {
            "", "o", "o["
        });
        keyMap[206] = (new String[] {
            "", "p", "p]"
        });
    }

    /**
     * Builds a live symbol; lst and fp must not be null. lst becomes IList and sizes the
     * per-character count and flag arrays, which stay null when it is empty. values starts as ""
     * everywhere except 142, 175 and 141. Every valuesExt slot starts as " ", which the code 114
     * branch of updateStorage tests for.
     */
    public TQSymbol(ICast icast, String sym, String text, String ctext, String lst, String fp, String pg, String rk, String mk, String ty, String bi)
    {
        isAvailable = true;
        tRARIOffset = new Hashtable(10);
        bidPrice1 = "";
        bidPrice2 = "";
        bidPrice3 = "";
        bidPrice4 = "";
        bidPrice5 = "";
        bidPrice6 = "";
        bidPrice7 = "";
        bidPrice8 = "";
        bidPrice9 = "";
        bidPrice10 = "";
        sellPrice1 = "";
        sellPrice2 = "";
        sellPrice3 = "";
        sellPrice4 = "";
        sellPrice5 = "";
        sellPrice6 = "";
        sellPrice7 = "";
        sellPrice8 = "";
        sellPrice9 = "";
        sellPrice10 = "";
        bidVolume1 = "";
        bidVolume2 = "";
        bidVolume3 = "";
        bidVolume4 = "";
        bidVolume5 = "";
        bidVolume6 = "";
        bidVolume7 = "";
        bidVolume8 = "";
        bidVolume9 = "";
        bidVolume10 = "";
        sellVolume1 = "";
        sellVolume2 = "";
        sellVolume3 = "";
        sellVolume4 = "";
        sellVolume5 = "";
        sellVolume6 = "";
        sellVolume7 = "";
        sellVolume8 = "";
        sellVolume9 = "";
        sellVolume10 = "";
        fmt = NumberFormat.getInstance();
        this.icast = icast;
        this.sym = sym;
        EText = text;
        CText = ctext;
        IList = lst;
        fullpage = fp.toLowerCase().trim();
        accessGroup = pg;
        market = mk;
        type = ty;
        baseItem = bi;
        regiMgr = new RegiMgr();
        int i = lst.length();
        if (i > 0)
        {
            IListSent = new int[i];
            bListSent = new boolean[i];
            for (i--; i >= 0; i--)
            {
                IListSent[i] = 0;
                bListSent[i] = false;
            }

        }
        values = new String[218];
        for (i = 0; i < 218; i++)
            values[i] = "";

        // The two texts are joined with "|" into code 142, and code 175 gets the month-year string
        // from calFutureMonth.
        values[142] = EText + "|" + CText;
        values[175] = calFutureMonth(sym);
        values[141] = market.trim();
        valuesExt = new String[EXT_DISPLAY_SIZE];
        bExtSent = new boolean[EXT_DISPLAY_SIZE];
        extSent = new int[EXT_DISPLAY_SIZE];
        for (i = 0; i < EXT_DISPLAY_SIZE; i++)
        {
            valuesExt[i] = " ";
            bExtSent[i] = false;
            extSent[i] = 0;
        }

    }


    /**
     * Creates a symbol marked as unavailable, with the given cause.
     */
    public TQSymbol(String sym, String cause)
    {
        // Only the price and volume strings, fmt, the offset cache, sym and cause are set.
        // regiMgr, IList, values and the count arrays stay null, so the guards on regiMgr and
        // IList make addIDUPListener, removeIDUPListener, getDispItemValue and getOffsetItemValue
        // return without effect.
        isAvailable = true;
        tRARIOffset = new Hashtable(10);
        bidPrice1 = "";
        bidPrice2 = "";
        bidPrice3 = "";
        bidPrice4 = "";
        bidPrice5 = "";
        bidPrice6 = "";
        bidPrice7 = "";
        bidPrice8 = "";
        bidPrice9 = "";
        bidPrice10 = "";
        sellPrice1 = "";
        sellPrice2 = "";
        sellPrice3 = "";
        sellPrice4 = "";
        sellPrice5 = "";
        sellPrice6 = "";
        sellPrice7 = "";
        sellPrice8 = "";
        sellPrice9 = "";
        sellPrice10 = "";
        bidVolume1 = "";
        bidVolume2 = "";
        bidVolume3 = "";
        bidVolume4 = "";
        bidVolume5 = "";
        bidVolume6 = "";
        bidVolume7 = "";
        bidVolume8 = "";
        bidVolume9 = "";
        bidVolume10 = "";
        sellVolume1 = "";
        sellVolume2 = "";
        sellVolume3 = "";
        sellVolume4 = "";
        sellVolume5 = "";
        sellVolume6 = "";
        sellVolume7 = "";
        sellVolume8 = "";
        sellVolume9 = "";
        sellVolume10 = "";
        fmt = NumberFormat.getInstance();
        this.sym = sym;
        this.cause = cause;
        isAvailable = false;
    }

    private boolean isAvailable;

    private String sym;

    private String EText;

    private String CText;

    /**
     * Request characters available for this symbol. A character's position here is its index into
     * IListSent and bListSent; for a virtual option, the string also encodes the field layout read
     * by updateVirtualOption.
     */
    private String IList;

    private String fullpage;

    /**
     * Group "003" switches price formatting to TQMisc.formatValueHK and enables the mirrored level
     * 4 and 5 codes and the deep price levels.
     */
    private String accessGroup;

    private String market;

    /**
     * "O" marks options for isVirtualOption and getFullpage; "W", "C" and "P" route code 114 into
     * 215 to 217.
     */
    private String type;

    private String baseItem;

    private String cause;

    private RegiMgr regiMgr;

    /**
     * Current uses per IList character, raised by addchar and lowered by removechar, never below
     * 0.
     */
    private int IListSent[];

    /**
     * Whether a request is out per IList character; set on first use and cleared by clearUnuseItem
     * when the count is 0.
     */
    private boolean bListSent[];

    /**
     * Indexed directly by display code; all 218 entries are "" until data arrives, apart from the
     * three set in the constructor.
     */
    private String values[];

    private String valuesExt[];

    /**
     * Extended-slot counterpart of bListSent, indexed by code minus 256.
     */
    private boolean bExtSent[];

    /**
     * Extended-slot counterpart of IListSent; the removal path lowers it only while it is above 0.
     */
    private int extSent[];

    /**
     * Maps an offset key, including its leading "(", to its last received record, or to "" while
     * the key is requested but not yet received; a key is present only while its request is out.
     */
    private Hashtable tRARIOffset;

    private String bidPrice1;

    private String bidPrice2;

    private String bidPrice3;

    private String bidPrice4;

    private String bidPrice5;

    private String bidPrice6;

    private String bidPrice7;

    private String bidPrice8;

    private String bidPrice9;

    private String bidPrice10;

    private String sellPrice1;

    private String sellPrice2;

    private String sellPrice3;

    private String sellPrice4;

    private String sellPrice5;

    private String sellPrice6;

    private String sellPrice7;

    private String sellPrice8;

    private String sellPrice9;

    private String sellPrice10;

    private String bidVolume1;

    private String bidVolume2;

    private String bidVolume3;

    private String bidVolume4;

    private String bidVolume5;

    private String bidVolume6;

    private String bidVolume7;

    private String bidVolume8;

    private String bidVolume9;

    private String bidVolume10;

    private String sellVolume1;

    private String sellVolume2;

    private String sellVolume3;

    private String sellVolume4;

    private String sellVolume5;

    private String sellVolume6;

    private String sellVolume7;

    private String sellVolume8;

    private String sellVolume9;

    private String sellVolume10;

    /**
     * Shared by the percentage and change branches of updateStorage; any fraction-digit settings a
     * branch makes persist into later calls.
     */
    private NumberFormat fmt;

    // Inner class for managing listeners
    private class RegiMgr {

        private Hashtable listeners;
	
        // listeners is a hashtable of hashtables:
        // key -> hashtable of watchers

        public RegiMgr() {
            listeners = new Hashtable(20);
        }

        public void destroy() {
            
            listeners.clear();
        }

        public void clearUp() {
            listeners.clear();
        }

	// data is used to initialize the value on receiving a watch
        public void addIDUPListener(int row, int col, IDUPListener wat, String key, String data) {
            // Keeps one watcher per row, column and watcher class under each key, so a second add
            // with the same three replaces the first.
            try {
                // check to see if the key exist
                Hashtable t = (Hashtable)listeners.get(key);

                // create one if it doesn't exist
                if(t==null) {
                    t = new Hashtable(10);
                    listeners.put(key, t);
                }

                String str = row+"/"+col+"/"+wat.getClass().getName();
                t.put(str, wat);

                // if data exists, send out current value to watcher
                if(!key.equals("128") && !key.equals("161") && !data.equals("")) {
                    // Codes 128 and 161, the time stamps, and empty values are not sent on
                    // registration; anything else reaches the watcher at once with the update flag
                    // false.
                    wat.valueUpdated(row, col, data, false, sym, key);
                }

            }
            catch(Exception ex) {
                TQMisc.debugEx("TQSymbol.RegiMgr.addIDUPListener:"+ex.toString());
            }
        }

        /**
         * Removal rebuilds the same row/col/class string, so a watcher must be removed with the
         * row and column it was added with. The emptied table stays under the key, which is what
         * clearUnuseItemOffset looks for.
         */
        public void removeIDUPListener(int row, int col, IDUPListener wat, String key) {
            try {
                // check to see if the key exist
                Hashtable t = (Hashtable)listeners.get(key);
                if(t!=null) {
                    String str = row+"/"+col+"/"+wat.getClass().getName();
                    t.remove(str);
                }
            }
            catch(Exception ex) {
                TQMisc.debugEx("RegiMgr.removeIDUPListener"+ex.toString());
            }
        }

        /**
         * Notifies every watcher of the key with the update flag false. Row and column are parsed
         * back out of the stored row/col/class string through the outer extract, and an exception
         * from one watcher ends the loop for the rest.
         */
        public void updateListener(String key, String data) {
            try {
                Hashtable t = (Hashtable)listeners.get(key);

                if(t!=null) {

                    // now go thru listeners, fire one by one
                    Enumeration enumeration = t.keys();
                    while(enumeration.hasMoreElements()) {
                        String str = (String)enumeration.nextElement();
                        String[] ss = extract(str);
                        // don't need symbol because it is in the instance

                        IDUPListener o = (IDUPListener)t.get(str);
                        int row = Integer.parseInt(ss[0]);
                        int col = Integer.parseInt(ss[1]);

                        o.valueUpdated(row, col, data, false, sym, key);
                    }
                }
            }
            catch(Exception ex) {
                TQMisc.debugEx("RegiMgr.updateListener"+ex.toString());
            }
        }
        
        public void updateListener(String key, String data,String type) {
            try {
                Hashtable t = (Hashtable)listeners.get(key);

                if(t!=null) {

                    // now go thru listeners, fire one by one
                    Enumeration enumeration = t.keys();
                    while(enumeration.hasMoreElements()) {
                        String str = (String)enumeration.nextElement();
                        String[] ss = extract(str);
                        // don't need symbol because it is in the instance

                        IDUPListener o = (IDUPListener)t.get(str);
                        int row = Integer.parseInt(ss[0]);
                        int col = Integer.parseInt(ss[1]);

                        // Only type "U" sets the update flag; any other type, including null-free
                        // values like "I", sends false.
                        if(type.equals("U")){
                            
                              o.valueUpdated(row, col, data, true, sym, key);
                        }else{
                             o.valueUpdated(row, col, data, false, sym, key);
                        }
                    }
                }
            }
            catch(Exception ex) {
                TQMisc.debugEx("RegiMgr.updateListener"+ex.toString());
            }
        }

        /**
         * Finds offset keys whose watcher tables are empty and releases them through the outer
         * sendRDRIOffset. It removes nothing from listeners, so the empty tables stay in place.
         */
        public void clearUnuseItemOffset() {
            String key;
            Hashtable t;
            for(Enumeration enumeration = listeners.keys(); enumeration.hasMoreElements() ; ) {
                key = (String)enumeration.nextElement();
                t = (Hashtable)listeners.get(key);
                if(t.isEmpty() && key.startsWith("(")) {
                    sendRDRIOffset(key);
                }
            }

        }
    }
}
