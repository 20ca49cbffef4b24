/*
 * Keeps one process-wide registry that maps each activity to a set of a_2 listeners, and forwards
 * the application's resumed, paused and destroyed callbacks to them as a(), b() and c(). Listeners
 * register through a(Activity, a_2), or through a(View, a_2), which first walks up the view's
 * parents to find an activity. a(a_2) unregisters a listener everywhere. Because the map is a
 * WeakHashMap, an entry does not keep its activity from being collected.
 */
package com.appbrain.a;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Forwards activity lifecycle events to the listeners registered for that activity.
 */
public final class a {
	private static a instance;
	/** Mapping of an activity to the listeners that are registered for this activity. */
	WeakHashMap<Activity, Set<a_2>> b = new WeakHashMap<Activity, Set<a_2>>();

	/**
	 * Listener attached to an activity. It receives the lifecycle notifications of that activity.
	 */
	public interface a_2 {
		/** Called when the activity is resumed. */
		void a();
		/** Called when the activity is paused. */
		void b();
		/** Called when the activity is destroyed. */
		void c();
	}

	public static a_2 a(Activity activity, a_2 holder) {
		String warning;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			warning = "Can't register lifecycle listener on Android " + Build.VERSION.RELEASE
			+ ". Mediated ads may not work optimally.";
		} else if (activity == null) {
			warning = "Activity not found from Context, couldn't register lifecycle listener. Mediated ads may not work optimally.";
		} else {
			// The callbacks are registered once, on the first activity's application, and they
			// read the map of the instance created here.
			if (instance == null) {
				final a created = new a();
				instance = created;
				activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
					@Override
					public void onActivityCreated(Activity activity, Bundle bundle) {}

					@Override
					public void onActivityDestroyed(Activity activity) {
						// Removing the entry before notifying means each listener gets c() only
						// once, and the activity leaves the map.
						Set<a_2> set = created.b.remove(activity);
						if (set != null) {
							for (a_2 listener : set) {
								listener.c();
							}
						}
					}

					@Override
					public void onActivityPaused(Activity activity) {
						Set<a_2> set = created.b.get(activity);
						Iterable<a_2> listeners = set == null ? Collections.<a_2> emptyList()
								: new ArrayList<a_2>(set);
						for (a_2 listener : listeners) {
							listener.b();
						}
					}

					@Override
					public void onActivityResumed(Activity activity) {
						Set<a_2> set = created.b.get(activity);
						Iterable<a_2> listeners = set == null ? Collections.<a_2> emptyList()
								: new ArrayList<a_2>(set);
						for (a_2 listener : listeners) {
							listener.a();
						}
					}

					@Override
					public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

					@Override
					public void onActivityStarted(Activity activity) {}

					@Override
					public void onActivityStopped(Activity activity) {}
				});
			}
			a binder = instance;
			// isDestroyed exists only from API 17; a destroyed activity is skipped because its
			// destroy callback has already run and would never clear the entry.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
				Set<a_2> set = binder.b.get(activity);
				if (set == null) {
					set = new HashSet<a_2>();
					binder.b.put(activity, set);
				}
				set.add(holder);
			}
			return holder;
		}
		Log.println(Log.WARN, "AppBrain", warning);
		return holder;
	}

	public static a_2 a(View view, a_2 holder) {
		Activity activity;
		ViewParent parent;
		while (true) {
			activity = com.appbrain.c.e.a(view.getContext());
			parent = view.getParent();
			// The loop stops once the lookup on this view's context returns an activity or the
			// parent is not a View, so activity may still be null here.
			if (activity != null || !(parent instanceof View)) {
				break;
			}
			view = (View) parent;
		}
		return a(activity, holder);
	}

	/**
	 * Does nothing before the first registration; emptied sets stay in the map until their
	 * activity is destroyed.
	 */
	public static void a(a_2 holder) {
		if (instance == null) {
			return;
		}
		for (Set<a_2> set : instance.b.values()) {
			set.remove(holder);
		}
	}
}
