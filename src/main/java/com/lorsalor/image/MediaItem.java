/*
 * Describes a media entry by fingerprint, timestamp, type, length and name, and supplies a
 * comparator that orders items by name.
 */
package com.lorsalor.image;

import java.util.Comparator;

public interface MediaItem {
    Comparator<MediaItem> NAME_COMPARATOR = new Comparator<MediaItem>() {
        @Override
        public int compare(final MediaItem lhs, final MediaItem rhs) {
            return compareByName(lhs, rhs);
        }

        // Uses String.compareTo, so the ordering is case-sensitive.
        public int compareByName(final MediaItem lhs, final MediaItem rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    long getFingerprint();

    long getTimestamp();

    MediaType getType();

    long getLength();

    String getName();
}
