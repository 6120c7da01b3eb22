/*
 * Stand-in for the Google AdMob ads SDK, which no package registry serves: the type an ad
 * listener is handed. No ad is ever requested or shown.
 */
package com.google.ads;

public interface Ad {
}
