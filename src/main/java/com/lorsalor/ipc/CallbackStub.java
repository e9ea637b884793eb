/*
 * Receives calls from the remote service on a local binder and passes the active and inactive
 * transaction codes to the wrapped callback. The interface query is answered with a fixed
 * descriptor string, and unrecognised codes return false to the binder framework.
 */
package com.lorsalor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class CallbackStub extends Binder {
    static final int TRANSACTION_active = 2;
    static final int TRANSACTION_inactive = 3;

    final IpcCallback callback;

    public CallbackStub(IpcCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.lorsalor.nmiipc.INmiConnection");
                return true;
            case TRANSACTION_active:
                callback.onActive();
                return true;
            case TRANSACTION_inactive:
                callback.onInactive();
                break;
        }
        return false;
    }
}
