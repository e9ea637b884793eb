package com.lorsalor.j.ebml;

/**
 * elementNames maps the values of int constants declared on this interface to their field names.
 */
public interface Labeled {
    // Base interface to extract names of constants
}
