/*
 * Checks that merging volumes read from mount lines keeps one entry per flash drive, named by its
 * /storage path. Each volume is parsed from a made-up mount line and mapped as the app does. The
 * merged list's files are then compared, in order, with the expected paths.
 */
package com.lorsalor.mount;

import static org.junit.Assert.assertEquals;

import com.lorsalor.storage.StorageVolume;
import com.lorsalor.storage.StorageVolumes;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flash drives from the mount table: each is listed once, by its /storage mount, whether its
 * /mnt/media_rw twin is a mount of its own (FUSE) or the source of the /storage one (sdcardfs).
 */
public class FlashVolumesTest {
    /**
     * Builds the volume from a line in mountinfo layout (ids, device, root, mount point, options,
     * then fs type and source after the dash), so the parser and mapper both run; primary is set
     * afterwards.
     */
    private static StorageVolume volume(String mountPoint, String type, String source, boolean primary) {
        final StorageVolume volume = StorageVolume.CREATOR.map(
                MountEntry.parseLine("40 20 8:1 / " + mountPoint + " rw,nosuid - " + type + " " + source + " rw"));
        volume.setPrimary(primary);
        return volume;
    }

    @Test
    public void eachFlashDriveIsListedOnceByItsStorageMount() {
        // Drive 1A2B has separate vfat and fuse mounts, drive 5E6F's /storage mount names its
        // /mnt/media_rw path as source, and /storage/emulated must not appear in the result.
        final List<StorageVolume> volumes = new ArrayList<>(Arrays.asList(
                volume("/mnt/media_rw/1A2B-3C4D", "vfat", "/dev/block/vold/public:8,1", true),
                volume("/storage/1A2B-3C4D", "fuse", "/dev/fuse", true),
                volume("/storage/emulated", "fuse", "/dev/fuse", true),
                volume("/mnt/media_rw/5E6F-7A8B", "vfat", "/dev/block/vold/public:8,17", false),
                volume("/storage/5E6F-7A8B", "sdcardfs", "/mnt/media_rw/5E6F-7A8B", true)));
        final List<File> files = new ArrayList<>();
        for (StorageVolume volume : StorageVolumes.mergeDuplicates(volumes)) {
            files.add(volume.getFile());
        }
        assertEquals(Arrays.asList(new File("/storage/1A2B-3C4D"), new File("/storage/5E6F-7A8B")), files);
    }
}
