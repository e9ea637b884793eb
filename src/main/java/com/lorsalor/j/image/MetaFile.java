/*
 * Wraps a FileEntry and passes name, length and timestamp through to it. Equality needs both the
 * fingerprint and the name to match, hashCode uses the fingerprint alone, and natural ordering is
 * by name. copy and clone use Object.clone, so copies share the same FileEntry.
 */
package com.lorsalor.j.image;

import com.lorsalor.filesystem.FileEntry;
import com.lorsalor.image.MediaItem;
import com.lorsalor.image.MediaType;

import java.io.IOException;

/**
 * A file entry together with its media metadata.
 *
 */
public abstract class MetaFile implements MediaItem, Cloneable, Comparable {
  public interface Remover {
    public void remove(MetaFile meta);
  }

  public FileEntry file;

  @Override
  public Object clone() {
    return copy();
  }

  public MetaFile(FileEntry file) {
        this.file = file;
  }

  @Override
  public String getName() {
        return file.getName();
  }

  @Override
  public long getLength() {
        return file.getLength();
  }

  @Override
  public long getTimestamp() {
        return file.getLastModified();
  }

  @Override
  public long getFingerprint() {
        // equals and hashCode depend on it.
        return file.getFingerprint();
  }

  @Override
  public int compareTo(Object o) {
        return compareName((MetaFile) o);
  }

  /**
   * The file is deleted first; if delete throws IOException, the remover is never told.
   */
  public void accept(final Remover remover) throws IOException {
        file.delete();
    remover.remove(this);
  }

  public MetaFile getParentDir() {
        return new DrawableImage(file.getParent(), MediaType.DIR);
  }

  public Object getMetaKey() {
    return null;
  }

  public int compareName(MetaFile obj) {
    return getName().compareTo(obj.getName());
  }

  @Override
  public boolean equals(Object obj) {
        return obj == this || (obj instanceof MetaFile && getFingerprint() == ((MetaFile) obj).getFingerprint()
                && getName().equals(((MetaFile) obj).getName()));
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits of the fingerprint, which stays consistent with equals because
    // equal objects share a fingerprint.
    return (int)getFingerprint();
  }

  public MetaFile copy() {
    MetaFile result = null;
    try {
      result = (MetaFile)super.clone();
    } catch (final CloneNotSupportedException e) {}
    return result;
  }

  @Override
  public String toString() {
        return file.getName();
  }

}
