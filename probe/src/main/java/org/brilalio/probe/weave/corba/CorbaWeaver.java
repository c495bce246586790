/*
 * Selects CORBA stub classes for the CORBA handler. A class matches when ObjectImpl appears
 * anywhere among its supertypes, and within it every public method that is not a constructor is
 * woven.
 */
package org.brilalio.probe.weave.corba;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * <p>Weaver for the CORBA probe</p>
 */
public class CorbaWeaver extends AbstractAsmWeaver
{	
	public CorbaWeaver()
	{
		super( "CORBA", Corba.CORBA_HANDLER );
	}
	
	public boolean matches( ClassDef clazz, ClassLoader loader )
	{
		/*
		 * Match classes that extend the CORBA portable ObjectImpl
		 */
		for( String name : clazz.getAllSuperNames() )
		{
			// Supertype names are compared in their slash-separated internal form.
			if ( "org/omg/CORBA/portable/ObjectImpl".equals( name ) )
			{
				return true;
			}
		}						
		return false;
	}
	
	public boolean matches( MethodDef method, ClassLoader loader )
	{
		return !method.isConstructor() && method.isPublic();
	}
}
