package org.brilalio.probe.weave.ejb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * New EJB Weaver
 * 
 */
public class Ejb3Weaver extends AbstractAsmWeaver 
{
	private static final Set< String > ANNOTATIONS = new HashSet<String>( Arrays.asList( "javax/ejb/Stateless", "javax/ejb/Stateful" ) );
	public static final Set<String> EJB_INVOCATION_HANDLERS = new HashSet<String>( Arrays.asList( 
			"org/ow2/easybeans/proxy/client/ClientRPCInvocationHandler",
			"org/jboss/ejb/client/EJBInvocationHandler" 
			) );
	/**
	 * Cache keys of interface methods, filled per class in beforeInstrument.
	 */
	private final Set< String > ejbMethods = new HashSet< String >();
	/**
	 * Instance state set by matches(ClassDef) and read by the later hooks, so calls for one class
	 * must not interleave with another.
	 */
	private boolean invocationHandler = false;

	
	public Ejb3Weaver() 
	{
		super( "EJB", Ejb3.EJB_HANDLER );
	}
	
	public boolean matches( ClassDef type, ClassLoader cl ) 
	{
		for ( String name : type.getAnnotations() )
		{
			if ( ANNOTATIONS.contains( name ) )
			{
				return true;
			}
		}

        // finds classes implementing a @Remote interface
		for ( String name : type.getAllInterfaces() )
		{
            // Interfaces are read from the class loader, so unreadable ones are skipped silently.
            ClassDef classDef = ClassDef.fromClassLoaderResource( name, cl );
			if ( null != classDef && classDef.getAnnotations().contains( "javax/ejb/Remote" ) )
			{
				return true;
			}

            // finds known EJB client invocation handlers
            if ( name.equals( "java/lang/reflect/InvocationHandler" ) && EJB_INVOCATION_HANDLERS.contains( type.getName() ))
            {
                invocationHandler = true;
                return true;
            }
		}
		return false;
	}
	
	@Override
	protected void beforeInstrument( byte[] classBytes, String className, ClassLoader cl ) 
	{
        // Handlers are filtered by invoke signature only, so no interface scan is needed.
        if (invocationHandler) return;

		ClassDef originalClass = ClassDef.fromClassLoaderResource( className, cl );
		
		if ( null != originalClass )
		{
			for ( String i : originalClass.getAllInterfaces() )
			{
				ClassDef interfaceDef = ClassDef.fromClassLoaderResource( i, cl );
				
				if ( null != interfaceDef )
				{
					for ( MethodDef method : interfaceDef.getMethods() )
					{
						// Keys from all interfaces, not just @Remote ones, are collected.
						ejbMethods.add( method.getCacheKey() );
					}
				}
			}
		}
	}
	
	public boolean matches( MethodDef method, ClassLoader cl ) 
	{
		if ( invocationHandler )
        {
            // Only the exact InvocationHandler.invoke descriptor is woven.
            return method.getName().equals( "invoke" ) && method.getSignature().equals( "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;" );
        }
		else
        {
            // An empty set, e.g. when the class could not be read, falls back to every public
            // instance method.
            return method.isPublicInstanceMethod() &&
                    ( ejbMethods.isEmpty() || ejbMethods.contains( method.getCacheKey() ) );
        }
	}

}
