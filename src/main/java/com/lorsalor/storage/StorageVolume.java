/*
 * Wraps a mount table entry as a storage volume and holds the path prefixes and patterns used when
 * scanning mounts, plus a flags value that equality also compares.
 */
package com.lorsalor.storage;

import com.lorsalor.mount.EntryMapper;
import com.lorsalor.mount.MountEntry;

import java.util.regex.Pattern;

public class StorageVolume extends MountEntry
{

    /**
     * Passed to MountTable.readMounts to turn each entry into a StorageVolume.
     */
    public static final EntryMapper<StorageVolume> CREATOR = new EntryMapper<StorageVolume>()
    {
        @Override
        public StorageVolume map(final MountEntry entry)
        {
            return new StorageVolume(entry);
        }
    };
    public static final String[] LEGACY_PATHS = {"/storage/", "/Removable/", "/mnt/external_sd"};
    public static final String[] MEDIA_PATHS = {"/storage/", "/mnt/media_rw/", "/Removable/",
            "/mnt/external_sd"};
    public static final Pattern UUID_PATTERN = Pattern.compile("^[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}$");
    private static final Pattern SERIAL_PATTERN = Pattern.compile("^[A-Fa-f0-9]{16}$");

    protected int flags = 0;

    public StorageVolume(final MountEntry entry)
    {
        super(entry);
    }

    public boolean isEmulated()
    {
        // Prefix match, e.g. /storage/emulated/0 and /storage/self/primary both count as emulated.
        return mountPoint.startsWith("/storage/emulated") ||
               mountPoint.startsWith("/storage/self");
    }

    @Override
    public boolean equals(final Object o)
    {
        // Besides the MountEntry checks, the other volume must carry the same flags.
        return super.equals(o) && o instanceof StorageVolume && flags == ((StorageVolume) o).flags;
    }

}
