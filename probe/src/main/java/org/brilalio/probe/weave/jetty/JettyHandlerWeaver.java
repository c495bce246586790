/*
 * Selects Jetty handler classes under either Handler interface package, and their four-argument
 * handle method, and ties them to the handler class named in Jetty.HANDLER.
 */
package org.brilalio.probe.weave.jetty;

import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JettyHandlerWeaver extends AbstractAsmWeaver {

    private static final String HANDLE_METHOD = "handle";
    /**
     * JVM descriptor of handle(String, Request, HttpServletRequest, HttpServletResponse) returning
     * void, so only this exact overload matches.
     */
    private static final String HANDLE_SIGNATURE = "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    public JettyHandlerWeaver() {
        super("Servlet", Jetty.HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        Set<String> allInterfaces = def.getAllInterfaces();
        // Interface names are compared in slash-separated internal form.
        return(allInterfaces.contains("org/eclipse/jetty/server/Handler")
                ||allInterfaces.contains("org/mortbay/jetty/Handler"));
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        return method.getName().equals(HANDLE_METHOD) && method.getSignature().equals(HANDLE_SIGNATURE);
    }
}
