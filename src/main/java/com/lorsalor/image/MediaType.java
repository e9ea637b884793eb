/*
 * Media kinds, each with a distinct bit, so PHOTO is 1, VIDEO 2 and UNKNOWN 32.
 */
package com.lorsalor.image;

public enum MediaType {
    PHOTO,
    VIDEO,
    AUDIO,
    DOC,
    DIR,
    UNKNOWN;

    private final int flag;

    MediaType() {
        flag = 1 << ordinal();
    }

    public int getFlag() {
        return flag;
    }
}
