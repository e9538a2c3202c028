/*
 * Pairs a local target file with the URL its content is fetched from; equals and hashCode look
 * only at the file, so two instances aimed at the same path are equal whatever their URLs.
 */
package org.quarorex.util.files;

import java.io.File;
import java.net.URL;

public class DownloadFile {

    protected File file;
    protected URL url;

    public DownloadFile(File file, URL url) {
        this.file = file;
        this.url = url;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof DownloadFile) {
            DownloadFile dlOther = (DownloadFile) other;
            result = file.equals(dlOther.file);
        }

        return result;
    }

    public File getFile() {
        return file;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Hashing only the file matches equals; calling setFile while the object is in a
        // hash-based collection leaves it under its old hash.
        return file.hashCode();
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

}
