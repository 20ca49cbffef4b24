// AppBrain stand-in: a background task: a() runs off the main thread, a(result) back on it.
package com.appbrain.c;

import android.os.AsyncTask;

public abstract class f {
	protected abstract Object a();

	protected void a(Object result) {
	}

	public final void a(Void... unused) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... v) {
				return f.this.a();
			}

			@Override
			protected void onPostExecute(Object result) {
				f.this.a(result);
			}
		}.execute();
	}
}
