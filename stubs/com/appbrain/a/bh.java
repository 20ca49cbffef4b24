// AppBrain stand-in: ad event reports; the stand-in only logs them.
package com.appbrain.a;

final class bh {
	enum b { AD_CLICKED }

	static void a(bg.a screen, b event) {
		m.a("event " + event);
	}
}
