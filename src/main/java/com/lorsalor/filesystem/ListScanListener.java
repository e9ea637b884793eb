/*
 * Scan listener that is also handed each directory's listed entries with the running task.
 */
package com.lorsalor.filesystem;

import java.util.List;

public interface ListScanListener extends ScanListener {

    public void onEntries(CancelableTask task, FileEntry dir, List<FileEntry> entries);

}
