/*
 * Directory thumbnail item whose display name is replaced in two cases, both only for the
 * directory type. Search entries get a fixed marker, bare for the root separator and as a suffix
 * otherwise, and a local folder equal to the external storage root shows the shared static label.
 */
package com.lorsalor.gallerycast;

import android.os.Environment;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.LocalFile;
import com.lorsalor.image.MediaType;
import com.lorsalor.j.image.DrawableImage;
import com.lorsalor.ipc.SearchEntry;

public class StorageDirItem extends DrawableImage {
    /**
     * Shared by all instances and null until setStorageLabel is called; until then the storage
     * root's name is null.
     */
    private static String storageLabel;

    public static final void setStorageLabel(final String storageLabel) {
        StorageDirItem.storageLabel = storageLabel;
    }

    public StorageDirItem(FileEntry entry, MediaType type) {
        super(entry, type);
    }

    @Override
    public String getName() {
        if (getType() == MediaType.DIR) {
            if (file instanceof SearchEntry) {
                String name = super.getName();
                if (name.equals(FileEntry.SEPARATOR))
                    return "NMI";
                return name + "(NMI)";
            }
            if (file instanceof LocalFile) {
                if (((LocalFile) file).file.equals(Environment.getExternalStorageDirectory()))
                    return storageLabel;
            }
        }
        return super.getName();
    }
}
