// AppBrain stand-in: the SDK's worker; the stand-in runs each task at once on the caller's thread.
package com.appbrain.c;

public final class v {
	private static final v INSTANCE = new v();

	public static v a() {
		return INSTANCE;
	}

	public void b(Runnable task) {
		task.run();
	}
}
