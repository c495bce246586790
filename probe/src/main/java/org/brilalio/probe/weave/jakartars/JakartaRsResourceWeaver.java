/*
 * Decides which methods are JAX-RS resource methods and supplies the values recorded for each
 * call. A method is RESOURCE_CONTENT if one of its annotations is itself annotated with
 * HttpMethod. It is SUB_RESOURCE if it carries Path and returns a class with any matching method;
 * each result is memoized in methodMatches. A class matches as soon as one of its methods does.
 * Woven classes get one added UriInfo field annotated with Context, and each woven method gets
 * four context values by index: the class Path value, the method Path value, that field, and the
 * MatchType constant.
 */
package org.brilalio.probe.weave.jakartars;

import java.util.HashMap;
import java.util.Map;

import org.brilalio.dependency.ooa.AnnotationVisitor;
import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.FieldVisitor;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.dependency.ooa.commons.GeneratorAdapter;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JakartaRsResourceWeaver extends AbstractAsmWeaver {

    private static final String ANNOTATION_PATH = "jakarta/ws/rs/Path";
    private static final String ANNOTATION_HTTP_METHOD = "jakarta/ws/rs/HttpMethod";
    /**
     * Name of the field added by addClassField and read back for context index 2.
     */
    private static final String NUDGE_URIINFO = "nudge#uriinfo";
    private static final Type URIINFO = Type.getObjectType("jakarta/ws/rs/core/UriInfo");
    private static final Type CONTEXT_ANNOTATION = Type.getObjectType("jakarta/ws/rs/core/Context");

    /**
     * Per-method memo of match results; it also holds a NO_MATCH placeholder while a result is
     * being computed.
     */
    private final Map<MethodDef, MatchType> methodMatches = new HashMap<MethodDef, MatchType>();

    public JakartaRsResourceWeaver() {
        super("JAKARTA-RS", JakartaRs.JAKARTARS_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        // methodMatch caches results, so asking again per method later reuses them.
        for (MethodDef md : def.getMethods()) {
            if (matches(md, cl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        return MatchType.NO_MATCH != methodMatch(method, cl);
    }

    @Override
    public int addClassFieldsSize() {
        return 1;
    }

    @Override
    public void addClassField(ClassDef type, int index, ClassVisitor cv) {
        // used to store the UriInfo
        FieldVisitor fv = cv.visitField(0, NUDGE_URIINFO, URIINFO.getDescriptor(), URIINFO.getDescriptor(),
                null);
        // The Context annotation is emitted with runtime visibility (true), so the JAX-RS runtime
        // can see it and inject the request's UriInfo into the field.
        AnnotationVisitor av = fv.visitAnnotation(CONTEXT_ANNOTATION.getDescriptor(), true);
        av.visitEnd();
        fv.visitEnd();
    }

    @Override
    public int contextFieldsSize() {
        // Indices 0 to 3 handled by the switch below; any other index throws.
        return 4;
    }

    @Override
    public void contextFieldLoadValue(ClassDef type, MethodDef method, int index, GeneratorAdapter mv,
            java.lang.ClassLoader classLoader) {

        // Both Path values are read for every index; a missing value is pushed as null by
        // contextFieldLoadConstant.
        String resourcePath = (String) type.getAnnotationValues(ANNOTATION_PATH).get("value");
        String methodPath = (String) method.getAnnotationValues(ANNOTATION_PATH).get("value");
        switch (index) {
            case 0: // resource path
                contextFieldLoadConstant(mv, resourcePath);
                break;
            case 1: // method path
                contextFieldLoadConstant(mv, methodPath);
                break;
            case 2: // uri info
                // Loads the added field from the receiver, so this relies on local 0 being the
                // instance.
                mv.visitVarInsn(25, 0); // ALOAD this
                mv.getField(Type.getObjectType(type.getName()), NUDGE_URIINFO, URIINFO);
                break;
            case 3: {
                // Emits GETSTATIC of the enum constant, for example MatchType.SUB_RESOURCE with
                // MatchType as both owner and field type.
                MatchType methodMatch = methodMatch(method, classLoader);
                Type matchType = Type.getType(methodMatch.getClass());
                mv.getStatic(matchType, methodMatch.name(), matchType);
            }
                break;
            default:
                throw new IllegalStateException("unknown context field index");
        }
    }

    /**
     * LDC can't push null, so a null value is pushed with ACONST_NULL instead.
     */
    private static void contextFieldLoadConstant(GeneratorAdapter mv, String value) {
        if (null == value) {
            mv.visitInsn(1); // ACONST_NULL
        } else {
            mv.visitLdcInsn(value);
        }
    }

    /**
     * Example: for a locator A.sub() returning A, the placeholder NO_MATCH is stored first,
     * matches(A) then re-enters methodMatch(A.sub) and gets that placeholder, so only A's other
     * methods decide.
     */
    MatchType methodMatch(MethodDef method, ClassLoader cl) {
        MatchType match = methodMatches.get(method);
        if (null != match) {
            return match;
        }
        // no match until computed, so a locator returning its own class, or a cycle of them, ends
        methodMatches.put(method, MatchType.NO_MATCH);
        match = getMethodMatch(method, cl);
        methodMatches.put(method, match);
        return match;
    }

    private MatchType getMethodMatch(MethodDef method, ClassLoader cl) {
        // A method matches if either:
        // - it is annotated with an HttpMethod annotation
        // - it is annotated with @Path and returns a type with matching methods
        for (String annnotation : method.getAnnotations()) {
            // Loads each annotation type to inspect its own annotations; annotations such as GET
            // are themselves annotated with HttpMethod.
            ClassDef annotationAnnotation = ClassDef.fromClassLoaderResource(annnotation, cl);
            if (null != annotationAnnotation) {
                if (annotationAnnotation.getAnnotations().contains(ANNOTATION_HTTP_METHOD)) {
                    // It's a JAX-RS resource
                    return MatchType.RESOURCE_CONTENT;
                }
            }

            if (annnotation.equals(ANNOTATION_PATH)) {
                // Is this a subresource, return type is a resource class
                String returnTypeString = method.getSignatureReturnType();
                // An object descriptor such as "Lcom/x/Foo;" becomes "com/x/Foo"; primitive and
                // array descriptors pass through unchanged.
                if (returnTypeString.startsWith("L") && returnTypeString.endsWith(";")) {
                    returnTypeString = returnTypeString.substring(1, returnTypeString.length() - 1);
                }
                ClassDef returnType = ClassDef.fromClassLoaderResource(returnTypeString, cl);
                if (null != returnType) {
                    // This recursion ends through the NO_MATCH placeholder stored by methodMatch.
                    if (matches(returnType, cl)) {
                        return MatchType.SUB_RESOURCE;
                    }
                }
            }
        }
        return MatchType.NO_MATCH;
    }

}
