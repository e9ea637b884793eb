package com.lorsalor.filesystem;

import java.io.IOException;

public interface ScanListener {


    /**
     * Reports an IOException raised while scanning dir within task.
     */
    void onError(CancelableTask task, FileEntry dir, IOException ioException);
}
