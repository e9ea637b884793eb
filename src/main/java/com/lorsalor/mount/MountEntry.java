package com.lorsalor.mount;

import com.lorsalor.filesystem.FileSystemType;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A record for a single mount, parsed from /proc/self/mountinfo.
 * 
 */
public class MountEntry implements Serializable {
	private static final HashMap<String, FileSystemType> fsTypes = new HashMap<String, FileSystemType>();
	static {
		// Keys are file system type names as they appear in mountinfo. Any other name becomes
		// UNKNOWN.
		fsTypes.put("vfat", FileSystemType.FAT32);
		fsTypes.put("exfat", FileSystemType.EXFAT);
		fsTypes.put("texfat", FileSystemType.EXFAT);
		fsTypes.put("ntfs", FileSystemType.NTFS);
		fsTypes.put("tntfs", FileSystemType.NTFS);
		fsTypes.put("fuse", FileSystemType.FUSE);
		fsTypes.put("*LOCAL*", FileSystemType.LOCAL);
	}
	/** e.g. /dev/block/vold/179:53 */
	public final String source;
	/** This is what it is mounted to. e.g. /storage/XXXX-XXXX */
	public final String mountPoint;
	/** Mount flags that may affect this. */
	public final String options;
	/** File system type, e.g. FAT32, EXFAT or NTFS */
	private final FileSystemType fsType;
	/** Major:Minor device numbers that form /dev/blockdev numbers */
	public final String[] devNumbers;
	private long timestamp = 0l;
	private MountEntry parent;
	private boolean primary;
	private File file;

	/**
	 * Copies only the parsed fields. The parent, the primary flag and the cached File start unset.
	 */
	protected MountEntry(MountEntry entry) {
		this.source = entry.source;
		this.mountPoint = entry.mountPoint;
		this.options = entry.options;
		this.fsType = entry.fsType;
		this.devNumbers = entry.devNumbers;
	}

	public MountEntry(String source, String mountPoint, String fsType,
			String options, String[] devNumbers) {
		this.source = source;
		this.mountPoint = mountPoint;
		FileSystemType type = fsTypes.get(fsType);
		if (type == null) {
			type = FileSystemType.UNKNOWN;
		}
		this.fsType = type;
		this.options = options;
		this.devNumbers = devNumbers;
	}

	/**
	 * Parse a single line from /proc/self/mountinfo
	 */
	static MountEntry parseLine(String line) {
		// mountinfo escapes spaces inside fields, so splitting on a single space keeps the fields
		// intact.
		String[] records = line.split(" ");
		// Optional fields start at index 6 and end at the "-" separator
		int offset = 6;
		// offset+1 - file system type
		// offset+2 - mount source
		for (; offset < records.length; offset++) {
			// If a line has no "-" separator, the reads below throw
			// ArrayIndexOutOfBoundsException.
			if ("-".equals(records[offset])) {
				break;
			}
		}
		// The third field is major:minor.
		final String[] devNumbers = records[2].split(":");
		// Arguments run left to right, so offset+2 (the source) is read before ++offset moves to
		// the file system type.
		return new MountEntry(records[offset + 2], records[4], records[++offset],
				records[5], devNumbers);
	}

	public void setParent(MountEntry parent) {
		this.parent = parent;
	}

	public boolean isPrimary() {
		return this.primary;
	}

	protected void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public File getFile() {
		if (file == null) {
			file = new File(mountPoint);
		}
		return file;
	}

	/**
	 * Equality and hash use only the mount point, so two entries for the same mount point are
	 * equal whatever their source.
	 */
	@Override
	public int hashCode() {
		return mountPoint.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof MountEntry) {
			MountEntry other = ((MountEntry) obj);
			result = mountPoint.equals(other.mountPoint);
		}
		return result;
	}

	@Override
	public String toString() {
		return mountPoint + "<-" + source;
	}
}
