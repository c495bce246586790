package org.brilalio.probe.weave.jakartars;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.UriInfo;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;

/** Handles events of Jakarta RS resource methods. */
public class JakartaRsResourceHandler extends BaseEventHandler {

    /**
     * Holds the per-thread path segments collected across nested sub-resource calls until the
     * final resource method runs.
     */
    private static final ThreadLocal<List<String>> resourceChain = new ThreadLocal<List<String>>() {
        @Override
        protected java.util.List<String> initialValue() {
            return new ArrayList<String>();
        }
    };
    /**
     * The transaction the chain was filled for: a request whose resource method was never reached
     * leaves its chain to no other.
     */
    private static final ThreadLocal<ProtocolFacade> chainTransaction = new ThreadLocal<ProtocolFacade>();

    @Override
    public void onEntering(EventContext context) {
        final InstrumentationPoint ip =  context.getInstrumentationPoint();
        final InstrumentationPoint previous = ip.getPrevious();
        // With no enclosing JAX-RS point, the servlet would otherwise leave this call without a
        // transaction definition.
        if ( null != previous && previous.getType().equals("Servlet") ) {
            if ( !ip.isDefineTx() ) {
                // JAXRS running directly on Servlet container
                ip.makeDefineTx();
            }
        }

        // Index 3 is the MatchType that the weaver stored for this method.
        final MatchType matchType =
                context.getMethodContext(3, MatchType.class);

        if (ip.isDefineTx()) {
            if (MatchType.SUB_RESOURCE == matchType) {
                // entering a sub-resource with Transaction definition
                ip.makeTxSpanStartOrContinue();
            } else if (MatchType.RESOURCE_CONTENT == matchType) {
                // if a resource is entered with transaction definition
                // this is the end of the transaction
                ip.makeTxSpanEnd();
            }
        }

    }

    @Override
    protected void exitAsTransaction(EventContext context) {
        final InstrumentationPoint ip =  context.getInstrumentationPoint();
        final ProtocolFacade protocol = context.getProtocol();
        ip.getMethod();


        final UriInfo uriInfo = context.getMethodContext(2, UriInfo.class);

        final String resourcePath = cleanPath(context.getMethodContext(0, String.class));
        final String methodPath = cleanPath(context.getMethodContext(1, String.class));


        final String httpMethod = getHttpMethod(context);

        protocol.addExtendedCode(ExtendedCode.extCode("http.method", httpMethod));


        final MatchType matchType = context.getMethodContext(3, MatchType.class);

        final List<String> chain = resourceChain.get();
        if (chainTransaction.get() != protocol) {
            chain.clear();
            chainTransaction.set(protocol);
        }
        // The application prefix is added only once, at the first level of the chain.
        if (chain.isEmpty() && null != uriInfo) {
            addToChain(getRequestPrefix(uriInfo), chain);
        }
        addToChain(resourcePath, chain);
        addToChain(methodPath, chain);

        // Only a resource method ends the transaction: it builds the code from the chain and
        // clears the thread's chain, so later requests on this thread start empty.
        if (MatchType.RESOURCE_CONTENT == matchType) {
            final StringBuilder sb = new StringBuilder();
            if (null != httpMethod) {
                sb.append(httpMethod).append(" ");
            }
            // With no path segments the Java method name is used, for example "GET doList".
            if (chain.isEmpty()) {
                sb.append(ip.getMethod());
            } else {
                for (String chainItem : chain) {
                    sb.append("/");
                    sb.append(chainItem);
                }
            }
            protocol
                    .setType(ip.getType())
                    .setMethodname(ip.getMethod())
                    .setCode(sb.toString())
                    .setException(context.getThrownException())
                    .setUpstreamToken(ip.getUpstreamToken());
            // Sub-resource exits leave the chain in place for the resource method that follows.
            resourceChain.remove();
            chainTransaction.remove();
        }
    }

    private static void addToChain(final String item, List<String> chain) {
        if (null != item && item.length() > 0) {
            chain.add(item);
        }
    }

    private String getHttpMethod(EventContext context) {
        for (Annotation a : context.getMethodAnnotations()) {
            // HTTP verb annotations such as GET are themselves meta-annotated with HttpMethod,
            // which carries the verb string.
            for (Annotation annotation : a.annotationType().getAnnotations()) {
                if (annotation instanceof HttpMethod) {
                    return ((HttpMethod) annotation).value();
                }
            }
        }
        return null;

    }

    /**
     * Trims leading and trailing slashes but keeps at least one character: "/a/b/" becomes "a/b"
     * and "/" stays "/".
     */
    private static String cleanPath(String s) {
        if (null == s) {
            return null;
        }
        int start = 0;
        int end = s.length() - 1;
        while (start < end && s.charAt(start) == '/') {
            start++;
        }
        while (start < end && s.charAt(end) == '/') {
            end--;
        }
        return s.substring(start, end+1);

    }

    private static String getRequestPrefix(UriInfo uriInfo) {
        if (null == uriInfo) {
            return null;
        }
        String requestUri = uriInfo.getRequestUri().getPath();
        String path = uriInfo.getPath();
        // The part of the request URI before the matched path is the application prefix, for
        // example "/ctx/api/users" with path "users" gives "ctx/api"; the path ends the request
        // URI, so it is looked for from the end.
        int index = requestUri.lastIndexOf(path);
        // A path found at index 0 or 1 (after the root's slash), or not found at all, means there
        // is no prefix.
        if (index <= 1) {
            return null;
        }
        return cleanPath(requestUri.substring(0, index));
    }
    
}
