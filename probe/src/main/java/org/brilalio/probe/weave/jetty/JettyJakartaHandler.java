/*
 * Records a Jetty handle call made with jakarta servlet types as a servlet transaction in the
 * probe's protocol. The request and response come from the third and fourth arguments of the woven
 * handle method. onEntering runs first and stores the NUDGE_TOKEN header on the instrumentation
 * point. exitAsTransaction later reads that token back while filling in the type, URI, method,
 * status and error, plus the optional cookie, parameter, header, client IP and session codes.
 * Optional codes that pass the config filters are held in a map and added after the fixed ones.
 */
package org.brilalio.probe.weave.jetty;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;
import org.brilalio.probe.weave.servlet.JakartaHttpServletHandler;
import org.brilalio.probe.weave.servlet.Servlets;

/**
 * Implementation of {@link org.brilalio.probe.weave.Handler} for Jetty servers.
 *
 */
public class JettyJakartaHandler extends JakartaHttpServletHandler {

  /**
   * Index 2 is the HttpServletRequest in the weaver's handle(String, Request, HttpServletRequest,
   * HttpServletResponse) descriptor; both callers treat a null result as an init call.
   */
  @Override
  public HttpServletRequest getRequest(EventContext context) {
    return context.getMethodParam(2, HttpServletRequest.class);
  }

  /**
   * Index 3 is the HttpServletResponse of the same descriptor; it is used only after the request
   * was found to be non-null.
   */
  @Override
  public HttpServletResponse getResponse(EventContext context) {
    return context.getMethodParam(3, HttpServletResponse.class);
  }

  /**
   * This is the address of the direct peer, so behind a proxy it is the proxy's address rather
   * than a forwarded client value.
   */
  @Override
  protected String getClientIp(HttpServletRequest request) {
    return request.getRemoteAddr();
  }

  @Override
  public void onEntering(EventContext context) {
    InstrumentationPoint ip = context.getInstrumentationPoint();
    // An init call is kept from defining a transaction, and no token is read for it.
    boolean filterInit = "init".equals(context.getMethodName());
    if (filterInit && ip.isDefineTx()) {
      ip.makeNotDefineTx(); // no protocol update on init
    }
    if (!filterInit) {
      HttpServletRequest request = getRequest(context);
      if (null != request) {
        // The header value is stored as is, null when absent, and is passed to the protocol on
        // exit.
        ip.setUpstreamToken(request.getHeader("NUDGE_TOKEN"));
      }
    }
  }

  @Override
  public void exitAsTransaction(EventContext context) {
    HttpServletRequest request = getRequest(context);
    HttpServletResponse response = getResponse(context);
    // Returning here leaves the protocol untouched, matching the opt-out made in onEntering.
    if (null == request) {
      return; // this is a Handler#init()
    }

    ProtocolFacade protocol = context.getProtocol();
    Configuration config = context.getConfig();

    // set end user timing if RUM activated
    if (config.isRumActivated()) {
      Cookie[] cookies = request.getCookies();
      if (null != cookies) {
        for (final Cookie c : cookies) {
          // Each cookie with this name makes its own call, in array order, with the value
          // URL-decoded first; for example "1%2C2" becomes "1,2".
          if ("nudge".equals(c.getName())) {
            try {
              protocol.setEndUserTiming(URLDecoder.decode(c.getValue(), "UTF-8"));

            } catch (UnsupportedEncodingException e) {
              // Every Java platform must support UTF-8, so this branch does not run in practice.
              throw new IllegalStateException(e);
            }
          }
        }
      }
    }

    // Parameter and header codes wait here until the fixed codes and the status block are done; a
    // later put with the same key replaces the earlier value.
    final Map<String, String> additionalExtCodes = new HashMap<>();

    // add parameters
    if (config.isParamsAllowed()) {
      Enumeration names = request.getParameterNames();
      while (names.hasMoreElements()) {
        String param = (String) names.nextElement();
        if (config.isParamAllowed(param)) {
          String[] paramValues = request.getParameterValues(param);
          String paramValue;
          // Several values are joined with commas, so ["a", "b", "c"] gives "a,b,c", and an empty
          // array gives "".
          if (paramValues.length == 1) {
            paramValue = paramValues[0];
          } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paramValues.length; i++) {
              if (i > 0) {
                sb.append(",");
              }
              sb.append(paramValues[i]);
            }
            paramValue = sb.toString();
          }
          additionalExtCodes.put("http.param." + param, paramValue);
        }
      }
    }

    // add headers from request
    if (config.isHeadersAllowed()) {
      Enumeration names = request.getHeaderNames();
      while (names.hasMoreElements()) {
        String header = (String) names.nextElement();
        // getHeader yields only the first value of a repeated header.
        String headerValue = request.getHeader(header);
        if (null != headerValue && config.isHeaderAllowed(header)) {
          additionalExtCodes.put("http.request.header." + header, headerValue);
        }
      }
    }

    InstrumentationPoint ip = context.getInstrumentationPoint();
    // getRequestURI leaves out the query string, so parameters show up only through the filtered
    // codes above.
    protocol.setType("Servlet")
        .setCode(request.getRequestURI()) // not getServletPath(), but context path + servletPath
        .addExtendedCode(ExtendedCode.extCode("http.method", request.getMethod()))
        .addExtendedCode(ExtendedCode.extCode("http.request.header.User-Agent", request.getHeader("User-Agent")))
        .setException(context.getThrownException())
        .setUpstreamToken(ip.getUpstreamToken());
    // The client IP code is added only when the config enables it.
    if (config.isCaptureHttpClientIp()) {
      protocol.addExtendedCode(ExtendedCode.extCode("http.clientip", getClientIp(request)));
    }
    try {
      // Status and response headers exist only from servlet 3.0. Content type exists from 2.4.
      // An unknown version (no servlet woven yet; outside its context a handler's request has no
      // servlet context to tell it) is tried as well: an older API fails with a LinkageError.
      int version = Servlets.getVersion();
      // Version 25 adds only the content type, 30 or higher adds both blocks, 23 adds neither, and
      // a negative (unknown) version tries both.
      if (version >= 24 || version < 0) { // gotContentType()
        protocol.addExtendedCode(ExtendedCode.extCode("http.response.header.Content-Type", response.getContentType()));
      }
      if (version >= 30 || version < 0) { // gotStatus() ...
        // If getStatus is missing at runtime, the LinkageError keeps the content type already
        // added but skips the status and response headers; the gathered request codes are still
        // added below.
        final int status = response.getStatus();
        protocol.addExtendedCode(ExtendedCode.extCode("http.status", Integer.toString(status)));
        // Any 4xx or 5xx status, such as 404, marks the transaction as the error "Http status:
        // 404", timed from the instrumentation point's start.
        if (status >= HttpServletResponse.SC_BAD_REQUEST) {
          protocol.setError("Http status: " + status, ip.getStartTime());
        }
        if (config.isHeadersAllowed()) {
          for (String header : response.getHeaderNames()) {
            String headerValue = response.getHeader(header);
            if (null != headerValue && config.isHeaderAllowed(header)) {
              additionalExtCodes.put("http.response.header." + header, headerValue);
            }
          }
        }
      }
    } catch (LinkageError e) {
      // ok, servlet 2.2/2.3
    }

    // HashMap iteration order is unspecified, so these codes reach the protocol in no fixed order.
    for (final Map.Entry<String, String> entry : additionalExtCodes.entrySet()) {
      protocol.addExtendedCode(ExtendedCode.extCode(entry.getKey(), entry.getValue()));
    }

    // Passing false keeps this call from creating a session, so only an existing session's id is
    // recorded.
    HttpSession session = request.getSession(false);
    if (session != null) {
      protocol.addExtendedCode(ExtendedCode.extCode("http.session", session.getId()));
    }
  }

}
