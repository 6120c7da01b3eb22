/*
 * Stand-in for the Google AdMob ads SDK, which no package registry serves: the banner view a
 * layout holds. It is a plain, empty View and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
