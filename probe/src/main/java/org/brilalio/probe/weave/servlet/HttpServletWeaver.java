/*
 * Chooses which classes and methods receive the servlet handler: service and _jspService on
 * HttpServlet subclasses and JSP pages, and doFilter and init on filters. matches(ClassDef)
 * computes two flags held in instance fields, and matches(MethodDef) reads them. Class matching
 * must therefore run before the method checks for the same class, and one instance cannot
 * interleave two classes.
 */
package org.brilalio.probe.weave.servlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * This weaver instruments the service methods of servlets and JSP pages,
 * and the doFilter and init methods of filters
 */
public class HttpServletWeaver extends AbstractAsmWeaver
{
    private static final Set<String> SERVLET_METHODS = new HashSet<String>( Arrays.asList( "service", "_jspService" ) );
    private static final String SERVLET_METHOD_SIGNATURE =
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    private static final String FILTER_METHOD = "doFilter";
    private static final String FILTER_METHOD_SIGNATURE_PREFIX =
        "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;";
    private static final String FILTER_INIT_METHOD_SIGNATURE = "(Ljavax/servlet/FilterConfig;)V";

    private static final String JAVAX_HTTP_SERVLET = "javax/servlet/http/HttpServlet";

    /**
     * Both flags are set on every class match; a class can be both servlet and filter, and then
     * methods of either kind qualify.
     */
    private boolean isFilter = false;
    private boolean isServlet = false;

    public HttpServletWeaver()
    {
        super( "Servlet", Servlets.SERVLET_HANDLER );
    }

    @Override
    public boolean matches( ClassDef clazz, ClassLoader cl )
    {
        Set<String> interfaces = clazz.getAllInterfaces();

        // Searches the whole superclass chain, so indirect subclasses match, and HttpServlet
        // itself counts as a servlet.
        isServlet = clazz.getName().equals( JAVAX_HTTP_SERVLET ) ||
                    clazz.getAllSuperNames().contains( JAVAX_HTTP_SERVLET ) ||
                    interfaces.contains( "javax/servlet/jsp/HttpJspPage" );

        // Classes implementing FilterChain are treated as filters too, so a chain's own doFilter
        // is also woven.
        isFilter = interfaces.contains( "javax/servlet/Filter" ) ||
                   interfaces.contains( "javax/servlet/FilterChain" );

        return isServlet || isFilter;
    }

    @Override
    public boolean matches( MethodDef method, ClassLoader cl )
    {
        String methodSignature = method.getSignature();
        String methodName = method.getName();

        boolean instrument = false;

        if( isServlet )
        {
            instrument = instrument | (
                SERVLET_METHODS.contains( methodName ) &&
                SERVLET_METHOD_SIGNATURE.equals( methodSignature )
            );
        }

        if( isFilter )
        {
            // The prefix leaves the rest of the signature open, so doFilter matches whatever its
            // third parameter and return type.
            instrument = instrument | (
                FILTER_METHOD.equals( methodName ) &&
                methodSignature.startsWith( FILTER_METHOD_SIGNATURE_PREFIX )
            );

            instrument = instrument | (
                Servlets.FILTER_INIT_METHOD.equals( methodName ) &&
                methodSignature.equals( FILTER_INIT_METHOD_SIGNATURE )
            );
        }

        return instrument;
    }
}
