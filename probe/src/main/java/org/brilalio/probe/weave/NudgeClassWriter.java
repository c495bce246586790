package org.brilalio.probe.weave;

import org.brilalio.dependency.ooa.ClassWriter;

/**
 * A ClassWriter that finds the common super class of two types from the class files of the woven
 * class's loader, never loading a class: loading one while it is being transformed would define it
 * in the wrong loader or fail.
 */
public class NudgeClassWriter extends ClassWriter {

    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader classLoader;
    private final ClassDef classDef;

    public NudgeClassWriter(ClassLoader classLoader, ClassDef classDef, int flags) {
        super(flags);
        this.classLoader = classLoader;
        this.classDef = classDef;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        ClassDef def1 = lookup(type1);
        ClassDef def2 = lookup(type2);
        // an unknown type or an interface has no better common super class than Object
        if (null == def1 || null == def2 || def1.isInterface() || def2.isInterface()) {
            return OBJECT;
        }
        if (def2.getAllSuperNames().contains(type1)) {
            return type1;
        }
        for (ClassDef def = def1; null != def && null != def.getSuperName(); def = lookup(def.getSuperName())) {
            if (def.getSuperName().equals(type2) || def2.getAllSuperNames().contains(def.getSuperName())) {
                return def.getSuperName();
            }
        }
        return OBJECT;
    }

    private ClassDef lookup(String type) {
        if (type.equals(classDef.getName())) {
            return classDef;
        }
        return ClassDef.fromClassLoaderResource(type, classLoader);
    }
}
