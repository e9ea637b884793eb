/*
 * Walks the boxes of an MP4 file and dispatches to handlers described by a tree of AtomNode. parse
 * checks that the file's second word is ftyp or moov. parseAtoms then reads sibling headers in
 * order, matching each against the nodes still wanted at that level. A match runs its handler,
 * then descends into its children, bounded by the end of the box. The source is always closed when
 * parsing ends.
 */
package com.lorsalor.mp4;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.BufferedChannelSource;
import com.lorsalor.image.FileSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class Mp4Parser {
    static final int ATOM_FTYP = 0x66747970;         //ftyp
    static final int ATOM_MOOV = 0x6D6F6F76;         //moov
    static final int ATOM_MOVIE_HEADER = 0x6D766864; //mvhd
    static final int ATOM_USER_DATA = 0x75647461;    //udta
    static final int ATOM_META = 0x6D657461;         //meta
    static final int ATOM_ITEM_LIST = 0x696C7374;    //ilst
    static final int ATOM_FREEFORM = 0x58747261;     //Xtra
    static final int ATOM_DATA = 0x64617461;         //data
    static final int ATOM_NAME = 0xA96E616D;         //(c)nam
    static final int ATOM_ALBUM = 0xA9616C62;        //(c)alb
    static final int ATOM_ARTIST = 0xA9415254;       //(c)ART
    static final int ATOM_TRACK = 0x74726B6E;        //trkn
    static final int ATOM_COVER_ART = 0x636F7672;    //covr

    private final AtomNode[] handlers;

    public interface AtomHandler {
        void handleAtom(BufferedChannelSource source, AtomHeader header)
                throws IOException;
    }

    /**
     * A node matches one box type. container marks boxes whose payload starts with a version and
     * flags word, which is consumed before the handler and children run. children may be null.
     */
    public static class AtomNode {
        final private int type;
        final private AtomNode[] children;
        final private AtomHandler handler;
        final private boolean container;

        public AtomNode(int type, boolean container, AtomNode... children) {
            this(type, container, null, children);
        }

        public AtomNode(int type, boolean container, AtomHandler handler) {
            this(type, container, handler, (AtomNode[]) null);
        }

        public AtomNode(int type, boolean container, AtomHandler handler, AtomNode... children) {
            this.type = type;
            this.children = children;
            this.handler = handler;
            this.container = container;
        }
    }

    public Mp4Parser(AtomNode... handlers) {
        this.handlers = handlers;
    }

    public void parse(FileEntry entry, int bufferSize) throws IOException {
        BufferedChannelSource source = null;
        try {
            source = new FileSource(entry, bufferSize);
            source.seek(0);
            ByteBuffer buffer = source.getBuffer();
            if (buffer != null) {
                // Absolute get at byte 4 reads the first box's type without moving the buffer, so
                // parseAtoms still starts at 0.
                int type = buffer.getInt(4);
                boolean mp4 = type == ATOM_FTYP || type == ATOM_MOOV;
                if (mp4) {
                    parseAtoms(handlers, source, entry.getLength());
                }
            }
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    private void parseAtoms(AtomNode[] nodes, BufferedChannelSource source,
                            long end)
            throws IOException {
        // A copy, so matched nodes can be removed. Each node is handled at most once per level,
        // and the walk stops early once all have been found.
        ArrayList<AtomNode> nodeList = new ArrayList<AtomNode>(nodes.length);
        Collections.addAll(nodeList, nodes);
        long position = source.position();
        while (position < end && !nodeList.isEmpty()) {
            source.seek(position);
            // Sixteen bytes cover even a 64-bit size header. Fewer ends this level.
            if (!source.ensureAvailable(16)) {
                break;
            }
            AtomHeader atom = new AtomHeader(source);
            // position now marks the next sibling, which is also the end bound passed to the
            // children.
            position += atom.size;
            for (AtomNode node : nodeList) {
                if (atom.type == node.type) {
                    if (node.container) {
                        atom.readVersionFlags(source);
                    }
                    if (node.handler != null) {
                        source.seekNearby(position);
                        node.handler.handleAtom(source, atom);
                    }
                    if (node.children != null) {
                        parseAtoms(node.children, source, position);
                    }
                    // The break right after removal keeps the for-each iterator from being used
                    // again.
                    nodeList.remove(node);
                    break;
                }
            }
        }
    }
}
