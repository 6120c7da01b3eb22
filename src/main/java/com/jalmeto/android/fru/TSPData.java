/*
 * Keeps a local SQLite store of fund share prices, refreshes it from a web page, and serves
 * derived figures and price histories to registered listeners. getInstance creates the singleton
 * and starts database setup on a background thread. That thread builds in-memory snapshots from
 * the stored prices, posts requests for missing months to a web form, parses the returned HTML
 * table into PRICES rows, then rebuilds the snapshots and notifies listeners. All state is static:
 * the database handle, fund count, IDs and names, latest and earliest price dates, per-fund
 * summary rows, and the history for the selected fund and interval. Snapshot arrays are built
 * aside and swapped in under a flag lock, and listeners receive a code telling what changed.
 */
package com.jalmeto.android.fru;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instances carry no fields of their own; every member reads or writes static state, so the single
 * instance from getInstance mainly gives access to the instance methods.
 */
public class TSPData {
	
	/**
	 * Interval codes for the history view; 0 means unset, and getCurInterval turns it into
	 * IntervalMonthly.
	 */
	static final int IntervalDaily = 1;
	static final int IntervalWeekly = 2;
	static final int IntervalMonthly = 3;
	
	/**
	 * Indexes into the nine-element summary row built by getDataForFund; every entry is a string,
	 * and change entries are blank when too few prices exist.
	 */
	static final int FundName = 0;
	static final int PriceDate = 1;
	static final int FundPrice = 2;
	static final int DailyChange = 3;
	static final int DailyPercent = 4;
	static final int WeeklyChange = 5;
	static final int WeeklyPercent = 6;
	static final int MonthlyChange = 7;
	static final int MonthlyPercent = 8;
		
	/**
	 * Shared handle, reopened on demand by checkDatabase and the inline isOpen checks;
	 * processPriceWebpage replaces it with a writable one before inserting.
	 */
	private static SQLiteDatabase tsptDb;
	private static TSPData _instance;
	private static TSPTDatabaseOpenHelper dbOpenHelper;

	/**
	 * 1-based fund number; 0 means unset, and getCurFund turns it into 3.
	 */
	private static int curSelectedFund;
	/**
	 * One summary row per fund at index fundNumber-1, always replaced as a whole under the data
	 * array lock.
	 */
	private static String[][] curDataArrays;
	private static int curInterval;
	
	private TSPData() {
		
	}
	
	/**
	 * The instance is created before database setup starts, because the setup thread calls
	 * instance methods through _instance; once the helper exists, later calls skip setup.
	 */
	public synchronized static TSPData getInstance( Context context ){
		if (_instance == null) {
			_instance = new TSPData();
		}
		if ( dbOpenHelper == null ) {
			initDatabase(context);
		}
		return _instance;
	}
	
	/**
	 * The helper is built on the calling thread and everything else on a new one; tsptDb is first
	 * assigned on that thread, so the other database methods depend on it having started.
	 */
	public static void initDatabase(Context context) {
		dbOpenHelper = new TSPTDatabaseOpenHelper(context);
		Thread t2DB = new Thread( new Runnable () {
			public void run() {
				tsptDb = dbOpenHelper.getReadableDatabase();
				updateDataStructs();
				// The first build from stored prices gives listeners data while the network
				// requests run; the second build picks up the fetched rows.
				updatePriceData();
				updateDataStructs();
				sendDataUpdateNotices( updateAll );
			}
		});
		t2DB.start();
	}
	
	/**
	 * Runs a web refresh on a new thread; it uses the helper and handle set up by initDatabase,
	 * and updatePriceData itself rebuilds the structures and notifies listeners at the end.
	 */
	public static void initDataUpdate(){
		Thread t2DB = new Thread( new Runnable () {
			public void run() {
				updatePriceData();
			}
		});
		t2DB.start();
	}
	
	/**
	 * Reopens the shared handle if it was closed; it expects tsptDb to be already assigned by the
	 * setup thread.
	 */
	public static void checkDatabase() {
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
	}

	/**
	 * Stored dates use this year-month-day form, so SQL string comparisons and MAX or MIN on
	 * PRICEDATE follow date order; the web table uses the other form.
	 */
	static final String DateDbFormat = "yyyy-MM-dd";
	static final String DateWebFormat = "MMM dd, yyyy";
	static private int[] fundIds = null;
	static private String[] fundNames = null;
	static private Date curLatestPriceDataDate = null;
	static private Date[] earliestPriceDataDates = null;
	static private String curLatestPriceDataDateStr = null;
	static private String[] earliestPriceDataDatesStr = null;
	static private String[][] curHistoryData = null;
	static private int curNumOfFunds = 0;
	/**
	 * Week, month and update-schedule calculations all use this zone, so today and the hour of day
	 * are judged in its local time.
	 */
	static final String StndTZ = "America/New_York";
	
	private static boolean lock_DataArray = false;
	/**
	 * Test-and-set under the class monitor: it returns true and takes the flag only when the flag
	 * is free. It never blocks; callers poll with 10 ms sleeps until it succeeds and must call
	 * releaseDataArrayLock afterwards.
	 */
	public synchronized static boolean getDataArrayLock() {
		boolean getLock = true;
		if (lock_DataArray) {
			getLock = false;
		} else {
			lock_DataArray = true;
		}
		return getLock;
	}
	public synchronized static void releaseDataArrayLock() {
		lock_DataArray = false;
	}
	
	// Data update notice types and registered listeners
	static final int updateAll = 0;
	static final int updateFundSelection = 1;
	static final int updateData = 2;
	static final int updateHistoryData = 3;
	static int curNoUpdateListeners;
	static DataUpdateListener updateListeners[];
	
	/**
	 * Appends the listener to the next slot, creating the 10-slot array on first use; a listener
	 * registered twice is called twice per notice.
	 */
	public static void getDataUpdateNotices(DataUpdateListener listener) {
		if (updateListeners == null) {
			updateListeners = new DataUpdateListener[10];
			curNoUpdateListeners = 0;
		}
		updateListeners[curNoUpdateListeners] = listener;
		curNoUpdateListeners++;
	}

	/**
	 * Listeners run on the sender's thread, which is a background thread when the notice comes
	 * from initDatabase, initDataUpdate or the history refresh in setCurFund.
	 */
	public static void sendDataUpdateNotices(int updateType) {
		if (updateListeners != null) {
			for (int i=0; i<updateListeners.length; i++) {
				if (updateListeners[i]!= null) {
					updateListeners[i].dataUpdated(updateType);
				}
			}
		}
	}
	
	/**
	 * Order matters: the count sizes the ID, name and date arrays; names must exist before summary
	 * rows, which read getFundName; the latest date must be set before updateCurDataArrays, which
	 * returns early without it.
	 */
	static private void updateDataStructs() {        
        _instance.updateNumberOfFunds();
        _instance.updateFundIds();
        _instance.updateFundNames();
        updatePriceDataDate();
        _instance.updateCurDataArrays();
        updateCurHistoryData();
        sendDataUpdateNotices(updateAll);
    }
	
	/**
	 * The default is stored, so later calls and the history refresh see fund 3 until another fund
	 * is set.
	 */
	public int getCurFund() {
		if (curSelectedFund == 0) {
			curSelectedFund = 3;
		}
		return curSelectedFund;
	}
	/**
	 * Listeners hear updateAll at once with the new selection; the history for it is rebuilt on a
	 * new thread, which sends updateHistoryData when done.
	 */
	public void setCurFund( final int newSelectedFund) {
		curSelectedFund = newSelectedFund;
		sendDataUpdateNotices(updateAll);
		Thread t2 = new Thread( new Runnable() {
			public void run() {
				updateCurHistoryData();
			}
		});
		t2.start();
	}
	
	public int getCurInterval() {
		if (curInterval == 0) {
			// An unset interval defaults to monthly.
			curInterval = IntervalMonthly;
		}
		return curInterval;
	}
	/**
	 * Unlike setCurFund, the full rebuild, including database queries, runs on the calling thread
	 * before this returns.
	 */
	public void setCurInterval( int newInterval) {
		curInterval = newInterval;
		updateDataStructs();
	}

	/**
	 * Counts funds with a positive FUNDORD. On the main thread the query is skipped and the cached
	 * count is returned unchanged, so a rebuild started there reuses the previous count.
	 */
	public int updateNumberOfFunds() {
		// Only query the database off the main thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			if (!tsptDb.isOpen()) {
				tsptDb = dbOpenHelper.getReadableDatabase();
			}
			Cursor dbCursor = tsptDb.rawQuery( "SELECT COUNT (FUNDORD) FROM FUNDS WHERE FUNDORD > 0", null );
			dbCursor.moveToFirst();
			curNumOfFunds = dbCursor.getInt(0);
			dbCursor.close();
		}
		return curNumOfFunds;
	}
	
	public int numberOfFunds() {
		return curNumOfFunds;
	}
	
	/**
	 * Builds the order-to-ID table aside: FUNDORD 1 to the count map to indexes 0 to count-1, and
	 * each of those orders is expected to have a FUNDS row.
	 */
	public void updateFundIds() {
		int[] newFundIds = new int[curNumOfFunds];
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
		for ( Integer fundOrder = 1; fundOrder <= curNumOfFunds; fundOrder++ ) {
			Cursor dbCursor = tsptDb.rawQuery("SELECT FUNDID FROM FUNDS WHERE FUNDORD = ?", new String[] {fundOrder.toString()});
			dbCursor.moveToFirst();
			newFundIds[fundOrder-1] = dbCursor.getInt(0);
			dbCursor.close();
		}
		// Only the reference swap happens under the lock, after all queries, so the lock is held
		// briefly.
		while (!getDataArrayLock()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
		    }
		}
		fundIds = newFundIds;
		releaseDataArrayLock();
	}
	
	// Return the Fund ID associated with the selected row 
	public int getFundIdFromDb( Integer fundRow ) {	
		// Rows are 0-based and FUNDORD is 1-based: row 0 reads FUNDORD 1.
		Integer fundOrder = fundRow+1;
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
		Cursor dbCursor = tsptDb.rawQuery("SELECT FUNDID FROM FUNDS WHERE FUNDORD = ?", new String[] {fundOrder.toString()});
		dbCursor.moveToFirst();
		int returnVal = dbCursor.getInt(0);
		dbCursor.close();
		return returnVal;
	}
	
	/**
	 * Reads the cached table without querying; the row is 0-based and must be below the count used
	 * by the last updateFundIds.
	 */
	public int getFundId( int fundRow ) {
		return fundIds[fundRow];
	}
	
	public static int getFundId( String fundName ) {
		checkDatabase();
		// LIKE matches ASCII letters without regard to case in SQLite, and treats % and _ in
		// fundName as wildcards.
		// With no matching name, 0 is returned: no fund.
		Cursor dbCursor = tsptDb.rawQuery("SELECT FUNDID FROM FUNDS WHERE FUNDNAME LIKE ?", new String[] {fundName});
		int returnVal = dbCursor.moveToFirst() ? dbCursor.getInt(0) : 0;
		dbCursor.close();
		return returnVal;
	}
	
	public void updateFundNames() {
		// Filled before it is published, so readers never see an empty array.
		String[] newFundNames = new String[curNumOfFunds];
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
		for ( Integer fundOrder = 1; fundOrder <= curNumOfFunds; fundOrder++ ) {
			Cursor dbCursor = tsptDb.rawQuery("SELECT FUNDNAME FROM FUNDS WHERE FUNDID = ?", new String[] {fundOrder.toString()});
			dbCursor.moveToFirst();
			newFundNames[fundOrder-1] = dbCursor.getString(0);
			dbCursor.close();
		}
		fundNames = newFundNames;
	}
	
	public String getFundNameFromDb( Integer fundId ) {
		Log.d("testing", "getFundName for " + fundId);
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
		Cursor dbCursor = tsptDb.rawQuery("SELECT FUNDNAME FROM FUNDS WHERE FUNDORD = ?", new String[] {fundId.toString()});
		dbCursor.moveToFirst();
		String returnStr = dbCursor.getString(0);
		dbCursor.close();
		return returnStr;
	}
	
	/**
	 * fundid is 1-based, so fund 1 reads index 0; null is returned before the first name build.
	 */
	public String getFundName( int fundid ) {
		return (fundNames != null) ? fundNames[fundid-1]: null;
	}
	
	/**
	 * Caches the latest price date across all funds and the earliest date for each fund number
	 * from 1 to the count, as both strings and parsed dates; parse failures leave the parsed value
	 * null.
	 */
	static private void updatePriceDataDate() {
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery("SELECT MAX ( PRICEDATE ) FROM PRICES", null);
		dbCursor.moveToFirst();
		curLatestPriceDataDateStr = dbCursor.getString(0);
		dbCursor.close();
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		try { 
			curLatestPriceDataDate = dateDb.parse(curLatestPriceDataDateStr);
		} catch (Exception e) {
		}

		earliestPriceDataDates = new Date[curNumOfFunds];
		earliestPriceDataDatesStr = new String[curNumOfFunds];
		for ( Integer fundOrder = 1; fundOrder <= curNumOfFunds; fundOrder++ ) {
			// An aggregate query returns one row even when the fund has no prices; its string is
			// then null, the parse fails silently and that fund's date stays null.
			dbCursor = tsptDb.rawQuery("SELECT MIN ( PRICEDATE ) FROM PRICES WHERE FUNDID = ?", new String[] {fundOrder.toString()});
			if (dbCursor.getCount() > 0) {
				dbCursor.moveToFirst();
				earliestPriceDataDatesStr[fundOrder-1] = dbCursor.getString(0);
				dbCursor.close();
				try { 
					earliestPriceDataDates[fundOrder-1] = dateDb.parse(earliestPriceDataDatesStr[fundOrder-1]);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Queries on every call and also refreshes the cached latest date string; the result is null
	 * when PRICES is empty.
	 */
	public static String latestPriceDataDateStr() {
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery("SELECT MAX ( PRICEDATE ) FROM PRICES", null);
		dbCursor.moveToFirst();
		curLatestPriceDataDateStr = dbCursor.getString(0);
		dbCursor.close();
		return curLatestPriceDataDateStr;
	}
	
	/**
	 * Parse failures, including the null string from an empty PRICES table, are swallowed and give
	 * a null date.
	 */
	public static Date latestPriceDataDate() {
		Date returnDate = null;
		String priceDate = latestPriceDataDateStr();
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		try { 
			returnDate = dateDb.parse(priceDate);
		} catch (Exception e) {
		}
		return returnDate;
	}
	
	public String earliestPriceDataDateStr( Integer fundid ) {
		if ( !tsptDb.isOpen() ) {
			tsptDb = dbOpenHelper.getReadableDatabase();
		}
		Cursor dbCursor = tsptDb.rawQuery("SELECT MIN (PRICEDATE) FROM PRICES WHERE FUNDID = ?", new String[] {fundid.toString()});
		dbCursor.moveToFirst();
		String returnStr = dbCursor.getString(0);
		dbCursor.close();
		return returnStr;
	}
	
	/**
	 * Same as latestPriceDataDate but per fund, and failures are logged before null is returned.
	 */
	public Date earliestPriceDataDate( Integer fundid ) {
		Date returnDate = null;
		String priceDate = earliestPriceDataDateStr(fundid);
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		try { 
			returnDate = dateDb.parse(priceDate);
		} catch (Exception e) {
			Log.d("EXCEPTION", e.getMessage() + e.toString());
		}
		return returnDate;
	}
	
	/**
	 * Skipped until a positive count and a latest date are known, leaving the previous array in
	 * place. Each fund's row is computed before the lock is taken, so only the swap waits on it.
	 */
	private void updateCurDataArrays() {
		if ((curNumOfFunds <= 0) || (curLatestPriceDataDateStr == null)) {
			return;
		}
		String[][] newCurDataArrays = new String[curNumOfFunds][];
		for (int i=0; i < curNumOfFunds; i++) {
			// Fund numbers are i+1, matching the fundid-1 index used by getCurDataForFund.
			newCurDataArrays[i] = getDataForFund( (i+1), curLatestPriceDataDateStr);
		}
		while (!getDataArrayLock()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
		    }
		}
		curDataArrays = newCurDataArrays;
		releaseDataArrayLock();
	}
	
	/**
	 * Each interval compares the two newest points that its history method returns: change is
	 * newer minus older, and percent is relative to the older price. With 10.5 and 10.0 the row
	 * gets 0.5000 and 5.000%. FundPrice is set only from the daily data and is blank when fewer
	 * than two daily prices exist.
	 */
	public String[] getDataForFund(Integer fundid, String priceDate) {
		String[] returnArray = new String[9];
		returnArray[FundName] = getFundName(fundid);
		returnArray[PriceDate] = priceDate;
		// Daily Change
		String[][] dayData = getDailyHistoryData(fundid, 2);
		// Index [1][1] is the older price; it stays null when the history method could not supply
		// a second point.
		if (dayData[1][1] != null) {
			float price1 = Float.valueOf(dayData[0][1]);
			float price2 = Float.valueOf(dayData[1][1]);
			float priceChange = price1 - price2;
			float percentChange = (priceChange / price2) * 100;
			returnArray[FundPrice] = dayData[0][1];
			returnArray[DailyChange] = String.format("%.4f", priceChange);
			returnArray[DailyPercent] = String.format("%.3f%%", percentChange);
		} else {
			returnArray[FundPrice] = "";
			returnArray[DailyChange] = "";
			returnArray[DailyPercent] = "";
		}
		// Weekly Change
		String[][] weekData = getWeeklyHistoryData(fundid, 2);
		if (weekData[1][1] != null) {
			float price1 = Float.valueOf(weekData[0][1]);
			float price2 = Float.valueOf(weekData[1][1]);
			float priceChange = price1 - price2;
			float percentChange = (priceChange / price2) * 100;
			returnArray[WeeklyChange] = String.format("%.4f", priceChange);
			returnArray[WeeklyPercent] = String.format("%.3f%%", percentChange);
		} else {
			returnArray[WeeklyChange] = "";
			returnArray[WeeklyPercent] = "";			
		}
		// Monthly Change
		String[][] monthData = getMonthlyHistoryData(fundid, 2);
		if (monthData[1][1] != null) {
			float price1 = Float.valueOf(monthData[0][1]);
			float price2 = Float.valueOf(monthData[1][1]);
			float priceChange = price1 - price2;
			float percentChange = (priceChange / price2) * 100;
			returnArray[MonthlyChange] = String.format("%.4f", priceChange);
			returnArray[MonthlyPercent] = String.format("%.3f%%", percentChange);
		} else {
			returnArray[MonthlyChange] = "";
			returnArray[MonthlyPercent] = "";			
		}
		
		return returnArray;
	}
	
	/**
	 * Uses a freshly queried latest date, not the cached one.
	 */
	public String[] getDataForFund(int fundid) {
		String endDateStr = latestPriceDataDateStr();
		return getDataForFund(fundid, endDateStr);
	}
	
	/**
	 * fundid is 1-based; null is returned until the first summary build has completed.
	 */
	public String[] getCurDataForFund(int fundid) {
		return (curDataArrays != null) ? curDataArrays[fundid -1] : null;
	}
	
	/**
	 * Counts every stored price for the fund, with no date limit.
	 */
	public int getNoDays(Integer fundid) {
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery( "SELECT COUNT (PRICE) FROM PRICES WHERE FUNDID = ?", new String[] {fundid.toString()});
		dbCursor.moveToFirst();
		int returnVal = dbCursor.getInt(0);
		dbCursor.close();
		return returnVal;
	}
	
	/**
	 * Counts prices inside the inclusive range; the formatted strings compare correctly against
	 * PRICEDATE because of the year-month-day form.
	 */
	private int getNoDays(Integer fundid, Date beginDate, Date endDate) { 
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		String beginDateStr = dateDb.format(beginDate);
		String endDateStr = dateDb.format(endDate);
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery(
				"SELECT COUNT (PRICE) FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? AND PRICEDATE >= ?", 
				new String[] {fundid.toString(), endDateStr, beginDateStr});
		dbCursor.moveToFirst();
		int returnVal = dbCursor.getInt(0);
		dbCursor.close();
		return returnVal;
	}
	
	/**
	 * WEEK_OF_YEAR is paired with getWeekYear, so a date early in January that falls in the
	 * previous year's last week counts in that year. In one year, week 10 to week 14 gives 4 + 1 =
	 * 5.
	 */
	private int getNoWeeks(Date beginDate, Date endDate) { 
		GregorianCalendar calBegin = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		GregorianCalendar calEnd = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		calBegin.setTime(beginDate);
		calEnd.setTime(endDate);
		int returnVal;
		// If start and end year are the same (often true)...
		// Return difference between week #s
		int beginWeek = calBegin.get(Calendar.WEEK_OF_YEAR);
		int beginYear = calBegin.getWeekYear();
		int endWeek = calEnd.get(Calendar.WEEK_OF_YEAR);
		int endYear = calEnd.getWeekYear();
		if (beginYear == endYear) {
			returnVal = endWeek - beginWeek;
		// If the years are different, determine:
		// Number of weeks from begin date to end of its year
		// Number of whole years between the years
		// Number of weeks from the beginning of the end date year
		} else {
			// For different years, this counts weeks left in the begin year as its number of weeks
			// minus its week number, plus 52 per whole year between, plus the end week. Week 50 of
			// 2025 (52 weeks) to week 2 of 2027 gives 2 + 52 + 2 + 1 = 57 with the inclusive +1 below.
			returnVal = endWeek;
			returnVal = returnVal + ((endYear - beginYear -1) * 52);
			returnVal = returnVal + (calBegin.getWeeksInWeekYear() - beginWeek);
		}
		// The count is inclusive: begin and end in the same week give 1.
		returnVal = returnVal + 1;
		return returnVal;
	}
	
	public int getNoWeeks(Integer fundid) {
		return getNoWeeks(earliestPriceDataDate(fundid), latestPriceDataDate());
	}
	
	/**
	 * Counts calendar months touched from begin to end, both included, in the standard zone.
	 */
	private int getNoMonths(Date beginDate, Date endDate) {
		GregorianCalendar calBegin = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		GregorianCalendar calEnd = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		int returnVal;
		// If either date is missing, a default of 12 months is used.
		if ((beginDate == null) || (endDate == null)) {
			returnVal = 12;
		} else {
			calBegin.setTime(beginDate);
			calEnd.setTime(endDate);
			// If start and end year are the same (often true)...
			// Return difference between month #s
			int beginMonth = calBegin.get(Calendar.MONTH);
			int beginYear = calBegin.get(Calendar.YEAR);
			int endMonth = calEnd.get(Calendar.MONTH);
			int endYear = calEnd.get(Calendar.YEAR);
			// MONTH is 0-based; March (2) to June (5) of one year gives 3 + 1 = 4.
			if (beginYear == endYear) {
				returnVal = endMonth - beginMonth;
			// If the years are different, determine:
			// Number of months from begin date to end of its year
			// Number of whole years between the years
			// Number of months from the beginning of the end date year
			} else {
				// November (10) to February (1) of the next year gives 1 + 0 + (12 - 10) + 1 = 4:
				// November, December, January, February.
				returnVal = endMonth;
				returnVal = returnVal + ((endYear - beginYear -1) * 12);
				returnVal = returnVal + (12 - beginMonth);
			}
			returnVal = returnVal + 1;
		}
		return returnVal;
	}
	
	public int getNoMonths(Integer fundid) {
		return getNoMonths(earliestPriceDataDate(fundid), latestPriceDataDate());
	}
	
	/**
	 * Returns up to noDays of the newest prices on or before endDate, newest first, each row
	 * holding date and price strings. Row 0 is widened to four entries: its [2] and [3] hold the
	 * lowest and highest price in the set.
	 */
	public String[][] getDailyHistoryData(Integer fundid, Integer noDays, Date endDate) {
		int curPos = 0;
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		String[][] returnStr = new String[noDays][2];
		returnStr[0] = new String[4];
		float tempLowVal, tempHighVal, tempFloat;
		String fundidStr = fundid.toString();
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery(
				"SELECT PRICEDATE, PRICE FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? ORDER BY PRICEDATE DESC LIMIT ?", 
				new String[] {fundidStr, dateDb.format(endDate), noDays.toString()});
		// With zero or one matching price every entry stays null, which callers detect through
		// [1][1]; rows beyond the found prices also stay null.
		if ( dbCursor.getCount() > 1 ) {
			dbCursor.moveToFirst();
			returnStr[curPos][0] = dbCursor.getString(0);
			returnStr[curPos][1] = dbCursor.getString(1);
			tempLowVal = dbCursor.getFloat(1);
			tempHighVal = dbCursor.getFloat(1);
			while (dbCursor.moveToNext()) {
				curPos++;
				returnStr[curPos][0] = dbCursor.getString(0);
				returnStr[curPos][1] = dbCursor.getString(1);
				tempFloat = dbCursor.getFloat(1);
				if (tempFloat < tempLowVal) {
					tempLowVal = tempFloat;
				} else if (tempFloat > tempHighVal) {
					tempHighVal = tempFloat;
				}
			}
			// For prices 10.2, 10.0 and 10.4, the low is 10.0000 and the high 10.4000; the else-if
			// is enough because low never exceeds high.
			returnStr[0][2] = String.format("%.4f", tempLowVal);
			returnStr[0][3] = String.format("%.4f", tempHighVal);
		}
		dbCursor.close();
		return returnStr;
	}
	
	public String[][] getDailyHistoryData(int fundid, int noDays) {
		Date endDate = latestPriceDataDate();
		return getDailyHistoryData(fundid, noDays, endDate);
	}
	
	/**
	 * noDays is the fund's total price count, so the result covers every stored price up to the
	 * latest date.
	 */
	public String[][] getDailyHistoryData(int fundid) {
		Date endDate = latestPriceDataDate();
		int noDays = getNoDays(fundid);
		return getDailyHistoryData(fundid, noDays, endDate);
	}
	
	/**
	 * Row 0 is the latest price on or before endDate; each further row is the last price on or
	 * before one Friday earlier than the row before it. Layout and low-high entries match the
	 * daily version.
	 */
	public String[][] getWeeklyHistoryData( Integer fundid, int noWeeks, Date endDate) {
		int curPos = 0;
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		GregorianCalendar calTmp = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		calTmp.setTime(endDate);
		String[][] returnStr = new String[noWeeks][2];
		returnStr[0] = new String[4];
		float tempLowVal, tempHighVal, tempFloat;
		String fundidStr = fundid.toString();
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery(
				"SELECT PRICEDATE, PRICE FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? ORDER BY PRICEDATE DESC LIMIT 1", 
				new String[] {fundidStr, dateDb.format(endDate)});
		if ( dbCursor.getCount() > 0 ) {
			dbCursor.moveToFirst();
			returnStr[curPos][0] = dbCursor.getString(0);
			returnStr[curPos][1] = dbCursor.getString(1);
			tempLowVal = dbCursor.getFloat(1);
			tempHighVal = dbCursor.getFloat(1);
			if (noWeeks > 1) {
				// Step back to the previous Friday
				if (calTmp.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY) {
					calTmp.add(GregorianCalendar.WEEK_OF_YEAR, -1);
				} else {
					do {
						calTmp.add(GregorianCalendar.DAY_OF_YEAR, -1);
					} while (calTmp.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.FRIDAY);
				}
				for (int i = 1; i < noWeeks; i++) {
					Cursor dbCursor2 = tsptDb.rawQuery(
							"SELECT PRICEDATE, PRICE FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? ORDER BY PRICEDATE DESC LIMIT 1", 
							new String[] {fundidStr, dateDb.format(calTmp.getTime())});
					// A miss leaves calTmp where it is, and since the query takes the last price
					// on or before that date, every later week misses too, so the remaining rows
					// stay null.
					if ( dbCursor2.getCount() > 0 ) {
						dbCursor2.moveToFirst();
						returnStr[i][0] = dbCursor2.getString(0);
						returnStr[i][1] = dbCursor2.getString(1);
						tempFloat = dbCursor2.getFloat(1);
						if (tempFloat < tempLowVal) {
							tempLowVal = tempFloat;
						} else if (tempFloat > tempHighVal) {
							tempHighVal = tempFloat;
						}
						calTmp.add(GregorianCalendar.WEEK_OF_YEAR, -1);
					}
					dbCursor2.close();
				}
			}
			returnStr[0][2] = String.format("%.4f", tempLowVal);
			returnStr[0][3] = String.format("%.4f", tempHighVal);
		}
		dbCursor.close();
		return returnStr;
	}
	
	public String[][] getWeeklyHistoryData(int fundid, int noWeeks) {
		Date endDate = latestPriceDataDate();
		return getWeeklyHistoryData(fundid, noWeeks, endDate);
	}
	
	/**
	 * The week count runs from the fund's earliest stored price to the latest one, so the whole
	 * stored range is covered.
	 */
	public String[][] getWeeklyHistoryData(int fundid ) {
		Date endDate = latestPriceDataDate();
		int noWeeks = getNoWeeks(earliestPriceDataDate(fundid), endDate);
		return getWeeklyHistoryData(fundid, noWeeks, endDate);
	}
	
	/**
	 * Row 0 is the latest price on or before endDate; each further row is the last price on or
	 * before the final day of one month earlier. Layout and low-high entries match the daily
	 * version.
	 */
	public String[][] getMonthlyHistoryData( Integer fundid, int noMonths, Date endDate) {
		int curPos = 0;
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		GregorianCalendar calTmp = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		calTmp.setTime(endDate);
		String[][] returnStr = new String[noMonths][2];
		returnStr[0] = new String[4];
		float tempLowVal, tempHighVal, tempFloat;
		String fundidStr = fundid.toString();
		checkDatabase();
		Cursor dbCursor = tsptDb.rawQuery(
				"SELECT PRICEDATE, PRICE FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? ORDER BY PRICEDATE DESC LIMIT 1", 
				new String[] {fundidStr, dateDb.format(endDate)});
		if ( dbCursor.getCount() > 0 ) {
			dbCursor.moveToFirst();
			returnStr[curPos][0] = dbCursor.getString(0);
			returnStr[curPos][1] = dbCursor.getString(1);
			tempLowVal = dbCursor.getFloat(1);
			tempHighVal = dbCursor.getFloat(1);
			if (noMonths > 1) {
				// The first target is the final day of the month before endDate's month.
				calTmp.add(GregorianCalendar.MONTH, -1);
				calTmp.set(GregorianCalendar.DAY_OF_MONTH, calTmp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
				for (int i = 1; i < noMonths; i++) {
					Cursor dbCursor2 = tsptDb.rawQuery(
							"SELECT PRICEDATE, PRICE FROM PRICES WHERE FUNDID = ? AND PRICEDATE <= ? ORDER BY PRICEDATE DESC LIMIT 1", 
							new String[] {fundidStr, dateDb.format(calTmp.getTime())});
					if ( dbCursor2.getCount() > 0 ) {
						dbCursor2.moveToFirst();
						returnStr[i][0] = dbCursor2.getString(0);
						returnStr[i][1] = dbCursor2.getString(1);
						tempFloat = dbCursor2.getFloat(1);
						if (tempFloat < tempLowVal) {
							tempLowVal = tempFloat;
						} else if (tempFloat > tempHighVal) {
							tempHighVal = tempFloat;
						}
						// From the final day of any month, going back 35 days always lands in the
						// previous month, since months have 28 to 31 days; that month's final day
						// becomes the next target.
						calTmp.add(GregorianCalendar.DAY_OF_YEAR, -35);
						calTmp.set(GregorianCalendar.DAY_OF_MONTH, calTmp.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
					}
					dbCursor2.close();
				}
			}
			returnStr[0][2] = String.format("%.4f", tempLowVal);
			returnStr[0][3] = String.format("%.4f", tempHighVal);
		}
		dbCursor.close();
		return returnStr;
	}
	
	public String[][] getMonthlyHistoryData(int fundid, int noMonths) {
		Date endDate = latestPriceDataDate();
		return getMonthlyHistoryData(fundid, noMonths, endDate);
	}
	
	/**
	 * The month count runs from the fund's earliest stored price to the latest one, so the whole
	 * stored range is covered.
	 */
	public String[][] getMonthlyHistoryData(int fundid) {
		Date endDate = latestPriceDataDate();
		int noMonths = getNoMonths(earliestPriceDataDate(fundid), endDate);
		return getMonthlyHistoryData(fundid, noMonths, endDate);
	}
	
	private static void updateCurHistoryData() {
		String[][] newCurHistoryData;
		// Any interval other than daily or weekly, including an unset 0, produces monthly history.
		// The fund comes from getCurFund, so an unset selection gets its default.
		if (curInterval == IntervalDaily) {
			newCurHistoryData = _instance.getDailyHistoryData(_instance.getCurFund());
		} else if (curInterval == IntervalWeekly) {			
			newCurHistoryData = _instance.getWeeklyHistoryData(_instance.getCurFund());
		} else {
			newCurHistoryData = _instance.getMonthlyHistoryData(_instance.getCurFund());
		}
		// The new history is swapped in under the lock, then listeners are told only that the
		// history changed.
		while (!getDataArrayLock()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
		    }
		}
		curHistoryData = newCurHistoryData;
		releaseDataArrayLock();
		sendDataUpdateNotices(updateHistoryData);
	}

	/**
	 * Returns the shared array itself; its row layout depends on which interval built it.
	 */
	public String[][] getCurHistoryData() {
		return curHistoryData;
	}

	/**
	 * First fetches month by month until the latest stored price is in the current month, then, if
	 * nothing was fetched, decides from the day and hour whether one more request is due. It
	 * always ends with a rebuild and notices.
	 */
	public static void updatePriceData() {
		Date prevRequestDate = new Date(0);
		Date curPriceDate = latestPriceDataDate();
		boolean getNewData = false;
		boolean dataUpdated = false;
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		GregorianCalendar calToday = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		GregorianCalendar calPriceDt = new GregorianCalendar(TimeZone.getTimeZone(StndTZ), Locale.US);
		calPriceDt.setTime(curPriceDate);
		while ((calToday.get(Calendar.MONTH) != calPriceDt.get(Calendar.MONTH)) || (calToday.get(Calendar.YEAR)!= calPriceDt.get(Calendar.YEAR))) {
			GregorianCalendar calRequestDt = (GregorianCalendar) calPriceDt.clone();
			// A latest price past the 21st requests the end of the next month; one on the 10th
			// requests the end of its own month.
			if (calRequestDt.get(Calendar.DAY_OF_MONTH) > 21) {
				calRequestDt.add(Calendar.MONTH, 1);
			}
			calRequestDt.set(Calendar.DAY_OF_MONTH, calRequestDt.getActualMaximum(Calendar.DAY_OF_MONTH));
			Date requestDate = calRequestDt.getTime();
			// A request date equal to the previous one means the last fetch added no newer prices;
			// moving calPriceDt to today ends the loop.
			if (requestDate.compareTo(prevRequestDate) == 0) {
				// No progress since the last request; end the loop
				calPriceDt = (GregorianCalendar) calToday.clone();
			} else {
				getPriceDataFromWeb(dateDb.format(requestDate));
				dataUpdated = true;
				// Structures and history are rebuilt after each monthly fetch, so listeners see
				// progress while the loop continues.
				updateDataStructs();
				updateCurHistoryData();
				prevRequestDate = (Date) requestDate.clone();
				// The next request date is computed from the newly stored latest price.
				calPriceDt.setTime(latestPriceDataDate());
				// Pause between requests
				try {
				    // A one-second pause separates consecutive web requests.
				    Thread.sleep(1000);
				} catch(InterruptedException ex) {}
			}
		}
		// Reached without a fetch only if the loop never ran, so the latest price is in the
		// current month and days of the month can be compared directly.
		if (!dataUpdated) {
			int dayOfWeek = calToday.get(Calendar.DAY_OF_WEEK);
			int dayOfMonth = calToday.get(Calendar.DAY_OF_MONTH);
			int priceDayOfMonth = calPriceDt.get(Calendar.DAY_OF_MONTH);
			if ((dayOfWeek!= Calendar.SATURDAY) && (dayOfWeek != Calendar.SUNDAY)) {
				// On a weekday a price from yesterday counts as current until hour 16 or later in
				// the standard zone; any older day, or no price for today, triggers a fetch.
				if (priceDayOfMonth == (dayOfMonth-1)) {
					if(calToday.get(Calendar.HOUR_OF_DAY) > 15) {
						getNewData = true;
					}
				} else if (priceDayOfMonth != dayOfMonth) {
					getNewData = true;
				}
			} else {
				// On a weekend a Friday price is current when it is at most two days old: on a
				// Sunday the 14th, a price from the 12th gives 12 < 12, false, so nothing is
				// fetched.
				if (calPriceDt.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY) {
					if (priceDayOfMonth < dayOfMonth-2) {
						getNewData = true;
					}
				} else {
					getNewData = true;
				}
			}
			if (getNewData) {
				// The request asks for prices up to the final day of the latest price's month.
				GregorianCalendar calRequestDt = (GregorianCalendar) calPriceDt.clone();
				calRequestDt.set(Calendar.DAY_OF_MONTH, calRequestDt.getActualMaximum(Calendar.DAY_OF_MONTH));
				getPriceDataFromWeb(dateDb.format(calRequestDt.getTime()));
			}
		}
		// Runs whether or not anything was fetched, so listeners always get a final notice.
		updateDataStructs();
	}
	
	public static boolean getPriceDataFromWeb(String endDateStr) {
		boolean returnVal = false;
		String newData = null;
		// Removes the hyphens from the year-month-day string: characters 0 to 3, 5 to 6 and 8 to 9
		// form the compact date sent in the form.
		String requestDateStr = endDateStr.substring(0, 4) + endDateStr.substring(5,7) + endDateStr.substring(8, 10);
		HttpURLConnection tspConn = null;
		try {
			// The endpoint can be replaced through the fru.tsp.url system property; the default is
			// used when it is unset.
			URL tspURL = new URL(System.getProperty("fru.tsp.url", "https://www.tsp.gov/investmentfunds/shareprice/sharePriceHistory.shtml"));
			// The end date is the only varying field in the form body.
			String postData = "next=30&prev=0&enddate=" + requestDateStr + "&Retrieve+Share+Prices&&startdate=20030602&Retrieve.x=10&Retrieve.y=10";
		    tspConn = (HttpURLConnection) tspURL.openConnection();
		    tspConn.setDoOutput(true);
		    tspConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		    OutputStreamWriter wr = new OutputStreamWriter(tspConn.getOutputStream());
		    wr.write(postData);
		    wr.flush();
		    wr.close();
		    StringBuilder sb = new StringBuilder();
		    BufferedReader in = new BufferedReader(new InputStreamReader(tspConn.getInputStream()));
		    String line;
		    // readLine drops line breaks, so the page becomes one string; the parser searches it
		    // by markers, not by lines.
		    while ((line = in.readLine()) !=null) {
		    	sb.append(line);
		    }
		    in.close();
		    newData = sb.toString();
		} catch(Exception e) {
		} finally {
			// Releases the connection, and the streams on it, also when writing or reading fails.
			if (tspConn != null) {
				tspConn.disconnect();
			}
		}
		// On any exception newData stays null and nothing is parsed; the failure is not reported
		// to the caller.
		if (newData != null) {
			processPriceWebpage(newData);	
		}
		return returnVal;
	}
	
	/**
	 * Walks the price table row by row: each row starts with a date in the web format, followed by
	 * ten price cells whose columns map to fund IDs. Rows are inserted while their dates are newer
	 * than the latest stored price.
	 */
	public static boolean processPriceWebpage(String dataStr) {
		SimpleDateFormat dateWeb = new SimpleDateFormat(DateWebFormat, Locale.US);
		SimpleDateFormat dateDb = new SimpleDateFormat(DateDbFormat, Locale.US);
		Double tempPriceVal;
		// Look for the first row of the table
		int curPosition = dataStr.indexOf("<table class=\"tspStandard\">");
		if (curPosition != -1) {
			curPosition = dataStr.indexOf("I Fund", curPosition);
			if (curPosition != -1) {
				curPosition = dataStr.indexOf("<td class=\"leadingCell", curPosition);
				if (curPosition != -1) {
					// Leaves the position just past the closing quote and bracket of the first
					// date cell, where the date text begins.
					curPosition = dataStr.indexOf("\">",curPosition) + 1;
					curPosition = curPosition + 1;
				}
			}
		}
		if (curPosition != -1) {
			Date curPriceDate = latestPriceDataDate();
			String tableCell = "<td class=\"packed\">";
			// Fund IDs in the order of the table's price columns
			String[] funds = {"10","6","7","8","9","1","2","3","4","5"};
			// Parsing moves the index past the date text, and the row's price cells are searched
			// from there.
			ParsePosition curParsePos = new ParsePosition(curPosition);
			Date curRowDate = dateWeb.parse(dataStr, curParsePos);
			int tempPosition;		
		    // Inserts need a writable connection, so a closed or read-only handle is replaced.
		    if (!tsptDb.isOpen() || tsptDb.isReadOnly()) {
		    	tsptDb = dbOpenHelper.getWritableDatabase();
		    }
	    	// All rows from one page go into one transaction, which is committed only if the loop
	    	// finishes; otherwise endTransaction in the finally block rolls it back.
	    	tsptDb.beginTransaction();
			try {
		    // Rows are read until one is not newer than the latest stored price, or the table has
		    // no further row, so only newer dates are inserted.
		    while (curPosition != -1 && curRowDate.after(curPriceDate)) {
		    	curPosition = curParsePos.getIndex();
		    	// Exactly ten cells are read per row, matching the ten entries in funds.
		    	for (int i=0; i < 10; i++) {
					curPosition = dataStr.indexOf(tableCell, curPosition);
					curPosition = curPosition + tableCell.length();
					// Cell text runs up to the next tag. Unparsable text becomes 0, and a zero
					// value stores no row for that fund and date.
					tempPosition = dataStr.indexOf("<", curPosition);
					try {
						tempPriceVal = Double.valueOf(dataStr.substring(curPosition, tempPosition));
					} catch (Exception e) {
						tempPriceVal = 0.0;
					}
					if (tempPriceVal != 0) {
						ContentValues rowValues = new ContentValues();
				        rowValues.put("PRICEDATE", dateDb.format(curRowDate));
				        rowValues.put("FUNDID", funds[i]);
				        rowValues.put("PRICE", tempPriceVal);
				        tsptDb.insert("PRICES", null, rowValues);
					}
		    	}
		    	// With no further date cell the position becomes -1, which ends the loop.
		    	curPosition = dataStr.indexOf("<td class=\"leadingCell", curPosition);
				if (curPosition != -1) {
					curPosition = dataStr.indexOf("\">",curPosition) + 1;
					curPosition = curPosition + 1;
					curParsePos.setIndex(curPosition);
					curRowDate = dateWeb.parse(dataStr, curParsePos);
				}
		    }
	    	// Marks the batch successful so the following endTransaction commits it.
	    	tsptDb.setTransactionSuccessful();
			} finally {
	    		tsptDb.endTransaction();
			}
		}
		return true;
	}
	
}
