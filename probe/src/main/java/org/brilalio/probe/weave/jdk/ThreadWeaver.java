/*
 * Instruments java.lang.Thread and its direct subclasses outside the excluded packages. It adds a
 * per-instance boolean field and wraps public run methods with logger entering and exiting calls.
 * beforeInstrument must add the field before instrumentRun runs, since the inserted source names
 * that field.
 */
package org.brilalio.probe.weave.jdk;

import java.util.Arrays;
import java.util.List;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtField;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.DuplicateMemberException;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class ThreadWeaver extends AbstractWeaver {
	protected static final String THREAD = "java/lang/Thread";
	private static final Logger log = Logger.getLogger( Configuration.DEFAULT_LOGGER_NAME );

	private static final List<String> excludedPackages = Arrays.asList( new String[] {"org/jboss/threads", "org/jboss/msc"} );

	@Override
	public boolean matches( ClassDef clazz, ClassLoader cl ) {

		for( String s : excludedPackages )
			if( clazz.getName().startsWith( s ) )
				return false;

		// getSuperName is the immediate superclass only, so a class that extends a Thread subclass
		// does not match here.
		return THREAD.equals( clazz.getName() ) || THREAD.equals( clazz.getSuperName() );
	}

	@Override
	public boolean beforeInstrument( CtClass clazz ) throws CannotCompileException, NotFoundException {
		// If the class already has the field, as on a second pass, false is returned and the
		// duplicate is only logged.
		try {
			clazz.addField( CtField.make( "private boolean nudgeInstrumentationActivated = true;", clazz ) );
			return true;
		} catch( DuplicateMemberException dme ) {
			log.finer( "Duplicate field nudgeInstrumentationActivated in " + clazz.getName() );
			return false;
		}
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

	protected void instrumentRun( CtMethod method ) throws CannotCompileException, NotFoundException {
		// getLongName gives the declaring class, the method name and the parameter types, e.g.
		// "com.example.Worker.run()". The result is embedded below as a string literal.
		String signature = method.getLongName();

		StringBuffer buf = new StringBuffer();
		buf.append( "{ " );
		buf.append( "  if( nudgeInstrumentationActivated ) { " );
		buf.append( "    try { " );
		buf.append( "      org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
		// The logger's answer becomes the flag, so when entering returns false the exiting block
		// is also skipped for this instance.
		buf.append( "      nudgeInstrumentationActivated = logger.entering(org.brilalio.probe.EventType.Runnable," );
		buf.append( "\"" + signature + "\"); " );
		// If the logger classes cannot be loaded, the flag is cleared so this instance never tries
		// them again.
		buf.append( "    } catch(java.lang.NoClassDefFoundError ncde) { " );
		buf.append( "      nudgeInstrumentationActivated = false;" );
		buf.append( "    } " );
		buf.append( "  } " );
		buf.append( "} " );

		method.insertBefore( buf.toString() );

		addCatch( method );

		buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("\tif( nudgeInstrumentationActivated ) { ");
		buf.append("\t\ttry { ");
		buf.append("\t\t\torg.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("\t\t\tlogger.exiting( org.brilalio.probe.EventType.Runnable, " );
		buf.append("\"" + signature + "\" ); ");
		buf.append("\t\t} catch(java.lang.NoClassDefFoundError ncde) { ");
		buf.append("\t\t} ");
		buf.append("\t} ");
		buf.append("} ");


		// Finally mode: exiting runs on return and on exception, guarded by the same flag.
		method.insertAfter( buf.toString(), true );

	}
}
