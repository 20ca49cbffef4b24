/*
 * A lazily created singleton that sends configuration and statistics messages through the
 * inherited b(message, channel) and parses the reply bytes into a k, returning null when no bytes
 * come back.
 */
package com.appbrain.a;

public final class ad extends com.appbrain.i.c {
	private static ad instance;

	public static synchronized ad a() {
		if (instance == null) {
			instance = new ad();
		}
		return instance;
	}

	private final ah envelopeBuilder = new ah() {
		@Override
		public final void a(com.appbrain.e.u.a request, com.appbrain.h.b.a response) {
			// Only the two request types tested here receive the converted response; any other
			// request is left unchanged.
			if (request instanceof com.appbrain.d.a.i.a_2) {
				((com.appbrain.d.a.i.a_2) request).a(com.appbrain.d.a.m.a().a(response));
			} else if (request instanceof com.appbrain.d.a.o.a_2) {
				((com.appbrain.d.a.o.a_2) request).a(com.appbrain.d.a.m.a().a(response));
			}
		}
	};

	/**
	 * Use a() to get the shared instance.
	 */
	private ad() {
		super(l.f);
	}

	@Override
	protected final com.appbrain.j.a.a_2.a_3 a(com.appbrain.e.o message, String cluster) {
		return envelopeBuilder.b(message, cluster);
	}

	public final com.appbrain.d.a.k a(com.appbrain.d.a.i message) throws com.appbrain.e.r, com.appbrain.f.a {
		// Differs from the overload below only in the channel name, which there is "stat".
		byte [] response = b(message, "conf");
		if (response == null) {
			return null;
		}
		return com.appbrain.d.a.k.a(response);
	}

	public final com.appbrain.d.a.k a(com.appbrain.d.a.o message) throws com.appbrain.e.r, com.appbrain.f.a {
		byte [] response = b(message, "stat");
		if (response == null) {
			return null;
		}
		return com.appbrain.d.a.k.a(response);
	}
}
