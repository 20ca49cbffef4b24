// AppBrain stand-in: the event rules (set in rules here); an event fires each rule of its type its matcher accepts.
package com.appbrain.a;

import android.app.Activity;

import com.appbrain.h.c.j;

import java.util.ArrayList;
import java.util.List;

final class p {
	interface a {
		boolean a(j rule);
	}

	private static final p INSTANCE = new p();
	final List<j> rules = new ArrayList<j>();
	final List<j> fired = new ArrayList<j>();

	static p a() {
		return INSTANCE;
	}

	void a(Activity activity, j.d type, a matcher) {
		for (j rule : rules) {
			if (rule.a == type && matcher.a(rule)) {
				fired.add(rule);
			}
		}
	}
}
