// Stand-in for the Play services ResultCallback: a(result) is onResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void a(R result);
}
