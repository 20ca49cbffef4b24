// AppBrain stand-in: base of the SDK's wire messages.
package com.appbrain.e;

public abstract class o {
	/** The message as sent. */
	public byte[] k() {
		return new byte[0];
	}
}
