/*
 * Calls TSPData's history and fund-data methods directly, with given dates, on the bundled seed
 * prices. The tests fix how weekly and monthly rows are chosen, how weeks and months are counted,
 * and how changes and percents are built. Each test starts a fresh activity with both URLs on a
 * closed port, so the database holds only the seed. The private counters are reached by
 * reflection, and one test deletes rows from the app's database file to leave a fund with a single
 * price.
 */
package com.jalmeto.android.fru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the history and the current-fund box rest on, on the seed prices. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	private TSPTrackActivity activity;
	private TSPData tspData;

	@Before
	public void setUp() throws Exception {
		AppRunner.pointAt(null);
		activity = AppRunner.start();
		tspData = TSPData.getInstance(activity);
	}

	private static Date day(String date) throws Exception {
		// Locale.US keeps the parse independent of the machine's locale; the result is midnight of
		// that day in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
	}

	private static String[] dates(String[][] rows) {
		String[] dates = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			dates[i] = rows[i][0];
		}
		return dates;
	}

	@Test
	public void weeklyHistoryStepsBackToFridays() throws Exception {
		// From a Wednesday the first row is that day itself, and each earlier row is the Friday
		// before it. From a Friday the later rows fall on the Fridays one and two weeks back.
		assertArrayEquals(new String[] {"2026-10-28", "2026-10-23", "2026-10-16"}, dates(tspData.getWeeklyHistoryData(3, 3, day("2026-10-28"))));
		String[][] fromFriday = tspData.getWeeklyHistoryData(3, 3, day("2026-10-30"));
		assertArrayEquals(new String[] {"2026-10-30", "2026-10-23", "2026-10-16"}, dates(fromFriday));
		float[] prices = {Float.valueOf(fromFriday[0][1]), Float.valueOf(fromFriday[1][1]), Float.valueOf(fromFriday[2][1])};
		// Columns 2 and 3 of row 0 hold the lowest and highest of the three rows' prices, to four
		// places.
		assertEquals(String.format("%.4f", Math.min(prices[0], Math.min(prices[1], prices[2]))), fromFriday[0][2]);
		assertEquals(String.format("%.4f", Math.max(prices[0], Math.max(prices[1], prices[2]))), fromFriday[0][3]);
	}

	@Test
	public void monthlyHistoryStepsToMonthEndsAndStopsWhereTheDataDoes() throws Exception {
		String[][] rows = tspData.getMonthlyHistoryData(3, 6, day("2026-10-15"));
		// Six rows are asked for, but the seed covers only four month steps, so the last two slots
		// stay null rather than the array being shortened.
		assertArrayEquals(new String[] {"2026-10-15", "2026-09-30", "2026-08-31", "2026-07-31", null, null}, dates(rows));
	}

	@Test
	public void weekAndMonthCountsAcrossAYearEnd() throws Exception {
		Method weeks = TSPData.class.getDeclaredMethod("getNoWeeks", Date.class, Date.class);
		Method months = TSPData.class.getDeclaredMethod("getNoMonths", Date.class, Date.class);
		weeks.setAccessible(true);
		months.setAccessible(true);
		// Both count inclusively, within a year and across a year end (2025 and 2026 have 52 weeks each).
		assertEquals(3, weeks.invoke(tspData, day("2026-03-04"), day("2026-03-18")));
		assertEquals(57, weeks.invoke(tspData, day("2025-12-10"), day("2027-01-07")));
		// 2026-12-29 is in week 1 of 2027's weeks, so it counts as a year end too.
		assertEquals(27, weeks.invoke(tspData, day("2026-07-01"), day("2026-12-29")));
		// July through October counts 4 months inclusively, and November through February across
		// the year end counts 4 as well.
		assertEquals(4, months.invoke(tspData, day("2026-07-01"), day("2026-10-30")));
		assertEquals(4, months.invoke(tspData, day("2026-11-16"), day("2027-02-10")));
		// A null start date yields 12 months.
		assertEquals(12, months.invoke(tspData, null, day("2026-10-30")));
	}

	@Test
	public void dataForFundGivesChangesAndPercentsOrBlanks() {
		// The three change and percent pairs are compared with the first two rows of the daily,
		// weekly and monthly histories in turn. Each weekly or monthly index sits 2 or 4 past
		// DailyChange and DailyPercent.
		String[] data = tspData.getDataForFund(3, "2026-10-30");
		String[][][] previous = {tspData.getDailyHistoryData(3, 2), tspData.getWeeklyHistoryData(3, 2), tspData.getMonthlyHistoryData(3, 2)};
		assertEquals("C Fund", data[TSPData.FundName]);
		assertEquals(previous[0][0][1], data[TSPData.FundPrice]);
		for (int i = 0; i < 3; i++) {
			float change = Float.valueOf(previous[i][0][1]) - Float.valueOf(previous[i][1][1]);
			assertEquals(String.format("%.4f", change), data[TSPData.DailyChange + 2 * i]);
			assertEquals(String.format("%.3f%%", (change / Float.valueOf(previous[i][1][1])) * 100), data[TSPData.DailyPercent + 2 * i]);
		}

		// A fund with a single price has nothing to compare with.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("tsp_data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Removes every G Fund price before the last date, leaving that fund one price.
		db.delete("PRICES", "FUNDID = ? AND PRICEDATE < ?", new String[] {"1", "2026-10-30"});
		db.close();
		// With one price, the result keeps the name and the date, and all seven other fields are
		// empty strings.
		assertArrayEquals(new String[] {"G Fund", "2026-10-30", "", "", "", "", "", "", ""}, tspData.getDataForFund(1, "2026-10-30"));
	}

	@Test
	public void historyIsBuiltForTheDefaultFundWhileNoneIsSelected() throws Exception {
		Field selected = TSPData.class.getDeclaredField("curSelectedFund");
		selected.setAccessible(true);
		// With curSelectedFund set to 0 by reflection, the first price of the monthly history must
		// be fund 3's current price.
		selected.set(null, 0);
		tspData.setCurInterval(TSPData.IntervalMonthly);
		assertEquals(tspData.getCurDataForFund(3)[TSPData.FundPrice], tspData.getCurHistoryData()[0][1]);
	}
}
