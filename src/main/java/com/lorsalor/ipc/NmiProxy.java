/*
 * Client-side stub for the remote service interface. Each operation obtains two parcels, writes
 * the interface token and its arguments, runs a synchronous transaction with its own code, and
 * checks the reply for a remote exception. Both parcels are recycled in a finally block. query and
 * read repeat the transaction to page through larger results, reusing the same parcels after
 * emptying them. The proxy is also the single callback the service talks to: register gives the
 * service a CallbackStub wrapping this object, and onActive and onInactive pass events on to the
 * registered callbacks while remembering the last state.
 */
package com.lorsalor.ipc;

import com.lorsalor.listener.SearchListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NmiProxy implements IpcCallback {
    /**
     * Written as the interface token at the start of every request. The transaction codes below
     * must match the numbering the service uses.
     */
    static final String DESCRIPTOR = "com.lorsalor.nmiipc.INmiIpc";
    static final int TRANSACTION_query = 4;
    static final int TRANSACTION_openFile = 5;
    static final int TRANSACTION_read = 6;
    static final int TRANSACTION_closeFile = 7;
    static final int TRANSACTION_getProperty = 8;
    static final int TRANSACTION_watch = 9;
    static final int TRANSACTION_register = 10;
    static final int TRANSACTION_deleteEntry = 11;

    final android.os.IBinder binder;
    final ArrayList<IpcCallback> callbacks =
            new ArrayList<IpcCallback>(3);
    /**
     * Last state reported by the service, false until the first onActive. register uses it to
     * replay an active event to callbacks that join later.
     */
    private boolean active;
    /**
     * Local binder handed to the service. It is replaced when it is missing or its binder is no
     * longer alive.
     */
    private CallbackStub callbackStub;

    public NmiProxy(android.os.IBinder binder) {
        this.binder = binder;
    }

    public List<SearchEntry> query(SearchEntry query) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int offset = 0;
        // Each result entry is built from the reply by a creator made from the query entry.
        android.os.Parcelable.Creator<SearchEntry> creator =
                new SearchEntry.SearchEntryCreator(query);
        String path = query.getCanonicalPath();
        ArrayList<SearchEntry> entries = new ArrayList<SearchEntry>();
        try {
            // Pages through results. Each request sends the number of entries already received as
            // the offset. Each reply carries a count, that many entries, then a flag that is zero
            // on the last page. For example, pages of 100 and 40 send offsets 0 and 100 and return
            // 140 entries.
            do {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(path);
                _data.writeInt(offset);
                binder.transact(TRANSACTION_query, _data, _reply, 0);
                _reply.readException();
                int len = _reply.readInt();
                entries.ensureCapacity(entries.size() + len);
                for (int i = 0; i < len; i++) {
                    entries.add(creator.createFromParcel(_reply));
                }
                if (_reply.readInt() == 0) {
                    break;
                }
                // Emptying both parcels lets the same pair carry the next page instead of
                // obtaining new ones.
                _data.setDataSize(0);
                _reply.setDataSize(0);
                offset = entries.size();
            } while (true);
            return entries;
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    public void openFile(String path) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(path);
            // Opens with the mode byte 'r'. The channel built on this proxy never writes.
            _data.writeByte((byte) 'r');
            binder.transact(TRANSACTION_openFile, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    /**
     * Fills the buffer from its position to its limit with as many transactions as needed, each
     * asking for at most MAX_REMOTE_BUFFER bytes from the running offset. For example, 2000000
     * bytes remaining are requested as 921600, 921600 and 156800.
     */
    public int read(String path, long offset, ByteBuffer buffer) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int bytesRead = 0;
        try {
            while (buffer.hasRemaining()) {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(path);
                _data.writeLong(offset);
                _data.writeInt(Math.min(buffer.remaining(), NmiFileChannel.MAX_REMOTE_BUFFER));
                binder.transact(TRANSACTION_read, _data, _reply, 0);
                _reply.readException();
                int result = _reply.readInt();
                // A positive status is followed by the data array. The array's actual length, not
                // the requested size, advances the offset and the total.
                if (result > 0) {
                    byte[] array = _reply.createByteArray();
                    bytesRead += array.length;
                    offset += array.length;
                    buffer.put(array);
                    _data.setDataSize(0);
                    _reply.setDataSize(0);
                } else if (bytesRead == 0) {
                    return result;
                } else {
                    break;
                }
            }
            return bytesRead;
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    public void closeFile(String path)
            throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(path);
            binder.transact(TRANSACTION_closeFile, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }


    public String getProperty(String key)
            throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(key);
            binder.transact(TRANSACTION_getProperty, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }


    public void watch(String path,
                      String namePattern,
                      int options,
                      SearchListener listener) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(path);
            _data.writeString(namePattern);
            _data.writeInt(options);
            _data.writeStrongBinder(new SearchListenerStub(listener));
            binder.transact(TRANSACTION_watch, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }


    /**
     * Adds a callback only once. The first registration, or one after the stub's binder died,
     * sends a new stub with the notifyActive flag and returns at once. Otherwise, including for a
     * duplicate callback, a known active state is replayed to the callback when notifyActive is
     * set.
     */
    public void register(IpcCallback callback, boolean notifyActive)
            throws android.os.RemoteException {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            if (callbackStub == null || !callbackStub.isBinderAlive()) {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The stub wraps this proxy, not the caller's callback, so every service event
                    // passes through onActive and onInactive here.
                    callbackStub = new CallbackStub(this);
                    _data.writeStrongBinder(callbackStub);
                    _data.writeByte(notifyActive ? (byte) 1 : 0);
                    binder.transact(TRANSACTION_register, _data, _reply, 0);
                } finally {
                    _data.recycle();
                    _reply.recycle();
                }
                return;
            }
        }
        if (active && notifyActive) {
            callback.onActive();
        }
    }

    /**
     * Only stops local delivery. No transaction is sent to the service.
     */
    public void unregister(IpcCallback callback) {
        callbacks.remove(callback);
    }

    public void deleteEntry(String path) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(path);
            binder.transact(TRANSACTION_deleteEntry, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    @Override
    public boolean onConnected(NmiProxy proxy, NmiServiceConnection connection) {
        // These connection events are not meant for the proxy and throw if called.
        throw new RuntimeException("Should not be called");
    }

    @Override
    public void onDisconnected() {
        throw new RuntimeException("Should not be called");
    }

    @Override
    public void onActive() {
        active = true;
        // Walks backwards by index, so a callback may unregister itself during the loop without
        // skipping the others.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onActive();
        }
    }

    @Override
    public void onInactive() {
        active = false;
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).onInactive();
        }
    }
}
