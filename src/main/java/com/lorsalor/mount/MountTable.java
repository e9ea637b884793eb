/*
 * Reads /proc/self/mountinfo into entries, indexing every line by mount point and by source, and
 * keeps the entries the filter accepts after passing them through the mapper. A second pass over
 * the kept entries marks primaries and links parents using the unfiltered indexes.
 */
package com.lorsalor.mount;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MountTable {
	public static final EntryMapper<MountEntry> IDENTITY = new EntryMapper<MountEntry>() {
		@Override
		public MountEntry map(MountEntry entry) {
			return entry;
		}		
	};
	public static <T extends MountEntry> List<T> readMounts(
			EntryMapper<T> mapper, PathFilter filter)
			throws IOException {
		List<T> result = new ArrayList<T>();

		HashMap<String, MountEntry> mountMap = new HashMap<String, MountEntry>(
				result.size());
		HashMap<String, MountEntry> sourceMap = new HashMap<String, MountEntry>(
				result.size());
		BufferedReader reader = new BufferedReader(new FileReader(
				"/proc/self/mountinfo"));
		String line;
		while ((line = reader.readLine()) != null) {
			MountEntry entry = MountEntry.parseLine(line);
			mountMap.put(entry.mountPoint, entry);
			sourceMap.put(entry.source, entry);
			if(filter == null || filter.accepts(entry.mountPoint)){
				result.add(mapper.map(entry));
			}			
		}
		reader.close();
		for (MountEntry entry : result) {
			// An entry is primary when no mount anywhere uses this entry's mount point as its
			// source.
			entry.setPrimary(null == sourceMap
					.get(entry.mountPoint));
			String next = entry.source;
			// Follows source-to-mount-point links upward; each step overwrites the parent, so the
			// last one found is kept.
			while (mountMap.containsKey(next)) {
				MountEntry parent = mountMap.get(next);
				entry.setParent(parent);
				next = parent.source;
			}
		}
		return result;
	}
}
