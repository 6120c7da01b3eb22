/*
 * Checks the first start on the bundled seed file, with both URLs on a closed port so nothing is
 * fetched. One test compares the main screen with changes worked out from seed prices. The other
 * checks that a single progress dialog was shown and closed, then opens the app's database file
 * read-only: FUNDS must hold ten names, and PRICES must hold exactly the seed lines.
 */
package com.jalmeto.android.fru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first start: the database is built from the bundled prices and the main screen shows the C Fund. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private List<String> seed;

	@Before
	public void setUp() throws Exception {
		AppRunner.pointAt(null);
		// Each seed line is fundId,date,price. Reading the source file gives the expectations the
		// same data the app is built from.
		seed = Files.readAllLines(Paths.get("src/main/res/raw/tsp_data.txt"));
	}

	private float seedPrice(String fundId, String date) {
		for (String line : seed) {
			// The trailing comma keeps fund 1 from matching the lines of fund 10.
			if (line.startsWith(fundId + "," + date + ",")) {
				return Float.valueOf(line.split(",")[2]);
			}
		}
		throw new AssertionError("no seed price for " + fundId + " on " + date);
	}

	@Test
	public void mainScreenShowsTheCFundFromTheSeed() {
		TSPTrackActivity activity = AppRunner.start();
		float last = seedPrice("3", "2026-10-30");
		// The reference prices one day, one week and one month back: the day before, the previous
		// Friday and the previous month end.
		float[] earlier = {seedPrice("3", "2026-10-29"), seedPrice("3", "2026-10-23"), seedPrice("3", "2026-09-30")};
		int[][] boxes = {{R.id.bx_daily_change, R.id.bx_daily_percent}, {R.id.bx_weekly_change, R.id.bx_weekly_percent},
				{R.id.bx_monthly_change, R.id.bx_monthly_percent}};

		assertEquals("C Fund", AppRunner.text(activity, R.id.bx_fund));
		// The price box is compared as a float, so its text need not repeat the seed's digits.
		assertEquals(Float.parseFloat(AppRunner.text(activity, R.id.bx_price)), last, 0f);
		assertEquals("Prices as of: 2026-10-30", AppRunner.text(activity, R.id.bx_price_date));
		for (int i = 0; i < 3; i++) {
			// Each change is the last price minus the earlier one, shown to four places, and the
			// percent divides it by the earlier price, shown to three.
			float change = last - earlier[i];
			assertEquals(String.format("%.4f", change), AppRunner.text(activity, boxes[i][0]));
			assertEquals(String.format("%.3f%%", change / earlier[i] * 100), AppRunner.text(activity, boxes[i][1]));
		}
		assertEquals("Monthly", AppRunner.text(activity, R.id.btn_interval_selector));
	}

	@Test
	public void firstRunBuildsTheDatabaseBehindAProgressDialog() {
		TSPTrackActivity activity = AppRunner.start();

		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Exactly one dialog, a ProgressDialog, is shown during the start, and it is closed again
		// by the time start() returns.
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof ProgressDialog);
		assertFalse(shown.get(0).isShowing());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("tsp_data.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor funds = db.rawQuery("SELECT FUNDID, FUNDNAME FROM FUNDS", null);
				Cursor prices = db.rawQuery("SELECT FUNDID, PRICEDATE, PRICE FROM PRICES", null)) {
			Map<String, String> names = new HashMap<>();
			while (funds.moveToNext()) {
				names.put(funds.getString(0), funds.getString(1));
			}
			assertEquals(10, names.size());
			assertEquals("C Fund", names.get("3"));
			assertEquals("L Income", names.get("10"));
			// Equal counts, and every PRICES row found among the seed lines as fundId,date,price,
			// tie the table to the seed file.
			assertEquals(seed.size(), prices.getCount());
			while (prices.moveToNext()) {
				assertTrue(seed.contains(prices.getString(0) + "," + prices.getString(1) + "," + prices.getString(2)));
			}
		} finally {
			db.close();
		}
	}
}
