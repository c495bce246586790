/*
 * Holds the servlet API version shared by the weavers and the handler, packed as major*10+minor,
 * so 3.1 becomes 31. It stays -1 until setVersion is called.
 */
package org.brilalio.probe.weave.servlet;

import java.util.concurrent.atomic.AtomicInteger;

public class Servlets
{
    static final String SERVLET_HANDLER = "org.brilalio.probe.weave.servlet.HttpServletHandler";
    static final String FILTER_INIT_METHOD = "init";
    private static final AtomicInteger version = new AtomicInteger( -1 );

    public static int getVersion(){
        return version.get();
    }

    public static void setVersion( int major , int minor){
        version.set( major*10+minor );
    }
}
