/*
 * Stand-in for Play services' Result (its name is not written in the project's source).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
