package com.appbrain.a;

import android.app.Activity;

/**
 * Reports an activity start event when neither this nor the previous check found the activity active.
 */
final class aa {
	private boolean a;

	final void a(final Activity activity) {
		boolean active = bj.a(activity);
		// Both the current and the previous check must report inactive.
		if (!active && !a) {
			com.appbrain.c.v.a().b(new Runnable() {
				@Override
				public void run() {
					// The matcher is built with expected false.
					p.a().a(activity, com.appbrain.h.c.j.d.ACTIVITY_STARTED, new a(activity, false));
				}
			});
		}
		// Remembered for the next call.
		a = active;
	}

	/**
	 * Matches events against the class name of the started activity.
	 */
	static final class a implements p.a {
		private final String a;
		private final boolean b;

		private a(Activity activity, boolean expected) {
			a = activity.getClass().getName();
			this.b = expected;
		}

		@Override
		public final boolean a(com.appbrain.h.c.j rule) {
			// The rule's flag must equal b.
			if (b != rule.w().b()) {
				return false;
			}
			// The rule's value is used as a regular expression that must match the whole class
			// name.
			return a.matches(rule.w().a());
		}
	}
}
