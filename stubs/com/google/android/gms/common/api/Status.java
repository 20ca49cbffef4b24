// Stand-in for the Play services Status: e() is the status code (0 = success).
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int e() {
        return code;
    }
}
