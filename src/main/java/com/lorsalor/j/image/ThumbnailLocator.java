/*
 * Finds a thumbnail file stored beside a media file. Its name must be the media file's name
 * without extension, then any text, then an image extension, matched without regard to case.
 * findThumbnail tries each entry of thumbnailDirs in order and stops at the first match.
 * getVersionFromName separately turns a "^V" suffix into a sortable number.
 */
package com.lorsalor.j.image;

import android.graphics.Bitmap;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.filesystem.FilePaths;
import com.lorsalor.image.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThumbnailLocator {

    private static final String thumbnailPattern;
    private static final ArrayList<Object> thumbnailDirs = new ArrayList<>(4);
    static {
        // Entries may be "." for the file's own parent, a FileEntry for a fixed directory, or a
        // String resolved against the parent; only ".thumbnails" is added here.
        thumbnailDirs.add(".thumbnails");
        final ArrayList<String> thumbExtensions = new ArrayList<>(4);
        for(Bitmap.CompressFormat format : Bitmap.CompressFormat.values()){
            thumbExtensions.add(format.name());
        }
        thumbExtensions.add("JPG");
        // Builds ".*\.(A|B|...)$" from the CompressFormat enum names plus JPG. The ".*" lets any
        // text follow the base name.
        final StringBuilder builder = new StringBuilder(".*\\.(");
        String separator = "";
        for(String thumbExtension : thumbExtensions){
            builder.append(separator);
            separator = "|";
            builder.append(thumbExtension);
        }
        builder.append(")$");
        thumbnailPattern = builder.toString();
    }

    /**
     * Names ending with "^V.EXT" carry a version V in base 36.
     * The version is multiplied by 1000 so that later versions sort last.
     * i.e. "IMG_1.JPG^1.JPG" has version 1000 "IMG_1.JPG^2.JPG" has version 2000
     * @param name file name
     * @return version for making later versions sort last (0 if no version)
     */
    public static int getVersionFromName(final String name){
        int version = 0;
        final int carrotIndex = name.lastIndexOf('^');
        // An index above 0 ignores a leading '^', and the '^' must come before the last '.'. For
        // example "A^z.JPG" parses "z" in base 36 as 35 and returns 35000, while "A^.JPG" fails to
        // parse and returns 0.
        if(carrotIndex >0){
            final int extIndex = name.lastIndexOf('.');
            if(carrotIndex < extIndex){
                try{
                    version = Integer.parseInt(name.substring(carrotIndex+1, extIndex), 36)*1000;
                } catch(final NumberFormatException ignored){
                    //Not a versioned name
                }
            }
        }
        return version;
    }

    public static FileEntry findThumbnail(final FileEntry fileEntry) throws IOException {
        FileEntry thumbnail = null;
        final String nameWithoutExt = MediaUtils.stripExtension(fileEntry.getName());
        if(nameWithoutExt != null) {
            // The name is quoted so its characters match literally, and (?i) makes the whole match
            // case-insensitive. One matcher is built per call and reset for each child.
            final Matcher matcher = Pattern.compile("(?i)^" + Pattern.quote(nameWithoutExt) + thumbnailPattern).matcher("");
            for (int i = 0; i < thumbnailDirs.size() && thumbnail == null; ++i) {
                final Object entry = thumbnailDirs.get(i);
                if (entry == ".") {
                    thumbnail = findMatchingChild(matcher, fileEntry.getParent());
                } else if(entry instanceof FileEntry) {
                    thumbnail = findMatchingChild(matcher, (FileEntry)entry);
                } else if(entry instanceof String){
                    final FileEntry thumbDir = FilePaths.findEntry(fileEntry.getParent(), (String)entry);
                    if(thumbDir != null){
                        thumbnail = findMatchingChild(matcher, thumbDir);
                    }
                }
            }
        }
        return thumbnail;
    }
    private static FileEntry findMatchingChild(final Matcher matcher, final FileEntry directory) throws IOException {
        // A missing path or a non-directory yields null. Otherwise the first non-directory child
        // in list order whose name matches is returned.
        if (directory.exists() && directory.isDirectory()) {
            for (FileEntry child : directory.list()) {
                if (!child.isDirectory() && matcher.reset(child.getName()).matches()) {
                    return child;
                }
            }
        }
        return null;
    }
}
