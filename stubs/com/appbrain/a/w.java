// AppBrain stand-in: the offerwall's options, handed to its screen in the "intlop" extra.
package com.appbrain.a;

import java.io.Serializable;

public final class w implements Serializable {
	/** An ad id. */
	public static final class a implements Serializable {
		private final String a;

		public a(String id) {
			a = id;
		}

		public String a() {
			return a;
		}
	}

	private final String a;
	private final a b;

	public w(String options, a adId) {
		a = options;
		b = adId;
	}

	String d() {
		return a;
	}

	a f() {
		return b;
	}
}
