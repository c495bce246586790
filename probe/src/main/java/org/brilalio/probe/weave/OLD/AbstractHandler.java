/*
 * Base type for handlers that check whether a class matches and then rewrite it with Javassist. A
 * caller asks match first, may run the beforeInstrument hook, and then calls instrument with a
 * shared list of the long names of methods already instrumented. useFilter tells the caller
 * whether a matched superclass should limit which methods are considered. The protected helpers
 * build Javassist source text: addCatch wraps declared exceptions in a log-and-rethrow handler,
 * and createMethodProxy adds a forwarding method built from another method's signature.
 * printClassInfo writes a class's structure to the log.
 */
package org.brilalio.probe.weave.OLD;

import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.CtNewMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.log.Logger;

@Deprecated
public abstract class AbstractHandler {

	/**
	 * One logger shared by every handler and by the static printClassInfo.
	 */
	protected static final Logger log = Logger.getLogger("org.brilalio");

	/**
	 * se base uniquement sur le nom de la classe pour faire son analyse
	 * 
	 * @param clazz
	 */
	public abstract boolean match(CtClass clazz);

	/**
	 * tache a effectuer AVANT l'instrumentation par le handler sur la classe
	 * 
	 * @param clazz
	 * @throws CannotCompileException
	 * @throws NotFoundException
	 */
	public void beforeInstrument(CtClass clazz) throws CannotCompileException, NotFoundException
	{

	}

	/**
	 * cc is the class being rewritten. filter is either null or a type whose methods narrow which
	 * of cc's methods are considered. instrumentedMethods is shared by the caller across all
	 * handlers and ancestry levels, so an implementation should skip names already listed and add
	 * the ones it changes.
	 */
	public abstract void instrument(CtClass cc, CtClass filter, LinkedList<String> instrumentedMethods)
			throws NotFoundException, CannotCompileException;

	/**
	 * permet de savoir si le handler doit etre utiliser comme filtre ou pas
	 */
	protected boolean useFilter()
	{
		// The default is true. The caller checks this only when the match was on a superclass;
		// returning false makes the handler consider all of cc's methods instead.
		return true;
	}

	/**
	 * Adds one catch handler per type in the method's throws clause, so a method with no throws
	 * clause gets none. $e is Javassist's name for the caught exception: it is logged through the
	 * probe logger and then rethrown, so callers still see it.
	 */
	protected void addCatch(CtMethod method) throws NotFoundException, CannotCompileException
	{
		CtClass[] exceptions = method.getExceptionTypes();
		for (CtClass exception : exceptions)
		{
			StringBuffer buf = new StringBuffer(1000);
			buf.append("{ ");
			buf.append("   org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
			buf.append("   nudge.log($e); ");
			buf.append("   throw $e; ");
			buf.append("} ");
			method.addCatch(buf.toString(), exception);
		}
	}

	/**
	 * Generates a method with m's modifiers, return type, parameter types and throws clause, and
	 * adds it to clazz. The parameters are named p0..pn, and the body passes them to a call of the
	 * same name. For int add(int a, int b) the source is "public int add(int p0,int p1)  { return
	 * add( p0, p1);  } ".
	 */
	protected void createMethodProxy(CtMethod m, CtClass clazz) throws CannotCompileException, NotFoundException
	{
		StringBuffer buf = new StringBuffer(500);

		buildSignature(m, buf);
		buf.append(" { ");
		// A void method cannot use "return expr", so the return keyword is added only when the
		// method returns a value.
		if (!"void".equals(m.getReturnType().getName()))
		{
			buf.append("return ");
		}
		buildCall(m, buf);
		buf.append(" } ");

		clazz.addMethod(CtNewMethod.make(buf.toString(), clazz));
	}

	/**
	 * Everything is logged at severe level, so the dump appears whatever level is configured.
	 */
	public static void printClassInfo(CtClass clazz, boolean showMethods)
	{
		log.severe("**********************************");
		log.severe("class : " + clazz.getName());
		log.severe("Modifiers : " + Modifier.toString(clazz.getModifiers()));
		// A superclass that cannot be resolved is skipped, so the rest of the dump is still
		// printed.
		try
		{
			log.severe("superclass : " + clazz.getSuperclass().getName());
		} catch (Exception e)
		{
		}

		try
		{
			for (CtClass c : clazz.getInterfaces())
			{
				log.severe("interface : " + c.getName());
			}
		} catch (NotFoundException e)
		{
		}

		if (showMethods)
		{
			// Javassist's getMethods also returns inherited non-private methods, so the listing
			// covers more than the class's own declarations.
			for (CtMethod m : clazz.getMethods())
			{
				StringBuffer buf = new StringBuffer(500);
				{
					buf.append("    " + Modifier.toString(m.getModifiers()));

					buf.append(" " + m.getLongName());
					log.severe(buf.toString());
				}
			}
		}

		log.severe("**********************************");
		log.severe("");
	}

	/**
	 * Writes the method header text used by createMethodProxy, naming the parameters by position.
	 * The commas and the p-index here must match those written by buildCall.
	 */
	private void buildSignature(CtMethod method, StringBuffer buf) throws NotFoundException
	{
		buf.append(Modifier.toString(method.getModifiers()));
		buf.append(" ");
		buf.append(method.getReturnType().getName());

		buf.append(" ");
		buf.append(method.getName());

		buf.append("(");
		CtClass[] parameters = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++)
		{
			if (i != 0)
				buf.append(",");
			// For an array parameter the component type name is used with "[]" appended. For
			// example, String[] is written as java.lang.String[].
			if (parameters[i].isArray())
			{
				buf.append(parameters[i].getComponentType().getName() + "[]");
			} else
			{
				buf.append(parameters[i].getName());
			}
			buf.append(" p");
			buf.append(i);
		}

		buf.append(") ");

		// " throws " is written before the first exception only, and later exceptions are
		// separated by commas. When there are no exceptions, nothing is appended.
		CtClass[] exceptions = method.getExceptionTypes();
		for (int i = 0; i < exceptions.length; i++)
		{
			if (i == 0)
				buf.append(" throws ");
			else
				buf.append(", ");

			buf.append(exceptions[i].getName());
		}
	}

	/**
	 * Writes only the call text, name(p0, p1, ...), reusing the parameter names that
	 * buildSignature declared.
	 */
	private void buildCall(CtMethod method, StringBuffer buf) throws NotFoundException
	{
		buf.append(method.getName());

		buf.append("(");
		CtClass[] parameters = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++)
		{
			if (i != 0)
				buf.append(",");
			buf.append(" p");
			buf.append(i);
		}

		buf.append("); ");
	}
}
