/*
 * Builds the names the weaver emits into bytecode: the synthetic static field name used by the
 * pre-Java-5 class$ lookup pattern, and a readable method signature made from an internal class
 * name and a method descriptor.
 */
package org.brilalio.probe.weave;

import org.brilalio.dependency.ooa.Type;
import org.brilalio.dependency.ooa.signature.SignatureReader;
import org.brilalio.dependency.ooa.util.TraceSignatureVisitor;

class WeaverUtil {

    static final String LEGACY_CLASS = "class$";

    static final String LEGACY_CLASS_METHOD_SIGNATURE = "(Ljava/lang/String;)Ljava/lang/Class;";

    static String getSyntheticClassTypeFieldName(String fullClassName) {
        // Example: "com/acme/Foo" becomes "class$com$acme$Foo".
        return LEGACY_CLASS + fullClassName.replace('/', '$');
    }

    static String getMethodSignature(int access, String className, String name, String desc) {
        // the traced signature is not used below
        SignatureReader sr = new SignatureReader(desc);
        TraceSignatureVisitor sv = new TraceSignatureVisitor(access);
        sr.accept(sv);

        // Example: class "com/acme/Foo", name "run", descriptor "(I[Ljava/lang/String;)V" gives
        // "com.acme.Foo.run(int,java.lang.String[])"; the return type and access flags are
        // omitted.
        StringBuilder sb = new StringBuilder(className.replace('/', '.'));

        sb.append(".").append(name).append("(");

        Type[] argumentTypes = Type.getArgumentTypes(desc);
        for (int i = 0; i < argumentTypes.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(argumentTypes[i].getClassName());
        }
        sb.append(")");

        return sb.toString();
    }
}
