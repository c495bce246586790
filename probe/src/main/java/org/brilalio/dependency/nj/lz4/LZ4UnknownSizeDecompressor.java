/*
 * Declares a deprecated decompression contract with two overloads, the second also taking a
 * maxDestLen argument.
 */
package org.brilalio.dependency.nj.lz4;

@Deprecated
public interface LZ4UnknownSizeDecompressor {

  public int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff);

  public int decompress(byte[] src, int srcOff, int srcLen, byte[] dest, int destOff,
      int maxDestLen);
}
