// AppBrain stand-in: builds request envelopes; b() first lets the subclass fill in the client info.
package com.appbrain.a;

import com.appbrain.e.o;
import com.appbrain.e.u;
import com.appbrain.j.a.a_2;

abstract class ah {
	abstract void a(u.a request, com.appbrain.h.b.a info);

	final a_2.a_3 a(o message, String cluster) {
		return new a_2.a_3(message, cluster);
	}

	final a_2.a_3 b(o message, String cluster) {
		if (message instanceof u) {
			a(((u) message).l(), new com.appbrain.h.b.a());
		}
		return a(message, cluster);
	}
}
