/*
 * Turns an intercepted servlet, JSP or filter call into a transaction record. onEntering runs
 * first: it stops a filter's init call from defining a transaction, records the servlet API
 * version once from the ServletContext, and stores the NUDGE_TOKEN request header on the
 * instrumentation point. exitAsTransaction later reads that token back. It fills the
 * ProtocolFacade with the URI, method, allowed parameters and headers, client address and session
 * id, plus response data that depends on the stored version. Both take the request from method
 * argument 0 and the response from argument 1.
 */
package org.brilalio.probe.weave.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;

public class HttpServletHandler extends BaseEventHandler
{
    /**
     * Proxy headers that getClientIp checks in this order; the first one present overrides the
     * socket's remote address.
     */
    private static final List<String> IP_HEADERS =
        Arrays.asList( "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP",
                       "HTTP_X_FORWARDED_FOR" );

    @Override
    public void onEntering( EventContext context )
    {
        InstrumentationPoint ip = context.getInstrumentationPoint();

        // A filter's init receives a FilterConfig rather than a request, so it defines no
        // transaction and skips the token lookup below.
        boolean filterInit = Servlets.FILTER_INIT_METHOD.equals( context.getMethodName() );
        if( filterInit && ip.isDefineTx() )
        {
            ip.makeNotDefineTx();
        }

        int version = Servlets.getVersion();
        // Servlets holds -1 until a version is set, so only calls made before the first successful
        // detection do this lookup. A call whose target is neither a filter init nor a
        // ServletConfig leaves the version unset for a later call.
        if( version <= 0 )
        {
            ServletContext servletContext = null;
            Object targetObject = context.getMethodTarget( Object.class );
            if( filterInit )
            {
                FilterConfig filterConfig = context.getMethodParam( 0, FilterConfig.class );
                servletContext = ( null != filterConfig ) ? filterConfig.getServletContext() : null;
            }
            else if( targetObject instanceof ServletConfig )
            {
                servletContext = ( (ServletConfig) targetObject ).getServletContext();
            }

            if( null != servletContext )
            {
                //Update version
                Servlets.setVersion( servletContext.getMajorVersion(), servletContext.getMinorVersion() );
            }
        }

        if( !filterInit )
        {
            HttpServletRequest request = getRequest( context );
            if( null != request )
            {
                // Kept on the instrumentation point so that exitAsTransaction can pass it on as
                // the upstream token.
                ip.setUpstreamToken( request.getHeader( "NUDGE_TOKEN" ) );
            }
        }
    }

    @Override
    public void exitAsTransaction( EventContext context )
    {
        HttpServletRequest request = getRequest( context );
        HttpServletResponse response = getResponse( context );
        // Without a request there is nothing to describe, so no protocol field is set.
        if( null == request )
        {
            return;
        }
        ProtocolFacade protocol = context.getProtocol();
        Configuration config = context.getConfig();

        //End user timing
        if( config.isRumActivated() )
        {
            Cookie[] cookies = request.getCookies();
            if( null != cookies )
            {
                // Each cookie named nudge is URL-decoded as UTF-8 before it is handed to the
                // protocol; every Java runtime must support UTF-8, so the catch below is not
                // expected to run.
                for( Cookie c : cookies )
                {
                    if( "nudge".equals( c.getName() ) )
                    {
                        try
                        {
                            protocol.setEndUserTiming( URLDecoder.decode( c.getValue(), "UTF-8" ) );
                        }
                        catch( UnsupportedEncodingException e )
                        {
                            throw new IllegalStateException( e );
                        }
                    }
                }
            }
        }

        // Collects parameters and request and response headers under prefixed keys. It is flushed
        // into the protocol only after the core fields and the version-dependent codes, and a
        // later put with the same key replaces the earlier value.
        Map<String, String> additionalExtCodes = new HashMap<>();

        //Get request parameters
        if( config.isParamsAllowed() )
        {
            Enumeration names = request.getParameterNames();
            while( names.hasMoreElements() )
            {
                String param = (String) names.nextElement();
                if( config.isParamAllowed( param ) )
                {
                    String[] paramValues = request.getParameterValues( param );
                    String paramValue;
                    // A parameter with several values is joined with commas: values a and b become
                    // "a,b". An empty array falls through to the join and gives an empty string.
                    if( paramValues.length == 1 )
                    {
                        paramValue = paramValues[0];
                    }
                    else
                    {
                        StringBuilder sb = new StringBuilder();
                        for( int i = 0; i < paramValues.length; i++ )
                        {
                            if( i > 0 )
                            {
                                sb.append( "," );
                            }
                            sb.append( paramValues[i] );
                        }
                        paramValue = sb.toString();
                    }
                    additionalExtCodes.put( "http.param." + param, paramValue );
                }
            }
        }

        //Add request headers
        if( config.isHeadersAllowed() )
        {
            Enumeration names = request.getHeaderNames();
            while( names.hasMoreElements() )
            {
                String header = (String) names.nextElement();
                String headerValue = request.getHeader( header );
                // A header is kept only if it has a value and passes the configured allow rule.
                if( null != headerValue && config.isHeaderAllowed( header ) )
                {
                    additionalExtCodes.put( "http.request.header." + header, headerValue );
                }
            }
        }

        InstrumentationPoint ip = context.getInstrumentationPoint();

        //Build the transaction
        protocol.setType( "Servlet" )
            .setCode( request.getRequestURI() )
            .addExtendedCode( ExtendedCode.extCode( "http.method", request.getMethod() ) )
            .addExtendedCode( ExtendedCode.extCode( "http.request.header.User-Agent", request.getHeader( "User-Agent" ) ) )
            .setException( context.getThrownException() )
            .setUpstreamToken( ip.getUpstreamToken() );

        if( config.isCaptureHttpClientIp() )
        {
            protocol.addExtendedCode( ExtendedCode.extCode( "http.clientip", getClientIp( request ) ) );
        }

        //Response accessors depend on the servlet API version
        try
        {
            // A container whose API lacks one of these response methods raises a LinkageError,
            // which is caught so the session id is still recorded.
            int version = Servlets.getVersion();
            // The stored version is major*10+minor, so 2.4 is 24. getContentType is called only
            // from 2.4 on, and status and response headers only from 3.0 on. The unset value -1
            // skips both.
            if( version >= 24 )
            {
                protocol.addExtendedCode( ExtendedCode.extCode( "http.response.header.Content-Type", response.getContentType() ) );
            }

            if( version >= 30 )
            {
                int status = response.getStatus();
                protocol.addExtendedCode( ExtendedCode.extCode( "http.status", Integer.toString( status ) ) );
                // Any status of 400 or above marks the transaction as an error, timed from the
                // instrumentation point's start; 404 gives "Http status: 404".
                if( status >= 400 )
                {
                    protocol.setError( "Http status: "+status, ip.getStartTime() );
                }

                if( config.isHeadersAllowed() )
                {
                    for( String header : response.getHeaderNames() )
                    {
                        String headerValue = response.getHeader( header );
                        if( null != headerValue && config.isHeaderAllowed( header ) )
                        {
                            additionalExtCodes.put( "http.response.header." + header, headerValue );
                        }
                    }
                }
            }
        }
        catch( LinkageError e )
        {
            //Servlet version is not compatible
        }

        //Add all the additional extended codes to the transaction
        for( Map.Entry<String, String> entry : additionalExtCodes.entrySet() )
        {
            protocol.addExtendedCode( ExtendedCode.extCode( entry.getKey(), entry.getValue() ) );
        }

        // Passing false only reads an existing session, so recording the id never creates one.
        HttpSession session = request.getSession( false );
        if( session != null )
        {
            protocol.addExtendedCode( ExtendedCode.extCode( "http.session", session.getId() ) );
        }
    }

    /**
     * Resolves the context from the intercepted object when it is a ServletConfig or a
     * FilterConfig, and returns null otherwise.
     */
    private ServletContext getServletContext( EventContext context )
    {
        Object targetObject = context.getMethodTarget( Object.class );
        ServletContext servletContext = null;
        if( targetObject instanceof ServletConfig )
        {
            servletContext = ( (ServletConfig) targetObject ).getServletContext();
        }
        else if( targetObject instanceof FilterConfig )
        {
            servletContext = ( (FilterConfig) targetObject ).getServletContext();
        }
        return servletContext;
    }

    protected HttpServletResponse getResponse( EventContext context )
    {
        return context.getMethodParam( 1, HttpServletResponse.class );
    }

    protected HttpServletRequest getRequest( EventContext context )
    {
        return context.getMethodParam( 0, HttpServletRequest.class );
    }

    /**
     * Starts from the remote address and replaces it with the trimmed first element of the first
     * listed header that is present, so a value of "client, proxy" yields "client". An empty
     * header value still counts as present and yields an empty string, since splitting it gives
     * one empty part.
     */
    protected String getClientIp( HttpServletRequest request )
    {
        String ip = request.getRemoteAddr();
        for( String header : IP_HEADERS )
        {
            String value = request.getHeader( header );
            if( null != value )
            {
                String[] parts = value.split( "," );
                if( parts.length > 0 )
                {
                    // the first header of the list that is present wins
                    ip = parts[0].trim();
                    break;
                }
            }
        }
        return ip;
    }
}
