/*
 * Filesystem kinds, from FAT and NTFS variants to EXTX, LOCAL and FUSE.
 */
package com.lorsalor.filesystem;

/**
 * Known filesystem types.
 */
public enum FileSystemType {
    UNKNOWN,
    FAT12,
    FAT16,
    FAT32,
    EXFAT,
    NTFS,
    EXTX,
    LOCAL,
    MACFS,
    FUSE
}
