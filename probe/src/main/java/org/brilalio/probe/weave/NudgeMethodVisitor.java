package org.brilalio.probe.weave;

import org.brilalio.dependency.ooa.AnnotationVisitor;
import org.brilalio.dependency.ooa.Label;
import org.brilalio.dependency.ooa.MethodVisitor;
import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.dependency.ooa.commons.AdviceAdapter;
import org.brilalio.probe.LoggerFactory;
import org.brilalio.probe.NudgeLogger;
import org.brilalio.probe.ProxyClassLoader;
import org.brilalio.probe.events.LogEventBuilder;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

/**
 * A visitor that injects Nudge logging calls when entering and exiting a visited method.
 * <p/>
 * A NudgeMethodVisitor is initialized with a weaver, which decides whether the method matches and provides the
 * handler and context values of the instrumentation.
 */
public class NudgeMethodVisitor extends AdviceAdapter {

    private static final Logger log = Logger.getLogger(NudgeMethodVisitor.class.getName());

    /** The method signature of the visited method */
    private final String methodSignature;

    private final ClassDef classDef;

    /** Whether the visited method is static. */
    private final boolean isStatic;

    /** Bytecode for Java 1.4 or below can't load class constants with LDC, so the legacy class$ pattern is used **/
    private final boolean byteCodeJava14OrBefore;

    private final Type methodReturnType;

    private final Type[] methodArgumentTypes;

    private final MethodDef methodDef;

    private final Label start = newLabel();

    private final Label end = newLabel();

    private final Label handler = newLabel();

    private final ClassLoader cl;

    private final AsmWeaver weaver;

    /** Copies of the arguments taken on entry: the body may reuse the arguments' slots for other values. */
    private int[] argumentCopies;

    /**
     * Whether or not this method matches the current weaver. This flag remains false for the lifetime of the visitor if
     * it does not match.
     */
    private boolean matches = false;

    NudgeMethodVisitor(ClassLoader cl, MethodVisitor mv, int access, ClassDef classDef, String methodName,
            String methodDesc, boolean byteCodeJava14OrBefore, AsmWeaver weaver) {
        super(Opcodes.ASM9, mv, access, methodName, methodDesc);
        this.cl = cl;
        this.methodDef = new MethodDef(access, methodName, methodDesc);
        this.methodSignature = WeaverUtil.getMethodSignature(access, classDef.getName(), methodName, methodDesc);
        this.classDef = classDef;
        this.isStatic = (access & Opcodes.ACC_STATIC) > 0;
        this.methodReturnType = Type.getReturnType(methodDesc);
        this.methodArgumentTypes = Type.getArgumentTypes(methodDesc);
        this.byteCodeJava14OrBefore = byteCodeJava14OrBefore;
        this.weaver = weaver;
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, boolean visible) {
        final Type annotationType = Type.getType(name);
        methodDef.addAnnotation(annotationType);

        // Values are recorded and then passed on to the wrapped visitor so the original annotation
        // stays in the output.
        return new AnnotationVisitor(Opcodes.ASM9, super.visitAnnotation(name, visible)) {
            @Override
            public void visit(String name, Object value) {
                methodDef.addAnnotationValue(annotationType, name, value);
                av.visit(name, value);
            }
        };
    }

    @Override
    protected void onMethodEnter() {
        // Annotations are seen before code begins, so methodDef holds every method annotation by
        // the time the weaver decides.
        matches = weaver.matches(methodDef, cl);
        if (!matches) {
            return;
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest(" %s instrumentation method %s %s %s", weaver.getClass().getSimpleName(), classDef.getName(),
                    methodDef.getName(), methodDef.getSignature());
        }
        argumentCopies = new int[methodArgumentTypes.length];
        int varIndex = isStatic ? 0 : 1;
        for (int i = 0; i < methodArgumentTypes.length; i++) {
            visitVarInsn(methodArgumentTypes[i].getOpcode(Opcodes.ILOAD), varIndex);
            varIndex += methodArgumentTypes[i].getSize();
            argumentCopies[i] = newLocal(methodArgumentTypes[i]);
            storeLocal(argumentCopies[i]);
        }
        // start follows the entry hook, so the catch range covers the original body only and not
        // the entering call.
        visitLabel(start);
        injectNudgeLogger(true, -1);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (!matches) {
            return;
        }
        // Explicit throws are left alone; the shared handler in visitMaxs reports them once, which
        // avoids reporting the same exception twice.
        if (opcode != Opcodes.ATHROW) {
            injectNudgeLogger(false, opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (!matches) {
            super.visitMaxs(maxStack, maxLocals);
            return;
        }

        // the following code will only be used for exception handling
        visitLabel(end);
        visitLabel(handler);
        injectNudgeLogger(false, Opcodes.ATHROW);
        // Rethrows the exception left on the stack by the logger call.
        throwException();
        // The entry is added last, so handlers already in the method come first and keep priority.
        visitTryCatchBlock(start, end, handler, "java/lang/Throwable");

        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Inject the instrumentation API code to the visited method. The event builder's 'entering()' is called on entry,
     * and 'exiting()' on a normal return or when an exception is thrown.
     *
     * @param isEntering , tells if the handler is injected when entering the method or when exiting it.
     * @param opcode the exit opcode (RETURN, ATHROW, ARETURN, IRETURN, LRETURN, FRETURN, or DRETURN), -1 on entry
     */
    private void injectNudgeLogger(boolean isEntering, int opcode) {
        // Exit opcodes are all positive and entry passes -1; the check makes sure no exit opcode
        // is given on entry.
        if (opcode > 0) {
            Checker.checkArgument(!isEntering, "opcode should only be used while entering");
        }

        int returnVar = -1;
        boolean isException = !isEntering && opcode == Opcodes.ATHROW;
        boolean isReturnWithoutValue = !isEntering && opcode == Opcodes.RETURN;
        boolean isReturnValue = !isEntering && !isException && !isReturnWithoutValue;
        boolean isConstructorExit = !isEntering && methodDef.isConstructor();

        if (isException || isReturnValue) {
            Type returnVarType = isException ? Type.getType(Throwable.class) : methodReturnType;
            // The value on the operand stack is stored in a fresh local so the logging calls run
            // on an empty stack, and it is reloaded at the end.
            returnVar = newLocal(returnVarType);
            storeLocal(returnVar);
        }

        Type nudgeLoggerType = Type.getType(NudgeLogger.class);
        Type logEventBuilderType = Type.getType(LogEventBuilder.class);
        Type classLoaderType = Type.getType(ClassLoader.class);

        visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(LoggerFactory.class), "getLogger",
                Type.getMethodType(nudgeLoggerType).getDescriptor(), false);

        // Retrieve the Classloader instance of the class (which contains the method being instrumented)
        loadClassType(classDef.getName());
        visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(Class.class), "getClassLoader",
                Type.getMethodType(classLoaderType).getDescriptor(), false);
        visitMethodInsn(Opcodes.INVOKEINTERFACE, nudgeLoggerType.getInternalName(), "newEvent", Type.getMethodType(
                logEventBuilderType, classLoaderType).getDescriptor(), true);

        visitLdcInsn(weaver.getType());
        visitBuilderMethod("type", String.class);

        if (isStatic || methodDef.isConstructor()) {
            // Static methods and constructors pass the target class instead of 'this'
            loadClassType(classDef.getName());
            visitBuilderMethod("methodTargetType", Class.class);
        } else {
            // The classTarget arg.
            visitVarInsn(Opcodes.ALOAD, 0);
            visitBuilderMethod("methodTarget", Object.class);
        }

        // The methodSignature arg.
        visitLdcInsn(methodSignature);
        visitBuilderMethod("method", String.class);

        // the class name of the handler class
        String handlerClass = weaver.getHandlerClass();
        Checker.checkState(null != handlerClass && handlerClass.length() > 0,
                "handler class should not be empty or null");
        // register the handler class with the proxy class loader
        ProxyClassLoader.addClass(handlerClass);

        visitLdcInsn(handlerClass);
        visitBuilderMethod("handler", String.class);

        // Pass each method argument, from its copy, to the event builder.
        for (int i = 0; i < methodArgumentTypes.length; i++) {
            loadLocal(argumentCopies[i]);
            // autoboxing the primitive arg if needed.
            autoboxingIfRequired(methodArgumentTypes[i]);

            visitBuilderMethod("methodParam", Object.class);
        }
        // when exiting: the thrown exception, the returned value, or 'this' for constructors
        if (isException) {
            loadLocal(returnVar);
            visitBuilderMethod("thrownException", Throwable.class);
        } else if (isReturnValue) {
            loadLocal(returnVar);
            autoboxingIfRequired(methodReturnType);
            visitBuilderMethod("returnValue", Object.class);
        } else if (isConstructorExit) {
            // constructors only: set the returnValue to 'this'
            visitVarInsn(Opcodes.ALOAD, 0);
            visitBuilderMethod("returnValue", Object.class);
        }

        for (int i = 0; i < weaver.contextFieldsSize(); i++) {
            weaver.contextFieldLoadValue(classDef, methodDef, i, this, cl);
            visitBuilderMethod("methodContext", Object.class);
        }

        // Call the 'entering()' or 'exiting()' method
        visitMethodInsn(Opcodes.INVOKEINTERFACE, //
                logEventBuilderType.getInternalName(), //
                isEntering ? "entering" : "exiting", //
                Type.getMethodType(Type.VOID_TYPE).getDescriptor(), //
                true);

        if (isReturnValue || isException) {
            // Puts the saved value back so the original return or the rethrow still finds its
            // operand.
            loadLocal(returnVar);
        }
    }

    /** Pushes the Class instance of the given class onto the stack. */
    private void loadClassType(String className) {
        // Class constants in LDC need class file version 49 or later.
        if (!byteCodeJava14OrBefore) {
            visitLdcInsn(Type.getObjectType(className));
            return;
        }

        // Lookup the static field named 'class$full$Classname'
        String classTypeFieldName = WeaverUtil.getSyntheticClassTypeFieldName(className);
        // Older bytecode caches the Class in a static field and fills it through the class's
        // synthetic class$ method the first time it is used.
        visitFieldInsn(Opcodes.GETSTATIC, className, //
                classTypeFieldName, "Ljava/lang/Class;");
        Label l0 = new Label();
        visitJumpInsn(Opcodes.IFNONNULL, l0);
        visitLdcInsn(className.replace('/', '.'));
        visitMethodInsn(Opcodes.INVOKESTATIC, className, WeaverUtil.LEGACY_CLASS,
                WeaverUtil.LEGACY_CLASS_METHOD_SIGNATURE, false);
        // One copy goes to the field and the other stays on the stack as the result.
        visitInsn(Opcodes.DUP);
        visitFieldInsn(Opcodes.PUTSTATIC, className, classTypeFieldName, "Ljava/lang/Class;");
        Label l1 = new Label();
        visitJumpInsn(Opcodes.GOTO, l1);
        visitLabel(l0);
        visitFieldInsn(Opcodes.GETSTATIC, className, classTypeFieldName, "Ljava/lang/Class;");
        visitLabel(l1);
    }

    /**
     * If the method argument is primitive, auto box it.
     *
     * @param argType , the asm argument type.
     */
    private void autoboxingIfRequired(Type argType) {
        Class<?> autoboxingType = null;
        // Check if the arg is primitive, and apply auto boxing if it's primitive.
        switch (argType.getSort()) {
            case Type.BOOLEAN:
                autoboxingType = Boolean.class;
                break;
            case Type.CHAR:
                autoboxingType = Character.class;
                break;
            case Type.BYTE:
                autoboxingType = Byte.class;
                break;
            case Type.SHORT:
                autoboxingType = Short.class;
                break;
            case Type.INT:
                autoboxingType = Integer.class;
                break;
            case Type.FLOAT:
                autoboxingType = Float.class;
                break;
            case Type.LONG:
                autoboxingType = Long.class;
                break;
            case Type.DOUBLE:
                autoboxingType = Double.class;
                break;
            case Type.OBJECT:
                break;
            case Type.ARRAY:
                break;
        }
        // Objects and arrays are left as they are; VOID never gets here, since void methods exit
        // through RETURN.
        if (null != autoboxingType) {
            Type boxingType = Type.getType(autoboxingType);
            visitMethodInsn(Opcodes.INVOKESTATIC, boxingType.getInternalName(), "valueOf",
                    Type.getMethodType(boxingType, argType).getDescriptor(), false);
        }
    }

    private void visitBuilderMethod(String methodName, Class<?> argumentType) {
        Type logEventBuilderType = Type.getType(LogEventBuilder.class);
        // Every builder method returns the builder, which keeps it on the stack for the next
        // chained call.
        visitMethodInsn(Opcodes.INVOKEINTERFACE, logEventBuilderType.getInternalName(), methodName,
                Type.getMethodType(logEventBuilderType, Type.getType(argumentType)).getDescriptor(), true);
    }

    @Override
    public String toString() {
        return "NudgeMethodVisitor{" + "class='" + classDef + '\'' + ", methodSignature='" + methodSignature + '\'' + '}';
    }
}
