// AppBrain stand-in: the envelope a request travels in: its cluster, a line break, the message.
package com.appbrain.j.a;

import com.appbrain.e.o;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class a_2 extends o {
	public static final class a_3 {
		private final o message;
		private final String cluster;

		public a_3(o message, String cluster) {
			this.message = message;
			this.cluster = cluster;
		}

		public a_2 g() {
			byte[] head = (cluster + '\n').getBytes(StandardCharsets.UTF_8);
			byte[] body = message.k();
			byte[] all = Arrays.copyOf(head, head.length + body.length);
			System.arraycopy(body, 0, all, head.length, body.length);
			return new a_2(all);
		}
	}

	private final byte[] bytes;

	private a_2(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public byte[] k() {
		return bytes;
	}
}
