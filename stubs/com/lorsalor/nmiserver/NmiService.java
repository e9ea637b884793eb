/*
 * Stand-in for the NMI service: the remote media index of another app, bound by the action
 * com.lorsalor.nmiserver.NmiService, which can't be had here. It answers the INmiIpc transactions
 * the app's NmiProxy sends over a local folder (named by the "folder" extra of the intent it is
 * bound with) and serves each file over HTTP on 127.0.0.1, whose URL getProperty answers. A watch
 * reports the folder's media once, then the end; the index is always active.
 */
package com.lorsalor.nmiserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

public class NmiService extends Service {
    public static final String ACTION = "com.lorsalor.nmiserver.NmiService";
    public static final String EXTRA_FOLDER = "folder";
    private static final String DESCRIPTOR = "com.lorsalor.nmiipc.INmiIpc";
    private static final int PAGE = 64;
    private static final int MAX_READ = 900 << 10;
    /** Watch options: 2 walks the subfolders, 4 reports photos, 8 videos. */
    private static final int SUBFOLDERS = 2, PHOTOS = 4, VIDEOS = 8;

    private File root;
    private HttpServer http;
    /** Files opened by the client, by path, with their open count. */
    private final HashMap<String, FileChannel> open = new HashMap<>();
    private final HashMap<String, Integer> openCount = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        root = new File(intent.getStringExtra(EXTRA_FOLDER));
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code < 4 || code > 11) {
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface(DESCRIPTOR);
                try {
                    answer(code, data, reply);
                } catch (RuntimeException | IOException e) {
                    reply.setDataSize(0);
                    reply.writeException(e instanceof RuntimeException ? (RuntimeException) e
                            : new IllegalStateException(e.toString()));
                }
                return true;
            }
        };
    }

    @Override
    public void onDestroy() {
        if (http != null) {
            http.stop(0);
        }
        super.onDestroy();
    }

    private void answer(int code, Parcel data, Parcel reply) throws IOException, RemoteException {
        if (code == 10) { // register: the index is always ready, so it answers active at once
            final IBinder callback = data.readStrongBinder();
            if (data.readByte() != 0) {
                final Parcel active = Parcel.obtain();
                active.writeInterfaceToken("com.lorsalor.nmiipc.INmiConnection");
                callback.transact(2, active, null, IBinder.FLAG_ONEWAY);
                active.recycle();
            }
            reply.writeNoException();
            return;
        }
        final String path = data.readString();
        final File file = fileFor(path);
        switch (code) {
            case 4: { // query: a page of the folder's entries, then whether more follow
                final int offset = data.readInt();
                final File[] files = sorted(file);
                final int count = Math.max(0, Math.min(PAGE, files.length - offset));
                reply.writeNoException();
                reply.writeInt(count);
                for (int i = offset; i < offset + count; i++) {
                    writeEntry(reply, files[i]);
                }
                reply.writeInt(offset + count < files.length ? 1 : 0);
                return;
            }
            case 5: // open for reading
                synchronized (open) {
                    if (!open.containsKey(path)) {
                        if (!file.isFile()) {
                            throw new IllegalArgumentException("No such file: " + path);
                        }
                        open.put(path, new RandomAccessFile(file, "r").getChannel());
                    }
                    openCount.merge(path, 1, Integer::sum);
                }
                break;
            case 6: { // read: length read (-1 at the end) and the bytes
                final long offset = data.readLong();
                final FileChannel channel;
                synchronized (open) {
                    channel = open.get(path);
                }
                if (channel == null) {
                    throw new IllegalStateException("Not open: " + path);
                }
                final ByteBuffer buffer = ByteBuffer.allocate(Math.min(data.readInt(), MAX_READ));
                final int read = channel.read(buffer, offset);
                reply.writeNoException();
                reply.writeInt(read);
                if (read > 0) {
                    reply.writeByteArray(Arrays.copyOf(buffer.array(), read));
                }
                return;
            }
            case 7: // close
                synchronized (open) {
                    final Integer count = openCount.remove(path);
                    if (count == null) {
                        throw new IllegalStateException("Not open: " + path);
                    } else if (count > 1) {
                        openCount.put(path, count - 1);
                    } else {
                        open.remove(path).close();
                    }
                }
                break;
            case 8: // getProperty: the file's URL
                if (!file.exists()) {
                    throw new IllegalArgumentException("No such file: " + path);
                }
                reply.writeNoException();
                reply.writeString("http://127.0.0.1:" + httpPort() + encode(path));
                return;
            case 9: { // watch
                final String pattern = data.readString();
                final int options = data.readInt();
                final IBinder listener = data.readStrongBinder();
                if (walk(listener, path, file, pattern, options)) {
                    report(listener, null, new File[0]);
                }
                break;
            }
            case 11: // deleteEntry
                if (!file.delete()) {
                    throw new IllegalStateException("Cannot delete " + path);
                }
                break;
        }
        reply.writeNoException();
    }

    /**
     * Reports the matching files of each folder to the listener; false once it asked to stop.
     */
    private boolean walk(IBinder listener, String path, File dir, String pattern, int options)
            throws RemoteException {
        final File[] files = sorted(dir);
        int count = 0;
        for (File f : files) {
            if (f.isFile() && matches(f.getName(), pattern, options)) {
                files[count++] = f;
            }
        }
        if (count > 0 && !report(listener, path, Arrays.copyOf(files, count))) {
            return false;
        }
        if ((options & SUBFOLDERS) != 0) {
            for (File f : sorted(dir)) {
                if (f.isDirectory() && !walk(listener, (path.endsWith("/") ? path : path + "/")
                        + f.getName(), f, pattern, options)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(String name, String pattern, int options) {
        final String type = URLConnection.guessContentTypeFromName(name);
        return (pattern == null || name.matches(pattern)) && type != null
                && ((options & PHOTOS) != 0 && type.startsWith("image/")
                || (options & VIDEOS) != 0 && type.startsWith("video/"));
    }

    private static boolean report(IBinder listener, String path, File[] files)
            throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.lorsalor.nmiipc.INmiSearchListener");
            data.writeString(path);
            data.writeInt(files.length);
            for (File f : files) {
                writeEntry(data, f);
            }
            listener.transact(2, data, reply, 0);
            return reply.readByte() != 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private static void writeEntry(Parcel parcel, File f) {
        parcel.writeString(f.getName());
        parcel.writeLong(f.isFile() ? f.length() : 0);
        parcel.writeLong(f.lastModified());
        parcel.writeByte((byte) (f.isDirectory() ? 1 : 0));
    }

    private static File[] sorted(File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private File fileFor(String path) {
        return new File(root, path);
    }

    private static String encode(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private synchronized int httpPort() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                final File f = fileFor(exchange.getRequestURI().getPath());
                if (f.isFile()) {
                    final String type = URLConnection.guessContentTypeFromName(f.getName());
                    exchange.getResponseHeaders().set("Content-Type",
                            type == null ? "application/octet-stream" : type);
                    exchange.sendResponseHeaders(200, f.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(f.toPath(), out);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            http.start();
        }
        return http.getAddress().getPort();
    }
}
