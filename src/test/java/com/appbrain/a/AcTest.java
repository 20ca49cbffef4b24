/*
 * Builds ac on a host whose measure callback records the last width and height, and on a listener
 * that logs load results. It then measures twice, calls d twice and drains the main looper.
 */
package com.appbrain.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcTest {
	@Test
	public void oneBannerAtATimeKeepsLastSizeAndIsReleasedOnFailure() {
		final int[] size = new int[2];
		final List<String> log = new ArrayList<String>();
		// e() and f() return what the last a(int, int) stored, so the host reports the size it was
		// measured to.
		bc.a host = new bc.a() {
			public Context a() {
				return RuntimeEnvironment.getApplication();
			}

			public void a(View view, ViewGroup.LayoutParams params) {
				log.add("view " + view);
			}

			public void a(int widthSpec, int heightSpec) {
				size[0] = MeasureSpec.getSize(widthSpec);
				size[1] = MeasureSpec.getSize(heightSpec);
			}

			public boolean c() {
				return true;
			}

			public boolean d() {
				return false;
			}

			public int e() {
				return size[0];
			}

			public int f() {
				return size[1];
			}
		};
		f listener = new f() {
			public void a(boolean loaded) {
				log.add("loaded " + loaded);
			}

			public void a() {
			}

			public String i() {
				return "id";
			}
		};
		ac banner = new ac(host, listener, null);
		banner.a(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		// A second measure with width 0; the assertion below expects the recorded width to stay
		// 320.
		banner.a(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals(320, size[0]);
		banner.d();
		banner.d();
		// Runs posted work, so the listener's log is complete before it is compared.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one view entry, with a null view, and one "loaded false", even though d was
		// called twice.
		assertEquals(Arrays.asList("view null", "loaded false"), log);
	}
}
