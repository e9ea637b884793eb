package com.google.android.gms.common.a;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.rt;

/**
 * Parcelable creator that reads four fields as tagged entries and builds an a_2 from them.
 */
public final class b implements Parcelable.Creator {

    public b() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = rt.a(parcel);
        int first = 0;
        Object uri = null;
        int fourth = 0;
        int third = 0;
        while(parcel.dataPosition() < end) {
            label0:
            {
                int header = parcel.readInt();
                // Only the low 16 bits of the header select the field. Ids other than 1 to 4 go to
                // rt.b, so the loop goes on to the next entry.
                switch(0xFFFF & header) {
                case 1: 
                    first = rt.d(parcel, header);
                    break label0;
                case 2: 
                    uri = rt.a(parcel, header, android.net.Uri.CREATOR);
                    break label0;
                case 3: 
                    third = rt.d(parcel, header);
                    break label0;
                case 4: 
                    fourth = rt.d(parcel, header);
                    break label0;
                default: 
                    rt.b(parcel, header);
                    break label0;
                }
            }
        }
        rt.q(parcel, end);
        // Fields that never appeared keep their defaults: 0 for the ints and null for the Uri.
        return new a_2(first, ((Uri) (uri)), third, fourth);
    }

    @Override
    public final Object[] newArray(int i) {
        return new a_2[i];
    }
}
