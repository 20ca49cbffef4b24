// AppBrain stand-in: where an ad screen was opened from; a() is its code.
package com.appbrain.h.c;

public enum p {
	UNKNOWN_SOURCE, DIRECT, SKIPPED_INTERSTITIAL, USER_COMEBACK_INTERSTITIAL_EVENT,
	ACTIVITY_STARTED_INTERSTITIAL_EVENT, NO_PLAY_STORE;

	public int a() {
		return ordinal();
	}

	/** The source of a code, or null for an unknown code. */
	public static p a(int code) {
		return code >= 0 && code < values().length ? values()[code] : null;
	}
}
