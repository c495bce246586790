package org.brilalio.probe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.ClassPool;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.LoaderClassPath;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

/**
 * Encapsulates instrumentation and bytecode conversion for a given class.<br/>
 * Fetches the chains for the given class and instruments it.<br/>
 * Keeps a list of applied weavers for information purpose.
 * 
 */
public class NudgeClassVisitor {
	private static final Logger log = Logger.getLogger(NudgeClassVisitor.class.getName());

	private final String className;
	private byte[] classBytes;
	private ClassLoader cl;
	private boolean iterateThroughSuperClass = false;

	private List<AbstractWeaver> classChain;
	private List<AbstractWeaver> superClassChain;
	private List<AbstractWeaver> interfaceChain;

	private ClassPool classPool;
	private CtClass ctClass;
	private long estimatedInstrumentationTime;
	private final List<String> weaverNames;

	// we log only if the class effectively changes
	private boolean instrumentationSuccess = false;

	private boolean useAsm = false;
	private boolean useJavassist = false;
	private final NudgeProbe nudgeProbe;

	/**
	 * @param className
	 *            the name of the class
	 * @param classBytes
	 *            the bytecode to instrument
	 * @param cl
	 *            the classLoader of the class
	 */
	public NudgeClassVisitor(String className, byte[] classBytes, ClassLoader cl, NudgeProbe nudgeProbe) {
		this.className = className;
		this.classBytes = classBytes;
		this.cl = cl;
		this.nudgeProbe = nudgeProbe;

		weaverNames = new ArrayList<String>(0);
	}

	/**
	 * Search for weavers matching the class and apply them.<br/>
	 * Fetches superclasses and interfaces weavers.
	 * 
	 * @return the instrumented bytecode, or null if the class was not instrumented
	 */
	public byte[] transform() {

		// Parses the raw bytes once so matching can test kind, supertypes and interfaces without
		// loading the class through the loader.
		ClassDef classDef = ClassDef.fromBytecode(classBytes, cl);

		// Interfaces, annotations and enums are never woven; null tells the caller to keep the
		// original bytes.
		if (classDef.isInterface() || classDef.isAnnotation() || classDef.isEnum()) {
			return null;
		}
		// The prefix branches are exclusive and checked in order, so a package picks exactly one
		// set of chains; chains left null are skipped below.
		if (className.startsWith("java/") || className.startsWith("sun/")) {
			classChain = nudgeProbe.buildJdkChain();
		} else if (className.startsWith("javax/swing")) {
			superClassChain = nudgeProbe.buildSwingChain();
		} else if (isJdbcDriver()) {
			interfaceChain = nudgeProbe.buildJdbcInterfaceChain();
		} else if (className.startsWith("com/rabbitmq/client")) {
			interfaceChain = nudgeProbe.buildInterfaceRabbitMQDriver();
		} else if (className.startsWith("org/springframework/web")) {
			superClassChain = nudgeProbe.buildSpringWebSuperClassChain();
			// Only Spring web classes walk up their ancestors, because the servlet and portlet
			// bases they extend may be several levels up.
			iterateThroughSuperClass = true;
		} else if (className.startsWith("com/mongodb/client/internal") || className.equals("com/mongodb/client/MongoClients")) {
			classChain = nudgeProbe.buildMongoChain();
		} else {
			classChain = nudgeProbe.buildClassChain(cl);
			superClassChain = nudgeProbe.buildSuperClassChain();
			interfaceChain = nudgeProbe.buildInterfaceChain();
		}

		try {
			if (classChain != null) {
				// process class chain
				for (AbstractWeaver weaver : classChain) {
					boolean matches = weaver.matches(classDef, cl);
					if (matches) {
						instrument(weaver);
					}
				}
			}
			processSuperClassChain(classDef);
			processInterfaceChain(classDef);

			// when requested, also process the chains against the superclasses
			ClassDef superClassDef = classDef;
			String superName;
			// Stops at java/lang/Object, at a missing super name, or when the ancestor's bytes
			// cannot be read from the class loader.
			while (iterateThroughSuperClass
					&& null != (superName = superClassDef.getSuperName())
					&& !"java/lang/Object".equals(superClassDef.getSuperName())) {
				superClassDef = ClassDef.fromClassLoaderResource(superName, cl);
				if (null == superClassDef) {
					log.fine("superclass couldn't be loaded: %s (%s)", superName, classDef.getName());
					break;
				}
				processSuperClassChain(superClassDef);
				processInterfaceChain(superClassDef);
			}

			// instrumentationSuccess tells whether any weaver applied succeeded; a failing one
			// does not undo the others.
			if (instrumentationSuccess) {
				// Javassist edits the in-memory CtClass, so its bytes must be written back here;
				// ASM weavers already replaced classBytes directly.
				if (useJavassist) {
					try {
						classBytes = ctClass.toBytecode();
					} catch (IOException ioe) {
						log.severe(ioe, "generate class bytecode");
					} catch (CannotCompileException cce) {
						log.severe(cce, "generate class bytecode");
					}
				}

				log.info("instrumentation : %s %s - %d ms", className, weaverNames.toString(), estimatedInstrumentationTime / 1000000);
			}
		} catch (Exception e) {
			// a bug in nudge does not has to crash the jvm
			log.severe("error during instrumentation : %s - %s [%s]", className, e.getMessage(), weaverNames.toString());
			if (log.isLoggable(Level.INFO)) {
				log.info(e, e.getMessage());
			}
		} finally {
			// Runs even after a failure so the CtClass is detached from its pool and the loader
			// reference is not kept.
			releaseRessources();
		}

		// Null means the bytes are unchanged for the caller.
		return instrumentationSuccess ? classBytes : null;
	}

	private void processSuperClassChain(ClassDef classDef) throws IOException, CannotCompileException, NotFoundException {
		// Classes that extend Object directly are matched too: these weavers also look at the
		// class's interfaces. A null chain means this prefix has none.
		if (classDef.getSuperName() == null || superClassChain == null) {
			return;
		}

		ArrayList<AbstractWeaver> matches = new ArrayList<AbstractWeaver>();
		for (AbstractWeaver weaver : superClassChain) {
			if (weaver.matches(classDef, cl)) {
				instrument(weaver);
				// purge superClassChain to iterate only once
				matches.add(weaver);
				instrumentationSuccess = true;
			}
		}

		// Matched weavers are removed so that, when ancestors are walked, each weaver is applied
		// only once even if several ancestors match.
		superClassChain.removeAll(matches);
	}

	private void processInterfaceChain(ClassDef cd) throws IOException, CannotCompileException, NotFoundException {
		if (interfaceChain == null) {
			return;
		}

		ArrayList<AbstractWeaver> matches = new ArrayList<AbstractWeaver>();
		for (AbstractWeaver weaver : interfaceChain) {
			if (weaver.matches(cd, cl)) {
				instrument(weaver);
				matches.add(weaver);
				instrumentationSuccess = true;
			}
		}
		// Same one-shot removal as the superclass chain: a weaver matching several ancestors'
		// interfaces is applied only once.
		interfaceChain.removeAll(matches);
	}

	private void instrument(AbstractWeaver weaver) throws CannotCompileException, NotFoundException, IOException {
		final long t0 = System.nanoTime();
		final boolean wovenBefore = instrumentationSuccess;
		// check weaver type consistency : asm and javassist weavers must not be mixed on one class
		String weaverName = weaver.getClass().getSimpleName();

		// The first weaver fixes the engine for this class; a weaver of the other kind fails
		// checkState, and the exception is caught in transform().
		if (weaver.useAsmInstrumentation()) {
			useAsm = true;
			Checker.checkState(!useJavassist, "mixing asm and javassist weavers is not supported " + weaverName);
			try {
				// Each ASM weaver receives the output of the previous one, so chain order decides
				// weaving order.
				classBytes = weaver.instrument(classBytes, className, cl);
				instrumentationSuccess = true;
			} catch (Throwable e) {
				// An ASM failure is logged and skipped, so later weavers still run on the last
				// good bytes.
				instrumentationSuccess = false;
				log.severe(e, "instrumentation failure %s by %s", className, weaver.getClass());
			}
		} else {
			useJavassist = true;
			Checker.checkState(!useAsm, "mixing asm and javassist weavers is not supported " + weaverName);
			CtClass classDefinition = getCtClass();
			// A frozen CtClass cannot be modified further; the flag is then set back to true just
			// below, so the weaver name is still recorded.
			if (classDefinition.isFrozen()) {
				log.warning("class already instrumented indirectly : %s", className);
				instrumentationSuccess = false;
			} else {
				weaver.instrument(classDefinition);
			}
			instrumentationSuccess = true;
		}

		// Accumulated in nanoseconds; transform() logs it divided by 1,000,000, e.g. 2,500,000 ns
		// shows as 2 ms.
		estimatedInstrumentationTime += System.nanoTime() - t0;
		if (instrumentationSuccess) {
			weaverNames.add(weaverName);
		}
		// a weaver that failed leaves what the weavers before it wove
		instrumentationSuccess |= wovenBefore;
	}

	private boolean isJdbcDriver() {
		return className.startsWith("com/mysql/jdbc/")
				|| className.startsWith("oracle/jdbc/")
				|| className.startsWith("org/postgresql/")
				|| className.startsWith("net/sourceforge/jtds/")
				|| className.startsWith("com/sybase/jdbc")
				|| className.startsWith("org/apache/derby/jdbc")
				|| className.startsWith("org/h2/")
				|| className.startsWith("com/ibm/db2/jcc")
				|| className.startsWith("com/zaxxer/hikari/")
				|| className.startsWith("com/microsoft/sqlserver/jdbc")
				|| className.startsWith("java/sql") || className.startsWith("javax/sql/")
				|| className.startsWith("weblogic/jdbc/wrapper/");
	}

	/*
	 * Accesseurs
	 */

	private CtClass getCtClass() throws IOException {
		// The pool and CtClass are built once per visitor, so every Javassist weaver edits the
		// same CtClass.
		if (ctClass == null) {
			classPool = new ClassPool(true);
			classPool.appendSystemPath();
			// Inserted ahead of the system path so the class loader's own classes are found first.
			classPool.insertClassPath(new LoaderClassPath(cl));
			ctClass = classPool.makeClass(new ByteArrayInputStream(classBytes));
		}
		return ctClass;
	}

	private void releaseRessources() {
		if (ctClass != null) {
			ctClass.detach();
			ctClass = null;
			classPool = null;
		}
		cl = null;
	}
}
