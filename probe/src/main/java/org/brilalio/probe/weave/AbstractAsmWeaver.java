/*
 * Runs the ASM-based instrumentation of a whole class file for its subclasses. instrument first
 * calls the beforeInstrument hook, then resolves a ClassDef for the class: from the class loader's
 * resource first, else from the given bytes. It then streams the bytes through a NudgeClassVisitor
 * that is handed this weaver and feeds a NudgeClassWriter. The defaults add no class or context
 * fields, match every method, and push null for context values. The Javassist per-method entry
 * point always throws.
 */
package org.brilalio.probe.weave;

import org.brilalio.dependency.ooa.ClassReader;
import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.ClassWriter;
import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.commons.GeneratorAdapter;
import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * Base class for weavers based on ASM 
 * <p/>
 */
public abstract class AbstractAsmWeaver extends AbstractWeaver implements AsmWeaver {

    private final static Logger log = Logger.getLogger(AbstractAsmWeaver.class.getName());
    
    /**
     * Fixed at construction and returned unchanged by getType and getHandlerClass; the constructor
     * rejects null or empty values for both.
     */
    private final String type;
    private final String handlerClass;
    
    protected AbstractAsmWeaver(String type, String handlerClass) {
        Checker.checkArgument(null!=type && type.length()>0, "type should not be empty or null");
        Checker.checkArgument(null!=handlerClass && handlerClass.length()>0, "type should not be empty or null");
        this.type = type;
        this.handlerClass = handlerClass;
    }
    
    @Override
    public boolean useAsmInstrumentation() {
        return true;
    }
    
    /**
     * Called at the start of instrument, before the bytes are parsed or a ClassDef is resolved;
     * subclasses may override it to inspect the raw class.
     */
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        // no-op
    }

    @Override
    public int addClassFieldsSize() {
        return 0;
    }

    @Override
    public void addClassField(ClassDef type, int index, ClassVisitor visitor) {
        // no-op
    }

    @Override
    public int contextFieldsSize() {
        return 0;
    }
    
    @Override
    public void contextFieldLoadValue(ClassDef type, MethodDef method, int index, GeneratorAdapter visitor, ClassLoader classLoader) {
        // Pushes exactly one null reference whatever the index, so the generated code gets one
        // stack value per context field.
        visitor.visitInsn(Opcodes.ACONST_NULL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public byte[] instrument(byte[] classBytes, String className, ClassLoader classLoader) {
        // A class loader is required here, although the interface allows null for the bootstrap
        // loader, so bootstrap classes are rejected on this path.
        Checker.checkArgument(null!=classLoader);
        beforeInstrument(classBytes, className, classLoader);

        final ClassReader reader = new ClassReader(classBytes);
        
        // fall back to the provided bytes if className can't be mapped to a class available within given classloader,
        // also covers classes with similar name in different classloaders
        ClassDef classDef = null;
        try {
            // A lookup failure is only logged at fine level and leaves classDef null. The class is
            // then read from the supplied bytes, so a same-named class from another loader cannot
            // be picked up.
            classDef = ClassDef.fromClassLoaderResource(className, classLoader); 
        }
        catch (RuntimeException e) {
            log.fine(e, "unable to load class from classloader resource, fallback to using provided bytecode %s", className);
        }

        if (null==classDef) {
            try {
                // If neither source yields a ClassDef, the failure surfaces as an
                // IllegalArgumentException naming the class.
                classDef = ClassDef.fromBytecode(classBytes, classLoader);
            }
            catch (RuntimeException e) {
                throw new IllegalArgumentException("unable to read class from provided bytecode " + className, e);
            }
        }
        
        // The writer recomputes stack map frames and max stack/locals. That is why the reader can
        // skip the input frames, which would be stale after code is inserted.
        final ClassWriter writer = new NudgeClassWriter(classLoader, classDef, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        final ClassVisitor cv = new NudgeClassVisitor(classLoader, classDef, writer, this);
        reader.accept(cv, ClassReader.SKIP_FRAMES);
        
        try {
            // A writer failure returns null rather than the original bytes, so callers must handle
            // a null result.
            return writer.toByteArray();
        } catch (RuntimeException e) {
            log.severe("unable to instrument class with %s, method/class probably too large : %s", getClass().getSimpleName(), className);
            return null;
        }
    }
    
    @Override
    final public boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException {
        // not supported by ASM based weavers
        throw new IllegalStateException("this weaver uses ASM instrumentation");
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader classLoader) {
        return true; // match by default
    }

    @Override
    public String getType() {
        return type;
    }
    
    @Override
    public String getHandlerClass() {
        return handlerClass;
    }
}
