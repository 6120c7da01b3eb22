package com.jalmeto.android.fru;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tspsite.TspSiteStandIn;

/** Starts the app as Android would and waits for its worker threads, for the tests and the launcher. */
final class AppRunner {

	private AppRunner() {
	}

	/** Points the app's settings at loopback: at baseUrl, or at a closed port where none is given. */
	static void pointAt(String baseUrl) throws Exception {
		if (baseUrl == null) {
			try (ServerSocket closed = new ServerSocket(0)) {
				baseUrl = "http://127.0.0.1:" + closed.getLocalPort();
			}
		}
		System.setProperty("fru.tsp.url", baseUrl + "/investmentfunds/shareprice/sharePriceHistory.shtml");
		System.setProperty("fru.updates.url", baseUrl + "/updates/");
	}

	/** Starts the stand-in for the TSP site and the updates server on a free port, and points the app at it. */
	static HttpServer standIn() throws Exception {
		HttpServer site = TspSiteStandIn.start(0, "stubs/tspsite");
		pointAt("http://127.0.0.1:" + site.getAddress().getPort());
		return site;
	}

	/** Starts the activity with a fresh TSPData, and returns once the data page shows and the app is idle. */
	static TSPTrackActivity start() {
		// Robolectric keeps statics across the tests of one sandbox: a start begins as a new process would.
		for (Class<?> c : new Class<?>[] {TSPData.class, TSPTDatabaseOpenHelper.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					try {
						f.setAccessible(true);
						f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		// setup() runs onPostResume, which inflates the data page before this returns.
		TSPTrackActivity activity = Robolectric.buildActivity(TSPTrackActivity.class).setup().get();
		waitFor(() -> text(activity, R.id.bx_price_date).length() > 0);
		settle();
		return activity;
	}

	/** Runs the main looper until the app's own worker threads have ended. */
	static void settle() {
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t != Thread.currentThread()) {
					for (StackTraceElement e : t.getStackTrace()) {
						if (e.getClassName().startsWith("com.jalmeto.android.fru.")) {
							return false;
						}
					}
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper between short sleeps until the condition holds, for 30 s at most. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String text(TSPTrackActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Clicks a button of the activity or, where it has none with that id, of the popup shown last. */
	static View click(TSPTrackActivity activity, int id) {
		View button = activity.findViewById(id);
		if (button == null) {
			button = latestPopup().getContentView().findViewById(id);
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return button;
	}
}
