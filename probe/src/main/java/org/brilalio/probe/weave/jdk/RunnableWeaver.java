/*
 * Applies ThreadWeaver's run instrumentation to classes that implement Runnable but are neither
 * Thread nor a Thread subclass. It reuses ThreadWeaver's field injection and instrumentRun.
 */
package org.brilalio.probe.weave.jdk;

import java.util.Arrays;
import java.util.List;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.ClassDef;

public class RunnableWeaver extends ThreadWeaver {
	private static final String RUNNABLE = "java/lang/Runnable";

	private static final List<String> excludedPackages = Arrays.asList(new String[] {"com/mchange/v2/resourcepool", "org/jboss/msc"});

	@Override
	public boolean matches( ClassDef clazz, ClassLoader cl ) {

		// A prefix test on the slash-separated name, so "com/mchange/v2/resourcepool/Pool" is
		// rejected before any other check.
		for( String packageName : excludedPackages )
			if( clazz.getName().startsWith( packageName ) )
				return false;

		if( THREAD.equals( clazz.getName() ) )
			return false; // already handled by ThreadWeaver

		// Thread subclasses are not treated as plain Runnables
		for( String superName : clazz.getAllSuperNames() )
			if( superName.equals( THREAD ) )
				return false;

		for( String name : clazz.getAllInterfaces() ) {
			if( RUNNABLE.equals( name ) )
				return true;
		}
		return false;
	}

	@Override
	public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
		String name = method.getName();
		int modifiers = method.getModifiers();
		if( name.equals( "run" ) && Modifier.isPublic( modifiers ) ) {
			instrumentRun( method );
			return true;
		}
		return false;
	}

}
