/*
 * Targets classes with HttpServletResponse anywhere in their interface hierarchy. It logs every
 * header name and value passed to addHeader or setHeader before the original method runs.
 * getWriter is also visited, but buildProxyWriter has an empty body and the method is reported as
 * not instrumented.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpServletResponseHandler extends AbstractWeaver {

    @Override
    public boolean matches( ClassDef clazz ) {
        // This matches the container's classes that implement javax/servlet/http/HttpServletResponse.
        return clazz.getAllInterfaces().contains("javax/servlet/http/HttpServletResponse");
    }

    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();
        if( name.equals("addHeader") || name.equals("setHeader") ) {
            // Only the (String,String) overloads are hooked, so $1 and $2 in build are always the
            // header name and value.
            if( method.getSignature().equals("(Ljava/lang/String;Ljava/lang/String;)V") ) {
                build( method );
                return true;
            }
        }

        // getWriter with no arguments reaches buildProxyWriter, which changes nothing, and control
        // then falls through to return false.
        if( name.equals("getWriter") ) {
            if( method.getSignature().equals("()Ljava/io/PrintWriter;") ) {
                buildProxyWriter( method );
            }
        }
        
        return false;
    }

    private void build( CtMethod method ) throws CannotCompileException, NotFoundException {
        StringBuffer buf = new StringBuffer(1000);
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        // Runs before the original body, so the header is logged even if the method later throws.
        buf.append( "    logger.logHeader($1,$2); " );
        buf.append( "} " );
        method.insertBefore( buf.toString() );
    }

    private void buildProxyWriter( CtMethod method ) {
    }
}
