// AppBrain stand-in: gives requests the client info; the stand-in passes it on unchanged.
package com.appbrain.d.a;

public final class m {
	private static final m INSTANCE = new m();

	public static m a() {
		return INSTANCE;
	}

	public com.appbrain.h.b.a a(com.appbrain.h.b.a info) {
		return info;
	}
}
