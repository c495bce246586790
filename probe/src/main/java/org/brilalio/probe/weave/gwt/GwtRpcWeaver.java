/*
 * Selects GWT RPC servlets and their service methods for the GWT handler. A class matches when it
 * extends RemoteServiceServlet and implements an interface that both extends RemoteService and
 * carries RemoteServiceRelativePath, as checked by interfaceMatch. beforeInstrument reparses the
 * class bytes and stores the cache keys of those interfaces' methods in gwtMethods.
 * matches(MethodDef) then consults that set to pick which methods are woven.
 */
package org.brilalio.probe.weave.gwt;

import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * GWT RPC weaver.
 * 
 */
public class GwtRpcWeaver extends AbstractAsmWeaver 
{
	private static final String REMOTE_SERVLET  = "com/google/gwt/user/server/rpc/RemoteServiceServlet";
	private static final String REMOTE_SERVICE_ANNOTATION = "com/google/gwt/user/client/rpc/RemoteServiceRelativePath";
	private static final String REMOTE_SERVICE  = "com/google/gwt/user/client/rpc/RemoteService";
	/**
	 * Shared between beforeInstrument, which adds keys, and the method matcher, which reads them.
	 */
	private Set< String > gwtMethods = new HashSet< String >();
	
	public GwtRpcWeaver() 
	{
		super( "GWT", GWT.RPC_HANDLER );
	}
	
	public boolean matches( ClassDef def, ClassLoader cl ) 
	{
		if ( !def.getAllSuperNames().contains( REMOTE_SERVLET ) )
		{
			return false;
		}
		
		for ( String i : def.getAllInterfaces() )
		{
			// Interfaces are loaded as class loader resources, and interfaceMatch rejects a null
			// result.
			ClassDef interfaceDef = ClassDef.fromClassLoaderResource( i, cl );
			
			if ( interfaceMatch( interfaceDef ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void beforeInstrument( byte[] classBytes, String className, ClassLoader cl ) 
	{
		// collect the methods of the matching remote service interfaces
		ClassDef classDef = ClassDef.fromBytecode( classBytes, cl );
		
		for ( String i : classDef.getAllInterfaces() )
		{
			ClassDef interfaceDef = ClassDef.fromClassLoaderResource( i, cl );
			
			if ( interfaceMatch( interfaceDef ) )
			{
				for ( MethodDef method : interfaceDef.getMethods() )
				{
					gwtMethods.add( method.getCacheKey() );
				}
			}
		}
	}

	private static boolean interfaceMatch( ClassDef interfaceDef )
	{
		return ( null != interfaceDef && 
			interfaceDef.getAllInterfaces().contains( REMOTE_SERVICE ) &&
			interfaceDef.getAnnotations().contains( REMOTE_SERVICE_ANNOTATION ) );		
	}
	
	public boolean matches( MethodDef method, ClassLoader cl ) 
	{
		// When gwtMethods is empty, every public instance method passes. Otherwise only methods
		// whose cache key came from a matching interface are woven.
		return method.isPublicInstanceMethod() && 
			   ( gwtMethods.isEmpty() || gwtMethods.contains( method.getCacheKey() ) );
	}

}
