/*
 * Matches java.net.ServerSocket by its dotted name and wraps every method named accept, any
 * overload, with an after-block.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

class ServerSocketHandler extends DefaultHandler {
	@Override
	public boolean match( String className ) {
		return "java.net.ServerSocket".equals( className );
	}

	/** {@inheritDoc} */
	@Override
	public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
		String name = method.getName();
		if( name.equals( "accept" ) ) {
			build( method );
			return true;
		}

		return false;
	}

	private void build( CtMethod method ) throws CannotCompileException, NotFoundException {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("{ ");
		buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("} ");
		// Inserted as a finally, so the block runs whether accept returns or throws.
		method.insertAfter( buf.toString(), true );
	}
}
