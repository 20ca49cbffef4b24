// AppBrain stand-in: gives requests the client info; the stand-in passes it on unchanged.
package com.appbrain.d.a;

public final class m {
	private static final m a_ = new m();

	public static m a() {
		return a_;
	}

	public com.appbrain.h.b.a a(com.appbrain.h.b.a info) {
		return info;
	}
}
