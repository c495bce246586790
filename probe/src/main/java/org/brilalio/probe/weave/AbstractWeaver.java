/*
 * Base for Javassist-driven weavers. instrument(CtClass) walks the class's own concrete methods
 * and passes each to the subclass's instrument(CtMethod), rebuilding the stack map afterwards.
 * Subclasses build method code from generated Javassist source text. wrapMethod inserts an
 * entering event before the body, one rethrowing catch per declared exception plus Throwable, and
 * an exiting event with the return value after it; exiting inserts a logger call on every exit.
 * buildServerMetadata and the static add helpers add fields, accessors and interfaces only when
 * not already present. ASM subclasses switch to the byte-array instrument via
 * useAsmInstrumentation.
 */
package org.brilalio.probe.weave;

import java.util.Arrays;
import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.ClassPool;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtField;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.CtNewMethod;
import org.brilalio.javassist.CtPrimitiveType;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.BadBytecode;
import org.brilalio.javassist.bytecode.MethodInfo;
import org.brilalio.probe.EventType;
import org.brilalio.probe.ProxyClassLoader;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * Base class for all weavers
 * <p/>
 */
public abstract class AbstractWeaver {

    private final static Logger log = Logger.getLogger(AbstractWeaver.class.getName());
    
    /**
     * Null when the no-argument constructor is used, so getJvmInfo may return null.
     */
    private final JvmInfo jvmInfo;
    
    /**
     * Creates weaver without jvm info
     */
    public AbstractWeaver() {
        jvmInfo = null;
    }

    /**
     * Creates weaver with jvm info
     * @param jvmInfo the jvm info, not null
     */
    public AbstractWeaver(JvmInfo jvmInfo) {
        Checker.checkArgument(null!=jvmInfo);
        this.jvmInfo = jvmInfo;
    }
    
    /**
     * Get specific Jvm info for operation like code coverage
     * @return jvm info
     */
    protected JvmInfo getJvmInfo() {
        return jvmInfo;
    }
    
    /**
     * Check if this weaver match the parameters
     * @param classDef the class , not null
     * @param classLoader the classloader, null if bootstrap classloader
     * @return true if this weaver must be used to instrument
     */
    public abstract boolean matches(ClassDef classDef, ClassLoader classLoader);
    
    /**
     * Instrument a method with this weaver
     * 
     * @param method the method to instrument
     * @return true if the method was instrumented, false otherwise
     * @throws CannotCompileException if the instrument failed at compile-time
     * @throws NotFoundException unexpected exception 
     */
    public abstract boolean instrument(CtMethod method) throws CannotCompileException, NotFoundException;

    /**
     * Instrument each method of a class to be weaved
     * 
     * @param clazz the class to instrument
     * @throws CannotCompileException if the instrument failed at compile-time
     * @throws NotFoundException unexpected exception 
     */
    final public void instrument(CtClass clazz) throws CannotCompileException, NotFoundException {
      
        // A false result from the hook skips the whole class without touching any method.
        if( !beforeInstrument(clazz) ) {
            return;
        }
        
        CtMethod[] methods = clazz.getDeclaredMethods();
        if (methods == null) {
            return;
        }

        
        for (CtMethod declaredMethod : methods) {
            // Looks the method up again by name and signature. Together with the declaring-class
            // test below, this keeps only methods whose resolved definition belongs to this class.
            CtMethod method = clazz.getMethod(declaredMethod.getName(), declaredMethod.getSignature());
            if (null == method) {
                continue; // safe check for null
            }
            MethodInfo methodInfo = method.getMethodInfo();
            // isMethod excludes constructors and static initializers, and native or abstract
            // methods have no body to change. The three excluded names are matched by name alone,
            // so an overload such as equals(String, int) is skipped too.
            if (
                    methodInfo.isMethod()
                    && !Modifier.isNative(method.getModifiers())
                    && !Modifier.isAbstract(method.getModifiers())
                    // skip checks for basic toString, hashCode and equals
                    && !method.getName().equals("toString")
                    && !method.getName().equals("hashCode")
                    && !method.getName().equals("equals")
                    && method.getDeclaringClass().getName().equals(clazz.getName())
                ) {
                boolean instrumented = instrument(method);
                if (instrumented && log.isLoggable(Level.FINEST)) {
                    log.finest(" %s instrumentation method %s %s %s", getClass().getSimpleName(), clazz.getName(), method.getName(), method.getSignature());
                }
                try {
                    // Runs for every eligible method, even when instrument returned false. A
                    // rebuild failure is only logged, so the remaining methods are still
                    // processed.
                    methodInfo.rebuildStackMapIf6(clazz.getClassPool(), clazz.getClassFile());
                } catch (BadBytecode bc) {
                    log.info(bc, "unable to rebuild stackmap frame");
                }
            }
        }
    }

    /**
     * Allows a weaver to check if the bytecode contains annotations or something else to validate of invalid it
     * without really instrument.
     * 
     * @param clazz the class to be retrieved for instrumentation
     * @return true to continue with this class using this weaver, false otherwise
     * @throws CannotCompileException an unexpected & fail-safe exception
     * @throws NotFoundException an unexpected & fail-safe exception
     */
    protected boolean beforeInstrument(CtClass clazz) throws CannotCompileException, NotFoundException {
        return true;
    }

    /**
     * Allows a weaver to instrument the entire class definition.
     */
    @SuppressWarnings("unused")
    public byte[] instrument(byte[] classBytes, String className, ClassLoader classLoader) {
        // The default returns the bytes unchanged; AbstractAsmWeaver overrides this with its ASM
        // pipeline.
        return classBytes;
    }

    /**
     * False selects the per-method Javassist path; AbstractAsmWeaver returns true.
     */
    public boolean useAsmInstrumentation() {
        return false;
    }

    @Deprecated
    protected void addCatch(CtMethod method) throws NotFoundException, CannotCompileException {
        addCatch(method,null,null);
    }

    protected void addCatch(final CtMethod method, String handlerClass, String type) throws NotFoundException, CannotCompileException {
        // With both handler and type null, the catch body only passes the exception to the
        // logger's log method; otherwise it builds a full event ending in thrownException and
        // exiting.
        boolean oldMode = null == handlerClass && null == type;
        LinkedList<CtClass> exceptions = new LinkedList<CtClass>();
        // Handlers are added in order: each declared exception type, then Throwable last. For a
        // method declaring IOException that gives two handlers, IOException then Throwable, and
        // both rethrow $e so the method's behaviour is unchanged.
        exceptions.addAll(Arrays.asList(method.getExceptionTypes()));
        final ClassPool classPool = method.getDeclaringClass().getClassPool();
        // the pool's own java.lang.Throwable, used as the catch type
        CtClass throwable = classPool.get(Throwable.class.getName());
        exceptions.addLast(throwable); // add at last catch for generic exception
        for (CtClass exception : exceptions) {
            StringBuilder buf = new StringBuilder();
            buf.append("{ ");
            // report the thrown exception, then rethrow it
            if (oldMode){
                buf.append(" org.brilalio.probe.LoggerFactory.getLogger()");
                buf.append("   .log($e); ");
            } else {
                createNewEvent(method, handlerClass, type, buf);
                buf.append("     .thrownException($e).exiting();");
            }
            buf.append("   throw $e; ");
            buf.append("} ");
            method.addCatch(buf.toString(), exception);
        }
    }

    protected void wrapMethod(CtMethod method, String handlerClass, String type) throws NotFoundException, CannotCompileException {
        Checker.checkArgument(null!=method);
        Checker.checkArgument(null!=type);
        // The handler class name is registered with ProxyClassLoader before any code referring to
        // it is inserted.
        ProxyClassLoader.addClass(handlerClass);
        StringBuilder buf = new StringBuilder();
        buf.append("{ ");
        // create new instance of event with entering
        createNewEvent(method, handlerClass, type, buf);
        buf.append(".entering();");
        buf.append("} ");
        // Order matters here. The entering event goes before the body and the catches report
        // exceptional exits. insertAfter with false then adds an exiting event only on normal
        // return, so an exception produces the catch's exiting rather than a second one.
        method.insertBefore(buf.toString());
        addCatch(method, handlerClass, type);
        // create new instance of event with exiting
        buf = new StringBuilder();
        buf.append("{ ");
        createNewEvent(method, handlerClass, type, buf);
        final CtClass methodReturnType = method.getReturnType();
        // $_ is the returned value inside insertAfter code. For an int return this appends
        // .returnValue(java.lang.Integer.valueOf($_)), and for void no return value is recorded.
        if (methodReturnType!=null && !"void".equals(methodReturnType.getName())) {
            final CtClass returnType = methodReturnType;
            buf.append(String.format(".returnValue(%s)", wrapPrimitiveIfRequired(returnType,"$_")));
        }
        buf.append(".exiting();");
        buf.append("} ");
        method.insertAfter(buf.toString(), false);
    }

    private void createNewEvent(CtMethod method, String handlerClass, String type, StringBuilder buf) throws NotFoundException {
        // Builds a fluent chain starting from newEvent with the declaring class's loader, taken
        // from a class literal compiled into the woven code. The optional handler, then the type,
        // the target and the method with its parameters are appended after it.
        buf.append("org.brilalio.probe.LoggerFactory.getLogger().newEvent(" + method.getDeclaringClass().getName() + ".class.getClassLoader())");
        if( null != handlerClass ) {
            buf.append(".handler(\""+handlerClass+"\")");
        }
        buf.append(".type(\""+type+"\")");
        // $0 is the receiver in Javassist source, and static methods have none, so the target is
        // added only for instance methods.
        if ((method.getModifiers() & Modifier.STATIC) == 0) {
            buf.append(".methodTarget($0)");
        }
        addMethodAndArguments(method, buf);
    }

    private void addMethodAndArguments(CtMethod method, StringBuilder buf) throws NotFoundException {
        // getLongName yields the qualified method name with parameter types. For foo(int, String)
        // the loop then appends .methodParam(java.lang.Integer.valueOf($1)).methodParam($2).
        buf.append(".method(\""+method.getLongName()+"\")");
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            String paramValue = "$" + (i + 1);
            CtClass paramType = method.getParameterTypes()[i];
            paramValue = wrapPrimitiveIfRequired(paramType, paramValue);
            buf.append(".methodParam(" + paramValue + ")");
        }
    }

    private String wrapPrimitiveIfRequired(CtClass paramType, String paramValue) {
        // Primitives are boxed through their wrapper's valueOf so they can be passed as objects;
        // reference types are passed as written.
        if( paramType.isPrimitive() && ( paramType instanceof CtPrimitiveType ) ) {
            String wrapperName = ((CtPrimitiveType)paramType).getWrapperName();
            return String.format("%s.valueOf(%s)",wrapperName,paramValue);
        } else {
            return paramValue;
        }
    }

    protected void exiting(CtMethod method, String code, EventType eventType) throws CannotCompileException {
        StringBuilder buf = new StringBuilder();
        buf.append("{ ");
        buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
        // The enum constant is written as a qualified static reference, and code is emitted inside
        // double quotes as a string literal.
        buf.append("  nudge.exiting(").append(toClassName(eventType));
        buf.append(",\"").append(code).append("\"");
        buf.append(");");
        buf.append("} ");
        // With asFinally true the inserted call runs on both normal and exceptional exit.
        method.insertAfter(buf.toString(), true);
    }

    private static String toClassName(Enum<?> event) {
        // Gives the source-level reference to the constant: a constant NAME of
        // org.brilalio.probe.EventType becomes org.brilalio.probe.EventType.NAME.
        return event.getClass().getCanonicalName().replaceAll("/", ".")+"."+event.name();
    }

    protected void buildServerMetadata(CtClass clazz) throws NotFoundException, CannotCompileException {
        // is this class already implementing server metadata ?
        if( clazz.getInterfaces() != null ) {
            for( CtClass ctClass : clazz.getInterfaces() ) {
                if( ServerMetadata.class.getName().equals( ctClass.getName() ) ) {
                    return;
                }
            }
        }

        // Seven properties are added, each as a private field with a public setter and getter:
        // product name and version, host name and address, port (an int), and driver name and
        // version.
        clazz.addField(CtField.make("private java.lang.String nudgeProductName;", clazz));
        String setNudgeProductName =
                "public void setNudgeProductName(String name) { " +
                        "this.nudgeProductName = name; " +
                        "} ";
        String getNudgeProductName =
                "public java.lang.String getNudgeProductName() { " +
                        "return this.nudgeProductName; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeProductName, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeProductName, clazz));

        clazz.addField(CtField.make("private java.lang.String nudgeProductVersion;", clazz));
        String setNudgeProductVersion =
                "public void setNudgeProductVersion(String version) { " +
                        "this.nudgeProductVersion = version; " +
                        "} ";
        String getNudgeProductVersion =
                "public java.lang.String getNudgeProductVersion() { " +
                        "return this.nudgeProductVersion; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeProductVersion, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeProductVersion, clazz));


        clazz.addField(CtField.make("private java.lang.String nudgeHostName;", clazz));
        String setNudgeHostName =
                "public void setNudgeHostName(String host) { " +
                        "this.nudgeHostName = host; " +
                        "} ";
        String getNudgeHostName =
                "public java.lang.String getNudgeHostName() { " +
                        "return this.nudgeHostName; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeHostName, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeHostName, clazz));

        clazz.addField(CtField.make("private java.lang.String nudgeHostAddress;", clazz));
        String setNudgeHostAddress =
                "public void setNudgeHostAddress(String ip) { " +
                        "this.nudgeHostAddress = ip; " +
                        "} ";
        String getNudgeHostAddress =
                "public java.lang.String getNudgeHostAddress() { " +
                        "return this.nudgeHostAddress; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeHostAddress, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeHostAddress, clazz));

        clazz.addField(CtField.make("private int nudgePort;", clazz));
        String setNudgePort =
                "public void setNudgePort(int port) { " +
                        "this.nudgePort = port; " +
                        "} ";
        String getNudgePort =
                "public int getNudgePort() { " +
                        "return this.nudgePort; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgePort, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgePort, clazz));

        clazz.addField(CtField.make("private java.lang.String nudgeDriverName;", clazz));
        String setNudgeDriverName =
                "public void setNudgeDriverName(String name) { " +
                        "this.nudgeDriverName = name; " +
                        "} ";
        String getNudgeDriverName =
                "public java.lang.String getNudgeDriverName() { " +
                        "return this.nudgeDriverName; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeDriverName,clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeDriverName,clazz));

        clazz.addField(CtField.make("private java.lang.String nudgeDriverVersion;",clazz));
        String setNudgeDriverVersion =
                "public void setNudgeDriverVersion(String version) { " +
                        "this.nudgeDriverVersion = version; " +
                        "} ";
        String getNudgeDriverVersion =
                "public java.lang.String getNudgeDriverVersion() { " +
                        "return this.nudgeDriverVersion; " +
                        "} ";
        clazz.addMethod(CtNewMethod.make(setNudgeDriverVersion, clazz));
        clazz.addMethod(CtNewMethod.make(getNudgeDriverVersion, clazz));

        // The interface is attached only after every field and accessor has been added to the
        // class.
        clazz.addInterface(clazz.getClassPool().get(ServerMetadata.class.getName()));
    }

    // Helper

    protected static boolean isFinal(CtMethod m) {
        return Modifier.isFinal(m.getModifiers());
    }

    protected static void addInterface(String name, CtClass clazz) throws CannotCompileException, NotFoundException {
        boolean isPresent = false;
        // Scans every interface, because the flag only records whether any of them has the given
        // name.
        for (CtClass ctClass : clazz.getInterfaces()) {
            isPresent = isPresent || ctClass.getName().equals(name);
        }

        if (!isPresent) {
            clazz.addInterface(clazz.getClassPool().get(name));
        }
    }

    protected static void addField(String def, CtClass clazz) throws CannotCompileException {
        CtField field = CtField.make(def, clazz);
        try {
            // getField throws NotFoundException when no field of that name is found, and only then
            // is the new field added; an existing field is left as is.
            clazz.getField(field.getName());
        } catch (NotFoundException notFound) {
            clazz.addField(field);
        }
    }

    protected static void addMethod(String def, CtClass clazz) throws CannotCompileException {
        addMethod(clazz, CtNewMethod.make(def,clazz));
    }

    /**
     * A definition that fails to compile is silently dropped instead of failing the weave.
     */
    protected static void addSuperDelegateMethod(String def, CtClass clazz) throws CannotCompileException {
        CtMethod method = null;
        try {
            method = CtNewMethod.make(def, clazz);
        } catch( CannotCompileException ce ) {
            // ignored: the method is simply not added
        }

        if(null != method) {
            addMethod(clazz, method);
        }
    }

    /**
     * A method is added when no method with the same name and descriptor exists, or when the
     * existing one is inherited and not final. A method already declared in this class, or a final
     * inherited one, is left in place.
     */
    private static void addMethod(CtClass ctClass, CtMethod method) throws CannotCompileException {
        try {
            CtMethod existing = ctClass.getMethod(method.getName(), method.getMethodInfo().getDescriptor());
            if (!existing.getDeclaringClass().equals(ctClass) && !isFinal(existing) ) {
                ctClass.addMethod(method);
            }
        } catch (NotFoundException method_Does_not_exist_so_it_can_be_Added) {
            ctClass.addMethod(method);
        }
    }

}
