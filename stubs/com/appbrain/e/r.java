// AppBrain stand-in: an answer that is not a valid message.
package com.appbrain.e;

import java.io.IOException;

public final class r extends IOException {
}
