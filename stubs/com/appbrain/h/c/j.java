// AppBrain stand-in: a server-set event rule: its event type, and the value and flag an event is matched on.
package com.appbrain.h.c;

public final class j {
	public enum d { ACTIVITY_STARTED }

	public static final class a {
		private final String a;
		private final boolean b;

		a(String value, boolean flag) {
			a = value;
			b = flag;
		}

		public String a() {
			return a;
		}

		public boolean b() {
			return b;
		}
	}

	public final d a;
	private final a b;

	public j(d type, String value, boolean flag) {
		a = type;
		b = new a(value, flag);
	}

	public a w() {
		return b;
	}
}
