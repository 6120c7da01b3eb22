/*
 * Clicks through the data page of TSPTrackActivity and checks each view against what TSPData
 * returns for the same fund and interval. Both app URLs point at a closed port, so every test runs
 * on the bundled seed prices. After each click, AppRunner.settle waits until the app's worker
 * threads have ended and the main looper is idle; only then are views or TSPData read. The chart
 * is drawn into a recording Canvas on a thread of its own, so its date labels can be compared with
 * history rows, and a drawing that never returns fails after ten seconds.
 */
package com.jalmeto.android.fru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The data page's jobs, clicked as a user would: fund list, interval menu, history list, chart, list/chart switch. */
@RunWith(RobolectricTestRunner.class)
public class DataPageTest {

	private TSPTrackActivity activity;
	private TSPData tspData;

	@Before
	public void setUp() throws Exception {
		AppRunner.pointAt(null);
		activity = AppRunner.start();
		// The TSPData instance that the freshly started activity reads, so its answers and the
		// views describe the same state.
		tspData = TSPData.getInstance(activity);
	}

	/**
	 * Builds a new row view from the adapter for the position rather than reading a laid-out
	 * child, so rows that are off screen can be checked too.
	 */
	private String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void fundListShowsEveryFundAndTappingOneMakesItCurrent() {
		ListView funds = activity.findViewById(R.id.listview_funds);
		ListAdapter adapter = funds.getAdapter();
		assertEquals(10, adapter.getCount());
		// Row i shows fund id i + 1, so the ten rows run in fund id order.
		String[] names = {"G Fund", "F Fund", "C Fund", "S Fund", "I Fund", "L 2020", "L 2030", "L 2040", "L 2050", "L Income"};
		for (int i = 0; i < 10; i++) {
			String monthly = tspData.getCurDataForFund(i + 1)[TSPData.MonthlyPercent];
			assertEquals(names[i], rowText(funds, i, R.id.bx_fund_list_name));
			// The row shows the monthly percent with its last two characters cut and a % added
			// back; a value formatted as 1.234% would be shown as 1.23%.
			assertEquals(monthly.substring(0, monthly.length() - 2) + "%", rowText(funds, i, R.id.bx_fund_list_delta));
		}
		Object highlighted = activity.getDrawable(R.drawable.bkgrnd_list_item01_highlighted).getConstantState();
		// Row 2, fund 3, is highlighted after the start. Comparing constant states checks that the
		// row uses the drawable resource without needing the same Drawable object.
		assertSame(highlighted, adapter.getView(2, null, funds).getBackground().getConstantState());
		assertNotSame(highlighted, adapter.getView(0, null, funds).getBackground().getConstantState());

		// Taps row 0, the G Fund; settle then waits for any worker thread the tap starts before
		// anything is read.
		funds.performItemClick(funds.getChildAt(0), 0, 0);
		AppRunner.settle();

		assertEquals("G Fund", AppRunner.text(activity, R.id.bx_fund));
		String gPrice = tspData.getCurDataForFund(1)[TSPData.FundPrice];
		assertEquals(gPrice, AppRunner.text(activity, R.id.bx_price));
		// After the tap, the price box, the first history row and TSPData's current history must
		// all give the G Fund price, and the highlight must move to row 0.
		assertEquals(gPrice, rowText(activity.findViewById(R.id.listview_history), 0, R.id.bx_hist_price));
		assertEquals(gPrice, tspData.getCurHistoryData()[0][1]);
		assertSame(highlighted, adapter.getView(0, null, funds).getBackground().getConstantState());
		// The last line logged under the FlurryAgent tag must be the event naming the tapped fund.
		assertEquals("logEvent G Fund", ShadowLog.getLogsForTag("FlurryAgent").get(ShadowLog.getLogsForTag("FlurryAgent").size() - 1).msg);
	}

	@Test
	public void intervalMenuOpensClosesAndSetsTheInterval() {
		// The selector toggles its popup, so a second click closes it again.
		AppRunner.click(activity, R.id.btn_interval_selector);
		assertTrue(AppRunner.latestPopup().isShowing());
		AppRunner.click(activity, R.id.btn_interval_selector);
		assertFalse(AppRunner.latestPopup().isShowing());

		String[] labels = {"Daily", "Weekly", "Monthly"};
		int[] buttons = {R.id.btn_interval_daily, R.id.btn_interval_weekly, R.id.btn_interval_monthly};
		// The second history row expected for each interval on the seed prices: the day before the
		// last price date, the previous Friday, and the previous month end.
		String[] secondRows = {"2026-10-29", "2026-10-23", "2026-09-30"};
		ListView history = activity.findViewById(R.id.listview_history);
		for (int i = 0; i < 3; i++) {
			AppRunner.click(activity, R.id.btn_interval_selector);
			AppRunner.click(activity, buttons[i]);
			AppRunner.settle();
			assertFalse(AppRunner.latestPopup().isShowing());
			// The intervals are numbered 1 daily, 2 weekly and 3 monthly, in the same order as the
			// buttons.
			assertEquals(i + 1, tspData.getCurInterval());
			assertEquals(labels[i], AppRunner.text(activity, R.id.btn_interval_selector));
			assertEquals(secondRows[i], rowText(history, 1, R.id.bx_hist_price_date));
			assertEquals(secondRows[i], tspData.getCurHistoryData()[1][0]);
		}
	}

	@Test
	public void historyListShowsChangesFromTheRowBelow() {
		AppRunner.click(activity, R.id.btn_interval_selector);
		AppRunner.click(activity, R.id.btn_interval_daily);
		AppRunner.settle();
		ListView history = activity.findViewById(R.id.listview_history);
		String[][] rows = tspData.getDailyHistoryData(3);
		int count = history.getAdapter().getCount();
		// The list shows one row fewer than the daily data holds, and its last shown row has n/a
		// in both change boxes.
		assertEquals(rows.length - 1, count);
		for (int i = 0; i < count; i++) {
			assertEquals(rows[i][0], rowText(history, i, R.id.bx_hist_price_date));
			assertEquals(rows[i][1], rowText(history, i, R.id.bx_hist_price));
		}
		// Row 0's change is its price minus row 1's, shown to four places, and the percent is that
		// change divided by row 1's price. For example, 101 against 100 gives 1.0000 and 1.000%.
		float change = Float.valueOf(rows[0][1]) - Float.valueOf(rows[1][1]);
		assertEquals(String.format("%.4f", change), rowText(history, 0, R.id.bx_hist_price_change));
		assertEquals(String.format("%.3f%%", change / Float.valueOf(rows[1][1]) * 100f), rowText(history, 0, R.id.bx_hist_percent_change));
		assertEquals("n/a", rowText(history, count - 1, R.id.bx_hist_price_change));
		assertEquals("n/a", rowText(history, count - 1, R.id.bx_hist_percent_change));
	}

	/** Records the chart's labels and lines; drawing runs on its own thread so that a hang fails the test. */
	private static class ChartCanvas extends Canvas {
		final List<String> dates = new ArrayList<>();
		int lines;

		ChartCanvas() {
			// A real 320 by 200 bitmap backs the canvas, so the drawing calls not overridden here
			// still have memory to draw into.
			super(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Keeps only labels that are yyyy-MM-dd dates once trimmed, in the order they were
			// drawn, so axis numbers and other text are ignored.
			if (text.trim().matches("\\d{4}-\\d\\d-\\d\\d")) {
				dates.add(text.trim());
			}
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			// Keeps only the count of lines drawn, which is all the chart test checks about lines.
			lines++;
		}
	}

	private ChartCanvas drawChart(int sliderProgress) throws InterruptedException {
		((SeekBar) activity.findViewById(R.id.chart_slider)).setProgress(sliderProgress);
		ChartView chart = activity.findViewById(R.id.chartview);
		ChartCanvas canvas = new ChartCanvas();
		// A daemon thread with a ten-second join turns a chart loop that never ends into a failed
		// assertion, and the stuck thread can't keep the JVM alive.
		Thread drawing = new Thread(() -> chart.draw(canvas));
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(10000);
		assertFalse("the chart hangs", drawing.isAlive());
		return canvas;
	}

	/**
	 * Takes the date column of the given rows, in the order given, to compare with the labels the
	 * chart drew.
	 */
	private List<String> datesOfRows(String[][] rows, int... indexes) {
		List<String> dates = new ArrayList<>();
		for (int i : indexes) {
			dates.add(rows[i][0]);
		}
		return dates;
	}

	@Test
	public void chartDrawsTheHistoryAndTheSliderShowsFrom20PercentToAll() throws Exception {
		// The monthly history has four points: at 80% three of them show.
		String[][] monthly = tspData.getCurHistoryData();
		assertEquals(4, monthly.length);
		ChartCanvas canvas = drawChart(60);
		assertEquals(datesOfRows(monthly, 0, 1, 2), canvas.dates);
		assertTrue(canvas.lines > 3);

		AppRunner.click(activity, R.id.btn_interval_selector);
		AppRunner.click(activity, R.id.btn_interval_daily);
		AppRunner.settle();
		String[][] daily = tspData.getCurHistoryData();
		assertEquals(88, daily.length);
		// 88 points: the four date lines stand a quarter of the shown points apart.
		assertEquals(datesOfRows(daily, 11, 33, 55, 77), drawChart(80).dates);
		// At progress 0 the labels fall 4 rows apart from row 2, which fits 16 of the 88 points
		// being shown.
		assertEquals(datesOfRows(daily, 2, 6, 10, 14), drawChart(0).dates);
	}

	@Test
	public void optionsMenuSwitchesTheHistoryBetweenChartAndList() {
		ViewSwitcher switcher = activity.findViewById(R.id.vs_history);
		// Child 1 of vs_history is shown after the start. The option button's label names the view
		// a click would switch to: "Chart" while child 0 shows and "Data" while child 1 shows.
		assertEquals(1, switcher.getDisplayedChild());
		AppRunner.click(activity, R.id.btn_menu);
		// click returns the button it found in the options popup; it is kept so its label can be
		// read after the popup has closed.
		android.widget.Button option = (android.widget.Button) AppRunner.click(activity, R.id.btn_options_history_switcher);
		assertEquals(0, switcher.getDisplayedChild());
		assertEquals("Chart", option.getText().toString());
		assertFalse(AppRunner.latestPopup().isShowing());

		AppRunner.click(activity, R.id.btn_menu);
		AppRunner.click(activity, R.id.btn_options_history_switcher);
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals("Data", option.getText().toString());
	}
}
