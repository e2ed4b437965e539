package com.google.android.gms.internal.play_billing;

import android.util.Log;

/** Shared hash and log steps of the value classes. */
public final class s_2 {
    private s_2() {
    }

    public static int f(int acc, int mul, long value) {
        return (acc + Long.hashCode(value)) * mul;
    }

    public static int g(int acc, int mul, boolean value) {
        return (acc + Boolean.hashCode(value)) * mul;
    }

    public static void u(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
