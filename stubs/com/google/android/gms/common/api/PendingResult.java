// Stand-in for the Play services PendingResult: a(callback) hands the result to the callback.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void a(ResultCallback<R> callback);
}
