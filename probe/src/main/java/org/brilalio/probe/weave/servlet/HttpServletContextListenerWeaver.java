/*
 * Selects servlet context listener classes and routes their start-up and shut-down callbacks to a
 * generic event handler. A class matches when any of its interfaces is ServletContextListener. A
 * method then matches only by one of the two callback names together with the exact void signature
 * that takes a ServletContextEvent.
 */
package org.brilalio.probe.weave.servlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class HttpServletContextListenerWeaver extends AbstractAsmWeaver
{
    private static final Set<String> METHODS = new HashSet<>( Arrays.asList( "contextInitialized", "contextDestroyed" ) );
    private static final String SIGNATURE = "(Ljavax/servlet/ServletContextEvent;)V";

    public HttpServletContextListenerWeaver()
    {
        super( "Servlet", "org.brilalio.probe.events.BaseEventHandler" );
    }

    @Override
    public boolean matches( ClassDef clazz, ClassLoader cl )
    {
        return clazz.getAllInterfaces().contains( "javax/servlet/ServletContextListener" );
    }

    @Override
    public boolean matches( MethodDef method, ClassLoader cl )
    {
        return METHODS.contains( method.getName() ) && SIGNATURE.equals( method.getSignature() );
    }
}
