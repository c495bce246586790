/*
 * Bootstraps the Java agent: premain runs the setup at most once per JVM and hands the live system
 * properties and the Instrumentation to initAgent. initAgent first adjusts JBoss-specific
 * properties, then builds the Configuration and returns early when the probe is disabled.
 * Otherwise it sets up logging, optional class-dump cleanup and hot-reload watching. It then wires
 * one collector into an orchestrator of samplers, the global LoggerFactory and the class file
 * transformers. Exceptions during bootstrap are printed to standard error and not rethrown from
 * premain.
 */
package org.brilalio.probe;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.brilalio.dependency.oaci.FileUtils;
import org.brilalio.probe.collector.CollectorImpl;
import org.brilalio.probe.collector.NudgeConnector;
import org.brilalio.probe.collector.Orchestrator;
import org.brilalio.probe.events.StackTracer;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.libscan.LibScanTransformer;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.sampler.JmxBeansSampler;
import org.brilalio.probe.sampler.ProfilingSampler;
import org.brilalio.probe.sampler.SystemSampler;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.spi.NudgeProbeSpi;
import org.brilalio.probe.watch.WatchFile;

/** The Nudge Java Agent. */
public class NudgeAgent {


	/**
	 * Passed to the orchestrator in milliseconds as its late-init delay: 60 * 1000 = 60000.
	 */
	private static final int LATE_INIT_DELAY_SECONDS = 60;

	private static final String MSG_TEMPLATE = "[NUDGE] JAVAAGENT ";

    /**
     * The first premain call sets this flag; getAndSet makes any later call print an error and
     * return without initializing again.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    public static final String JBOSS_MODULES_SYSTEM_PKGS = "jboss.modules.system.pkgs";
    public static final String PROBE_PKG = "org.brilalio";
    public static final String JBOSS_PLATFORM_MBEANSERVER = "jboss.platform.mbeanserver" ;

    public static Configuration staticConfiguration;


    /**
     * Entry point of the agent.
     */
    public static void premain(final String agentArgs, final Instrumentation inst) {
    	try {
    		if (started.getAndSet(true)) {
                error("already started", null);
                return;
            }
    		ProbeJar jar = ProbeJar.fromPackaging();
    		jar.checkJarName();
    		Properties systemProperties = System.getProperties();
        	initAgent(jar, systemProperties, inst);
    	} catch (Exception e) {
    		error("Error during Agent bootstrap", e);
    		e.printStackTrace(System.err);
    	}
	}


	private static void info(final String msg, final Logger log) {
		System.out.println(MSG_TEMPLATE + msg);
		if(null != log) log.info(msg);
	}

	private static void error(final String msg, final Throwable t) {
		System.err.println(MSG_TEMPLATE + msg);
		if(null != t) t.printStackTrace(System.err);
	}

	// initialize the configuration, instrument instance, orchestrator
    static void initAgent(final ProbeJar jar, final Properties systemProperties, final Instrumentation inst) throws Exception {
        // systemProperties is the live JVM property set in premain, so these changes are visible
        // to the container and also to the Configuration built next.
        overrideRequiredSystemProperties(systemProperties);
        Configuration config = Configuration.buildFromSystemProperties(systemProperties, jar, false);
        // A disabled probe returns before logging, samplers, the LoggerFactory or any transformer
        // is set up.
        if (!config.isProbeEnabled())
        	return; // Nothing to do if agent is disabled
        Logger.setupAndRotate(config);
        Logger log = Logger.getLogger(null);
        info("START " + jar.getJarPath(), log);
        String propertiesPath = config.getPropertiesPath();
        if(null != propertiesPath) info("CONFIG " + propertiesPath, log);
        info("LOG " + config.getLogPath(), log);
        log.info("Version %s", jar.getVersion());
        config.writeConfiguration(log);


        // Earlier dumps are deleted at startup so the directory holds only classes from this run;
        // a failed delete is logged and startup continues.
        if(config.dumpClasses() || config.dumpAllClasses()) {
        	try {
				FileUtils.deleteDirectory(config.dumpClassesDirectory());
			} catch (IOException e) {
				log.severe("unable to delete directory %s",config.dumpClassesDirectory());
			}	
        }

        if(config.allowHotReloading()) {
            // WatchFile receives the same Configuration instance that the rest of the agent uses.
            Thread t = new Thread(new WatchFile(config));
            // a daemon, so the watch never keeps the host JVM alive after its main ends
            t.setDaemon(true);
            t.start();
            log.info("HOT RELOADING ACTIVATED");
        } else {
            log.info("Probe configuration : hot reloading disabled due to property allow_hot_reloading set to false");
        }
        final JvmInfo jvmInfo = new JvmInfo(config);
        NudgeProbe probeSpi = NudgeProbeSpi.getProbeSpi(config, jvmInfo);
        // This single TxUuid instance is shared by the profiling sampler and the LoggerFactory.
        TxUuid uuid = new ThreadBasedTxUuid();
        CollectorImpl collector = new CollectorImpl(config, jvmInfo, new NudgeConnector(config, probeSpi.newHttpConnector()));
        // ORCHESTRATOR contains all samplers and will call them one by one
        Orchestrator orchestrator = Orchestrator.probeMode(config, LATE_INIT_DELAY_SECONDS * 1000, collector);
        orchestrator.register(jvmInfo);
        orchestrator.register(jar);
        CurrentTime time = Util.getSystemTime();
        orchestrator.register(new ProfilingSampler(collector, config, uuid, time));
        orchestrator.register(new JmxBeansSampler(collector, config, time));
        orchestrator.register(new SystemSampler(collector, probeSpi, config, time));
        orchestrator.start();
        // init loggers
        final StackTracer tracer = new StackTracer(config);
        // The factory is registered before any transformer is added, so LoggerFactory.getLogger
        // already has an instance by the time classes are transformed.
        LoggerFactory.setLoggerFactory(new LoggerFactory(config, collector, uuid, tracer));
        // With a null Instrumentation no transformer is added and classes load unmodified, while
        // the samplers still run.
        if(null != inst) {
            // setup class weaver
            inst.addTransformer(new NudgeClassFileTransformer(config, probeSpi));
            // setup scan lib if activated
            if(config.isComponentScanEnabled()) {
            	// Library scanning runs as a second transformer, added only when component
            	// scanning is enabled.
            	inst.addTransformer(new LibScanTransformer(collector));
            }
        }
    }
    
    /**
     * JBoss modules hide packages not listed as system packages, so the probe package is appended
     * if absent, e.g. "a.b" becomes "a.b,org.brilalio".
     */
    private static void overrideRequiredSystemProperties(final Properties systemProperties) {
        // only applies to jboss
        if(!isJboss(systemProperties)) 
        	return;
        // A null or empty value becomes just the probe package. A value already containing
        // "org.brilalio" anywhere is kept as is, e.g. "x,org.brilalio.y".
        String jbossPkgs = systemProperties.getProperty(JBOSS_MODULES_SYSTEM_PKGS);
        if(null == jbossPkgs || jbossPkgs.length() == 0) {
            jbossPkgs = PROBE_PKG;
        } else if(!jbossPkgs.contains(PROBE_PKG)) {
            jbossPkgs = String.format("%s,%s", jbossPkgs, PROBE_PKG);
        }
        systemProperties.setProperty(JBOSS_MODULES_SYSTEM_PKGS, jbossPkgs);
        String mbeanServer = systemProperties.getProperty(JBOSS_PLATFORM_MBEANSERVER);
        // Defined only when absent, so an existing value set by the user is kept.
        if(null == mbeanServer) {
            systemProperties.setProperty(JBOSS_PLATFORM_MBEANSERVER, "");
        }
    }
    
    private static boolean isJboss(final Properties systemProperties) {
        // sun.java.command holds the main class followed by its arguments, so a JBoss launch is
        // recognized by its prefix; when the property is missing the result is false.
        String mainClass = (String)systemProperties.get("sun.java.command");
        return null != mainClass && mainClass.startsWith("org.jboss.");
    }






}
