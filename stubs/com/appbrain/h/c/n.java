// AppBrain stand-in: the offerwall request, sent as "key=value" lines.
package com.appbrain.h.c;

import com.appbrain.e.o;

import java.nio.charset.StandardCharsets;

public final class n extends o {
	public static final class a {
		private final StringBuilder lines = new StringBuilder();

		private void add(String key, Object value) {
			lines.append(key).append('=').append(value).append('\n');
		}

		public void a(p source) {
			add("src", source);
		}

		public void a(int buildTime) {
			add("bt", buildTime);
		}

		public void a(boolean value) {
			add("bo", value);
		}

		public void a(String options) {
			add("opt", options);
		}

		public void b(int orientation) {
			add("or", orientation);
		}

		public void c(String adId) {
			add("ad", adId);
		}

		public n g() {
			return new n(lines.toString());
		}
	}

	private final String text;

	private n(String text) {
		this.text = text;
	}

	public static a a() {
		return new a();
	}

	@Override
	public byte[] k() {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
