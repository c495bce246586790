package org.brilalio.probe.weave;

import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.commons.GeneratorAdapter;

/**
 * Weaver to instrument a class at bytecode level
 * <p/>
 */
public interface AsmWeaver {

    /**
     * Check if this weaver match the parameters
     * @param classDef the class , not null
     * @param classLoader the classloader, null if bootstrap classloader
     * @return true if this weaver must be used to instrument
     */
    boolean matches(ClassDef classDef, ClassLoader classLoader);
    
    /**
     * Check if this weaver match the parameters
     * @param method the method to check if it matches, not null
     * @param classLoader the classloader, null if bootstrap classloader
     * @return true if this weaver must be used to instrument
     */
    boolean matches(MethodDef method, ClassLoader classLoader);
    
    /**
     * Get the type related to this weaver, not null
     * @return the type
     */
    String getType();
    
    /**
     * Get the handler related to this weaver, not null
     * @return the handler
     */
    String getHandlerClass();
    
    /**
     * Get number of fields this weaver will add to class for given ClassDef. These fields are used to store metadata like a class full 
     * qualified name. This field will be set by a NOP in the class static constructor that will be added if required. Used metadata will
     * be added using {@link #addClassField(ClassDef, int, ClassVisitor)} based the index
     * @return the number of fields
     */
    int addClassFieldsSize();
    
    /**
     * Callback to add a metadata field into the given class. A metadata field is a field that isn't set when class/instance is 
     * created, but with a NOP in the static constructor which is injected by the weaver for ClassDef classes
     * @param classDef the classdef
     * @param index the field index
     * @param classVisitor the active class visitor
     */
    void addClassField(ClassDef classDef, int index, ClassVisitor classVisitor);
    
    /**
     * Get number of fields this weaver will add to Context for given ClassDef. These fields are used to store metadata related to an 
     * execution of Context, like some input parameters metadata values. These fields will be set with NULLs in static constructor of 
     * related Context class. The caller based on the returned value will generate the needed fields with names : $field0, $field1....
     * ending with possible skip as the returned values can be 0. Metadata will be loaded in
     * {@link #contextFieldLoadValue(ClassDef, MethodDef, int, GeneratorAdapter, ClassLoader)}
     * @return the number of context fields
     */
    int contextFieldsSize();
    
    /**
     * Load a metadata value into the ClassWriter, typically ALOAD and NEWARRAY bytecodes. ClassDef and MethodDef, related instrumented 
     * ones will be given as parameter, together with index of metadata value to use to get the metadata value. Field name in Context is
     * "$field" + index and has been set in map of ClassDef related to method to contextFields. Given index is valid, means that
     * related ClassDef will have {@link #contextFieldsSize()} values
     * @param classDef the related classDef, not null
     * @param method the related methodDef, not null
     * @param index the metadata value index 
     * @param visitor the generator adapter to load value on stack, not null
     * @param classLoader the classloader, null in case of bootstrap classloader
     */
    void contextFieldLoadValue(ClassDef classDef, MethodDef method, int index, GeneratorAdapter visitor, ClassLoader classLoader);
}
