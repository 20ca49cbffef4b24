/*
 * Builds ae on an activity and checks the page it loads. Arguments without "intlop" yield null.
 * With a w of "x=1", the page URL is l.d plus "?data=", and the value decodes from URL-safe Base64
 * and gzip to text containing "opt=x=1&frag".
 */
package com.appbrain.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AeTest {
	@Test
	public void offerwallPageCarriesItsOptionsAndTakesBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ae screen = new ae(new bg.a(activity, false));
		assertNull(screen.a(new Bundle(), null));
		Bundle args = new Bundle();
		args.putSerializable("intlop", new w("x=1", null));
		assertNotNull(screen.a(args, null));
		ShadowWebView web = shadowOf(screen.e_4);
		// Polls up to 500 times, 10 ms apart, idling the main looper each time, because the URL
		// may be loaded later.
		for (int i = 0; i < 500 && web.getLastLoadedUrl() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = web.getLastLoadedUrl();
		assertTrue(url, url.startsWith(l.d + "?data="));
		byte[] data = new GZIPInputStream(new ByteArrayInputStream(
				Base64.decode(url.substring(url.indexOf('=') + 1), Base64.URL_SAFE))).readAllBytes();
		assertTrue(new String(data, StandardCharsets.UTF_8).contains("opt=x=1&frag"));
		// c() is false with no history and true once two entries are pushed.
		assertFalse(screen.c());
		web.pushEntryToHistory(url);
		web.pushEntryToHistory(l.d + "/next");
		assertTrue(screen.c());
	}
}
