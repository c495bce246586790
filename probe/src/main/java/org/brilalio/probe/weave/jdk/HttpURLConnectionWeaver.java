/*
 * Selects HttpURLConnection subclasses and their connect, getInputStream and getOutputStream
 * methods for weaving. Their events go to the handler class named in Jdk, under the "HTTP" label.
 */
package org.brilalio.probe.weave.jdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class HttpURLConnectionWeaver extends AbstractAsmWeaver {
	private static final String URL_CONNECTION = "java/net/HttpURLConnection";
	private static final Set<String> METHODS = new HashSet<String>(Arrays.asList(
			Jdk.HTTP_CONNECT_METHOD, "getInputStream", "getOutputStream"));

	public HttpURLConnectionWeaver() {
		super("HTTP", Jdk.HTTP_CLIENT_HANDLER);
	}

	@Override
	public boolean matches(ClassDef clazz, ClassLoader cl) {
		return clazz.getAllSuperNames().contains(URL_CONNECTION);
	}

	@Override
	public boolean matches(MethodDef method, ClassLoader cl) {
		String methodName = method.getName();
		return METHODS.contains(methodName);
	}

}
