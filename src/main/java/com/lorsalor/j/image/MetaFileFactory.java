/*
 * Maps file extensions to media types and to constructors of MetaFile subclasses, all filled once
 * in a static block. create returns a typed MediaFile when an extension has a factory. Otherwise
 * it returns a DrawableImage labelled with the mapped type or UNKNOWN, and directories become DIR
 * entries. GIFs are checked for animation and then handled as video. The singleton, bound to the
 * first Context passed in, also acts as MetaFile.Remover and deletes a removed file's MediaStore
 * row.
 */
package com.lorsalor.j.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.image.MediaUtils;
import com.lorsalor.j.meta.raw.ArwParser;
import com.lorsalor.j.meta.raw.Cr2Parser;
import com.lorsalor.j.meta.raw.DngParser;
import com.lorsalor.j.meta.raw.NefParser;
import com.lorsalor.j.meta.raw.OrfParser;
import com.lorsalor.j.meta.raw.PefParser;
import com.lorsalor.j.meta.raw.RafParser;
import com.lorsalor.j.meta.raw.Rw2Parser;
import com.lorsalor.j.meta.raw.SrwParser;
import com.lorsalor.util.DebugLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Creates {@link MetaFile} from {@link FileEntry}
 *
 */
public class MetaFileFactory implements MetaFile.Remover {
    private static MetaFileFactory instance;

    /**
     * Dot-joined raw camera extensions, given the PHOTO type only when initTypes receives withRaw
     * true.
     */
    private static final String typeList = Cr2Parser.getExtensions() + "."
            + NefParser.getExtensions() + "."
            + ArwParser.getExtensions() + "."
            + Rw2Parser.getExtensions() + "."
            + SrwParser.getExtensions() + "."
            + OrfParser.getExtensions() + "."
            + RafParser.getExtensions() + "."
            + DngParser.getExtensions() + '.'
            + PefParser.getExtensions();

    private static final HashMap<String, MediaType> typeByExtension = new HashMap<String, MediaType>();
    private static final HashMap<String, Factory> factoryByExtension= new HashMap<String, Factory>();
    static {
        // Types are mapped first, then factories. A later mapFactories call overwrites an earlier
        // one for the same extension, which is why the gif entry comes last and replaces GifFile's
        // plain factory.
        initTypes(true);

        mapFactories(JpegFile.getSupportedExtensions(), new Factory() {
            @Override
            public MediaFile create(FileEntry file, Context context) {
                return new JpegFile(file);
            }
        });
        mapFactories(AudioFile.getSupportedExtensions(), new Factory() {
            @Override
            public MediaFile create(FileEntry file, Context context) {
                return new com.lorsalor.j.image.AudioFile(file);
            }
        });
        mapFactories(GifFile.getSupportedExtensions(), new Factory() {
            @Override
            public MediaFile create(FileEntry file, Context context) {
                return new GifFile(file);
            }
        });
        // Matches the VIDEO list in initTypes, so each of these extensions has both a type and a
        // factory.
        mapFactories("avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr.divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts", new Factory() {
            @Override
            public MediaFile create(FileEntry file, Context context) {
                return new VideoFile(file);
            }
        });
        // Raw formats go through ConstructorFactory, which drops the Context.
        mapFactories(NefParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new NefParser(file);
            }
        });
        mapFactories(Cr2Parser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new Cr2Parser(file);
            }
        });
        mapFactories(Rw2Parser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new Rw2Parser(file);
            }
        });
        mapFactories(OrfParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new OrfParser(file);
            }
        });
        mapFactories(RafParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new RafParser(file);
            }
        });
        mapFactories(ArwParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new ArwParser(file);
            }
        });
        mapFactories(SrwParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new SrwParser(file);
            }
        });
        mapFactories(DngParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new DngParser(file);
            }
        });
        mapFactories(PefParser.getExtensions(), new ConstructorFactory() {
            @Override
            public RawImage create(FileEntry file) {
                return new PefParser(file);
            }
        });
        factoryByExtension.put("gif", new Factory() {
                    @Override
                    public MediaFile create(final FileEntry file, Context context) {
                        if (isAnimated(file)) {
                            return new VideoFile(file);
                        } else {
                            return new GifFile(file);
                        }
                    }
                });
    }

    /**
     * Clears and rebuilds only the type map; factories are left alone. With withRaw false, gif,
     * png, bmp and raw extensions lose their PHOTO type for typeOf, yet create still builds them
     * through their factories.
     */
    public static void initTypes(boolean withRaw) {
        typeByExtension.clear();
        if (withRaw) {
            mapExtensions(GifFile.getSupportedExtensions(), MediaType.PHOTO);
            mapExtensions(typeList, MediaType.PHOTO);
        }
        mapExtensions(JpegFile.getSupportedExtensions(), MediaType.PHOTO);
        // Entries here without a factory, such as wma and oga, still get AUDIO, but create turns
        // them into a DrawableImage.
        mapExtensions("mp3.m4a.aac.wma.wav.oga.ogg.flac", MediaType.AUDIO);
        mapExtensions("html.htm.txt.pdf.doc.xls.epub.mobi.docx.xlsx.cbr.cbz.csv.odt.ods.odb", MediaType.DOC);
        mapExtensions("avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr.divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts", MediaType.VIDEO);
    }

    /**
     * Splits on literal dots; a later call for the same extension replaces the earlier type.
     */
    private static void mapExtensions(final String extensions, final MediaType type) {
        String[] exArray = extensions.split("\\.");
        for (String exType : exArray) {
            typeByExtension.put(exType, type);
        }
    }

    private static void mapFactories(final String extensions, final Factory factory) {
        String[] exArray = extensions.split("\\.");
        for (String exType : exArray) {
            factoryByExtension.put(exType, factory);
        }
    }

    /**
     * Only the Context from the first call is kept; later arguments are ignored.
     */
    public static MetaFileFactory getInstance(final Context context) {
        if (instance == null) {
            instance = new MetaFileFactory(context);
        }
        return instance;
    }
    private final Context context;

    private MetaFileFactory(final Context context) {
        this.context = context;
    }

    @Override
    public void remove(final MetaFile file) {
        // Only local files are looked up. The MediaStore table is chosen by subclass, and any
        // other type returns without deleting.
        if (file.file instanceof LocalFile) {
            final Uri uri;
            if (file instanceof BaseImage) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (file instanceof VideoFile) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (file instanceof com.lorsalor.j.image.AudioFile) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return;
            }
            final ContentResolver cr = context.getContentResolver();
            final String id = queryId(cr, uri, file.file);
            if (id != null) {
                // Deletes by the _id found through the canonical path; with no matching row
                // nothing is deleted.
                cr.delete(uri, "_id=?", new String[] { id });
            }
        }
    }

    private static final String[] ID_PROJECTION = new String[] { BaseColumns._ID };

    /** @return The MediaStore id of the row with this file's path, or null */
    private static String queryId(final ContentResolver cr, final Uri uri, FileEntry file) {
        String id = null;
        final String path = file.getCanonicalPath();
        final Cursor cursor = cr.query(uri, ID_PROJECTION, "_data=?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }
    /**
     * Creates a metaFile from FileEntry
     */
    public static MetaFile create(final FileEntry file, final Context context) {
        final MetaFile metaFile;
        if (file.isDirectory()) {
            metaFile = new DrawableImage(file, MediaType.DIR);
        } else {
            // The extension of the Name
            String extension = MediaUtils.getFileExtension(file.getName());
            // A null extension gives an UNKNOWN entry without consulting either map.
            if (extension == null) {
                metaFile = new DrawableImage(file, MediaType.UNKNOWN);
            } else {
                Factory factory = factoryByExtension.get(extension);
                if (factory == null) {
                    final MediaType type = typeByExtension.get(extension);
                    if (type == null) {
                        metaFile = new DrawableImage(file, MediaType.UNKNOWN);
                    } else {
                        metaFile = new DrawableImage(file, type);
                    }
                } else {
                    // Any exception thrown by a factory comes out as a RuntimeException.
                    try {
                        metaFile = factory.create(file, context);
                    } catch (final Exception e) {
                        throw new RuntimeException("Failed to create MetaFile");
                    }
                }
            }
        }
        return metaFile;
    }

    /**
     * Has no directory check, and returns null for every extension without a factory, including a
     * null extension, since HashMap accepts a null key.
     */
    public static MediaFile createMediaFile(FileEntry file, final Context context) {
        // The extension of the Name
        String extension = MediaUtils.getFileExtension(file.getName());
        Factory factory = factoryByExtension.get(extension);
        final MediaFile mediaFile;
        if (factory == null) {
            mediaFile = null;
        } else {
            try {
                mediaFile = factory.create(file, context);
            } catch (final Exception e) {
                throw new RuntimeException("Failed to create MetaFile", e);
            }
        }
        return mediaFile;
    }
    public static MediaType getType(FileEntry file) {
        if (file.isDirectory()) {
            return MediaType.DIR;
        }
        // The extension of the Name
        String extension = MediaUtils.getFileExtension(file.getName());
        final MediaType type;
        // Only gif is checked for animation; an animated GIF reports VIDEO, matching the VideoFile
        // its factory creates.
        if ("gif".equals(extension) && isAnimated(file)) {
            type = MediaType.VIDEO;
        } else {
            type = typeOf(extension);
        }
        return type;
    }

    /**
     * Read errors are logged and count as not animated, so the file is treated as a still GIF.
     */
    private static boolean isAnimated(final FileEntry file) {
        try {
            if (MediaUtils.isAnimatedGif(file)) {
                return true;
            }
        } catch (IOException e) {
            DebugLog.logThrowable(Level.WARNING, "Checking for gif", e);
        }
        return false;
    }

    /**
     * Missing or null extensions map to UNKNOWN.
     */
    public static MediaType typeOf(final String extension) {
        final MediaType type = typeByExtension.get(extension);
        return type == null ? MediaType.UNKNOWN : type;
    }

    /**
     * MediaFile subclasses may override getFormat; other entries use the MIME type from the name.
     */
    public static String getMimeType(MetaFile metaFile) {
        final String format;
        if (metaFile instanceof MediaFile) {
            format = ((MediaFile) metaFile).getFormat();
        } else {
            format = MediaUtils.getMimeType(metaFile.getName());
        }
        return format;
    }

    private interface Factory {
        public MediaFile create(final FileEntry file, final Context context);
    }

    /**
     * Adapts raw parser constructors that take only the file to the Factory signature, ignoring
     * the Context.
     */
    private static abstract class ConstructorFactory implements Factory {
        @Override
        public MediaFile create(final FileEntry file, final Context context) {
            return create(file);
        }

        protected abstract RawImage create(final FileEntry file);
    }
}
