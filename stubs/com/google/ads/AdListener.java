/*
 * Stand-in for the Google AdMob ads SDK, which no package registry serves: the listener the
 * activity implements. Nothing calls it, since the stand-in AdView never loads an ad.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
