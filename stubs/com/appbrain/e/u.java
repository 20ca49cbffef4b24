// AppBrain stand-in: a request message with a builder (l()) that takes the client info.
package com.appbrain.e;

public abstract class u extends o {
	public static class a {
		com.appbrain.h.b.a a;

		public final void a(com.appbrain.h.b.a info) {
			a = info;
		}
	}

	public abstract a l();
}
