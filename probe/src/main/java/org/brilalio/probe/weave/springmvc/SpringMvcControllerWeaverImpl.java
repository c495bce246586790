/*
 * Binds the shared controller weaver to the javax servlet request type and the Spring MVC handler,
 * under the id SpringMVC.
 */
package org.brilalio.probe.weave.springmvc;

import org.brilalio.dependency.ooa.Type;

public class SpringMvcControllerWeaverImpl extends SpringMvcControllerWeaver {

    private static final Type SERVLET_REQUEST = Type.getObjectType("javax/servlet/http/HttpServletRequest");


    public SpringMvcControllerWeaverImpl(ClassLoader cl) {
        super("SpringMVC", SpringMvc.SPRING_MVC_HANDLER, SERVLET_REQUEST, cl);
    }

}
