package org.brilalio.probe.weave.springmvc;

import java.lang.reflect.Modifier;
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

public class SpringMvcControllerWeaver extends AbstractAsmWeaver {

    /**
     * The '#' is not legal in Java source, so the name cannot clash with a field declared by the
     * controller.
     */
    private static final String NUDGE_SERVLET_REQUEST = "nudge#servletRequest";

    private static final Type SERVLET_REQUEST = Type.getObjectType("javax/servlet/http/HttpServletRequest");

    private static final Type AUTOWIRED_ANNOTATION = Type.getObjectType(
            "org/springframework/beans/factory/annotation/Autowired"
    );

    private static final String REQUEST_MAPPING_ANNOTATION = "org/springframework/web/bind/annotation/RequestMapping";

    private static final String CONTROLLER_ANNOTATION = "org/springframework/stereotype/Controller";

    /**
     * Filled by matches(ClassDef) and read by matches(MethodDef), so the class match must run
     * first. Keys accumulate across classes and are never cleared.
     */
    private Set<String> matchingMethods = new HashSet<java.lang.String>();

    public SpringMvcControllerWeaver() {
        super("SpringMVC", SpringMvc.SPRING_MVC_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        // Only classes annotated with Controller directly are considered. Meta-annotated
        // stereotypes are not seen here.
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
        return matchingMethods.contains(method.getCacheKey());
    }

    private boolean methodMatch(MethodDef method) {
        Set<String> annotations = method.getAnnotations();
        return annotations.contains(REQUEST_MAPPING_ANNOTATION);
    }

    @Override
    public int addClassFieldsSize() {
        return 1;
    }

    @Override
    public void addClassField(ClassDef type, int i, ClassVisitor cv) {
        // Adds a private request field marked Autowired, so that Spring injects the current
        // request into each controller instance.
        FieldVisitor fv = cv.visitField(
                Modifier.PRIVATE,
                NUDGE_SERVLET_REQUEST,
                SERVLET_REQUEST.getDescriptor(),
                SERVLET_REQUEST.getDescriptor(),
                null
        );
        AnnotationVisitor av = fv.visitAnnotation(AUTOWIRED_ANNOTATION.getDescriptor(), true);
        av.visitEnd();
        fv.visitEnd();
    }

    @Override
    public int contextFieldsSize() {
        return 1;
    }

    @Override
    public void contextFieldLoadValue(ClassDef type, MethodDef method, int i, GeneratorAdapter mv, ClassLoader
            classLoader) {
        // Only one context field is declared, so index 0 is the only valid value.
        Checker.checkArgument(0 == i);
        // this.nudge#servletRequest
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // The field is read from the woven class itself. The handler obtains it as method context
        // 0.
        mv.getField(Type.getObjectType(type.getName()), NUDGE_SERVLET_REQUEST, SERVLET_REQUEST);
    }

}
