// AppBrain stand-in: the SDK's debug log, off until a() turns it on.
package com.appbrain.a;

import android.util.Log;

final class m {
	private static boolean a_;

	static void a() {
		a_ = true;
	}

	static void a(String message) {
		if (a_) {
			Log.println(Log.DEBUG, "AppBrain", message);
		}
	}
}
