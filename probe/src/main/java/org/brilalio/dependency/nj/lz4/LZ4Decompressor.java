/*
 * Declares a deprecated contract that decompresses bytes from one array range into another.
 */
package org.brilalio.dependency.nj.lz4;

@Deprecated
public interface LZ4Decompressor {

  int decompress(byte[] src, int srcOff, byte[] dest, int destOff, int destLen);

}
