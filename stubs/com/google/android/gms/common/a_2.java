/*
 * Stand-in for Play services' ConnectionResult (common.a_2): handed to the connection-failed
 * listener; no members are read.
 */
package com.google.android.gms.common;

public class a_2 {
}
