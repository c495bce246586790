/*
 * Weaves doFilter in classes implementing javax/servlet/Filter. Source inserted at entry records
 * the HTTP request and reports entering a Servlet_Filter event. Source inserted after the body
 * records the session and parameters, then reports exiting. Both blocks do detailed work only when
 * the logger's level is 1, and they add the time spent to the CPU overhead.
 */
package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

/**
 * Instruments the HTTP Filters.
 * <p>
 * Logs the incoming HTTP request on entering "doFilter" and the session and
 * request parameters on exiting it.
 */
@Deprecated
public class HttpFilter23Weaver extends AbstractWeaver {

	@Override
	public boolean matches(ClassDef clazz, ClassLoader cl) {
		for (String name : clazz.getAllInterfaces()) {
			if ("javax/servlet/Filter".equals(name))
				return true;
		}
		return false;
	}

	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException,
			NotFoundException {
		String name = method.getName();
		// Matches by name only, so every doFilter overload, whatever its parameters, is woven and
		// reported true.
		if (name.equals("doFilter")) {
			buildDoFilter(method);
			return true;
		}
		return false;
	}

	/**
	 * Build "doFilter(request,response)" method of the Filter
	 * 
	 * @param method
	 *            the method
	 */
	private void buildDoFilter(CtMethod method) throws CannotCompileException,
			NotFoundException {
		// The long name, with class and parameter types, is embedded as a string literal in both
		// blocks, so entering and exiting share one key.
		String signature = method.getLongName();
		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf
				.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");

		buf
				.append("  javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)$1;");
		buf.append("  logger.setRequest(req); ");
		buf
				.append("  logger.entering(org.brilalio.probe.EventType.Servlet_Filter,\"" + signature + "\"); ");
		// Detail is gathered only at level 1; t0 times that work so logNudgeCpuOverhead can report
		// it.
		buf.append("  if( logger.getLevel()==1 ) { ");
		buf.append("    long t0 = System.nanoTime(); ");
		buf.append("    logger.logReqMethod(req.getMethod()); ");
		buf.append("    logger.log(\"NUDGE_SERVER\",req.getHeader(\"NUDGE-AGENT-ID\")); ");
		buf.append("    logger.log(\"NUDGE_TRANSACTION\",req.getHeader(\"NUDGE-TRACE-ID\")); ");

		buf.append("    logger.setTransactionUrl( req.getRequestURI(), false ); ");

		buf
				.append("    javax.servlet.http.Cookie[] cookies = req.getCookies(); ");
		buf.append("    if( null!=cookies ) { ");
		buf.append("      for (int i=0; i<cookies.length; i++) { ");
		buf.append("      \tjavax.servlet.http.Cookie c = cookies[i]; ");
		// The value of each cookie named nudge is logged as end-user timing.
		buf.append("      \tif (\"nudge\".equals(c.getName())) { ");
		buf.append("    \t  \tlogger.logEndUserTiming(c.getValue()); ");
		buf.append("      \t\tc.setMaxAge(-1); ");
		buf.append("      \t} ");
		buf.append("      } ");
		buf.append("    } ");

		buf.append("    logger.logUserAgent( req.getHeader(\"User-Agent\") ); ");

		buf
				.append("    String ip = req.getHeader(\"X-Forwarded-For\"); ");
		// Each header is tried in turn until one is non-empty and not unknown in any case. For
		// example, X-Forwarded-For set to Unknown falls through to Proxy-Client-IP. If every
		// header fails, getRemoteAddr is used.
		buf
				.append("    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { ");
		buf.append("      ip = req.getHeader(\"Proxy-Client-IP\"); ");
		buf.append("    } ");
		buf
				.append("    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { ");
		buf.append("      ip = req.getHeader(\"WL-Proxy-Client-IP\"); ");
		buf.append("    } ");
		buf
				.append("    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { ");
		buf.append("      ip = req.getHeader(\"HTTP_CLIENT_IP\"); ");
		buf.append("    } ");
		buf
				.append("    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { ");
		buf.append("      ip = req.getHeader(\"HTTP_X_FORWARDED_FOR\"); ");
		buf.append("    } ");
		buf
				.append("    if (ip == null || ip.length() == 0 || \"unknown\".equalsIgnoreCase(ip)) { ");
		buf.append("      ip = req.getRemoteAddr(); ");
		buf.append("    } ");
		// the port is not read: ServletRequest has no getRemotePort before the 2.4 API
		buf.append("    logger.logRemoteAddress( ip, 0 ); ");

		buf.append("    logger.logNudgeCpuOverhead(System.nanoTime()-t0); ");

		buf.append("  } ");
		buf.append("} ");
		method.insertBefore(buf.toString());

		addCatch(method);

		buf = new StringBuffer(1000);
		buf.append("{ ");
		buf
				.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");

		buf.append("  if( logger.getLevel()==1 ) { ");
		buf.append("    long t0 = System.nanoTime(); ");

		buf
				.append("    javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest)$1;");
		buf
				.append("    javax.servlet.http.HttpSession session = req.getSession(false);");
		buf.append("    if( session!=null ) { ");
		buf.append("      logger.setSessionId( session.getId() ); ");
		// Server info is taken from the first session seen and then kept while the logger holds a
		// value.
		buf.append("      if( logger.getServerInfo()==null ) { ");
		buf
				.append("        logger.setServerInfo(session.getServletContext().getServerInfo());");
		buf.append("      } ");
		buf.append("    } ");

		buf
				.append("    javax.servlet.http.HttpServletResponse res = (javax.servlet.http.HttpServletResponse)$2;");

		// Parameters are read after the original doFilter body has run, at exit rather than at
		// entry.
		buf.append("    logger.logParams( req.getParameterMap() ); ");

		buf.append("    logger.logNudgeCpuOverhead(System.nanoTime()-t0); ");
		buf.append("  } ");
		// Exiting is reported outside the level check, so it pairs with the entering call at every
		// level.
		buf
				.append("  logger.exiting( org.brilalio.probe.EventType.Servlet_Filter, \""
						+ signature + "\" ); ");

		buf.append("} ");
		// True inserts the block as a finally, so exit is logged even when doFilter throws.
		method.insertAfter(buf.toString(), true);
	}

}
