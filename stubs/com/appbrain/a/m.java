// AppBrain stand-in: the SDK's debug log, off until a() turns it on.
package com.appbrain.a;

import android.util.Log;

final class m {
	private static boolean enabled;

	static void a() {
		enabled = true;
	}

	static void a(String message) {
		if (enabled) {
			Log.println(Log.DEBUG, "AppBrain", message);
		}
	}
}
