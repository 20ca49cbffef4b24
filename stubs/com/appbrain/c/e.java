// AppBrain stand-in: context and main-thread helpers.
package com.appbrain.c;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

public final class e {
	/** The activity under a context's wrappers, or null. */
	public static Activity a(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** Runs the task on the main thread. */
	public static void b(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
