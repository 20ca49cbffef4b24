// AppBrain stand-in: display helpers.
package com.appbrain.c;

import android.content.res.Resources;

public final class ae {
	/** dp in pixels. */
	public static int b(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
