/*
 * Adds copying to a channel source by keeping one reusable snapshot reader, which duplicates the
 * parent's window on every copy call. Because the same object is set up again each time, a
 * snapshot stays valid only until the next copy.
 */
package com.lorsalor.image;

import com.lorsalor.filesystem.FileEntry;

import java.io.IOException;

public class FileSource extends BufferedChannelSource implements CopyableSource {
    private SnapshotReader snapshot;
    private boolean snapshotActive;

    @Override
    public CopyableSource copy() {
        return getSnapshot();
    }

    public FileSource(FileEntry file, int blockSize) throws IOException {
        super(blockSize);
        openFile(file);
    }

    public void openFile(FileEntry file) throws IOException {
        open(file.openReadChannel());
    }

    public SnapshotReader getSnapshot() {
        if (snapshot == null) {
            snapshot = new SnapshotReader(this);
        } else {
            snapshot.copyFrom(this);
        }
        snapshotActive = true;
        return snapshot;
    }

    private class SnapshotReader extends BufferedChannelSource implements CopyableSource {
        private SnapshotReader(BufferedChannelSource source) {
            super(source.getBlockSize());
            copyFrom(source);
        }

        @Override
        public CopyableSource copy() {
            throw new RuntimeException("Can't make a copy of a copy");
        }

        /**
         * Closing a snapshot only clears the flag; the channel it shares with the parent stays
         * open.
         */
        @Override
        public void close() {
            snapshotActive = false;
        }
    }
}
