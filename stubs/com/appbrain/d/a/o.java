// AppBrain stand-in: the "stat" request message.
package com.appbrain.d.a;

import com.appbrain.e.u;

public final class o extends u {
	public static final class a_2 extends u.a {
	}

	private final a_2 builder = new a_2();

	@Override
	public a_2 l() {
		return builder;
	}
}
