package org.brilalio.probe.weave.remoting;

import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class RmiWeaver extends AbstractAsmWeaver {

    private final static String JAVA_RMI_REMOTE = "java/rmi/Remote";
    private final static String JAX_RPC_STUB = "javax/xml/rpc/Stub";
    private Set<String> rmiMethods = new HashSet<>();

    public RmiWeaver() {
        super("RMI", Rmi.RMI_HANDLER);
    }

    /**
     * Matches all classes that implement java.rmi.Remote, directly or through
     * their interfaces, except JAX-RPC stubs and classes implementing
     * java.sql / javax.sql interfaces.
     * 
     * <pre>
     * --> Match :
     *    class Stub implements Remote {public void accept() {}} 
     *    class Stub implements Foo {public void accept() {}} 
     *    interface Foo extends Remote {public void bar();} 
     * --> DoesNot Match:
     *    class Stub {public void accept() {}} 
     *    interface Foo {public void bar();}
     * </pre>
     */
    @Override
    public boolean matches(ClassDef clazz, ClassLoader cl) {
        Set<String> interfaces = clazz.getAllInterfaces();
        // JAX-RPC stubs implement Remote too, so they are rejected before the Remote check can
        // accept them.
        if (interfaces.contains(JAX_RPC_STUB)) {
            return false;
        }

        // exclude database related classes

        for (String name : interfaces) {
            // Any java.sql or javax.sql interface vetoes the class even when it also implements
            // Remote.
            if (name.startsWith("java/sql/") || name.startsWith("javax/sql/")) {
                return false;
            }
        }

        for (String name : interfaces) {
            // Reached only when no exclusion applied; a class lacking Remote among all its
            // interfaces is not woven.
            if (JAVA_RMI_REMOTE.equals(name)) return true;
        }

        return false;
    }

    /**
     * Retrieves all interfaces of the class passed as parameter, and adds to a Set the methods declared
     * by those interfaces that extend, directly or indirectly, the java.rmi.Remote interface.
     * The resulting Set can then be used to check if a method belongs to an rmi interface or not.
     * 
     * @param classBytes the bytecode of the class being instrumented
     * @param className the name of the class being instrumented
     * @param cl classloader to be used to load the interfaces
     */
    @Override
    protected void beforeInstrument(byte[] classBytes, String className, ClassLoader cl) {
        ClassDef classDef = ClassDef.fromBytecode(classBytes, cl);
        for (String i : classDef.getAllInterfaces()) {
            // An interface whose bytecode cannot be loaded yields null and simply contributes no
            // methods.
            ClassDef interfaceDef = ClassDef.fromClassLoaderResource(i, cl);

            if (null != interfaceDef && interfaceDef.getAllInterfaces().contains(JAVA_RMI_REMOTE)) {
                for (MethodDef method : interfaceDef.getMethods()) {
                    // The set is an instance field that is never cleared, so keys collected for
                    // earlier classes stay and also match here.
                    rmiMethods.add(method.getCacheKey());
                }
            }
        }
    }

    /**
     * Checks if a method is a public instance method, and is either among the rmi methods collected
     * in beforeInstrument(..) or no rmi method has been collected at all.
     */
    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        // With an empty set every public instance method matches, so a Remote class whose
        // interfaces could not be resolved is still fully woven.
        return method.isPublicInstanceMethod() && (rmiMethods.isEmpty() || rmiMethods.contains(method.getCacheKey()));
    }
}
