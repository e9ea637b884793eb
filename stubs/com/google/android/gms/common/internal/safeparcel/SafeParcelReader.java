/*
 * Stand-in for Play services' SafeParcelReader, as the in-tree WebImageCreator calls it. A field
 * starts with an int header: low 16 bits the field id, high 16 bits the size, or 0xFFFF when the
 * size follows as an int. An object is a field with id 0x4F45.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bad input throws BadParcelableException here, where Play services' reader throws its own
 * SafeParcelReader.ParseException.
 */
public final class SafeParcelReader {
    private SafeParcelReader() {
    }

    private static int size(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    /** Returns the end position of the object */
    public static int validateObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if ((header & 0xFFFF) != 0x4F45) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static int readInt(Parcel parcel, int header) {
        int size = size(parcel, header);
        if (size != 4) {
            throw new BadParcelableException("Expected size 4 got " + size);
        }
        return parcel.readInt();
    }

    /** Null for an empty field */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header,
                                                            Parcelable.Creator<T> creator) {
        int size = size(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(position + size);
        return value;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }
}
