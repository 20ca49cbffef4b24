// AppBrain stand-in: the offerwall's request builder; it adds no client info.
package com.appbrain.a;

final class ar extends ah {
	@Override
	void a(com.appbrain.e.u.a request, com.appbrain.h.b.a info) {
	}
}
