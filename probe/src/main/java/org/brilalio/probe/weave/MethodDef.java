/*
 * Describes one method from its access flags, name and descriptor. The descriptor is split once,
 * at construction, into parameter and return-type descriptors. Annotations and their values are
 * added afterwards through the package-private add methods, which the class and method visitors
 * call while reading bytecode. Equality and the hash combine access flags, name, annotations and
 * descriptor. The parsed parameters and return type are left out because the descriptor already
 * determines them.
 */
package org.brilalio.probe.weave;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.probe.util.Checker;

/**
 * MethodDef is an immutable description of a method read from bytecode using ASM classes.
 */
public class MethodDef {

    private final int access;

    private final String name;

    private final Annotations annotations;

    private final String signature;

    private final boolean isConstructor;

    private final List<String> parameters;

    private final String returnType;

    /**
     * The signature is a JVM method descriptor, e.g. "(ILjava/lang/String;)V" yields parameters
     * ["I", "Ljava/lang/String;"] and return type "V"; name must be non-null because equals and
     * hashCode dereference it.
     */
    public MethodDef(int access, String name, String signature) {
        Checker.checkArgument(null != name);
        this.access = access;
        this.name = name;
        this.signature = signature;
        this.annotations = new Annotations();
        // Only "<init>" counts, so a static initializer "<clinit>" is not treated as a
        // constructor.
        this.isConstructor = "<init>".equals(name);

        Type[] argumentTypes = Type.getArgumentTypes(signature);
        parameters = new ArrayList<String>();
        for (Type argumentType : argumentTypes) {
            parameters.add(argumentType.getDescriptor());
        }
        returnType = Type.getReturnType(signature).getDescriptor();
    }

    void addAnnotation(Type annotation) {
        annotations.addAnnotation(annotation);
    }

    void addAnnotationValue(Type annotation, String name, Object value) {
        annotations.addAnnotationValue(annotation, name, value);
    }

    public String getName() {
        return name;
    }

    public Set<String> getAnnotations() {
        return annotations.getAnnotations();
    }

    public Map<String, Object> getAnnotationValues(String annotation) {
        return annotations.getAnnotationValues(annotation);
    }

    public boolean isPublic() {
        // Each access flag is a single positive low bit, so a nonzero masked value means the flag
        // is set.
        return (access & Opcodes.ACC_PUBLIC) > 0;
    }

    public boolean isProtected() {
        return (access & Opcodes.ACC_PROTECTED) > 0;
    }

    public boolean isPrivate() {
        return (access & Opcodes.ACC_PRIVATE) > 0;
    }

    public boolean isStatic() {
        return (access & Opcodes.ACC_STATIC) > 0;
    }

    public boolean isConstructor() {
        return isConstructor;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getSignatureParameters() {
        return parameters;
    }

    public String getSignatureReturnType() {
        return returnType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MethodDef methodDef = (MethodDef) o;

        if (access != methodDef.access)
            return false;
        if (!name.equals(methodDef.name))
            return false;
        // Annotations take part in equality, so two descriptions of the same method differ if one
        // has recorded annotations the other lacks.
        if (!annotations.equals(methodDef.annotations))
            return false;
        if (signature != null ? !signature.equals(methodDef.signature) : methodDef.signature != null)
            return false;

        return true;
    }

    /**
     * The cache key is the method name followed by its descriptor.
     */
    public String getCacheKey() {
        // Example: name "run" with descriptor "()V" gives "run()V"; access flags and annotations
        // are not part of the key.
        return name + getSignature();
    }

    public boolean isPublicInstanceMethod() {
        // Constructors are excluded even when public, since they are not static yet cannot be
        // called as instance methods.
        return isPublic() && !isStatic() && !isConstructor();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances always hash alike.
        int result = access;
        result = 31 * result + name.hashCode();
        result = 31 * result + annotations.hashCode();
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MethodDef [access=" + access + ", name=" + name + ", annotations=" + annotations + ", signature="
                + signature + "]";
    }
}
