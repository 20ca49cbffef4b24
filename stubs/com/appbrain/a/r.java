// AppBrain stand-in: the SDK's texts by number and language; it holds none, so each is empty.
package com.appbrain.a;

final class r {
	static String a(int id, String language) {
		return "";
	}
}
