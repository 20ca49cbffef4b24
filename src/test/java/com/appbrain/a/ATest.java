/*
 * Checks what the test expects a.a to do with listeners of type a.a_2. counter builds each
 * listener so that it bumps its own three slots of one int array: kept uses slots 0 to 2 and
 * removed uses slots 3 to 5. The child view is built with the application context and sits under a
 * parent built from the activity.
 */
package com.appbrain.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ATest {
	@Test
	public void listenersFollowTheirActivityFoundThroughParents() {
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
		int[] calls = new int[6];
		a.a_2 kept = counter(calls, 0);
		a.a_2 removed = counter(calls, 3);
		FrameLayout parent = new FrameLayout(activity.get());
		View child = new View(activity.get().getApplicationContext());
		parent.addView(child);
		assertSame(kept, a.a(child, kept));
		a.a(activity.get(), removed);
		a.a(removed);
		// A null activity is expected to give the listener back unchanged.
		assertSame(removed, a.a((Activity) null, removed));
		activity.resume().pause().stop().destroy();
		a.a(activity.get(), removed);
		// After the full lifecycle, kept's three counters read 1 each and removed's stay 0.
		assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0}, calls);
	}

	private static a.a_2 counter(final int[] calls, final int at) {
		return new a.a_2() {
			public void a() {
				calls[at]++;
			}

			public void b() {
				calls[at + 1]++;
			}

			public void c() {
				calls[at + 2]++;
			}
		};
	}
}
