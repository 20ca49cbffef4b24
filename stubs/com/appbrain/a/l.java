// AppBrain stand-in: the SDK's server addresses, under system property appbrain.server (default: this machine).
package com.appbrain.a;

final class l {
	static final String f = System.getProperty("appbrain.server", "http://localhost:8080");
	static final String d = f + "/offerwall";
	/** For devices without the Play Store. */
	static final String e = d + "?nps=1";
}
