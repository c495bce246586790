/*
 * Binds the shared controller weaver to the Jakarta servlet request type and the Spring 3 MVC
 * handler, under the id Spring3MVC.
 */
package org.brilalio.probe.weave.springmvc;

import org.brilalio.dependency.ooa.Type;

public class Spring3MvcControllerWeaverImpl extends SpringMvcControllerWeaver {

    private static final Type SERVLET_REQUEST = Type.getObjectType("jakarta/servlet/http/HttpServletRequest");


    public Spring3MvcControllerWeaverImpl(ClassLoader cl) {
        super("Spring3MVC", SpringMvc.SPRING_3_MVC_HANDLER, SERVLET_REQUEST, cl);
    }

}
