/*
 * Stand-in for Play services' Api (its name is not written in the project's source): the key a
 * GoogleApiClient is built for, with options of type O.
 */
package com.google.android.gms.common.api;

/**
 * Holds no name or client builder here, unlike Play services' Api.
 */
public final class Api<O> {
}
