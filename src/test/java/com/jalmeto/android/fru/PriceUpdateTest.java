/*
 * Checks how TSPData takes prices from the share-price history page. Prices are fetched through
 * the options menu after an offline start, at start while the loopback server is up, and by
 * feeding processPriceWebpage hand-built tables. The served tests read their expected last price
 * from share_prices.csv, the table that server answers from. The last test reads the PRICES table
 * in the app's database file to see which days and which cells were stored.
 */
package com.jalmeto.android.fru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The price update from the share-price page, served here by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PriceUpdateTest {

	private HttpServer site;

	/**
	 * site is set by the tests that start a server, so it is stopped even when an assertion fails.
	 */
	@After
	public void tearDown() {
		if (site != null) {
			site.stop(0);
		}
	}

	/** The stand-in's C Fund price on its last day, as its table gives it. */
	private static String standInCPrice() throws Exception {
		// The last line of the table is the newest day. The C Fund's column is found by its index
		// in the header line, with the date column 0 counted.
		List<String> table = Files.readAllLines(Paths.get("stubs/tspsite/share_prices.csv"));
		String[] last = table.get(table.size() - 1).split(",");
		assertEquals("2026-12-15", last[0]);
		return last[List.of(table.get(0).split(",")).indexOf("C Fund")];
	}

	@Test
	public void updatePricesOptionShowsDialogOneAndFetchesTheMissingMonths() throws Exception {
		AppRunner.pointAt(null);
		TSPTrackActivity activity = AppRunner.start();
		// Started offline, the screen shows the last seed date before any update.
		assertEquals("Prices as of: 2026-10-30", AppRunner.text(activity, R.id.bx_price_date));

		// The server comes up only after the start, so only the menu option can fetch the newer
		// months.
		site = AppRunner.standIn();
		AppRunner.click(activity, R.id.btn_menu);
		AppRunner.click(activity, R.id.btn_options_price_update);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("F.R.U. has started downloading TSP data"));
		// settle waits for the app's worker threads, so the updated date and price are on screen
		// when checked.
		AppRunner.settle();

		assertEquals("Prices as of: 2026-12-15", AppRunner.text(activity, R.id.bx_price_date));
		assertEquals(standInCPrice(), AppRunner.text(activity, R.id.bx_price));
	}

	@Test
	public void startFetchesTheMissingMonths() throws Exception {
		site = AppRunner.standIn();
		TSPTrackActivity activity = AppRunner.start();
		// With the server up before the start, the start itself brings the screen to the server's
		// last day.
		assertEquals("Prices as of: 2026-12-15", AppRunner.text(activity, R.id.bx_price_date));
		assertEquals(standInCPrice(), AppRunner.text(activity, R.id.bx_price));
	}

	/** A share-price table with a row per {date, C Fund cell}, every other cell 12.3456. */
	private static String page(String[][] rows) {
		// Only three headers are written; each row carries a date cell and ten price cells.
		StringBuilder page = new StringBuilder("<table class=\"tspStandard\"><tr><th>Date</th><th>L Income</th><th>I Fund</th></tr>");
		for (String[] row : rows) {
			page.append("<tr><td class=\"leadingCell\">").append(row[0]).append("</td>");
			for (int fund = 0; fund < 10; fund++) {
				// Cell index 7 carries the row's C Fund value, so "n/a" there leaves that row with
				// nine numbers.
				page.append("<td class=\"packed\">").append(fund == 7 ? row[1] : "12.3456").append("</td>");
			}
			page.append("</tr>");
		}
		return page.append("</table>").toString();
	}

	@Test
	public void pageRowsAreStoredOnlyWhenNewerAndOnlyWhereTheCellIsANumber() throws Exception {
		AppRunner.pointAt(null);
		TSPTrackActivity activity = AppRunner.start();
		// Two rows are newer than the last seed day, one falls on that day and one is older, and
		// the newest row has an n/a cell.
		TSPData.processPriceWebpage(page(new String[][] {{"Nov 03, 2026", "n/a"}, {"Nov 02, 2026", "71.2345"}, {"Oct 30, 2026", "72.3456"}, {"Oct 25, 2026", "73.4567"}}));
		// A page whose rows are all newer ends with its table.
		Thread newerOnly = new Thread(() -> TSPData.processPriceWebpage(page(new String[][] {{"Nov 04, 2026", "70.1234"}})));
		newerOnly.setDaemon(true);
		newerOnly.start();
		newerOnly.join(10000);
		// The ten-second join turns a loop on such a page into a failure instead of a hung run.
		assertFalse("the page loops", newerOnly.isAlive());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("tsp_data.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The old page date is asked for too. Because the first group returned is the last seed
		// day, no row was stored for that older day.
		try (Cursor c = db.rawQuery("SELECT PRICEDATE, COUNT(*), MAX(PRICE), MIN(PRICE) FROM PRICES WHERE PRICEDATE = ? OR PRICEDATE >= ? GROUP BY PRICEDATE", new String[] {"2026-10-25", "2026-10-30"})) {
			c.moveToFirst();
			// That day keeps its ten seed prices, and its highest stays 91.0112, so the page's
			// 72.3456 did not replace a seed price.
			assertEquals("2026-10-30 10 91.0112", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
			c.moveToNext();
			assertEquals("2026-11-02 10", c.getString(0) + " " + c.getInt(1));
			// Stored as the page gave it, not widened from a float.
			assertEquals(71.2345, c.getDouble(2), 0);
			assertEquals(12.3456, c.getDouble(3), 0);
			c.moveToNext();
			// The n/a cell is skipped, so that day stores nine prices, all 12.3456.
			assertEquals("2026-11-03 9 12.3456", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
			c.moveToNext();
			// The day from the second page is stored with all ten cells, and isLast shows no other
			// day was added.
			assertEquals("2026-11-04 10 70.1234", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
			assertTrue(c.isLast());
		} finally {
			db.close();
		}
	}
}
