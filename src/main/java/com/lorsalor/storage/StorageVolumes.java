/*
 * Lists mounted media volumes and folds paired mounts into one entry: a /storage/ volume whose
 * file name matches a /mnt/media_rw/ volume gets that volume as its parent, and the /mnt/media_rw/
 * entry is removed from the list.
 */
package com.lorsalor.storage;

import com.lorsalor.mount.MountTable;
import com.lorsalor.mount.PrefixFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageVolumes
{
    public static List<StorageVolume> listVolumes() throws IOException
    {
        final List<StorageVolume> volumes =
                MountTable.readMounts(StorageVolume.CREATOR, new PrefixFilter(StorageVolume
                        .MEDIA_PATHS));
        return mergeDuplicates(volumes);
    }

    /**
     * Edits the given list in place and returns it; entries that are not primary, or are emulated,
     * are removed first.
     */
    public static <T extends StorageVolume> List<T> mergeDuplicates(final List<T> list)
    {
        final Map<String, T> mediaVolumes = new HashMap<String, T>(3);
        final List<T> legacyVolumes = new ArrayList<T>(3);
        // Walks backwards so that remove(i) only shifts entries already visited.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            final T volume = list.get(i);
            if (!volume.isPrimary() || volume.isEmulated())
            {
                list.remove(i);
            }
            else
            {
                if (volume.mountPoint.startsWith("/mnt/media_rw/"))
                {
                    // If two /mnt/media_rw/ volumes share a file name, the one earlier in the list
                    // is put last and wins.
                    mediaVolumes.put(volume.getFile().getName(), volume);
                }
                else if (volume.mountPoint.startsWith("/storage/"))
                {
                    legacyVolumes.add(volume);
                }
            }
        }

        for (final T legacyVolume : legacyVolumes)
        {
            final T mediaVolume = mediaVolumes.get(legacyVolume.getFile().getName());
            if (mediaVolume != null)
            {
                legacyVolume.setParent(mediaVolume);
                // Removal goes by equals, which for StorageVolume includes flags.
                list.remove(mediaVolume);
            }
        }
        return list;
    }
}
