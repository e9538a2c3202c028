/*
 * A BufferedInputStream with the default buffer that also carries a size estimate supplied by the
 * caller; reads never check or enforce it.
 */
package org.quarorex.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class SizedBufferedInputStream extends BufferedInputStream
{
    private int estimatedBytes;
    
    public SizedBufferedInputStream(InputStream is, int estimatedBytes)
    {
        super(is);
        this.estimatedBytes = estimatedBytes;
    }

    public int getEstimatedBytes()
    {
        return estimatedBytes;
    }
}
