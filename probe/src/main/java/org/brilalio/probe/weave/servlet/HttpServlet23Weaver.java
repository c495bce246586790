package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

/**
 * This weaver instruments the HTTP handler methods of an HttpServlet or JSP page
 */
@Deprecated
public class HttpServlet23Weaver extends AbstractWeaver
{

    /**
     * Only direct subclasses of HttpServlet match, since the check compares the immediate super
     * name and not the whole hierarchy; compiled JSP pages match by their HttpJspPage interface.
     */
    @Override
    public boolean matches( ClassDef clazz, ClassLoader cl )
    {
        return "javax/servlet/http/HttpServlet".equals( clazz.getSuperName() ) ||
               clazz.getAllInterfaces().contains( "javax/servlet/jsp/HttpJspPage" );
    }

    /**
     * Instruments the doXxx and _jspService methods taking an HTTP request and response.
     * In particular, it ensures that:
     * <ul>
     *   <li> the logger is notified when entering the method and the request data is logged</li>
     *   <li> a catch handler is added and the session data is logged when exiting the method
     *   </li>
     * </ul>
     *
     * @param method method to instrument
     * @return <code>true</code> if the method was instrumented
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    @Override
    public boolean instrument( CtMethod method )
        throws CannotCompileException, NotFoundException
    {
        // Only HTTP handler methods whose first two parameters are the request and the response
        // are woven, because the injected code reads $1 as an HttpServletRequest.
        String name = method.getName();
        // The signature is matched by prefix, so any return type or trailing parameters after the
        // request and response still match.
        if( !( ( name.equals( "doGet" ) || name.equals( "doPut" ) || name.equals( "doPost" ) || name.equals( "doDelete" ) ||
                 name.equals( "doHead" ) || name.equals( "doOptions" ) || name.equals( "doTrace" ) || name
            .equals( "_jspService" ) ) &&
               method.getSignature()
                   .startsWith( "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)" ) ) )
        {

            return false;
        }
        build( method );
        return true;
    }

    private void build( CtMethod method )
        throws CannotCompileException, NotFoundException
    {

        // The long name includes the declaring class and parameter types, so overloads of one
        // handler report distinct events.
        String signature = method.getLongName();
        //Assign a logger for the Servlet namespace
        StringBuffer buf = new StringBuffer( 1000 );

        buf.append( "{ " );

        // Javassist compiles each inserted block on its own, so the logger has to be fetched again
        // in the exit block.
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        // The request is attached before entering() so the entry event can already see it.
        buf.append( "  logger.setRequest($1); " );
        buf.append(
            "  logger.entering(org.brilalio.probe.EventType.Servlet_HttpServlet,\"" + signature + "\"); " );
        // Request details are gathered only at level 1, and the time spent doing it is reported as
        // probe overhead.
        buf.append( "  if( logger.getLevel()==1 ) { " );
        buf.append( "    long t0 = System.nanoTime(); " );

        buf.append( "    logger.logReqMethod($1.getMethod()); " );
        buf.append( "    logger.log(\"NUDGE_SERVER\",$1.getHeader(\"NUDGE-AGENT-ID\")); " );
        buf.append( "    logger.log(\"NUDGE_TRANSACTION\",$1.getHeader(\"NUDGE-TRACE-ID\")); " );
        buf.append( "    logger.setTransactionUrl( $1.getRequestURI(), false ); " );
        buf.append( "    javax.servlet.http.Cookie[] cookies = $1.getCookies(); " );
        buf.append( "    if( null!=cookies ) { " );
        buf.append( "      for (int i=0; i<cookies.length; i++) { " );
        buf.append( "        javax.servlet.http.Cookie c = cookies[i]; " );
        buf.append( "        if (\"nudge\".equals(c.getName())) { " );
        buf.append( "          logger.logEndUserTiming(c.getValue()); " );
        // A max age of -1 turns the cookie into a session cookie, but only on this Cookie object;
        // it reaches the browser only if the application adds it to the response.
        buf.append( "          c.setMaxAge(-1); " );
        buf.append( "        } " );
        buf.append( "      } " );
        buf.append( "    } " );
        buf.append( "    logger.logUserAgent( $1.getHeader(\"User-Agent\") ); " );

        buf.append( "    logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );
        buf.append( "  } " );
        buf.append( "} " );

        // The entry code must be inserted before the catch handler is added, so the handler also
        // covers exceptions raised by the handler body.
        method.insertBefore( buf.toString() );

        addCatch( method );

        buf = new StringBuffer( 1000 );
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  if( logger.getLevel()==1 ) { " );
        buf.append( "    long t0 = System.nanoTime(); " );
        // Passing false keeps a session from being created just for logging; with no session, the
        // session id and server info are skipped.
        buf.append( "    javax.servlet.http.HttpSession session = $1.getSession(false);" );
        buf.append( "    if( session!=null ) { " );
        buf.append( "      logger.setSessionId( session.getId() ); " );
        // Server info is set once and then kept for later requests.
        buf.append( "      if( logger.getServerInfo()==null ) { " );
        buf.append( "        logger.setServerInfo(session.getServletContext().getServerInfo());" );
        buf.append( "      } " );
        buf.append( "    } " );
        buf.append( "    logger.logParams($1.getParameterMap()); " );
        buf.append( "    logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );
        // the overhead of what follows is counted from here
        buf.append( "    t0 = System.nanoTime(); " );
        // Each fallback header is tried only while the value is null, empty or "unknown", and the
        // remote address is the last resort.
        buf.append( "    String ip = $1.getHeader(\"X-Forwarded-For\"); " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = $1.getHeader(\"Proxy-Client-IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = $1.getHeader(\"WL-Proxy-Client-IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = $1.getHeader(\"HTTP_CLIENT_IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = $1.getHeader(\"HTTP_X_FORWARDED_FOR\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = $1.getRemoteAddr(); " );
        buf.append( "    } " );
        // the port is not read: ServletRequest has no getRemotePort before the 2.4 API
        buf.append( "    logger.logRemoteAddress( ip, 0 ); " );
        buf.append( "    logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );

        buf.append( "  } " );
        buf.append( "  logger.exiting( org.brilalio.probe.EventType.Servlet_HttpServlet, \"" + signature + "\" ); " );
        buf.append( "} " );

        // The true flag runs this block on exceptional exits as well, so exiting() is always
        // paired with entering().
        method.insertAfter( buf.toString(), true );
    }


}
