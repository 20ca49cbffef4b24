// AppBrain stand-in: a banner's options and listener, as its controller (ac) uses them.
package com.appbrain.a;

public interface f {
	/** A banner load ended. */
	void a(boolean loaded);
	/** The banner was clicked. */
	void a();
	/** The banner's ad id. */
	String i();
}
