/*
 * Adds three ACTIVITY_STARTED rules to p.a() and runs aa's check after each of four focus changes.
 */
package com.appbrain.a;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.appbrain.h.c.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AaTest {
	@Test
	public void startIsReportedOnlyAfterTwoInactiveChecks() {
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		p.a().rules.add(new j(j.d.ACTIVITY_STARTED, "android\\.app\\.Activity", false));
		p.a().rules.add(new j(j.d.ACTIVITY_STARTED, "android\\.app\\.Activity", true));
		p.a().rules.add(new j(j.d.ACTIVITY_STARTED, "Activity", false));
		aa checker = new aa();
		// focus and reported pair by index: after false, true, false, false, fired holds 1, 1, 1,
		// then 2 entries.
		boolean[] focus = {false, true, false, false};
		int[] reported = {1, 1, 1, 2};
		for (int i = 0; i < focus.length; i++) {
			activity.windowFocusChanged(focus[i]);
			checker.a(activity.get());
			assertEquals(reported[i], p.a().fired.size());
		}
	}
}
