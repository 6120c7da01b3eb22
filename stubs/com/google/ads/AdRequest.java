/*
 * Stand-in for the Google AdMob ads SDK, which no package registry serves: only the error code
 * type that AdListener names.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
	}
}
