/*
 * Binder that passes search results to a SearchListener. Transaction 2 carries a search path, a
 * count and that many entries. The path becomes the parent of each entry, and the listener's
 * result goes back as one byte. An interface query is answered with the descriptor.
 */
package com.lorsalor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorsalor.listener.SearchListener;

import java.util.ArrayList;
import java.util.List;

public class SearchListenerStub extends Binder {

    final SearchListener listener;

    public SearchListenerStub(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        switch (code) {
            case 2: {
                // Throws if the data's interface token does not match this descriptor.
                data.enforceInterface("com.lorsalor.nmiipc.INmiSearchListener");
                boolean success;
                String search = data.readString();
                int size = data.readInt();
                // A null path reports null entries and replies failure without reading the count's
                // entries.
                if (search == null) {
                    listener.onEntries(null);
                    success = false;
                } else {
                    SearchEntry.SearchEntryCreator creator =
                        new SearchEntry.SearchEntryCreator(search);
                    // A count of zero reports the search path's own entry through onEntry, and no
                    // entries are read.
                    if (size == 0) {
                        success = listener.onEntry(creator.getParent());
                    } else {
                        List<SearchEntry> entries = new ArrayList<SearchEntry>(size);
                        for (int i = 0; i < size; i++) {
                            // Entries are read one after another from the same parcel, all under
                            // the creator's parent.
                            entries.add(creator.readEntry(data));
                        }
                        success = listener.onEntries(entries);
                    }
                }
                // Writes 1 for success and 0 otherwise.
                reply.writeByte((byte) (success ? 1 : 0));
                return true;
            }
            // The reply is the interface descriptor.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.lorsalor.nmiipc.INmiSearchListener");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }

    }
}
