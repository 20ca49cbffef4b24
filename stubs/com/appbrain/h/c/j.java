// AppBrain stand-in: a server-set event rule: its event type, and the value and flag an event is matched on.
package com.appbrain.h.c;

public final class j {
	public enum d { ACTIVITY_STARTED }

	public static final class a {
		private final String value;
		private final boolean flag;

		a(String value, boolean flag) {
			this.value = value;
			this.flag = flag;
		}

		public String a() {
			return value;
		}

		public boolean b() {
			return flag;
		}
	}

	public final d a;
	private final a condition;

	public j(d type, String value, boolean flag) {
		a = type;
		condition = new a(value, flag);
	}

	public a w() {
		return condition;
	}
}
