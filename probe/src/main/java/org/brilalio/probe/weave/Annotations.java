/*
 * Collects annotation type names and their element values for one annotated element. Names are
 * stored in internal slash form, and values are grouped per annotation in a name-to-value map
 * created on first write. Reads return the live name set, and an empty immutable map for an
 * annotation with no recorded values.
 */
package org.brilalio.probe.weave;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.brilalio.dependency.ooa.Type;
import org.brilalio.probe.util.Checker;

/**
 * Represents a set of annotations and values
 * <p/>
 */
class Annotations {

    /**
     * Small initial capacity, on the assumption that an element carries few annotations.
     */
    private static final int INITIAL_CAPACITY = 2;
    private final Set<String> annotations = new HashSet<String>(INITIAL_CAPACITY);
    private final Map<String, Map<String,Object>> annotationsValues = new HashMap<String, Map<String,Object>>(INITIAL_CAPACITY);

    Set<String> getAnnotations() {
        return annotations;
    }
    
    Map<String, Object> getAnnotationValues(String annotation) {
        Map<String, Object> values = annotationsValues.get(annotation);
        if (null==values) {
            // The returned empty map cannot be modified, so callers must not write through it.
            values = Collections.emptyMap();
        }
        return values;
    }

    void addAnnotation(Type annotation) {
        Checker.checkArgument(null!=annotation);
        annotations.add(getAnnotationName(annotation));
    }
    
    void addAnnotationValue(Type annotation, String valueName, Object value) {
        Checker.checkArgument(null!=annotation);
        Checker.checkArgument(null!=valueName);
        String annotationName = getAnnotationName(annotation);
        Map<String, Object> values = annotationsValues.get(annotationName);
        if (null==values) {
            values = new HashMap<String, Object>();
            annotationsValues.put(annotationName, values);
        }
        // A repeated value name overwrites the earlier value for that annotation.
        values.put(valueName,value);
    }
    
    private static String getAnnotationName(Type annotation) {
        String name = annotation.getClassName();
        // getClassName gives the dotted name, for example java.lang.Deprecated, which becomes
        // java/lang/Deprecated. The check then rejects descriptor-like names that still begin with
        // L or end with a semicolon.
        name = name.replace('.', '/');
        Checker.checkState(!name.startsWith("L") && !name.endsWith(";") , "invalid annotation type");
        return name;
    }
}
