// AppBrain stand-in: the SDK's server-set settings; none are set here, so callers get their defaults.
package com.appbrain.a;

final class bi {
	static final class a {
		static final a a = new a();

		a c() {
			return this;
		}

		String a(String key, String defaultValue) {
			return defaultValue;
		}

		int a(String key, int defaultValue) {
			return defaultValue;
		}
	}
}
