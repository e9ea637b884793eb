/*
 * Serves a file from disk. The file is opened before the shared start logic runs, and a missing
 * file falls back to a 404 response. Size, name and modification date all come from the File
 * itself.
 */
package com.lorsalor.http.response;

import com.lorsalor.http.HttpConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.SelectionKey;
import java.util.Date;

public class FileResponse extends FileChannelResponse {
    private File file;

    public FileResponse(File file) {
        this.file = file;
    }

    @Override
    public void start(SelectionKey sk, HttpConnection connection) {
        try {
            // The channel must be open before super.start, because buildHeaders and the read-ahead
            // task read from it.
            channel = new RandomAccessFile(file, "r").getChannel();
            super.start(sk, connection);
        } catch (FileNotFoundException e) {
            NotFoundResponse response = new NotFoundResponse();
            // The 404 response takes over the key, so later selector events reach it instead of
            // this object.
            sk.attach(response);
            response.start(sk, connection);
        }
    }

    @Override
    public long getSize() {
        // Uses the file length instead of the channel size, so the Range math uses the size on
        // disk.
        return file.length();
    }

    @Override
    protected String getFileName() {
        return file.getName();
    }

    @Override
    protected Date getLastModified() {
        return new Date(file.lastModified());
    }
}
