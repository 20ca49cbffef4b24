// AppBrain stand-in: the request client; it sends nothing and answers the bytes set in answers for a cluster, or null.
package com.appbrain.i;

import com.appbrain.e.o;
import com.appbrain.j.a.a_2;

import java.util.HashMap;
import java.util.Map;

public abstract class c {
	public final Map<String, byte[]> answers = new HashMap<String, byte[]>();

	/** The server is not contacted. */
	protected c(String server) {
	}

	protected abstract a_2.a_3 a(o message, String cluster);

	protected final byte[] b(o message, String cluster) {
		a(message, cluster).g();
		return answers.get(cluster);
	}
}
