/*
 * Declares a public class with no fields, constructors or methods.
 */
package org.brilalio.dependency.nj.lz4;

public class LZ4JavaSafeFastDecompressor {
}
