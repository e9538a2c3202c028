/*
 * Reports whether the wrapped file currently exists on disk, as a CheckRunnable check.
 */
package org.quarorex.util;

import java.io.File;

public class CheckFileExistence implements CheckRunnable {
    private File file;

    public CheckFileExistence(File file) {
        this.file = file;
    }

    public boolean getResult() {
        return file.exists();
    }
}
