/*
 * Instruments cache access for three cache types chosen by exact class name. Among their public
 * methods, those named as put, load, remove or get operations get code that fetches the probe
 * logger and calls enteringCategory("CACHE") at the start and exitingCategory("CACHE") at the end.
 * match picks the class, instrument filters each method and hands the matches to build, which
 * injects the code.
 */
package org.brilalio.probe.weave.cache;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

/**
 * Default Cache weaving handler
 * 
 */
public class CacheHandler extends DefaultHandler 
{
	public boolean match( String className )
	{
		return "net.sf.jsr107cache.Cache".equals( className ) ||
			   "net.sf.ehcache.Ehcache".equals( className ) ||
			   "org.infinispan.Cache".equals( className );
	}
	
	public void beforeInstrument( CtClass clazz )
		throws CannotCompileException, NotFoundException
	{
	}

	public boolean instrument( CtMethod method )
		throws CannotCompileException, NotFoundException
	{
		if ( Modifier.isPublic( method.getModifiers() ) )
		{
			String name = method.getName();

			// The prefix tests also accept other names with these starts, such as putIfAbsent. get
			// itself must match exactly, so getKeys is skipped while getAllQuiet passes through
			// the getAll prefix.
			if ( name.startsWith( "put" ) ||           // put, putAll
				 name.startsWith( "load" ) ||          // load, loadAll
				 name.startsWith( "remove" ) ||        // remove, removeAll
				 "getWithLoader".equals( name ) ||
				 "getQuiet".equals( name ) ||
				 "get".equals( name ) ||
				 name.startsWith( "getAll" ) )         // getAll, getAllQuiet
			{
				build( method );

				return true;
			}
		}

		return false;
	}

	private void build( CtMethod method )
		throws CannotCompileException, NotFoundException
	{
		StringBuffer buf = new StringBuffer( 500 );

		buf.append( "{ " );
		buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
		buf.append( "  logger.enteringCategory( \"CACHE\" ); " );
		buf.append( "} " );
		
		method.insertBefore( buf.toString() );
		addCatch( method );
		
		buf = new StringBuffer( 500 );

		buf.append( "{ " );
		buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
		buf.append( "  logger.exitingCategory( \"CACHE\" ); " );
		buf.append( "} " );
		
		// The true flag makes Javassist insert the exit code as a finally block, so the exit call
		// still runs when the method throws and stays paired with the entering call.
		method.insertAfter( buf.toString(), true );
	}
}
