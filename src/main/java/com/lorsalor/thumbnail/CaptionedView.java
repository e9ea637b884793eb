/*
 * Contract for thumbnail views that show a file's image with a title and left and right subtitles.
 */
package com.lorsalor.thumbnail;

import com.lorsalor.j.image.MetaFile;

public interface CaptionedView {
    boolean accepts(MetaFile mediaFile);

    void setThumbnailSource(MetaFile mediaFile);

    void setTitle(CharSequence text);

    void setSubtitle(CharSequence text);

    void setSubtitleRight(CharSequence text);
}
