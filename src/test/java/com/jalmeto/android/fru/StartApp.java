/*
 * Runs the app once so a person can look at it. It starts the loopback server and then the
 * activity through AppRunner, and stops the server once the start has finished fetching. It then
 * prints the main screen's fund, price, date, the three change and percent pairs and the interval.
 * Finally it draws the window's decor view into a bitmap and writes that bitmap as a PNG.
 */
package com.jalmeto.android.fru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher: starts the stand-in for the TSP site and the updates server, then F.R.U. under Robolectric,
 * prints the main screen and saves it as target/fru-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer site = AppRunner.standIn();
		TSPTrackActivity activity = AppRunner.start();
		// Stopping here is enough, since start() returns only after the app's worker threads have
		// ended.
		site.stop(0);
		System.out.println("Fund:     " + AppRunner.text(activity, R.id.bx_fund));
		System.out.println("Price:    " + AppRunner.text(activity, R.id.bx_price));
		System.out.println(AppRunner.text(activity, R.id.bx_price_date));
		System.out.println("Daily:    " + AppRunner.text(activity, R.id.bx_daily_change) + "  " + AppRunner.text(activity, R.id.bx_daily_percent));
		System.out.println("Weekly:   " + AppRunner.text(activity, R.id.bx_weekly_change) + "  " + AppRunner.text(activity, R.id.bx_weekly_percent));
		System.out.println("Monthly:  " + AppRunner.text(activity, R.id.bx_monthly_change) + "  " + AppRunner.text(activity, R.id.bx_monthly_percent));
		System.out.println("Interval: " + AppRunner.text(activity, R.id.btn_interval_selector));
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes the
		// draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// FileOutputStream does not create directories, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/fru-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/fru-screen.png");
	}
}
