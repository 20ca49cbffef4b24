/*
 * Expects ad.a()'s client to return the answer put under "conf" for i and under "stat" for o, and
 * null for o while "stat" has none.
 */
package com.appbrain.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.appbrain.d.a.i;
import com.appbrain.d.a.o;

import org.junit.Test;

public class AdTest {
	@Test
	public void confAndStatReturnTheClientsAnswer() throws Exception {
		ad client = ad.a();
		client.answers.put("conf", new byte[] {1, 2});
		assertArrayEquals(new byte[] {1, 2}, client.a(new i()).k());
		assertNull(client.a(new o()));
		client.answers.put("stat", new byte[] {3});
		assertArrayEquals(new byte[] {3}, client.a(new o()).k());
	}
}
