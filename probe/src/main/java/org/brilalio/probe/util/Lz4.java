/*
 * Wraps output streams in LZ4 block compression with a streaming 32-bit XXHash checksum. The
 * compressor and checksum come from the fastest pure-Java factory instances. They are built once
 * in the static initializer and passed to every stream compressOutputStream creates.
 */
package org.brilalio.probe.util;

import java.io.OutputStream;
import java.util.zip.Checksum;

import org.brilalio.dependency.nj.lz4.LZ4BlockOutputStream;
import org.brilalio.dependency.nj.lz4.LZ4Compressor;
import org.brilalio.dependency.nj.lz4.LZ4Factory;
import org.brilalio.dependency.nj.xxhash.XXHashFactory;

/**
 * Utility class to instantiate Output Stream based on Lz4.
 */
public class Lz4 {

    public static final String LZ4_FILE_EXTENSION = "lz4";
    public static String LZ4_MIME_TYPE = "application/x-lz4-compressed";

    private final static int LZ4_SEED = 0x9747b28c;
    /**
     * Block size given to each stream: 64 * 1024 = 65536 bytes.
     */
    private final static int LZ4_BLOCK_SIZE = 64 * 1024;

    private final static LZ4Compressor lz4Compressor;
    private final static Checksum checksum;

    static {
        final LZ4Factory lz4Factory = LZ4Factory.fastestJavaInstance();
        lz4Compressor = lz4Factory.fastCompressor();
        checksum = XXHashFactory.fastestJavaInstance().newStreamingHash32(LZ4_SEED).asChecksum();
    }

    private Lz4(){}

    /**
     * @param output stream receiving the compressed data
     * @return Lz4 output stream wrapper
     */
    public static OutputStream compressOutputStream(OutputStream output) {
        // The last argument is LZ4BlockOutputStream's syncFlush flag, here turned off.
        return new LZ4BlockOutputStream(output, LZ4_BLOCK_SIZE, lz4Compressor, checksum, false);
    }
}
