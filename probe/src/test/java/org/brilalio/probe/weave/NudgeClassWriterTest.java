/*
 * Checks that NudgeClassWriter.getCommonSuperClass returns the nearest shared superclass of two
 * internal class names, and java/lang/Object when one side is an interface or an unknown class.
 */
package org.brilalio.probe.weave;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.brilalio.dependency.oaci.IOUtils;
import org.junit.Test;

public class NudgeClassWriterTest {

    private static NudgeClassWriter writerFor(Class<?> type) throws Exception {
        // The simple name resolves relative to the class's own package, so this finds the bytecode
        // only for top-level classes.
        InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class");
        ClassDef def = ClassDef.fromBytecode(IOUtils.toByteArray(in), type.getClassLoader());
        in.close();
        return new NudgeClassWriter(type.getClassLoader(), def, 0);
    }

    @Test
    public void commonSuperClassComesFromTheClassFiles() throws Exception {
        NudgeClassWriter writer = writerFor(NudgeClassWriterTest.class);
        assertEquals("java/util/AbstractList", writer.getCommonSuperClass("java/util/ArrayList", "java/util/LinkedList"));
        assertEquals("java/util/AbstractList", writer.getCommonSuperClass("java/util/AbstractList", "java/util/ArrayList"));
        assertEquals("java/lang/Number", writer.getCommonSuperClass("java/lang/Integer", "java/lang/Long"));
        // An interface paired with a class yields Object.
        assertEquals("java/lang/Object", writer.getCommonSuperClass("java/util/List", "java/util/ArrayList"));
        // An unknown name yields Object rather than an exception.
        assertEquals("java/lang/Object", writer.getCommonSuperClass("no/Such", "java/util/ArrayList"));
    }
}
