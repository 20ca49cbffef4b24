/*
 * Shows the offerwall as a WebView page with a loading overlay on top. When the view is created,
 * the opening source is read from the bundle and chooses the base URL. A background task then
 * builds the request, gzips and Base64-encodes it into a data parameter, and loads the resulting
 * URL. The loading overlay is hidden when page progress passes a configured threshold or after
 * 2500 ms, whichever comes first. Back presses, pause, resume and destroy are passed on to the
 * WebView.
 */
package com.appbrain.a;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * The offerwall listing.
 */
public final class ae extends bg {
	private static final com.appbrain.i.d ENVELOPE_PREPARER = new com.appbrain.i.d(new com.appbrain.i.b());
	/**
	 * Opening sources for which b() returns true.
	 */
	private static final Set<com.appbrain.h.c.p> INTERSTITIAL_SOURCES = Collections.unmodifiableSet(new HashSet<com.appbrain.h.c.p>(
			Arrays.asList(new com.appbrain.h.c.p[] {com.appbrain.h.c.p.SKIPPED_INTERSTITIAL, com.appbrain.h.c.p.DIRECT,
					com.appbrain.h.c.p.USER_COMEBACK_INTERSTITIAL_EVENT,
					com.appbrain.h.c.p.ACTIVITY_STARTED_INTERSTITIAL_EVENT})));

	final ah c_4;
	WebView e_4;
	View f;
	String g;
	private c jsInterface;
	com.appbrain.h.c.p h;

	ae(bg.a params) {
		super(params);
		// Logging is sampled: a configured "log_offerwall_chance" of 0.25 enables it about one
		// time in four, while the default "0.0" never does, because Math.random() is never below
		// 0.
		if (Math.random() < Double.parseDouble(bi.a.a.c().a("log_offerwall_chance", "0.0"))) {
			m.a();
		}
		c_4 = new ar();
	}

	/**
	 * Serializes the prepared message, gzips it and encodes it as URL-safe Base64 with no wrapping
	 * or padding, so it can follow "data=" in a query string; if compression throws, only the
	 * bytes already written are encoded.
	 */
	static String a(com.appbrain.j.a.a_2.a_3 message) {
		byte[] bytes = ENVELOPE_PREPARER.a(message).g().k();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(bytes);
			gzip.flush();
			gzip.close();
		} catch (Exception e) {
			// Ignore exceptions.
		}
		return "data=" + Base64.encodeToString(out.toByteArray(),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	@Override
	protected final View a(final Bundle bundle, Bundle savedInstanceState) {
		// A missing "src" entry falls back to UNKNOWN_SOURCE, which b() then treats as not
		// interstitial.
		h = com.appbrain.h.c.p.a(bundle.getInt("src", com.appbrain.h.c.p.UNKNOWN_SOURCE.a()));
		g = (h == com.appbrain.h.c.p.NO_PLAY_STORE ? l.e : l.d).toString();
		e_4 = com.appbrain.c.m.a(i());
		if (e_4 == null) {
			return null;
		}
		final w offerwallOptions = (w) bundle.getSerializable("intlop");
		if (offerwallOptions == null) {
			new IllegalStateException("Can't show offerwall without options");
			return null;
		}
		jsInterface = new c(j(), true, new c.a() {

			@Override
			public void a() {
				bh.a(ae.this.h(), bh.b.AD_CLICKED);
			}

			@Override
			public void b() {
				ae.this.g();
			}

			@Override
			public void c() {
				new IllegalStateException("AdJavaScriptInterface.showOfferWall() called from offerwall");
			}
		}, offerwallOptions.f());
		af.a(e_4);
		// Scripts in the page reach jsInterface as adApi; the error handler below relies on
		// adApi.close().
		e_4.addJavascriptInterface(jsInterface, "adApi");
		e_4.setWebChromeClient(new a());
		// Transparent background.
		e_4.setBackgroundColor(Color.TRANSPARENT);

		e_4.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
				boolean isClosed = ae.this.l();
				boolean isConnected = bj.c();
				m.a("Received error " + errorCode + " " + description + " on url " + failingUrl + " isClosed: "
						+ isClosed + " has internet: " + isConnected);
				// Without an internet connection, tell the user and close.
				if (isConnected || isClosed) {
					com.appbrain.c.m.a(view, failingUrl, "adApi.close()");
				} else {
					Toast.makeText(ae.this.i(), "You are not connected to the internet", Toast.LENGTH_SHORT).show();
					ae.this.g();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL; returning false lets it
				// load in place.
				if (ae.this.l()) {
					// Ignore any clicks after the offerwall is closed.
					return true;
				}
				// When the url is just an offerwall -> ignore.
				if (url.startsWith("/") || url.startsWith(ae.this.g)) {
					// Relative URLs and URLs under the base URL g stay inside the offerwall.
					return false;
				}
				// When the url is some data -> ignore.
				if (url.startsWith("data:")) {
					return false;
				}
				m.a("shouldOverrideUrlLoading: view URL " + url);
				Uri uri = Uri.parse(url);
				// Any other URL is first offered to af.a, then to af.b; only if both return false
				// does the WebView load it.
				if (!af.a(ae.this.j(), uri)) {
					if (af.b(ae.this.j(), uri)) {
						return true;
					}
					return false;
				}
				return true;
			}
		});
		e_4.setVerticalScrollBarEnabled(true);
		e_4.setHorizontalScrollBarEnabled(false);

		// Create the loading view.
		final int pad = com.appbrain.c.ae.b(16.0F);
		GradientDrawable progressBg = new GradientDrawable();
		// ARGB color with alpha 0x88, a semi-transparent black behind the spinner and text.
		progressBg.setColor(0x88000000);
		progressBg.setCornerRadius(pad);
		ProgressBar progressBar = new ProgressBar(i());
		progressBar.setIndeterminate(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.LTGRAY));
		}
		TextView progressText = new TextView(i());
		progressText.setText(r.a(25, i().getResources().getConfiguration().locale.getLanguage()));
		progressText.setTextColor(Color.LTGRAY);
		progressText.setPadding(0, pad, 0, 0);
		LinearLayout progressLayout = new LinearLayout(i());
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		com.appbrain.c.n.a().a(progressLayout, progressBg);
		progressLayout.setPadding(pad, pad, pad, pad);
		progressLayout.addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressLayout.addView(progressText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		f = progressLayout;

		View layout = bj.a(e_4, f);
		// Build the offerwall URL in the background, then load it in the webview.
		new com.appbrain.c.f() {
			@Override
			protected Object a() {
				com.appbrain.h.c.n.a builder = com.appbrain.h.c.n.a();
				builder.b(ae.this.i().getResources().getConfiguration().orientation);
				builder.a(ae.this.h);
				int buildTime = bundle.getInt("bt", -1);
				if (buildTime != -1) {
					builder.a(buildTime);
				}
				if (bundle.containsKey("bo")) {
					builder.a(bundle.getBoolean("bo"));
				}
				if (offerwallOptions.f() != null) {
					builder.c(offerwallOptions.f().a());
				}
				// "full" or "frag" depends on m(); an offerwall option such as "x=1" is put in
				// front, giving "x=1&full".
				String opts = (ae.this.m() ? "full" : "frag");
				String offerwallOpt = offerwallOptions.d();
				if (!TextUtils.isEmpty(offerwallOpt)) {
					opts = offerwallOpt + '&' + opts;
				}
				builder.a(opts);
				m.a("baseUrl built");
				// Uses '&' when the base URL already has a query, so a base ending in "?a=1" gets
				// "&data=..." appended.
				return ae.this.g + (ae.this.g.contains("?") ? '&' : '?')
						+ ae.a(ae.this.c_4.a(builder.g(), "ow"));
			}

			@Override
			protected void a(Object object) {
				final String url = (String) object;
				// A fallback that hides the overlay even if progress never passes the threshold;
				// it does nothing once the offerwall is closed or the overlay is gone.
				ae.this.f.postDelayed(new Runnable() {
					@Override
					public void run() {
						m.a("Hide loading view because 2500 expired");
						if (ae.this.l() || ae.this.f.getVisibility() == View.GONE) {
							return;
						}
						ae.this.f.setVisibility(View.GONE);
					}
				}, 2500);
				ae.this.e_4.loadUrl(url);
			}
		}.a(new Void[0]);
		return layout;
	}

	@Override
	protected final boolean b() {
		return INTERSTITIAL_SOURCES.contains(h);
	}

	@Override
	protected final boolean c() {
		// Let the webview navigate back.
		if (e_4.canGoBack()) {
			m.a("Backpress handled by webview");
			e_4.goBack();
			return true;
		}
		m.a("Backpress propagated up");
		return false;
	}

	@Override
	protected final void d() {
		m.a("offerwall onResume");
		com.appbrain.c.n.a().b(e_4);
	}

	@Override
	protected final void e() {
		m.a("offerwall onPause");
		com.appbrain.c.n.a().a(e_4);
		// jsInterface stays null when view creation returned early, so the pause call is skipped.
		if (jsInterface != null) {
			jsInterface.a();
		}
	}

	@Override
	protected final void f() {
		m.a("offerwall onDestroy");
		// Turning off JavaScript on destroy stops page scripts from calling adApi afterwards.
		e_4.getSettings().setJavaScriptEnabled(false);
	}

	private final class a extends WebChromeClient {
		private int hideAboveProgress;

		private a() {
			// Progress runs from 0 to 100; with the default "ophs" of 20, the overlay hides once
			// progress reaches 21.
			hideAboveProgress = bi.a.a.a("ophs", 20);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			m.a("JS console message: " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
					+ " - " + consoleMessage.message());
			// Returning true marks the console message as handled after it has been logged.
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			m.a("JS alert: " + message);
			// Confirming at once lets the page continue without a dialog being shown.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, final int progress) {
			if (progress > hideAboveProgress) {
				m.a("Hide loading view with progress " + progress);
				com.appbrain.c.e.b(new Runnable() {
					@Override
					public void run() {
						// The same guard as the timed fallback, so whichever comes second finds
						// the overlay already gone.
						if (ae.this.l() || ae.this.f.getVisibility() == View.GONE) {
							return;
						}
						ae.this.f.setVisibility(View.GONE);
					}
				});
			}
			super.onProgressChanged(view, progress);
		}
	}
}
