// AppBrain stand-in: the offerwall request, sent as "key=value" lines.
package com.appbrain.h.c;

import com.appbrain.e.o;

import java.nio.charset.StandardCharsets;

public final class n extends o {
	public static final class a {
		private final StringBuilder a = new StringBuilder();

		private void d(String key, Object value) {
			a.append(key).append('=').append(value).append('\n');
		}

		public void a(p source) {
			d("src", source);
		}

		public void a(int buildTime) {
			d("bt", buildTime);
		}

		public void a(boolean value) {
			d("bo", value);
		}

		public void a(String options) {
			d("opt", options);
		}

		public void b(int orientation) {
			d("or", orientation);
		}

		public void c(String adId) {
			d("ad", adId);
		}

		public n g() {
			return new n(a.toString());
		}
	}

	private final String b;

	private n(String text) {
		b = text;
	}

	public static a a() {
		return new a();
	}

	@Override
	public byte[] k() {
		return b.getBytes(StandardCharsets.UTF_8);
	}
}
