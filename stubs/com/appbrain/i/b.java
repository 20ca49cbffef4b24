// AppBrain stand-in: the settings a request envelope is readied with; the stand-in has none.
package com.appbrain.i;

public final class b {
}
