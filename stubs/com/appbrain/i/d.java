// AppBrain stand-in: readies a request envelope for sending; the stand-in leaves it unchanged.
package com.appbrain.i;

import com.appbrain.j.a.a_2;

public final class d {
	public d(b settings) {
	}

	public a_2.a_3 a(a_2.a_3 request) {
		return request;
	}
}
