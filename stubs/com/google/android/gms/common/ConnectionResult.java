/*
 * Stand-in for Play services' ConnectionResult: handed to the connection-failed
 * listener; no members are read.
 */
package com.google.android.gms.common;

/**
 * Carries no error code or resolution here, unlike Play services' ConnectionResult.
 */
public class ConnectionResult {
}
