package com.lorsalor.ipc;

/**
 * Interface to handle events for a remote service.
 */
public interface IpcCallback {
    /**
     * Called once the connection to the service is established.
     */
    boolean onConnected(NmiProxy proxy, NmiServiceConnection connection);

    /**
     * Called when the service disconnects from the client or could not be bound.
     */
    void onDisconnected();

    /** The service reported that it is active. */
    void onActive();

    /**
     * The service reported that it is inactive.
     */
    void onInactive();
}
