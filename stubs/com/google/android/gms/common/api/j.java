/*
 * Stand-in for Play services' ResultCallback (common.api.j).
 */
package com.google.android.gms.common.api;

public interface j<R extends Result> {
    /** onResult */
    void a(R result);
}
