// AppBrain stand-in: a request that could not be sent.
package com.appbrain.f;

import java.io.IOException;

public final class a extends IOException {
}
