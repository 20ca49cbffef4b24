// AppBrain stand-in: the answer to a conf or stat request, kept as the bytes received.
package com.appbrain.d.a;

import com.appbrain.e.o;

public final class k extends o {
	private final byte[] bytes;

	private k(byte[] bytes) {
		this.bytes = bytes;
	}

	public static k a(byte[] bytes) {
		return new k(bytes);
	}

	@Override
	public byte[] k() {
		return bytes;
	}
}
