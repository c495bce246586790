package org.brilalio.probe.collector;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Object that can be written to an OutputStream.
 */
public interface WriteData
{
    void writeTo(OutputStream out) throws IOException;

    String getContentType();

    /**
     * Byte count of what writeTo emits.
     */
    long getContentLength();
}
