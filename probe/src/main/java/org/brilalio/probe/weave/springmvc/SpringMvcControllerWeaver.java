package org.brilalio.probe.weave.springmvc;

import java.util.HashSet;
import java.util.Set;

import org.brilalio.dependency.ooa.AnnotationVisitor;
import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.FieldVisitor;
import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.dependency.ooa.commons.GeneratorAdapter;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Weaver for classes annotated with the Spring "Controller".
 */
public abstract class SpringMvcControllerWeaver extends AbstractAsmWeaver {
    private static final String NUDGE_SERVLET_REQUEST = "nudge#servletRequest";
    private final Type servletRequest;
    public Boolean servletRequestIsLoadable;

    private static final Type AUTOWIRED_ANNOTATION = Type.getObjectType("org/springframework/beans/factory/annotation/Autowired");
    /**
     * When a method is annotated with this, it matches.
     */
    static final String REQUEST_MAPPING_ANNOTATION = "org/springframework/web/bind/annotation/RequestMapping";
    /**
     * When a class is annotated by this one, it matches
     */
    static final String CONTROLLER_ANNOTATION = "org/springframework/stereotype/Controller";
    /**
     * Extends the HttpServletRequestWrapper of the servlet API that Spring is built on.
     */
    private static final String SPRING_REQUEST_WRAPPER = "org/springframework/web/util/ContentCachingRequestWrapper";
    // For performance reason store the method that have been marked as matching
    // in the Matches(ClassDef,ClassLoader) to avoid costs of the second call
    final Set<String> matchingMethods = new HashSet<String>();

    public SpringMvcControllerWeaver(String id, String springMvcHandler, Type servletRequest, ClassLoader cl) {
        super(id, springMvcHandler);
        this.servletRequest = servletRequest;
        // Any failure to load, including a missing class, yields false rather than an exception.
        // With both servlet APIs on the class path, Spring's own request wrapper tells which one it uses.
        ClassDef springRequest = ClassDef.fromClassLoaderResource(SPRING_REQUEST_WRAPPER, cl);
        this.servletRequestIsLoadable = canLoadClass(cl, servletRequest) && (null == springRequest
                || springRequest.getSuperName().equals(servletRequest.getInternalName() + "Wrapper"));
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        // Only classes carrying Controller are considered; a RequestMapping on the class alone
        // does not match.
        if (!def.getAnnotations().contains(CONTROLLER_ANNOTATION)) {
            return false;
        }
        boolean hasMethodMatch = false;
        for (MethodDef md : def.getMethods()) {
            boolean match = methodMatch(md);
            if (match) {
                matchingMethods.add(md.getCacheKey());
                hasMethodMatch = true;
            }
        }
        return hasMethodMatch;
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // Relies on the cache key computed for the same method during the class match.
        return matchingMethods.contains(method.getCacheKey());
    }

    boolean methodMatch(MethodDef method) {
        Set<String> annotations = method.getAnnotations();
        return annotations.contains(REQUEST_MAPPING_ANNOTATION);
    }

    protected boolean canLoadClass(ClassLoader cl, Type classType) {
        boolean isLoadable = false;
        try {
            isLoadable = cl.loadClass(classType.getClassName()) != null;
        } catch (Exception e) {
            isLoadable = false;
        }
        return isLoadable;

    }


    @Override
    public int addClassFieldsSize() {
        return 1;
    }

    @Override
    public void addClassField(ClassDef type, int index, ClassVisitor classVisitor) {
        // The field type and signature both use the request descriptor; Autowired, visible at run
        // time, lets Spring inject the request into the woven controller.
        FieldVisitor fv = classVisitor.visitField(Opcodes.ACC_PRIVATE, NUDGE_SERVLET_REQUEST,
                servletRequest.getDescriptor(), servletRequest.getDescriptor(), null);
        AnnotationVisitor av = fv.visitAnnotation(AUTOWIRED_ANNOTATION.getDescriptor(), true);
        av.visitEnd();
        fv.visitEnd();
    }

    @Override
    public int contextFieldsSize() {
        return 1;
    }

    @Override
    public void contextFieldLoadValue(ClassDef type, MethodDef method,
                                      int index, GeneratorAdapter adapter,
                                      ClassLoader classLoader) {
        // Only one context field exists, matching contextFieldsSize.
        Checker.checkArgument(index == 0);
        //this + field
        adapter.visitVarInsn(Opcodes.ALOAD, 0);
        adapter.getField(Type.getObjectType(type.getName()), NUDGE_SERVLET_REQUEST, servletRequest);
    }


}
