package com.appbrain.a;

import android.app.Activity;

/**
 * Reports an activity start event when neither this nor the previous check found the activity active.
 */
final class aa {
	private boolean wasActive;

	final void a(final Activity activity) {
		boolean active = bj.a(activity);
		// Both the current and the previous check must report inactive.
		if (!active && !wasActive) {
			com.appbrain.c.v.a().b(new Runnable() {
				@Override
				public void run() {
					// The matcher is built with expected false.
					p.a().a(activity, com.appbrain.h.c.j.d.ACTIVITY_STARTED, new a(activity, false));
				}
			});
		}
		// Remembered for the next call.
		wasActive = active;
	}

	/**
	 * Matches events against the class name of the started activity.
	 */
	static final class a implements p.a {
		private final String className;
		private final boolean expected;

		private a(Activity activity, boolean expected) {
			className = activity.getClass().getName();
			this.expected = expected;
		}

		@Override
		public final boolean a(com.appbrain.h.c.j rule) {
			// The rule's flag must equal expected.
			if (expected != rule.w().b()) {
				return false;
			}
			// The rule's value is used as a regular expression that must match the whole class
			// name.
			return className.matches(rule.w().a());
		}
	}
}
