/*
 * Rewrites one class at load time. transform builds a Weaver for cc and walks cc and then its
 * superclasses and interfaces depth first. At each type, every registered handler that matches it
 * may instrument cc, and a handler is dropped after its first match, so it acts at most once per
 * class. After the handler checks at each level, methods of the visited type that carry @Trace, or
 * all of them when cc itself does, get entry and exit logging code. Only methods declared by cc
 * are ever changed. New bytecode is returned only if at least one method name was recorded;
 * otherwise, and on any failure, the result is null.
 */
package org.brilalio.probe.weave.OLD;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.LinkedList;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.ClassPool;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.javassist.bytecode.MethodInfo;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.Trace;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.cache.CacheHandler;
import org.brilalio.probe.weave.cache.XMemcachedHandler;
import org.brilalio.probe.weave.play.PlayControllerHandler;
import org.brilalio.probe.weave.search.SearchEngineLuceneHandler;

/**
 * Transformateur de classe utilisant les hanlders 
 * 
 *
 */
@Deprecated
public final class Weaver
{
    private static final Logger log = Logger.getLogger("org.brilalio");

    /**
     * Set at construction and subtracted from the current time to report how long instrumentation
     * took. increaseThreshold moves it forward, which shortens the reported duration by that
     * amount.
     */
    private long startTime;

    /**
     * Together with domain, these are the loader and protection domain into which loadClass and
     * loadClasses define helper classes with toClass.
     */
    private ClassLoader loader;

    private ProtectionDomain domain;

    /**
     * The class being rewritten. Ancestors passed to process are only inspected, never modified.
     */
    private CtClass cc;

    private Configuration config;

    private Collector collector;

    /**
     * Handlers are tried in insertion order, and a handler leaves the list once it matches.
     */
    private LinkedList<AbstractHandler> handlers = new LinkedList<AbstractHandler>();

    /**
     * Long names of the changed methods. The list is shared with handlers, prevents double
     * instrumentation, and decides whether any bytecode is returned.
     */
    private LinkedList<String> instrumentedMethods = new LinkedList<String>();

    private LinkedList<String> instrumentedClasses = new LinkedList<String>();

    /**
     * Names of types already visited, so a type reached by two paths, such as an interface both cc
     * and its superclass implement, is walked once.
     */
    private LinkedList<String> classesProcessed = new LinkedList<String>();

    public static byte[] transform(ClassLoader loader, ProtectionDomain domain, CtClass cc, Configuration config, Collector collector)
    {
        if (cc == null)
        {
            return null;
        }

        // Javassist freezes a CtClass after toBytecode or toClass. Defrosting lets it be modified
        // again if the same instance is transformed twice.
        if (cc.isFrozen())
            cc.defrost();

        try
        {
            Weaver weaver = new Weaver(loader, domain, cc, config, collector);

            weaver.process(cc);

            // Only the recorded method names count. If nothing was recorded, any other change a
            // handler made, such as added methods, is discarded because null is returned.
            if (!weaver.isClassModified())
                return null;

            return weaver.toBytecode();
        }
        catch (CannotCompileException e)
        {
            log.severe("failed to instrument " + cc.getName() + " - CannotCompileException : " + e.getMessage());
            log.severe(e, e.getMessage());
            return null;
        }
        catch (NotFoundException e)
        {
            log.fine("failed to instrument " + cc.getName() + " - NotFoundException : " + e.getMessage());
            return null;
        }
        catch (ClassNotFoundException e)
        {
            log.severe("failed to instrument " + cc.getName() + " - ClassNotFoundException : " + e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.severe("failed to instrument " + cc.getName() + " - " + e.getClass() + " : " + e.getMessage());
            return null;
        }
    }

    // ***********************************************
    // ********************** PRIVATE ****************
    // ***********************************************

    private Weaver(ClassLoader loader, ProtectionDomain domain, CtClass cc, Configuration config, Collector collector)
    {
        super();
        this.loader = loader;
        this.domain = domain;
        this.cc = cc;
        this.config = config;
        this.collector = collector;
        startTime = System.currentTimeMillis();
        // The Play controller handler receives this Weaver. The order of these calls is the order
        // in which handlers are tried.
        handlers.addLast(new PlayControllerHandler(this, loader));
        handlers.addLast(new CacheHandler());
        handlers.addLast(new XMemcachedHandler());
        handlers.addLast(new SearchEngineLuceneHandler());
    }

    public void increaseThreshold(long time)
    {
        startTime += time;
    }

    private void process(CtClass clazz) throws Exception
    {
        if ("java.lang.Object".equals(clazz.getName()) || classesProcessed.contains(clazz.getName()))
        {
            return;
        }
        classesProcessed.add(clazz.getName());

        if (log.isLoggable(Level.FINE))
        {
            if (!cc.getName().equals(clazz.getName()))
            {
                log.fine("hierarchie de " + cc.getName() + " : " + clazz.getName());
            }
            else
            {
                log.fine("instrumentation de " + cc.getName());
            }
        }

        if (clazz == cc)
        {
            // Removal is deferred until after the loop, because removing from the list while
            // iterating over it would fail.
            LinkedList<AbstractHandler> discard = new LinkedList<AbstractHandler>();

            for (AbstractHandler handler : handlers)
            {

                if (handler.match(clazz))
                {
                    // A null filter makes every method of cc a candidate, because the match is on
                    // cc itself.
                    handler.instrument(cc, null, instrumentedMethods);
                    instrumentedClasses.addLast(clazz.getName());
                    discard.add(handler);
                }
            }
            if (discard.size() > 0)
                handlers.removeAll(discard);

            if (config.isRumActivated())
            {

            }
        }

        CtClass superclass = clazz.getSuperclass();
        if (superclass != null && !superclass.getName().equals("java.lang.Object"))
        {
            LinkedList<AbstractHandler> discard = new LinkedList<AbstractHandler>();

            for (AbstractHandler handler : handlers)
            {
                if (handler.match(superclass))
                {
                    // With the filter, only methods that the superclass exposes, resolved on cc,
                    // are tried. Without it, all of cc's methods are tried.
                    if (handler.useFilter())
                        handler.instrument(cc, superclass, instrumentedMethods);
                    else
                        handler.instrument(cc, null, instrumentedMethods);
                    // The type name is recorded whenever a handler matched, even if that handler
                    // changed no method.
                    instrumentedClasses.addLast(superclass.getName());
                    discard.add(handler);
                }
            }
            if (discard.size() > 0)
                handlers.removeAll(discard);

            // Recursion comes after this level's matching, so more distant ancestors only see the
            // handlers that remain.
            process(superclass);
        }

        CtClass[] interfaces = clazz.getInterfaces();
        for (CtClass intrfc : interfaces)
        {
            LinkedList<AbstractHandler> discard = new LinkedList<AbstractHandler>();
            for (AbstractHandler handler : handlers)
            {
                if (handler.match(intrfc))
                {
                    // Interfaces are always passed as the filter; useFilter is not consulted here.
                    handler.instrument(cc, intrfc, instrumentedMethods);
                    instrumentedClasses.addLast(intrfc.getName());
                    discard.add(handler);
                }
            }
            if (discard.size() > 0)
                handlers.removeAll(discard);
            process(intrfc);
        }

        // The check is on cc, not clazz. A class-level @Trace therefore makes the methods of every
        // visited type candidates, and instrument rejects those not declared by cc.
        if (cc.hasAnnotation(Trace.class))
        {
            for (CtMethod method : clazz.getMethods())
            {
                // Class-level tracing passes no alternate name and keeps SQL logging on.
                if (instrument(method, null, true))
                    instrumentedMethods.addLast(method.getLongName());
            }
            instrumentedClasses.addLast("@Trace");
        }
        else
        {

            boolean test = false;
            for (CtMethod method : clazz.getMethods())
            {
                if (method.hasAnnotation(Trace.class))
                {
                    // The annotation's value becomes the display name. An empty value falls back
                    // to the method's long name in instrument.
                    String name = ((Trace) method.getAnnotation(Trace.class)).value();
                    boolean logSql = true;
                    if (instrument(method, name, logSql))
                    {
                        instrumentedMethods.addLast(method.getLongName());
                        test = true;
                    }
                }
            }
            if (test)
                instrumentedClasses.addLast("@Trace");
        }
    }

    private boolean isClassModified()
    {
        return !(instrumentedMethods.size() == 0);
    }

    /**
     * After cc.toBytecode the CtClass is frozen, which is why transform defrosts it on entry.
     */
    private byte[] toBytecode() throws IOException, CannotCompileException
    {
        if (log.isLoggable(Level.INFO) && isClassModified())
        {
            StringBuffer buf = new StringBuffer();
            buf.append("CLASS INSTRUMENTED : ");
            buf.append(cc.getName());
            buf.append(" ");
            buf.append(instrumentedClasses.toString());
            buf.append(" - ");
            buf.append(System.currentTimeMillis() - startTime);
            buf.append("ms");
            log.info(buf.toString());

            if (log.isLoggable(Level.FINE))
            {
                for (String methodName : instrumentedMethods)
                {
                    log.fine("instrument method : " + methodName);
                }
            }
        }
        return cc.toBytecode();
    }

    /**
     * A non-RMI overload, so the generated calls use the AOP event type.
     */
    private boolean instrument(CtMethod method, String alernateName, boolean traceSql) throws CannotCompileException, NotFoundException
    {
        return instrument(method, alernateName, traceSql, false);
    }

    /**
     * Inserts three kinds of Javassist fragments: entry code at the start, a log-and-rethrow catch
     * for each declared exception, and exit code. It returns true only when the method was
     * changed.
     */
    private boolean instrument(CtMethod method, String alernateName, boolean traceSql, boolean isRmi) throws CannotCompileException, NotFoundException
    {
        // Methods reached through an ancestor's getMethods but declared elsewhere are left alone,
        // because only cc is written out.
        if (!method.getDeclaringClass().equals(cc))
            return false;

        MethodInfo methodInfo = method.getMethodInfo();

        if (methodInfo.isMethod() && !Modifier.isNative(method.getModifiers()) && !Modifier.isAbstract(method.getModifiers()))
        {

            // This guards against a second wrap when handlers or several ancestry levels offer the
            // same method.
            if (instrumentedMethods.contains(method.getLongName()))
            {
                return false;
            }

            String code = method.getLongName();
            // For example, @Trace("checkout") gives the alias checkout, while a null or empty name
            // gives the long name, as in Shop.buy(int).
            String alias = (alernateName == null || alernateName.equals("")) ? method.getLongName() : alernateName;

            StringBuffer buf = new StringBuffer(1000);
            buf.append("{ ");
            buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
            if (isRmi)
            {
                // code and alias are spliced into string literals in the generated source. A name
                // containing a double quote or a backslash would therefore make compilation fail,
                // and transform would then log the error and return null.
                buf.append("  nudge.entering(org.brilalio.probe.EventType.Rmi_Remote,\"" + code + "\",\"" + alias + "\"); ");
            }
            else
            {
                buf.append("  nudge.entering(org.brilalio.probe.EventType.AOP,\"" + code + "\",\"" + alias + "\"); ");
            }
            // When SQL is not traced, logging is paused on entry and resumed in the exit code, so
            // the two calls stay paired.
            if (!traceSql)
            {
                buf.append("  nudge.stopSqlLog(); ");
            }
            buf.append("} ");
            method.insertBefore(buf.toString());

            CtClass[] exceptions = method.getExceptionTypes();
            for (CtClass exception : exceptions)
            {
                buf = new StringBuffer(1000);
                buf.append("{ ");
                buf.append("   org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
                buf.append("   nudge.log($e); ");
                buf.append("   throw $e; ");
                buf.append("} ");
                method.addCatch(buf.toString(), exception);
            }

            buf = new StringBuffer(1000);
            buf.append("{ ");
            buf.append("  org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); ");
            if (!traceSql)
            {
                buf.append("  nudge.startSqlLog(); ");
            }
            if (isRmi)
            {
                buf.append("  nudge.exiting(org.brilalio.probe.EventType.Rmi_Remote,\"" + code + "\"); ");
            }
            else
            {
                buf.append("  nudge.exiting(org.brilalio.probe.EventType.AOP,\"" + code + "\"); ");
            }
            buf.append("} ");
            // true makes the exit fragment run as a finally block, so exiting runs and SQL logging
            // resumes even when the method throws.
            method.insertAfter(buf.toString(), true);
            return true;
        }
        return false;
    }

    /**
     * Makes the logger classes that injected code refers to visible from the target loader. Each
     * class is looked up without being initialised, and if it is missing it is defined there from
     * the default ClassPool. When LoggerFactory has to be defined, its static setters are also
     * given the collector and the configuration by reflection.
     */
    private void loadClasses() throws Throwable
    {
        // When no loader was given, nothing is defined.
        if (loader == null)
            return;

        ClassLoader classLoader = loader;

        ClassPool cp = ClassPool.getDefault();

        loadClass("org.brilalio.probe.NudgeLogger", classLoader, cp);
        loadClass("org.brilalio.probe.NudgeLoggerImpl", classLoader, cp);

        try
        {
            Class.forName("org.brilalio.probe.LoggerFactory", false, classLoader);
        }
        catch (Exception e)
        {
            try
            {
                CtClass factory = cp.get("org.brilalio.probe.LoggerFactory");
                Class<?> clazz = factory.toClass(classLoader, domain);
                ClassLoader cl = clazz.getClassLoader();

                // The parameter types are loaded through cl, the loader that defined the factory.
                // A Class from another loader would not equal the declared parameter type, and the
                // lookup would fail.
                Method m = clazz.getDeclaredMethod("setCollector", new Class[] { cl.loadClass("org.brilalio.probe.Collector") });
                m.invoke(null, collector);

                m = clazz.getDeclaredMethod("setConfiguration", new Class[] { cl.loadClass("org.brilalio.probe.Configuration") });
                m.invoke(null, config);
            }
            catch (Throwable t)
            {
                log.info("        loading LoggerFactory - exception : " + t);
                if (log.isLoggable(Level.FINE))
                {
                    // walk down to the root cause
                    Throwable throwable;
                    // Walks the cause chain to its deepest throwable, whose stack trace is the one
                    // printed below.
                    for (throwable = t; throwable.getCause() != null; throwable = throwable.getCause())
                    {
                    }
                    for (StackTraceElement ste : throwable.getStackTrace())
                    {
                        log.info("           " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getLineNumber() + ")");
                    }
                }
                // After logging, the original throwable is rethrown rather than the root cause.
                throw t;
            }
        }
    }

    /**
     * The same look-up-or-define step as in loadClasses, for a single class, with no setter
     * wiring. It logs the defining loader at fine level and rethrows any failure to define the
     * class.
     */
    private void loadClass(String className, ClassLoader classLoader, ClassPool cp) throws Throwable
    {
        try
        {
            Class.forName(className, false, classLoader);
        }
        catch (Exception e)
        {
            try
            {
                CtClass logger = cp.get(className);
                Class<?> clazz = logger.toClass(classLoader, domain);
                ClassLoader cl = clazz.getClassLoader();
                log.fine("        " + className + " - classloader : " + cl.getClass().getName() + " " + cl.hashCode());
            }
            catch (Throwable t)
            {
                log.info("        NudgeLogger - exception : " + t.getMessage());
                if (log.isLoggable(Level.FINE))
                {
                    for (StackTraceElement ste : t.getStackTrace())
                    {
                        log.fine("        " + ste.getClassName() + "." + ste.getMethodName() + " (" + ste.getLineNumber() + ")");
                    }
                }
                throw t;
            }
        }
    }

}
