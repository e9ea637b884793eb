/*
 * Rebuilds a WebImage from a parcel that holds a sequence of tagged entries. validateObjectHeader
 * gives the position where the object ends, and the loop reads one header per entry until that
 * position. The field id in each header chooses which local takes the value. ensureAtEnd then
 * checks that reading stopped exactly at the end. The four values go to the WebImage constructor
 * in field order, with the Uri as field 2.
 */
package com.google.android.gms.common.images;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Parcelable creator that reads four fields as tagged entries and builds a WebImage from them.
 */
public final class WebImageCreator implements Parcelable.Creator {

    public WebImageCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is an absolute data position in the parcel, not a length, so the loop compares it
        // directly with dataPosition().
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int first = 0;
        Object uri = null;
        int fourth = 0;
        int third = 0;
        while(parcel.dataPosition() < end) {
            label0:
            {
                int header = parcel.readInt();
                // Only the low 16 bits of the header select the field. Ids other than 1 to 4 go to
                // SafeParcelReader.skipUnknownField, so the loop goes on to the next entry.
                switch(0xFFFF & header) {
                case 1: 
                    first = SafeParcelReader.readInt(parcel, header);
                    break label0;
                case 2: 
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    break label0;
                case 3: 
                    third = SafeParcelReader.readInt(parcel, header);
                    break label0;
                case 4: 
                    fourth = SafeParcelReader.readInt(parcel, header);
                    break label0;
                default: 
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break label0;
                }
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Fields that never appeared keep their defaults: 0 for the ints and null for the Uri.
        return new WebImage(first, (Uri) uri, third, fourth);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns a typed WebImage array whose slots all start as null.
        return new WebImage[i];
    }
}
