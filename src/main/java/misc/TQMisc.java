/*
 * Static helpers for a client that formats market figures and times. It covers volume and value
 * abbreviation (K, M, B, G), fixed-width text alignment, string and byte tokenizers, and zlib
 * compression through JZlib. The class keeps shared static state in two places: updateHKTime
 * stamps last_timer, which getPastSecond reads, and updateGMTime stores a time string and derives
 * localTime from it using the timeZone offset. compressfile and uncompressfile route every JZlib
 * status through CHECK_ERR, and any status other than Z_OK ends the process rather than returning
 * to the caller.
 */
package misc;

import android.content.Context;
import android.util.Log;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TQMisc
{
    /**
     * Durations in milliseconds; each product is computed in int and then widened, and the
     * largest, 86,400,000, still fits in an int.
     */
    public final static long DAY = 1000*60*60*24;
    public final static long HOUR = 1000*60*60;
    public final static long MIN = 1000*60;    
    /**
     * Connection state codes 0, 1 and 2, held as plain mutable statics.
     */
    public static int STATE_NOT_CONNECT = 0;
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTED = 2;
    public static boolean isIndia = false;    
    private static int logonFlag = 0;
    /**
     * Paired string and long forms of the same plus and minus one billion bounds.
     */
    public static String MAX_VALUE = "1000000000";
    public static String MIN_VALUE = "-1000000000";
    public static long MIN_LONG=  -1000000000;
    public static long MAX_LONG=  1000000000;
    /**
     * Epoch milliseconds of the last updateHKTime call, or 0 before any call.
     */
    public static long last_timer = 0;
    /**
     * Offset in the form sign then whole hours, read by updateLocalTime: the first character picks
     * the direction and the rest is parsed as the hour count.
     */
    private static String timeZone = "+8";
    private static String GMTime = "";
    private static String localTime = "";
    public static String LOCALE = "zh_TW";

	public static int getResId(String variableName, Context context, Class<?> c) {
		int i;
		try {
			// Reads a static int field by name through reflection; for a static field the receiver
			// argument to getInt is ignored.
			Field idField = c.getDeclaredField(variableName);
			i = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing name, a non-int field or an instance field all land here, so -1 means "not
			// found" to callers.
			i = -1;
		}
		return i;
	}
    
    public static void faint(){
        // Default pause of 20 ms.
        faint(20);
    }

	/**
	 * get the Unicode string
	 * @param s the string to be converted
	 * @param encoding the encoding of the string
	 * @return s in Unicode
	 */
	public static String getUnicodeString(String s, String encoding)
	{
		String unicodeStr = s;
		int len;
		// An empty string is returned unchanged without building a reader.
		if ((len = s.length()) > 0)
		{
			try
			{
				// StringBufferInputStream keeps only the low 8 bits of each char, so the bytes are
				// re-decoded with the given charset; an unknown charset raises an exception and s
				// comes back unchanged.
				InputStreamReader isr = new InputStreamReader(
						new StringBufferInputStream(s), encoding);
				char[] buffer = new char[len];
				// A single read of at most len chars; decoding multi-byte sequences gives fewer
				// chars than the input length, so only bytesConverted of them are kept.
				int bytesConverted = isr.read(buffer, 0, len);
				unicodeStr = new String(buffer, 0, bytesConverted);
				isr.close();
			}
			catch (Exception e)
			{}
		}
		return (unicodeStr);
	}

    public static void faint(long milli){
          try{
              // An interrupt ends the pause early and is swallowed here.
              Thread.sleep(milli);
          }catch(InterruptedException e){
          }          
     }

    public static int parseStringToInt(String s,int min,int max,int dflt){
        try{
            int parseInt = Integer.parseInt(s);
            // Both bounds are inclusive; an out-of-range value and an unparsable string, including
            // null, both yield dflt.
            if(parseInt>=min && parseInt<=max)
                return parseInt;
        }catch(NumberFormatException ex){
            
        }
        return dflt;
        
    }

  //collect the bytes into the list until meeting the end token
  	public static ArrayList<byte[]> split(byte[] data,int start,int len,char ch)
  	{
  		// Splits data[start, start+len) on ch; n separators always give n+1 arrays, so "a,,b,"
  		// gives "a", "", "b" and "". tmp is sized len because no segment can be longer than the
  		// whole range.
  		ArrayList<byte[]> vec = new ArrayList<byte[]>();
  		byte[] tmp = new byte[len];
  		int j=0;
  		for(int i=start;i<start+len;i++)
  		{
  			// The signed byte is widened before the compare, so a separator above 127 never
  			// matches.
  			if(data[i]==ch)
  			{
  				byte[] line = new byte[j];
  				 for(int k=0;k<line.length;k++)line[k]=tmp[k];
  				 j=0;
  				 vec.add(line);
  			}
  			else
  			{
  				 tmp[j] = data[i];
  				 j++;
  			}
  		}
  		// The tail after the last separator is always added, even when it is empty.
  		byte[] line = new byte[j];
  		for(int k=0;k<line.length;k++)line[k]=tmp[k];
  		vec.add(line);
  		return vec;
  	}

	public static int FindCharInByteArray(char c, byte[] b, int nOffset)
	{
		// Returns the first match at or after nOffset, or -1 if there is none.
		for (int i = nOffset; i < b.length; i++)
			if (b[i] == c)
				return i;
		return -1;
	}

    public static void updateHKTime()
    {
    	last_timer = System.currentTimeMillis();
    }
    /**
     * Whole seconds since the last updateHKTime call, capped at 59. Before any call last_timer is
     * 0, so this returns 59.
     */
    public static int getPastSecond()
    {
    	long now = System.currentTimeMillis();
    	// Example: a stamp taken 12,900 ms ago gives 12; one taken 75 s ago is capped to 59.
    	int second = (int)((now - last_timer)/1000);
    	if(second > 59)
    	{
    		second = 59;
    	}
    	return second;
    }
    
    
    public static void debugEx(String msg){
        // Logged at error level under the tag "Ex".
        Log.e("Ex",msg);
    }
    
	public static void debugMes(String msg) {
	}

	public static void debugLogon(String msg) {
	}

/* Get a string with numChars replications of c.
 */
    public static String getStringOf(int c,int numChars)
    {
        // Zero gives an empty string; a negative count throws from the StringBuffer constructor.
        StringBuffer s = new StringBuffer(numChars);

        for(int i=0; i<numChars; ++i)
            s.append((char)c);

        return s.toString();
    }


    public static String formatVol(String vol) {
    	// The original text is kept as the fallback, so already suffixed values, decimal values,
    	// values of 1000 or less and parse failures all come back exactly as passed in, commas
    	// included.
    	String formatedStr = vol;
        try {
            if (!vol.equals("")) {
            	if(vol.endsWith("B")||vol.endsWith("M")||vol.endsWith("K")){
            		return formatedStr;
            	}
                if(vol.indexOf(",")!=-1)
                    vol = removeCharInString(vol,",");
                if(vol.indexOf(".")==-1){
                    long val = Long.parseLong(vol);
                    // Billions keep three digits of millions: 1,234,000,000 gives "1.234B", and
                    // 1,005,000,000 pads 5 to "005" for "1.005B".
                    if(val>=1000000000){
                        long bs = val/1000000000;
                        long digs = (val%1000000000)/1000000;
                        if (digs > 0) {
                            if(digs%10==0 && digs<10){
                                digs = digs/10;
                            }
                            String digstr = digs + "";
                            while (digstr.length() < 3) {
                            	digstr = "0" + digstr;
                            } // while
                            formatedStr = bs + "." + digstr + "B";
                        } else
                            formatedStr = bs + "B";
                    } else if (val > 1000000) {
                        long ms = val / 1000000;
                        long digs = (val % 1000000) / 10000;
                        if (digs > 0) {
                            // Two digits, then trailing zeros drop: 1,500,000 gives "50", then "5",
                            // so "1.5M"; 1,050,000 gives "05", so "1.05M".
                            String digstr = (digs < 10 ? "0" : "") + digs;
                            while(digstr.endsWith("0")){
                                digstr = digstr.substring(0, digstr.length() - 1);
                            }
                            formatedStr = ms + "." + digstr + "M";
                        } else
                            formatedStr = ms + "M";
                    } else if (val > 1000) {
                        // One digit of hundreds: 1,500 gives "1.5K", while 1,050 drops to digs 0
                        // and gives "1K".
                        long ms = val / 1000;
                        long digs = (val % 1000) / 100;
                        if (digs > 0) {
                            if(digs%10==0 && digs<10){
                                digs = digs/10;
                            }
                            String digstr = digs + "";
                            formatedStr = ms + "." + digstr + "K";
                        } else
                            formatedStr = ms + "K";
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception at Format vol/turnover "+vol+" "+ex.getMessage());
        }
        return (formatedStr);

    }

    public static void checkMemory(String page){
        // Free memory of the current VM heap in bytes, not the total heap.
        long mem = Runtime.getRuntime().freeMemory();
        System.out.println("Open "+page+" Free Memory="+ mem);
    }


	public static String getHKTime() {
		// Formats the current instant in the device's default zone as 14 digits, year then month,
		// day, hour, minute and second, each field after the year zero-padded to two places.
		Calendar cal = Calendar.getInstance();
		long current = cal.getTime().getTime();
		cal.setTime(new Date(current ));
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		
		StringBuffer buf = new StringBuffer();
		buf.append(year);
		if (month < 10) {
			buf.append("0").append(month);
		} else {
			buf.append(month);
		}
		if (date < 10) {
			buf.append("0").append(date);
		} else {
			buf.append(date);
		}
		if (hour < 10) {
			buf.append("0").append(hour);
		} else {
			buf.append(hour);
		}
		if (min < 10) {
			buf.append("0").append(min);
		} else {
			buf.append(min);
		}
		if (sec < 10) {
			buf.append("0").append(sec);
		} else {
			buf.append(sec);
		}
		return buf.toString();
	}

    public static String convertHKTime(String time) {
    	String hk_time = time;
		try {
			// Expects at least 12 digits laid out as year, month, day, hour and minute; a shorter
			// or non-numeric string throws and the input is returned unchanged.
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6));
			int date = Integer.parseInt(time.substring(6, 8));
			int hour = Integer.parseInt(time.substring(8, 10));
			int minute = Integer.parseInt(time.substring(10, 12));
			int second = 0;
			boolean isshowSec = false;
			if (time.length() > 12) {
				// Everything after position 12 is taken as seconds, and seconds are written out
				// only when they were given.
				second = Integer.parseInt(time.substring(12));
				isshowSec = true;
			}

			// The parsed fields are read as GMT so that the fixed 28,800,000 ms (8 hours) shift
			// below is not affected by the device zone.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DATE, date);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);

			long longtime = cal.getTime().getTime();
			// Calendar carries the shift across day, month and year ends: an input ending in hour
			// 20 minute 00 comes out as hour 04 on the following date.
			longtime = longtime + 28800000;
			cal.setTime(new Date(longtime));

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			date = cal.get(Calendar.DATE);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);

			StringBuffer buf = new StringBuffer();
			buf.append(year);
			if (month < 10) {
				buf.append("0").append(month);
			} else {
				buf.append(month);
			}
			if (date < 10) {
				buf.append("0").append(date);
			} else {
				buf.append(date);
			}
			if (hour < 10) {
				buf.append("0").append(hour);
			} else {
				buf.append(hour);
			}
			if (minute < 10) {
				buf.append("0").append(minute);
			} else {
				buf.append(minute);
			}
			if (isshowSec) {
				if (second < 10) {
					buf.append("0").append(second);
				} else {
					buf.append(second);
				}
			}
			hk_time = buf.toString();
		}
		catch (Exception e)
		{
		}
		
		return hk_time;
		
	}

	/**
	 * right align the data passed in with the length passed in
	 */
	public static String rAlign(String sData, int num)
	{
		// Trims, blanks a lone "0", pads 12 spaces on the left, then keeps the last num chars:
		// rAlign("42", 5) gives "   42". A longer value loses its leading chars, and num above the
		// padded length throws.
		StringBuffer s = new StringBuffer(12);
		s.append(sData.trim());
		if (s.toString().equals("0"))
			s.replace(0, s.length(), "");
		s.insert(0, "            ");

		return s.substring((s.length() - num));
	}
 
	public static String qvAlign(String sData)
	{
		String s = sData.trim();
		String aligned = null;
		// Values of four or more chars are wrapped as is; shorter ones are right-aligned to width
		// 3, so "7" gives " (  7)" and "0" gives " (   )".
		if (s.length() >= 4)
			aligned = "(" + s + ")";
		else
			aligned = " (" + rAlign(s, 3) + ")";
		return aligned;
	}
	
	/**
	 * left align the data passed in with the length passed in
	 */
	public static String lAlign(String sData, int num)
	{
		// Mirror of rAlign: 12 spaces on the right, then the first num chars, so lAlign("ab", 4)
		// gives "ab  ".
		StringBuffer s = new StringBuffer(12);
		s.append(sData.trim());
		if (s.toString().equals("0"))
			s.replace(0, s.length(), "");
		s.append("            ");

		return s.substring(0, num);
	}

	/**
	 * fill the number on the left with the given char up to the given length.
	 * @param sData String of the data
	 * @param num int of the align length
	 * @param fill char of the filled char
	 */
	public static String fillNumber(String sData, int num, char fill)
	{
		String fillStr = "";
		// Always exactly ten fill chars are prepended, so fillNumber("42", 5, '0') gives "00042";
		// num larger than the data length plus 10 throws.
		for (int i = 0; i < 10; i++)
		{
			fillStr += fill;
		}
		fillStr += sData;
		return fillStr.substring(fillStr.length() - num);
	}

    public static  String[] token(String str,String dot){
        // Starts with 10 slots and grows by 10; unused slots stay null, and text after the last
        // separator is never stored, so "a,b,c" gives "a", "b" and then nulls.
        String[] sResult = new String[10];
        int index = 0;
        try{
            int i=0;
            int j=0;
            while(true){
                j = str.indexOf(dot,i);
                if(j==-1){
                    break;
                }
                if(index>=sResult.length){
                    String[] tmpArray = new String[sResult.length];
                    for(int m=0;m<tmpArray.length;m++)
                        tmpArray[m] = sResult[m];
                    sResult = new String[tmpArray.length+10];
                    for(int n=0;n<tmpArray.length;n++)
                        sResult[n] = tmpArray[n];
                }
                sResult[index] = str.substring(i,j);
                i = j+dot.length();
                index++;
            }
        }catch(Exception ex){
        }
        return sResult;
    }

	/**
	 * Unlike token, a non-empty tail is kept and only the array's real size is returned: "a,,b,"
	 * gives "a", "", "b", and an empty str gives an empty array.
	 */
	public static  String[] extract(String str,String dot){
		ArrayList<String> vData = new ArrayList<String>();
		int j=0;
		while(true){
			int i = str.indexOf(dot,j);
			if(i==-1){
				break;
			}
			vData.add(str.substring(j,i));
			j=i+dot.length();
		}
		if(j<str.length())
			vData.add(str.substring(j));
		
		String[] sData = new String[vData.size()];
		for(int k=0;k<vData.size();k++){
			sData[k] = vData.get(k);
		}
		return (sData);
	}

	
  public static String[] extract2(String str)
   {
	int MAX_TOKEN = 100;
	String[] sResult = new String[MAX_TOKEN];  
		 int i, index = 0;
		 // Each token is cut before the next space and the rest is trimmed, so runs of spaces act
		 // as one: "a  b c" gives "a", "b", "c". The scratch array holds at most 100 tokens.
		 for (int j = str.indexOf(" "); j > -1; j = str.indexOf(" "))
		 {
		   sResult[index] = str.substring(0,j);
		   str = (str.substring(j)).trim();
		   index++;
		 }
		 sResult[index] = str;
		 String[] tmp = new String[index + 1];
		 for (i=0; i<=index; i++)
		   tmp[i] = sResult[i];
		return tmp;
   }
   

    // replaces every byte pair 249,218 with 171,237
    public static void replaceData(byte[] data){
        // Works in place, left to right; after a pair is rewritten its second byte is 237, so it
        // cannot start another match.
        int len = data.length;
        for(int i=0;i<len-1;i++){
            if(data[i]==(byte)249 && data[i+1]==(byte)218){
                data[i]=(byte)171;
                data[i+1]=(byte)237;
            }    
        }
    }

    /**
     * Matches literally, not as a regular expression, and replaces non-overlapping hits from the
     * left: replaceString("aaa", "aa", "b") gives "ba".
     */
    public static String replaceString(String orgStr,String regex,String replacement){
        StringBuffer buf = new StringBuffer();
        while(true){
            int i = orgStr.indexOf(regex);
            if(i==-1){
                buf.append(orgStr);
                break;
            }
            buf.append(orgStr.substring(0,i)).append(replacement);
            orgStr = orgStr.substring(i+regex.length());
        }
        return buf.toString();
    }

	public static int getLogonFlag() {
		return logonFlag;
	}

	
	public static void setLogonFlag(int f)
	{
		logonFlag = f;
	}
	public static String trim_alphabet(String sour)
	{
		StringBuffer buffer = new StringBuffer();
		for(int i =0 ;i< sour.length(); i++)
		{
			// Keeps digits, dots and minus signs: "HK$1,234.5" gives "1234.5".
			if(Character.isDigit(sour.charAt(i)) || sour.charAt(i)=='.' || sour.charAt(i)=='-')
			buffer.append(sour.charAt(i));
		}
		return buffer.toString();
	}
	public static String removeChr(String sour ,char ch) 
	{
		StringBuffer buffer = new StringBuffer();
		for(int i =0 ;i< sour.length(); i++)
		{
			if(sour.charAt(i)!=ch)
			buffer.append(sour.charAt(i));
		}
		return buffer.toString();		
	}
	   public static String removeCharInString(String sour ,String str) 
	   {
		  StringBuffer buffer = new StringBuffer();
		  for(int i =0 ;i< sour.length(); i++)
		  {
		  	// str is treated as a set of chars: every char of sour found anywhere in str is
		  	// dropped.
		  	if(str.indexOf(sour.charAt(i)) == -1){
		  		buffer.append(sour.charAt(i));
		  	}
		  }
		  return buffer.toString();		
	    }
	   public static String byteArrayToString(byte[] data,int from ,int length){
		    char[] tmpcharArray = new char[length];
		    int j  = 0;
	        int to = from + length;
		    if(length!=0)
		    {
		        for(int i=from;i<to;i++)
		        {
		           // Each signed byte is mapped to 0 to 255, so byte -1 becomes char 255; a length
		           // of 0 returns "".
		           int x = data[i] ;
		           if(x>=0){
		               tmpcharArray[j]=(char)x;
		           }else{
		               tmpcharArray[j]=(char)(x+256);
		           }
		           j++;
		        }
		        return new String(tmpcharArray,0,length);
		    }
		    return ("");


	   }
	   public static String getNumberString(double number, int digits) {
			String numberStr = null;
			// With no decimals the value is truncated toward zero by the int cast, not rounded.
			if (digits == 0) {
				numberStr = Integer.toString((int) number);
			} else {
				numberStr = Double.toString(number);
				int ePos = numberStr.indexOf('E');
				if (ePos != -1) {
					int dotPos = numberStr.indexOf('.');
					int exp = Integer.parseInt(numberStr.substring(ePos + 1));
					// Double.toString can give scientific form such as "1.0E-4". This keeps the
					// digits on both sides of the dot, drops any leading minus sign (put back
					// below), and lets the exponent place the dot after exp + 1 digits.
					numberStr = numberStr.charAt(dotPos - 1) + numberStr.substring(dotPos + 1, ePos);
					// Traces: "1.0E10" becomes "10" plus nine zeros and a dot; "1.0E-4" becomes
					// "0.00010"; "1.23456789E7" becomes "12345678.9".
					if (exp > numberStr.length() - 1)
						numberStr += (getStringOf('0', exp + 1 - numberStr.length())) + '.';
					else if (exp < 0)
						if (number >= 0)
							numberStr = "0." + getStringOf('0', -1 - exp) + numberStr;
						else
							numberStr = "-0." + getStringOf('0', -1 - exp) + numberStr;
					else
						numberStr = numberStr.substring(0, exp + 1) + '.' + numberStr.substring(exp + 1);
					if (number < 0 && exp >= 0)
						numberStr = "-" + numberStr;
				}
			}
			// The result is padded with zeros and then cut, never rounded: (2.5, 3) gives "2.500"
			// and (3.14159, 2) gives "3.14".
			int dotPos = numberStr.indexOf('.');
			if (dotPos == -1)
				numberStr += getStringOf('0', digits);
			if (numberStr.length() - dotPos - 1 < digits)
				numberStr += getStringOf('0', digits - (numberStr.length() - dotPos - 1));
			if (dotPos != -1)
				numberStr = numberStr.substring(0, dotPos + digits + 1);
			return numberStr;
		}
	   public static double pow(double a, int b)
	   {
		  // Repeated multiplication for b > 0 and repeated division for b < 0: pow(2, -2) gives
		  // 0.25.
		  double r = 1;
		  if(b>0)
		  {
		    for(int i=0;i<b;i++)r*=a;
		    return r;
		  }
		  else if(b==0)return 1;

		  b=b*-1;
		  for(int i=0;i<b;i++)r/=a;
		  return r;
	   }

	   public static void updateGMTime(String tme) {
	   	   GMTime = tme;
	   	   // The local time is derived whenever the stored time changes, so both getters always
	   	   // reflect the same input.
	   	   updateLocalTime(GMTime);
	   }

       public static void updateLocalTime(String tme) 
        {	    
        	timeZone.trim();
        	String sign = timeZone.substring(0,1);
        	// The offset's first char is the sign and the rest is parsed as the hour count; a sign
        	// other than + or - leaves the hour unchanged.
        	int timeDifference = Integer.parseInt(timeZone.substring(1));
        	String hourStr = "";
        	String restStr = "";
        	// tme must contain a colon; without one hourStr stays empty and the parse below throws
        	// to the caller.
        	int i = tme.indexOf(":");
        	if(i != -1)
        	{
        		hourStr =  tme.substring(0,i);
        		restStr =tme.substring(i);
        	}
        	int hour =Integer.parseInt(hourStr.trim());
        	if(sign.equals("+"))
        	{
        		hour += timeDifference;
        		// The hour wraps at most once, so it stays in range only for offsets under 24
        		// hours.
        		if(hour >= 24)hour -= 24;
        	}
        	if(sign.equals("-"))
        	{
        		hour -= timeDifference;
        		if(hour < 0)hour += 24;
        	}
        	hourStr = Integer.toString(hour);
        	// The hour is padded and followed by a space before the colon: with "+8", "23:15"
        	// gives "07 :15".
        	if(hour < 10)hourStr = "0"+hourStr+" ";
        	else hourStr += " ";
        	localTime = hourStr+restStr;
	   	}
       
       public static String getGMTime() {
       	return GMTime;
       }

       public static String getLocalTime() {
       	return localTime;
       }
       
      
       /**
        * No instances; every member is static.
        */
       private TQMisc(){}


	
	public static String formatValueHK(String value) {
		// Commas are removed after trimming: 0 gives "", (0, 1) gives thousandths as a whole
		// number (0.25 gives 250), below 1000 (negatives included) appends K, and below 9550 gives
		// one decimal of M (3000 gives "3.0M").
		String val = removeCharInString(value.trim(), ",");
		String result = val;
		// Only an exactly empty string skips parsing; blank text fails the parse, is logged, and
		// returns "".
		if (!value.equals("")) {
			try {
				float dVal = Float.parseFloat(val);
				if (dVal == 0) {
					result = "";
				} else if (dVal > 0 && dVal < 1) {

					result = ((long) round(dVal * 1000, 1)) + "";
				} else if (dVal < 1000) {

					result = val + "K";

				} else if (dVal < 9550) {
					result = round(dVal / 1000, 1) + "M";
				} else if (dVal > 1000000) {
					// Branch order matters: values from 9550 up to 1,000,000 inclusive end in the
					// last branch and round to whole M (9550 gives "10M"), while larger ones
					// become G with one decimal.
					result = round(dVal / 1000000, 1) + "G";
				} else {

					result = ((long) round(dVal / 1000, 0)) + "M";
				}
			}
			catch (Exception ex) {
				debugEx("TQMisc.formatValueHK:" + value + ex.toString());
			}
		}
		return result;
	}



	public static String formatValue(String value) {
		String val = removeCharInString(value.trim(), ",");
		// The comma-stripped text is the fallback, returned unchanged on a parse failure and for
		// every value below 9550.
		String result = val;
		try {
			float dVal = Float.parseFloat(val);
			if (dVal == 0) {
				result = "";
			} else if (dVal < 9550) {

				result = val;

			} else if (dVal < 9550000) {
				// From 9550 up to 9,550,000 the value is shown in K with one decimal: 12,345 gives
				// "12.3K".
				result = round(dVal / 1000, 1) + "K";
			} else if (dVal > 1000000000) {
				// Above one billion G is used; values from 9,550,000 up to one billion fall
				// through to M.
				result = round(dVal / 1000000000, 1) + "G";
			} else {

				result = round(dVal / 1000000, 1) + "M";
			}
		}
		catch (Exception ex) {
			debugEx("TQMisc.FormatValue:" + value + ex.toString());
		}
		return result;
	}
	
	public static double round(double d, int i) {
		long l = 1;
		for (int j = 0; j < i; j++) {
			l = l * 10;
		}
		long ll;
		if (d > 0) {
			// Rounds half away from zero by shifting the scaled value 0.5 outward and truncating:
			// round(1.25, 1) gives 1.3 and round(-1.25, 1) gives -1.3; i of 0 or less rounds to a
			// whole number.
			ll = (long) (l * d + 0.5);
		} else {
			ll = (long) (l * d - 0.5);
		}
		return (1.0 * ll) / l;
	}
	
	
	public static byte[] compressfile(byte[] data,int level,int len){
        int err;
        int comprLen = len;
        // len is the output capacity and must hold the whole compressed stream; the result is then
        // trimmed to total_out bytes.
        byte[] compr = new byte[comprLen];
        ZStream c_stream = new ZStream();

        err = c_stream.deflateInit(level);
        CHECK_ERR(c_stream, err, "deflateInit");

        c_stream.next_in = data;
        c_stream.next_in_index = 0;
        c_stream.next_out = compr;
        c_stream.next_out_index = 0;

        while (c_stream.total_in != data.length && c_stream.total_out < comprLen){
            // One byte in and one byte out per call; the loop ends once every input byte is taken
            // or the output buffer is full.
            c_stream.avail_out = 1; c_stream.avail_in = 1;//force small buffers
            err = c_stream.deflate(JZlib.Z_NO_FLUSH);
            CHECK_ERR(c_stream, err, "deflate");
        }


        while(true) {
            c_stream.avail_out = 1;
            // Finishing flushes the remaining compressed bytes one at a time; Z_STREAM_END is
            // tested first because CHECK_ERR would end the process on it.
            err = c_stream.deflate(JZlib.Z_FINISH);
            if(err==JZlib.Z_STREAM_END)break;
            CHECK_ERR(c_stream, err, "deflate");
        }

        err = c_stream.deflateEnd();
        CHECK_ERR(c_stream, err, "deflateEnd");

        byte[] zipfile = new byte[(int)c_stream.total_out];
        System.arraycopy(compr,0, zipfile, 0, zipfile.length);
        return zipfile;
	}



    public static byte[] uncompressfile(byte[] data,int len){

        int err;
        int uncomprLen = len;
        // len bounds the decompressed size; the loop stops on stream end, a full output buffer, or
        // total_in reaching len.
        byte[] uncompr = new byte[uncomprLen];
        ZStream d_stream = new ZStream();

        err = d_stream.inflateInit();
        CHECK_ERR(d_stream, err, "inflateInit");

        d_stream.next_in = data;
        d_stream.next_in_index = 0;
        d_stream.next_out = uncompr;
        d_stream.next_out_index = 0;

        while (d_stream.total_out < uncomprLen && d_stream.total_in < uncomprLen){
            d_stream.avail_out = 1; d_stream.avail_in = 1;//force small buffers
            err = d_stream.inflate(JZlib.Z_NO_FLUSH);
            if(err==JZlib.Z_STREAM_END)break;
            CHECK_ERR(d_stream, err, "inflate");
        }

        err = d_stream.inflateEnd();
        CHECK_ERR(d_stream, err, "inflateEnd");

        // Only the bytes actually written are copied out.
        byte[] unzipfile = new byte[(int)d_stream.total_out];
        System.arraycopy(uncompr,0, unzipfile, 0, unzipfile.length);
        return unzipfile;
    }


    static void CHECK_ERR(ZStream z, int err, String msg) {
        // Any status other than Z_OK prints the stream message and status and then ends the whole
        // process with exit code 1, so callers never see a failure returned.
        if (err != JZlib.Z_OK){
            if (z.msg != null) System.out.print(z.msg+" ");
            System.out.println(msg+" error: "+err);
            System.exit(1);
        }
    }
        


}
