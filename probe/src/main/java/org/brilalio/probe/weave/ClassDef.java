package org.brilalio.probe.weave;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.dependency.ooa.AnnotationVisitor;
import org.brilalio.dependency.ooa.ClassReader;
import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.MethodVisitor;
import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * ClassDef is immutable wrapper for a Java class. It's built from bytecode, so the class does not need to be loaded.
 * <p/>
 * ClassDef instances read through ClassDef#fromClassLoaderResource are cached.
 */
public class ClassDef {

    /** The default null class definition (cache entry) to be used when the resource lookup failed. */
    private static final ClassDef NULL_CACHE_ENTRY = new ClassDef();

    /**
     * Keys are "<classloader hashCode>|<internal name>"; weak keys let unreferenced entries be
     * collected, so a class may be read again later.
     */
    private static final Map<String, ClassDef> knownClassDefs = new WeakHashMap<String, ClassDef>(10000);

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    /** The current class internal name with /'s as separator */
    private String name;

    /** the base class */
    private String superName;

    private final List<String> interfaces = new ArrayList<String>();

    /** all the superclasses in the hierarchy */
    private final Set<String> allSuperNames = new HashSet<String>();

    /** all the interfaces in the hierarchy */
    private final Set<String> allInterfaces = new HashSet<String>();

    private final Annotations annotations = new Annotations();

    private final List<MethodDef> methods = new ArrayList<MethodDef>();

    /** The classloader to be used to load the superclasses/interfaces of this class */
    private final ClassLoader classLoader;

    private boolean isInterface;

    private boolean isEnum;

    private boolean isAnnotation;

    private boolean atLeastJava5;

    private boolean isJdkProxy;

    private ClassDef(byte[] classBytes, ClassLoader cl) {
        this.classLoader = cl;
        try {
            readClass(classBytes);
        } catch (RuntimeException e) {
            // The version is read only for the message, so a short array fails inside readVersion
            // instead.
            throw new IllegalArgumentException("unable to read class from bytecode, bytecode version = "
                    + readVersion(classBytes), e);
        }
    }

    private ClassDef() {
        // Only used to create the NULL_CACHE_ENTRY instance.
        classLoader = null;
    }

    public static ClassDef fromBytecode(byte[] classBytes, ClassLoader cl) {
        return new ClassDef(classBytes, cl);
    }

    /**
     * Get a class definition from the specified classloader resource.
     *
     * @param cl the classloader from which the resource should be loaded. If null, the system classloader is used.
     * @return the ClassDef instance (maybe from the cache) or {@code null} if no such resource exists for that
     *         classloader.
     */
    public static ClassDef fromClassLoaderResource(String className, ClassLoader cl) {
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }

        // we must use the classloader in order to make sure that we take
        // the correct class file with the same name that is used according
        // to classpath throughout the application

        String cacheKey = String.format("%s|%s", cl.hashCode(), className);
        // A cache hit returns the shared instance, so callers see the same mutable lists and sets.
        ClassDef classDef = knownClassDefs.get(cacheKey);
        if (null != classDef) {
            // Identity comparison against the sentinel separates a remembered failed lookup from a
            // real definition.
            if (NULL_CACHE_ENTRY == classDef) {
                return null; // don't bother loading it from the classloader since it failed earlier
            } else {
                return classDef;
            }
        }

        // reach here if the class is not in the cache yet
        InputStream classStream = cl.getResourceAsStream(className + ".class");
        if (null == classStream) {
            // remember the failed lookup
            knownClassDefs.put(cacheKey, NULL_CACHE_ENTRY);
            return null;
        }
        byte[] classBytes;
        try {
            classBytes = IOUtils.toByteArray(classStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(classStream);
        }
        // Reads bytes 0 to 3 directly, so a resource shorter than four bytes throws
        // ArrayIndexOutOfBoundsException here.
        if (!hasJavaMagicNumber(classBytes)) {
            log.warning("invalid bytecode from classloader resource for class : %s", className);
            return null;
        }
        // The constructor reads the whole hierarchy, which recursively fills the cache for every
        // supertype before this entry is stored.
        classDef = fromBytecode(classBytes, cl);
        knownClassDefs.put(cacheKey, classDef);
        return classDef;
    }

    private static boolean hasJavaMagicNumber(byte[] classBytes) {
        // Every class file starts with the bytes CA FE BA BE.
        return (classBytes[0] == (byte) 0xCA) && (classBytes[1] == (byte) 0xFE) && (classBytes[2] == (byte) 0xBA)
                && (classBytes[3] == (byte) 0xBE);
    }

    /**
     * Read the major version number in bytecode.
     */
    private static short readVersion(byte[] classBytes) {
        // Bytes 6 and 7 hold the big-endian major version, e.g. 0x00 0x34 gives 52.
        return (short) ((classBytes[6] & 0xFF) << 8 | classBytes[7] & 0xFF);
    }

    private void readClass(byte[] classBytes) {
        // Rejects null and empty input before ASM sees it.
        Checker.checkArgument(null != classBytes && classBytes.length > 0);
        ClassReader reader = new ClassReader(classBytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {

            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                    String[] interfaces) {
                ClassDef.this.name = name;
                ClassDef.this.superName = superName;
                // ASM supplies an empty array when there are no interfaces, so addAll always gets
                // a list.
                ClassDef.this.interfaces.addAll(Arrays.asList(interfaces));
                ClassDef.this.isInterface = (access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE;
                ClassDef.this.isEnum = (access & Opcodes.ACC_ENUM) == Opcodes.ACC_ENUM;
                ClassDef.this.isAnnotation = (access & Opcodes.ACC_ANNOTATION) == Opcodes.ACC_ANNOTATION;
                // the lower 16 bits hold the major version
                ClassDef.this.atLeastJava5 = (version != 196653) && (version >= 49);
                // Assumes superName is non-null; only java/lang/Object has no superclass, and
                // Object is not final.
                ClassDef.this.isJdkProxy = (access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL
                        && superName.equals("java/lang/reflect/Proxy");
            }

            @Override
            public AnnotationVisitor visitAnnotation(final String annotationName, boolean visible) {
                final Type annotationType = Type.getType(annotationName);
                annotations.addAnnotation(annotationType);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        annotations.addAnnotationValue(annotationType, name, value);
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Synthetic members are left out of methods, so getMethods never lists them.
                if ((access & Opcodes.ACC_SYNTHETIC) > 0) {
                    return null; // we ignore compiler-generated synthetic methods
                }
                final MethodDef md = new MethodDef(access, name, desc);
                methods.add(md);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String name, boolean visible) {
                        md.addAnnotation(Type.getType(name));
                        return super.visitAnnotation(name, visible);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        // Runs after visiting so that superName and interfaces are already filled.
        loadHierarchy();
    }

    /** Gets the JVM internal name of a class given the class object. */
    public static String getJvmClassName(Class<?> type) {
        // The binary name already separates a nested class from its outer class with '$', e.g.
        // "OuterClass$InnerClass" at any depth, and names anonymous and local classes too.
        return type.getName().replace('.', '/');
    }

    /**
     * Get a class definition from a specified class. If the definition exists in the cache, it will be returned,
     * else the class bytecode will be read.
     *
     * @param type , a non-null instance.
     * @return a ClassDef instance, or {@code null} if the class resource could not be read
     */
    public static ClassDef fromClass(Class<?> type) {
        // A null loader (bootstrap classes) falls back to the system loader in
        // fromClassLoaderResource.
        return fromClassLoaderResource(getJvmClassName(type), type.getClassLoader());
    }

    public boolean isInterface() {
        return isInterface;
    }

    public boolean isAnnotation() {
        return isAnnotation;
    }

    public boolean isEnum() {
        return isEnum;
    }

    /** @return the class' name (in JVM binary format internal name) */
    public String getName() {
        return name;
    }

    public String getSuperName() {
        return superName;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public Set<String> getAllSuperNames() {
        return allSuperNames;
    }

    public Set<String> getAllInterfaces() {
        return allInterfaces;
    }

    public Set<String> getAnnotations() {
        return annotations.getAnnotations();
    }

    public Map<String, Object> getAnnotationValues(String annotation) {
        return annotations.getAnnotationValues(annotation);
    }

    public List<MethodDef> getMethods() {
        return methods;
    }

    /** @return whether or not this class has compiled code targeted for Java 1.5 or above */
    public boolean isAtLeastJava5() {
        return atLeastJava5;
    }

    /** @return whether or not this class is a JDK proxy for another class */
    public boolean isJdkProxy() {
        return isJdkProxy;
    }

    @Override
    public String toString() {
        return "ClassDef [name=" + name + ", superName=" + superName + ", interfaces=" + interfaces + ", annotations="
                + annotations + ", methods=" + methods + "]";
    }

    /**
     * We need to load all the superClasses and interfaces in order to handle inheritance.
     */
    private void loadHierarchy() {
        Stack<String> stack = new Stack<String>();
        // Object is never put on the stack, so it never appears in allSuperNames.
        if (null != superName && !"java/lang/Object".equals(superName)) {
            stack.add(superName);
        }
        stack.addAll(interfaces);

        while (!stack.isEmpty()) {
            String itemName = stack.pop();
            // Each supertype's own ClassDef already holds its full hierarchy, so a superclass's
            // sets are merged rather than walked again.
            ClassDef item = fromClassLoaderResource(itemName, classLoader);
            if (null == item) {
                // Unloadable supertypes are skipped and their ancestors are left out of the sets.
                log.fine("Superclass could not be loaded: " + itemName);
                continue;
            }
            if (item.isInterface()) {
                allInterfaces.add(item.getName());
                // A superinterface's ancestors are pushed rather than merged, so each one is
                // looked up, usually from the cache.
                stack.addAll(item.getAllInterfaces());
            } else {
                allSuperNames.add(item.getName());
                allSuperNames.addAll(item.getAllSuperNames());
                allInterfaces.addAll(item.getAllInterfaces());
            }
        }
    }
}
