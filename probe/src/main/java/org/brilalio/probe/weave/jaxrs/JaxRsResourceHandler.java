package org.brilalio.probe.weave.jaxrs;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.UriInfo;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;

public class JaxRsResourceHandler extends BaseEventHandler
{
	// thread-local resource chain, filled as resource methods exit and
	// cleared once the resource content method has been reported
	private final static ThreadLocal<List<String>> resourceChain = new ThreadLocal<List<String>>()
	{
		@Override
		protected List<String> initialValue()
		{
			return new ArrayList<String>();
		}
	};
	// the transaction the chain was filled for: a request whose resource content method was never
	// reached leaves its chain to no other
	private final static ThreadLocal<ProtocolFacade> chainTransaction = new ThreadLocal<ProtocolFacade>();
	
	@Override
	public void onEntering(EventContext ctx)
	{
		InstrumentationPoint ip = ctx.getInstrumentationPoint();
		
		InstrumentationPoint define = ip.getPrevious();
		// The isDefineTx check keeps a point that already defines a transaction from being made
		// one a second time.
		if (null != define && define.getType().equals("Servlet") && !ip.isDefineTx())
		{
			// a resource called right after a servlet defines the transaction
			ip.makeDefineTx();
		}
		
		MatchType matchType = ctx.getMethodContext(JaxRsResourceWeaver.MATCHTYPE, MatchType.class);
		if (ip.isDefineTx())
		{
			// sub-resource locators start or continue a tx-span, resource
			// content methods end it
			if (MatchType.SUB_RESOURCE == matchType)
			{
				ip.makeTxSpanStartOrContinue();
			}
			else if (MatchType.RESOURCE_CONTENT == matchType)
			{
				ip.makeTxSpanEnd();
			}
		}
	}
	
	@Override
	protected void exitAsTransaction(EventContext ctx)
	{
		InstrumentationPoint ip = ctx.getInstrumentationPoint();
		ProtocolFacade facade = ctx.getProtocol();
				
		String target = ip.getMethod();
		
		UriInfo uriInfo = ctx.getMethodContext(JaxRsResourceWeaver.URIINFO_INDEX, UriInfo.class);
		String resourcePath = cleanPath(ctx.getMethodContext(JaxRsResourceWeaver.RESOURCE_PATH, String.class));
		String methodPath = cleanPath(ctx.getMethodContext(JaxRsResourceWeaver.METHOD_PATH, String.class));
		String httpMethod = getHttpMethod(ctx);
		facade.addExtendedCode(ExtendedCode.extCode("http.method", httpMethod));
		
		MatchType matchType = ctx.getMethodContext(JaxRsResourceWeaver.MATCHTYPE, MatchType.class);
		List<String> calledResourceChain = resourceChain.get();
		if (chainTransaction.get() != facade)
		{
			calledResourceChain.clear();
			chainTransaction.set(facade);
		}
		
		// on an empty chain, start with the request prefix, if any
		if (calledResourceChain.isEmpty()  && null != uriInfo)
		{
			// initialize the resource chain with base path if any
			addToChain(getRequestPrefix(uriInfo), calledResourceChain);
		}
		
		// append the resource and method paths of this call
		addToChain(resourcePath, calledResourceChain);
		addToChain(methodPath, calledResourceChain);
		
		// Sub-resource locators only add to the chain; the resource content method reports the
		// joined path and resets the chain.
		if (MatchType.RESOURCE_CONTENT == matchType)
		{
			// we found what we want, create node
			StringBuilder sb = new StringBuilder();
			if (null != httpMethod)
			{
				sb.append(httpMethod).append(" ");
			}
			if (calledResourceChain.isEmpty())
			{
				// With no path items, for example no @Path values and no prefix, the Java method
				// name is used instead of a path.
				sb.append(ip.getMethod());  // fall back to method name
			}
			else 
			{
				for (String item : calledResourceChain)
				{
					sb.append("/").append(item);
				}
			}
			
			facade.setType(ip.getType())
				.setMethodname(target)
				.setCode(sb.toString())
				.setException(ctx.getThrownException())
				.setUpstreamToken(ip.getUpstreamToken());
			
			// clear the chain for the next instrumented resource method
			resourceChain.remove();
			chainTransaction.remove();
		}
	}

	private static void addToChain(String value, List<String> chain)
	{
		if (null != value && value.length() > 0)
		{
			chain.add(value);
		}
	}
	
	private String getHttpMethod(EventContext ctx)
	{
		Annotation[] methodAnnotations = ctx.getMethodAnnotations();
		for (Annotation annotation : methodAnnotations) 
		{
			// HTTP method annotations such as @GET are recognised by their meta-annotation, so
			// custom verb annotations are found too.
			for (Annotation type : annotation.annotationType().getAnnotations()) 
			{
				if (type instanceof HttpMethod)
				{
					return ((HttpMethod)type).value();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Strips leading and trailing slashes: "/a/b/" gives "a/b", and "///" gives "".
	 */
	private static String cleanPath(String path)
	{
		if (null == path)
		{
			return null;
		}
		
		int start = 0; 
		int end = path.length() - 1;
		while (start <= end && path.charAt(start) == '/') start++;
		while (start < end && path.charAt(end) == '/') end--;
		
		return path.substring(start, end + 1);
	}

	/** 
	 * Returns the part of the request path that precedes the JAX-RS path, without
	 * surrounding slashes. Null is returned if there is no such part.
	 */
	private static String getRequestPrefix(UriInfo uriInfo)
	{
		if (null == uriInfo)
		{
			return null;
		}
		
		String requestUri = uriInfo.getRequestUri().getPath();
		String pathUri = uriInfo.getPath();
		
		// With request path "/app/api/items" and JAX-RS path "items", pos is 9 and the prefix
		// becomes "app/api"; pos 0 or -1 gives null. The path ends the request path, so it is
		// looked for from the end.
		int pos = requestUri.lastIndexOf(pathUri);
		if (pos > 0)
		{
			String context = requestUri.substring(0, pos);
			return cleanPath(context);
		}
		
		return null;
	}
}
