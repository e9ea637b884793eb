/*
 * A media file whose metadata key is a drawable chosen without decoding the file. getMetaKey tries
 * the icon of a VirtualEntry first, then a drawable class registered for the media type, and falls
 * back to MetaFile's key when neither exists.
 */
package com.lorsalor.j.image;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.VirtualEntry;
import com.lorsalor.image.MediaType;

public class DrawableImage extends MetaFile {
    /**
     * Static and keyed by MediaType ordinal, so registrations apply to every instance and a second
     * registration for a type replaces the first.
     */
    private static final SparseArray<Object> drawableByType = new SparseArray<>();
    private final MediaType type;

    public static void registerDrawable(final MediaType type, final Class<? extends Drawable> drawableType){
        drawableByType.put(type.ordinal(), drawableType);
    }
    public DrawableImage(final FileEntry entry, final MediaType type) {
        super(entry);
        this.type = type;
    }

    @Override
    public MediaType getType() {
        return type;
    }

    @Override
    public Object getMetaKey() {
        Object key = null;
        if(file instanceof VirtualEntry){
            key = ((VirtualEntry)file).getIcon();
        }
        if(key == null){
            key = drawableByType.get(type.ordinal());
        }
        return key == null?super.getMetaKey():key;
    }
}
