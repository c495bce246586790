package org.brilalio.probe;

/**
 * Repairs the bytecode of classes that cannot be woven as they are, before the weavers see it.
 */
public class BytecodeWitch {

    /**
     * No instances; only the static method is used.
     */
    private BytecodeWitch() {
    }

    /**
     * @return the repaired bytecode, or null when the class needs no repair; no class known to the
     *         probe does
     */
    public static byte[] fixBytecode(String className, byte[] classBytes, ClassLoader loader) {
        // Always null, so every class keeps the bytes it was given.
        return null;
    }
}
