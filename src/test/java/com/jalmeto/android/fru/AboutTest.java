/*
 * Checks the About view in two cases. With the loopback server from AppRunner.standIn running, the
 * start caches the updates feed and its images, and About lists both apps that feed names. With
 * AppRunner.pointAt(null), the feed fetch fails, so About shows the single app of the bundled
 * feed. aboutPages opens About through the menu, reads every page of the flipper and closes About
 * again, so it can run twice on one activity.
 */
package com.jalmeto.android.fru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About view, fed by the updates feed from the stand-in, or by the bundled feed without it. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/** Opens About and returns each page's name, then closes it again. */
	private static String[] aboutPages(TSPTrackActivity activity) {
		ViewAnimator main = activity.findViewById(R.id.main_view_animator);
		AppRunner.click(activity, R.id.btn_menu);
		AppRunner.click(activity, R.id.btn_options_about);
		// Child 2 of main_view_animator is the About view; closing About must return to child 1,
		// checked below.
		assertEquals(2, main.getDisplayedChild());
		ViewGroup flipper = activity.findViewById(R.id.vs_about_programs);
		String[] names = new String[flipper.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			ViewGroup page = (ViewGroup) flipper.getChildAt(i);
			names[i] = ((TextView) page.getChildAt(0)).getText().toString();
			// Each page is read by child position: child 0 is the name, child 1 is an icon that
			// must have a drawable and a positive layout width, and child 2 is a text that must
			// not be empty.
			assertTrue(((ImageView) page.getChildAt(1)).getDrawable() != null && page.getChildAt(1).getLayoutParams().width > 0);
			assertTrue(((TextView) page.getChildAt(2)).getText().length() > 0);
		}
		AppRunner.click(activity, R.id.btn_close_about);
		assertEquals(1, main.getDisplayedChild());
		return names;
	}

	@Test
	public void aboutShowsTheAppsOfTheServedFeedWithTheirIcons() throws Exception {
		HttpServer site = AppRunner.standIn();
		try {
			TSPTrackActivity activity = AppRunner.start();
			// By the time start() returns, the feed and each image it uses must already sit in the
			// cache directory with a non-zero length.
			for (String file : new String[] {"jalmeto_updates.xml", "fru_icon.png", "ledger_icon.png", "ad_banner.png"}) {
				assertTrue(file, new File(activity.getCacheDir(), file).length() > 0);
			}
			assertEquals("[F.R.U., Pocket Ledger]", java.util.Arrays.toString(aboutPages(activity)));
			// A second visit shows each app once again.
			assertEquals("[F.R.U., Pocket Ledger]", java.util.Arrays.toString(aboutPages(activity)));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aboutFallsBackToTheBundledFeed() throws Exception {
		AppRunner.pointAt(null);
		// pointAt(null) aims both URLs at a port that was bound and closed at once, so nothing
		// answers and only the bundled feed's one app can show.
		assertEquals("[F.R.U.]", java.util.Arrays.toString(aboutPages(AppRunner.start())));
	}
}
