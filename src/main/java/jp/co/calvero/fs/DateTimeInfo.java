/*
 * A broken-down local date and time, with converters to and from DOS packed timestamps, exFAT
 * timestamps with their 10 ms and UTC-offset bytes, NTFS 100 ns ticks, and Java epoch
 * milliseconds. m_Month runs 1 to 12, and m_Week runs 0 for Sunday to 6 for Saturday.
 * Calendar-based conversions use the default time zone. set, loadCurrentTime, setJavaTime and
 * setDosDateTime recompute m_Week; writing the fields directly does not.
 */
package jp.co.calvero.fs;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeInfo implements Cloneable {
    public int	m_Year;
    public int	m_Month;
    public int	m_Day;
    public int	m_Week;
    public int	m_Hour;
    public int	m_Min;
    public int	m_Sec;
    public int	m_Mili;


    public String getString() {
        String wday[] = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
        // wday is indexed by m_Week, so it must be 0 to 6; numbers are not zero-padded, e.g.
        // minute 7 prints as 7, not 07.
        return m_Year+"/"+m_Month+"/"+m_Day+"("+wday[m_Week]+") "+m_Hour+":"+m_Min+":"+m_Sec+"."+m_Mili;
    }

	public Object clone() {		// clone for shallow copy
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public DateTimeInfo dup() {
		return (DateTimeInfo) clone();
	}

    public DateTimeInfo() {}
    /**
     * The argument's value is ignored; either true or false loads the current time.
     */
    public DateTimeInfo( boolean bCurrent) { loadCurrentTime();}

    public int getDosDateTime()		// >= 1980, date in the low word, time in the high word
	{
		int DosDate, DosTime;
		if ( m_Year < 1980) return 0;
		// Date bits: 9-15 hold the years since 1980, 5-8 the month and 0-4 the day. Time bits:
		// 11-15 hold the hour, 5-10 the minute and 0-4 the seconds divided by two, so 59 s is
		// stored as 29 and reads back as 58.
		DosDate = ( m_Year-1980) << 9 & 0xfe00 | m_Month << 5 & 0x1e0 | m_Day << 0 & 0x1f;
		DosTime = m_Hour << 11 & 0xf800 | m_Min << 5 & 0x7e0 | m_Sec >> 1 & 0x1f;
		// An hour of 16 or more sets bit 31, so the returned int is negative.
		return DosTime << 16 | DosDate;
	}

    public void setDosDateTime( int DosTime)    // >= 1980
	{
		int k;
			k = DosTime >> 0;
		// The masks strip any sign bits from the shifts, which undoes getDosDateTime's packing;
		// m_Mili is left unchanged.
		m_Year = ( k >> 9 & 0x7f) + 1980;
		m_Month = k >> 5 & 0x0f;
		m_Day = k >> 0 & 0x1f;
			k = DosTime >> 16;
		m_Hour = k >> 0xb & 0x1f;
		m_Min = k >> 0x5 & 0x3f;
		m_Sec = (k >> 0x0 & 0x1f)*2;
		Calendar cal = Calendar.getInstance();
		cal.set( m_Year, m_Month-1,  m_Day);
		m_Week = cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY;
	}

    static DateTimeInfo fromDosDateTime( int DosTime)
	{
		DateTimeInfo dt = new DateTimeInfo();
		dt.setDosDateTime( DosTime);
		return dt;
	}

    /**
     * Unlike getDosDateTime, the date goes in the high 16 bits and the time in the low 16; both
     * arrays need at least one element.
     */
    public int getExFatDateTime( byte[] Time10Ms, byte[] TimeZone)
    {	int ExFat;
        if ( m_Year < 1980) return 0;
        ExFat = (m_Year-1980) << 25 & 0xfe000000 | m_Month << 21 & 0x1e00000 | m_Day << 16 & 0x1f0000
                | m_Hour << 11 & 0xf800 | m_Min << 5 & 0x7e0 | m_Sec / 2 & 0x1f;
        
        // Counts 10 ms units from 0 to 199, covering the odd second plus the milliseconds, e.g.
        // m_Sec 7 and m_Mili 500 give (500+1000)/10 = 150.
        Time10Ms[0] = (byte)( ( m_Mili%1000 + 1000*(m_Sec%2))/10);
        
        // Stores the offset in 15-minute units with bit 7 set, e.g. UTC+9 gives 36, which becomes
        // 0xA4; negative offsets keep their two's-complement low bits.
        TimeZone[0] = (byte) ( (java.util.TimeZone.getDefault().getOffset(getJavaTime())/(1000*60*15)) | 0x80);	// UTC offset

        return ExFat;
    }

    /**
     * The byte parameter named TimeZone hides the imported class, so the class is written with its
     * full name in this method.
     */
    static DateTimeInfo fromExFatDateTime( int Dos, byte Time10Ms, byte TimeZone)
    {	int w;
        DateTimeInfo dt;

        w = (Time10Ms & 0xff)%100;
        int Mili = w*10;
        w = Dos >>  0 & 0x1f;
        // A Time10Ms above 99 adds a second, e.g. 150 gives one extra second and Mili 500.
        int Sec = (w*2) + (Time10Ms & 0xff)/100;
        int Min = Dos >>  5 & 0x3f;
        int Hour = Dos >> 11 & 0x1f;
        int Day = Dos >> 16 & 0x1f;
        int Month = Dos >> 21 & 0xf;
        int Year = (Dos >> 25 & 0x7f) + 1980;

        java.util.Calendar cal;

        // With bit 7 set, the fields are local time at the encoded offset and are moved to UTC;
        // with bit 7 clear, they are read as default-zone time.
        if (( TimeZone&0x80) != 0) {
            cal = java.util.Calendar.getInstance( java.util.TimeZone.getTimeZone("UTC"));
            cal.set(Year, Month - 1, Day, Hour, Min, Sec);
            cal.set(java.util.Calendar.MILLISECOND, Mili);
            if ((TimeZone & 0x40) != 0) {
                long localtm = cal.getTimeInMillis();
                // Bit 6 marks a negative offset: 0xEC negates to 20 units, so 5 hours are added;
                // 0xA4 gives 36 units, and 9 hours are subtracted below.
                cal.setTimeInMillis(localtm + ((((~TimeZone) + 1) & 0x3f) * (15 * 60 * 1000)));   // neg timezone
            } else {
                long localtm = cal.getTimeInMillis();
                cal.setTimeInMillis(localtm - ((TimeZone & 0x3f) * (15 * 60 * 1000)));       // pos offset
            }
        } else {
            cal = java.util.Calendar.getInstance( java.util.TimeZone.getDefault());
            cal.set(Year, Month - 1, Day, Hour, Min, Sec);
            cal.set(java.util.Calendar.MILLISECOND, Mili);
        }
        cal.setTimeZone( java.util.TimeZone.getDefault());

        dt = new DateTimeInfo();
        dt.setJavaTime( cal.getTimeInMillis());
        return dt;
    }

    public long getNtfsDateTime()
	{
		Calendar cal = Calendar.getInstance( java.util.TimeZone.getDefault());
		cal.set( m_Year, m_Month - 1, m_Day, m_Hour, m_Min, m_Sec);
		cal.set( java.util.Calendar.MILLISECOND, m_Mili);
		// 11644473600000 ms is the span from 1601 to the Java epoch, and multiplying by 10000
		// converts milliseconds to 100 ns ticks.
		return ( cal.getTimeInMillis() + 11644473600000L) * 10000;
	}

    static DateTimeInfo fromNtfsDateTime( long WinTime)
    { 
    	Calendar cal = Calendar.getInstance( java.util.TimeZone.getDefault());
		// The same span in ticks is subtracted, and dividing by 10000 drops any sub-millisecond
		// part.
		cal.setTimeInMillis( (WinTime-116444736000000000L)/10000);
		DateTimeInfo dt = new DateTimeInfo();
		dt.setJavaTime( cal.getTimeInMillis());
		return dt;
	}

    public void set( int year, int month, int day, int hour, int min, int sec)
    {
        // m_Mili is left as it was, and month is 1-based.
        m_Year=year; m_Month=month; m_Day=day; m_Hour=hour; m_Min=min; m_Sec=sec;
        Calendar cal = Calendar.getInstance();
        cal.set( m_Year, m_Month-1,  m_Day);
        m_Week = cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY;
    }

    public void loadCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        m_Year = cal.get(Calendar.YEAR);
        m_Month = cal.get(Calendar.MONTH)+1;
        m_Day = cal.get(Calendar.DAY_OF_MONTH);
        m_Hour = cal.get(Calendar.HOUR_OF_DAY);
        m_Min = cal.get(Calendar.MINUTE);
        m_Sec = cal.get(Calendar.SECOND);
        m_Mili = cal.get(Calendar.MILLISECOND);
        m_Week = cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY;
    }

    public long getJavaTime()
    {
        Calendar cal = Calendar.getInstance();
        // Fields are read as default-zone local time, and lenient Calendar rolls over out-of-range
        // values, e.g. m_Sec 60 becomes the next minute.
        cal.set( m_Year, m_Month-1, m_Day, m_Hour, m_Min, m_Sec);
        cal.set( java.util.Calendar.MILLISECOND, m_Mili);
        return cal.getTimeInMillis();
    }

    public void setJavaTime( long javatime)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis( javatime);
      m_Year  = cal.get(java.util.Calendar.YEAR);
      m_Month = cal.get(java.util.Calendar.MONTH)+1;
      m_Day   = cal.get(java.util.Calendar.DAY_OF_MONTH);
      m_Hour  = cal.get(java.util.Calendar.HOUR_OF_DAY);
      m_Min   = cal.get(java.util.Calendar.MINUTE);
      m_Sec   = cal.get(java.util.Calendar.SECOND);
      m_Mili  = cal.get(java.util.Calendar.MILLISECOND);
      m_Week  = cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY;
    }
}
