/*
 * Wraps a connection to a server fragment as a remote command. The constructor calls beforeConnect
 * at once and can throw, so a failed preparation yields no command object; execute later opens the
 * stream through the same provider, installs it as the current source and then calls afterConnect.
 */
package com.lorsalor.gallerycast;

import com.lorsalor.gallerycast.RemoteCommandExecutor.Command;
import com.lorsalor.source.current.CurrentSource;

import java.io.IOException;

public class ConnectAction implements Command {
    private final ServerFragment target;
    private final MediaProvider connector;

    public ConnectAction(final MediaProvider connector, final ServerFragment target)
            throws IOException {
        this.target = target;
        this.connector = connector;
        connector.beforeConnect(target);
    }

    @Override
    public int getStatus() {
        return R.String.connect;
    }

    @Override
    public boolean runsWithoutConnection() {
        // Reports that this command may run while no connection exists; execute ignores its stream
        // argument and opens its own.
        return true;
    }

    @Override
    public boolean execute(MediaStream stream) throws IOException {
        try {
            // afterConnect runs in the finally block, even when openStream or setCurrentSource
            // throws.
            CurrentSource.setCurrentSource(connector.openStream(target));
        } finally {
            connector.afterConnect(target);
        }
        return false;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public boolean supersedes(Command other) {
        return false;
    }
}
