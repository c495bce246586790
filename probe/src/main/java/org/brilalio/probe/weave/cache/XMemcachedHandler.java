/*
 * Instruments the public methods of the XMemcached client class. Each one gets a logger call to
 * enteringMemcached at the start of its body and a call to exitingMemcached at its end, tagged
 * with the client name and the method name. instrument selects methods and build injects both
 * blocks.
 */
package org.brilalio.probe.weave.cache;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

/**
 * XMemcached Cache weaver
 * 
 */
public class XMemcachedHandler extends DefaultHandler
{
	public boolean match( String className )
	{
		return "net.rubyeye.xmemcached.MemcachedClient".equals( className );
	}
	
	public void beforeInstrument( CtClass clazz )
		throws CannotCompileException, NotFoundException
	{
	}

	public boolean instrument( CtMethod method )
		throws CannotCompileException, NotFoundException
	{
		// Any public method qualifies, with no name filter. A true result reports the method as
		// instrumented, and false leaves it untouched.
		if ( Modifier.isPublic( method.getModifiers() ) )
		{
			build( method );
			return true;
		}
		
		return false;
	}

	private void build( CtMethod method )
		throws CannotCompileException, NotFoundException
	{
		StringBuffer buf = new StringBuffer( 500 );

		buf.append( "{ " );
		buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
		buf.append( "  logger.enteringMemcached(); " );
		buf.append( "} " );
		
		method.insertBefore( buf.toString() );
		addCatch( method );
		
		buf = new StringBuffer( 500 );

		buf.append( "{ " );
		buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
		// The method name is fixed into the source text at weave time, so for get the injected
		// call reads exitingMemcached("MemcachedClient", "get"). Passing true to insertAfter runs
		// this code as a finally block, even when the method throws.
		buf.append( "  logger.exitingMemcached( \"MemcachedClient\", \"" + method.getName() + "\"); " );
		buf.append( "} " );
		
		method.insertAfter( buf.toString(), true );
	}
}
