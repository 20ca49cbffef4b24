// AppBrain stand-in: the client info that requests carry; the stand-in has none.
package com.appbrain.h.b;

public final class a {
}
