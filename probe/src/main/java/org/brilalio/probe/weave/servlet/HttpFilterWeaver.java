/*
 * Instruments javax.servlet.Filter implementations around doFilter, recording one request per
 * call. The code inserted before the body binds the request to the logger and logs entering. At
 * level 1 it also records the HTTP method, ports, tracking headers, URI, a cookie value, the user
 * agent and a client address. The code inserted after the body runs on normal and exceptional
 * exit. It records the session, parameters and content type at level 1, then always logs exiting
 * with the same signature string.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class HttpFilterWeaver extends AbstractWeaver {

    /**
     * If the class implements javax.servlet.Filter then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef clazz ) {
        // Only the names returned by getInterfaces are checked, in slash-separated form.
        for( String name : clazz.getInterfaces() ) {
            if( "javax/servlet/Filter".equals(name) ) return true;
        }
        return false;
    }

    /**
     * Instrument the doFilter() method
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();
        // Any method named doFilter is matched. The inserted code casts $1 to HttpServletRequest
        // and $2 to HttpServletResponse, so it requires the two-argument request/response form.
        if( name.equals("doFilter") ) {
            buildDoFilter( method );
            return true;
        }
        return false;
    }

    /**
     * Instrument the Filter chain doFilter() method
     */
    private void buildDoFilter( CtMethod method ) throws CannotCompileException, NotFoundException {
        // The long name, such as the class, method and parameter types, is pasted as a string
        // literal into both blocks, so entering and exiting carry the same key.
        String signature = method.getLongName();
        StringBuffer buf = new StringBuffer(1000);
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)$1;" );
        buf.append( "  logger.setRequest(req); " );
        buf.append( "  logger.entering(org.brilalio.probe.EventType.Servlet_Filter,\"" + signature + "\"); " );
        // The detailed capture runs only at level 1. t0 measures the probe's own time, which
        // logNudgeCpuOverhead reports.
        buf.append( "  if( logger.getLevel()==1 ) { " );
        buf.append( "    long t0 = System.nanoTime(); " );
        buf.append( "    logger.logReqMethod(req.getMethod()); " );
        buf.append( "    logger.log( \"LOCAL_PORT\", $1.getLocalPort() ); " );
        buf.append( "    logger.log(\"NUDGE_SERVER\",req.getHeader(\"nudge-server-uuid\")); " );
        buf.append( "    logger.log(\"NUDGE_TRANSACTION\",req.getHeader(\"nudge-transaction-uuid\")); " );
        buf.append( "    logger.setTransactionUrl( req.getRequestURI(), false ); " );
        // getCookies returns null when the request has no cookies, so the loop is guarded. Each
        // cookie named "nudge" has its value logged and its max age set to -1 on the request's
        // cookie object.
        buf.append( "    javax.servlet.http.Cookie[] cookies = req.getCookies(); " );
        buf.append( "    if( null!=cookies ) { " );
        buf.append( "      for (int i=0; i<cookies.length; i++) { " );
        buf.append( "      \tjavax.servlet.http.Cookie c = cookies[i]; " );
        buf.append( "      \tif (\"nudge\".equals(c.getName())) { " );
        buf.append( "    \t  \tlogger.logEndUserTiming(c.getValue()); " );
        buf.append( "      \t\tc.setMaxAge(-1); " );
        buf.append( "      \t} " );
        buf.append( "      } " );
        buf.append( "    } " );
        buf.append( "    logger.logUserAgent( req.getHeader(\"User-Agent\") ); " );
        // Each header is tried only while ip is still null, empty or "unknown" in any case, and
        // getRemoteAddr is the last fallback. For example, if X-Forwarded-For is missing and
        // Proxy-Client-IP is set, that value is logged and the later headers are not read.
        buf.append( "    String ip = req.getHeader(\"X-Forwarded-For\"); " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = req.getHeader(\"Proxy-Client-IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = req.getHeader(\"WL-Proxy-Client-IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = req.getHeader(\"HTTP_CLIENT_IP\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = req.getHeader(\"HTTP_X_FORWARDED_FOR\"); " );
        buf.append( "    } " );
        buf.append( "    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { " );
        buf.append( "      ip = req.getRemoteAddr(); " );
        buf.append( "    } " );
        buf.append( "    logger.logRemoteAddress( ip, $1.getRemotePort() ); " );
        buf.append( "    logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );
        buf.append( "  } " );
        buf.append( "} " );
        method.insertBefore( buf.toString() );

        addCatch( method );

        buf = new StringBuffer(1000);
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  if( logger.getLevel()==1 ) { " );
        buf.append( "    long t0 = System.nanoTime(); " );
        buf.append( "    javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)$1;" );
        // Passing false means no session is created just for logging. The server info is taken
        // from the first session seen, while getServerInfo is still null.
        buf.append( "    javax.servlet.http.HttpSession session = req.getSession(false);" );
        buf.append( "    if( session!=null ) { " );
        buf.append( "      logger.setSessionId( session.getId() ); " );
        buf.append( "      if( logger.getServerInfo()==null ) { " );
        buf.append( "        logger.setServerInfo(session.getServletContext().getServerInfo());" );
        buf.append( "      } " );
        buf.append( "    } " );
        buf.append( "    javax.servlet.http.HttpServletResponse res = (javax.servlet.http.HttpServletResponse)$2;" );
        buf.append( "    logger.logParams( req.getParameterMap() ); " );
        buf.append( "    logger.logHeader(\"Content-Type\", res.getContentType()); " );
        buf.append( "    logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );
        buf.append( "  } " );
        // This sits outside the level check and the block is inserted with true, so exiting is
        // logged for every entering, even when the chain throws.
        buf.append( "  logger.exiting( org.brilalio.probe.EventType.Servlet_Filter, \"" + signature + "\" ); " );
        buf.append( "} " );
        method.insertAfter( buf.toString(), true );
    }

}
