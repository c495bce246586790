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

/**
 * Agent entry point
 */
public class NudgeAgent {
    private static final int LATE_INIT_DELAY_SECONDS = 60;
    private static final String MSG_TEMPLATE = "[NUDGE] JAVAAGENT ";
    private static final AtomicBoolean started = new AtomicBoolean(false);

    public static final String JBOSS_MODULES_SYSTEM_PKGS = "jboss.modules.system.pkgs";
    public static final String PROBE_PKG = "org.brilalio";
    public static final String JBOSS_PLATFORM_MBEANSERVER = "jboss.platform.mbeanserver";

    public static Configuration staticConfiguration = null;

    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            // getAndSet makes a second premain call log an error and return, so transformers and
            // samplers are never registered twice.
            if (started.getAndSet(true)) {
                error("already started", null);
                return;
            }

            final ProbeJar jar = ProbeJar.fromPackaging();
            jar.checkJarName();

            Properties systemProperties = System.getProperties();

            initAgent(jar, systemProperties, inst);

        } catch (Exception e) {
            error("Error during Agent bootstrap", e);
            e.printStackTrace(System.err);
        }
    }

    private static void info(String msg, Logger log) {
        System.out.println(MSG_TEMPLATE + msg);
        if (null != log) {
            log.info(msg);
        }
    }

    private static void error(String msg, Throwable t) {
        System.err.println(MSG_TEMPLATE + msg);
        if (null != t) {
            t.printStackTrace(System.err);
        }
    }

    static void initAgent(ProbeJar jar, Properties systemProperties, Instrumentation inst) throws Exception {
        // This runs first so the JBoss properties are already in the same Properties object the
        // configuration is built from.
        overrideRequiredSystemProperties(systemProperties);

        Configuration config = Configuration.buildFromSystemProperties(systemProperties, jar, false);

        // A disabled probe starts no logger, threads, samplers or transformers.
        if (!config.isProbeEnabled()) {
            return;
        }

        // The logger must be set up before the first info call that passes it.
        Logger.setupAndRotate(config);
        Logger log = Logger.getLogger(null);
        info("START " + jar.getJarPath(), log);

        String propertiesPath = config.getPropertiesPath();
        if (null != propertiesPath) {
            info("CONFIG " + propertiesPath, log);
        }
        info("LOG " + config.getLogPath(), log);

        log.info("Version %s", jar.getVersion());

        config.writeConfiguration(log);

        // This clears dumps from earlier runs; a failed delete is only logged and startup goes on.
        if (config.dumpClasses() || config.dumpAllClasses()) {
            try {
                FileUtils.deleteDirectory(config.dumpClassesDirectory());
            } catch (IOException e) {
                log.severe("unable to delete directory %s", config.dumpClassesDirectory());
            }
        }

        if (config.allowHotReloading()) {

            //Start the watchfile thread
            new Thread(new WatchFile(config)).start();
            log.info("Probe configuration : HOT RELOADING ACTIVATED");
        } else {
            log.info("Probe configuration : hot reloading disabled due to property allow_hot_reloading set to false");
        }

        final JvmInfo jvmInfo = new JvmInfo(config);
        final NudgeProbe probeSpi = NudgeProbeSpi.getProbeSpi(config, jvmInfo);
        final TxUuid uuid = new ThreadBasedTxUuid();

        CollectorImpl collector = new CollectorImpl(config, jvmInfo, new NudgeConnector(config, probeSpi.newHttpConnector()));
        // Late init delay is given in milliseconds: 60 s becomes 60000 ms.
        Orchestrator orchestrator = Orchestrator.probeMode(config, LATE_INIT_DELAY_SECONDS * 1000, collector);

        orchestrator.register(jvmInfo);
        orchestrator.register(jar);

        CurrentTime time = Util.getSystemTime();

        orchestrator.register(new ProfilingSampler(collector, config, uuid, time));
        orchestrator.register(new JmxBeansSampler(collector, config, time));
        orchestrator.register(new SystemSampler(collector, probeSpi, config, time));
        orchestrator.start();

        final StackTracer tracer = new StackTracer(config);

        LoggerFactory.setLoggerFactory(new LoggerFactory(config, collector, uuid, tracer));

        // Without Instrumentation the collectors and samplers still run, but no class is
        // transformed.
        if (null != inst) {
            inst.addTransformer(new NudgeClassFileTransformer(config, probeSpi));
            if (config.isComponentScanEnabled()) {
                inst.addTransformer(new LibScanTransformer(collector));
            }
        }
    }

    /**
     * Force correct system properties if required
     * @param systemProperties the system properties to update when running on jboss
     */
    private static void overrideRequiredSystemProperties(Properties systemProperties) {

        if (!isJboss(systemProperties)) {
            return;
        }

        // Check if jboss.modules.system.pkgs property is set, if not set it
        String jbossPkgs = systemProperties.getProperty(JBOSS_MODULES_SYSTEM_PKGS);
        // An empty value is treated like a missing one.
        if (null == jbossPkgs || jbossPkgs.length() == 0) {
            jbossPkgs = PROBE_PKG;
        } else if (!jbossPkgs.contains(PROBE_PKG)) {
            // add probe pkg to existing list
            jbossPkgs = String.format("%s,%s", jbossPkgs, PROBE_PKG);
        }

        systemProperties.setProperty(JBOSS_MODULES_SYSTEM_PKGS, jbossPkgs);

        // set jboss.platform.mbeanserver to an empty value when it is missing
        final String mbeanServer = systemProperties.getProperty(JBOSS_PLATFORM_MBEANSERVER);
        // Only a missing property is set; an existing value, even an empty one, is kept.
        if (null == mbeanServer) {
            systemProperties.setProperty(JBOSS_PLATFORM_MBEANSERVER, "");
        }

    }

    private static boolean isJboss(Properties systemProperties) {
        // try to detect jboss behind this instance
        final String mainClass = (String) systemProperties.get("sun.java.command");
        // JBoss is detected from the main class prefix only; a missing sun.java.command means not
        // JBoss.
        return mainClass != null && mainClass.startsWith("org.jboss.");
    }
}
