/*
 * Abstract text sink: subclasses decide how write, flush and close handle output.
 */
package org.brilalio.probe.util;

public abstract class Handler {

	public abstract void write(String s);

	public abstract void flush();

	public abstract void close();
}
