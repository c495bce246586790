package org.brilalio.probe.collector;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.ConfigurationMBean;
import org.brilalio.probe.ProbeJar;
import org.brilalio.probe.ProbeJarMBean;
import org.brilalio.probe.Util;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.log.LoggerMBean;
import org.brilalio.probe.sampler.JmxBeansSampler;
import org.brilalio.probe.sampler.LimitSampler;
import org.brilalio.probe.sampler.ProfilingSampler;
import org.brilalio.probe.sampler.SamplerMBean;
import org.brilalio.probe.sampler.SystemSampler;
import org.brilalio.probe.util.Checker;

/**
 * Nudge orchestrator . <br/>
 * This class is responsible for starting all modules related with Nudge.<br/>
 * It also schedule samplers and collector flush. <br/>
 * <p/>
 * Note that orchestrator can be used in batch mode.<br/>
 * In this special mode, you should not have samplers enabled.<br/>
 * <p/>
 * Note : when crash happen after start() call and before shutdown hook registration, shutdown hook is never
 * called.
 */
public class Orchestrator implements OrchestratorMBean
{

    public enum Status
    {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private static final int LOG_UPLOAD_DELAY_SECONDS = 300;
    private static final int LOG_UPLOAD_INTERVAL_SECONDS = 3600; // 1 hour
    private final AtomicBoolean firstLogUpload = new AtomicBoolean(true);
    private final AtomicBoolean firstConfigUpload = new AtomicBoolean(true);

    private final Configuration config;
    private final long lateInitDelay;
    private final CollectorImpl collector;

    private Status status = Status.STOPPED;

    private ScheduledExecutorService pool; // thread pool used to execute samplers & collect data asynchronously

    private ProfilingSampler profilingSampler;
    private JmxBeansSampler jmxSampler;
    private SystemSampler systemSampler;
    private ProbeJar jar;
    private JvmInfo jvmInfo;

    /**
     * Create an orchestrator for a batch processing
     *
     * @param config    config
     * @param collector collector
     * @return an orchestrator
     */
    public static Orchestrator batchMode(Configuration config, CollectorImpl collector)
    {
        return new Orchestrator(config, 0L, true, collector);
    }

    /**
     * Create an orchestrator for Web container probe
     *
     * @param config        config
     * @param lateInitDelay delay for late initialization, when JMX is available
     * @param collector     collector
     * @return an orchestrator
     */
    public static Orchestrator probeMode(Configuration config, int lateInitDelay, CollectorImpl collector)
    {
        return new Orchestrator(config, lateInitDelay, false, collector);
    }

    private final boolean batchMode;

    private Orchestrator(Configuration config, long lateInitDelay, boolean batchMode, CollectorImpl collector)
    {
        this.batchMode = batchMode;

        Checker.checkArgument(null != config);
        Checker.checkArgument(lateInitDelay >= 0L);

        this.lateInitDelay = lateInitDelay;
        this.config = config;

        // collector
        Checker.checkArgument(null != collector);
        this.collector = collector;
        // The collector gets a reference to this orchestrator before construction finishes.
        collector.setOrchestrator(this); // back reference

        // late init task to register object in JMX MBeanServer, only setup exists before.
        lateInitTask = new Runnable()
        {

            public void run()
            {
                final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
                final OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
                // Samplers, JVM info, jar and config upload only apply outside batch mode. The
                // orchestrator, config, logger and collector queues are always registered.
                if (!batchMode)
                {
                    if (null != jmxSampler)
                    {
                        jmxSampler.setMBeanServer(mbs);
                        Util.registerJmxBean(mbs, jmxSampler, SamplerMBean.class, "org.brilalio:type=JmxBeansSampler");
                    }

                    if (null != profilingSampler)
                    {
                        profilingSampler.setThreadMXBean(threadMXBean);
                        Util.registerJmxBean(mbs, profilingSampler, SamplerMBean.class, "org.brilalio:type=ProfilingSampler");
                    }

                    if (null != systemSampler)
                    {
                        systemSampler.setup(osMXBean, threadMXBean);
                        Util.registerJmxBean(mbs, systemSampler, SamplerMBean.class, "org.brilalio:type=SystemSampler");
                    }

                    if (null != jvmInfo)
                    {
                        jvmInfo.refresh();
                    }

                    if (null != jar)
                    {
                        Util.registerJmxBean(mbs, jar, ProbeJarMBean.class, "org.brilalio:type=ProbeJar");
                    }
                    if (config.configUploadEnabled())
                    {
                        collector.uploadConfig();
                    }
                }

                Util.registerJmxBean(mbs, Orchestrator.this, OrchestratorMBean.class, "org.brilalio:type=Orchestrator");
                Util.registerJmxBean(mbs, config, ConfigurationMBean.class, "org.brilalio:type=Configuration");
                Util.registerJmxBean(mbs, log, LoggerMBean.class, "org.brilalio:type=Logger");
                Util.registerJmxBean(mbs, collector, CollectorMBean.class, "org.brilalio:type=Collector");
                Util.registerJmxBean(mbs, collector.getTransactionsQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=transactions");
                Util.registerJmxBean(mbs, collector.getRumQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=rum");
                Util.registerJmxBean(mbs, collector.getJmxQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=jmx");
                Util.registerJmxBean(mbs, collector.getProfilingQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=profiling");
                Util.registerJmxBean(mbs, collector.getTsEventsQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=events");
                Util.registerJmxBean(mbs, collector.getSystemMetricsQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=systemMetrics");
                Util.registerJmxBean(mbs, collector.getComponentsQueueMBean(), FlushableCollectionMBean.class,
                        "org.brilalio:type=Collector.Queue,name=components");

            }
        };
    }

    /**
     * Register a profiling sampler
     *
     * @param sampler sampler implementation
     */
    public void register(ProfilingSampler sampler)
    {
        checkNotStarted();
        Checker.checkArgument(null != sampler, "sampler should not be null");
        this.profilingSampler = sampler;
    }

    /**
     * Register a jmx bean sampler
     *
     * @param sampler sampler implementation
     */
    public void register(JmxBeansSampler sampler)
    {
        checkNotStarted();
        Checker.checkArgument(null != sampler, "sampler should not be null");
        this.jmxSampler = sampler;
    }

    /**
     * Register JVM info
     *
     * @param jvmInfo jvm info to be register
     */
    public void register(JvmInfo jvmInfo)
    {
        checkNotStarted();
        Checker.checkArgument(null != jvmInfo);
        this.jvmInfo = jvmInfo;
    }

    /**
     * Register probe jar
     *
     * @param jar jar to register
     */
    public void register(ProbeJar jar)
    {
        checkNotStarted();
        Checker.checkArgument(null != jar);
        this.jar = jar;
    }

    public void register(SystemSampler sampler)
    {
        checkNotStarted();
        Checker.checkArgument(null != sampler);
        this.systemSampler = sampler;
    }

    /**
     * Start the orchestrator
     */
    public synchronized void start()
    {
        // we never start more than once
        if (status != Status.STOPPED)
        {
            return;
        }

        status = Status.STARTING;

        // Batch mode rejects profiling and JMX samplers. A system sampler is still allowed and
        // scheduled.
        if (batchMode)
        {
            Checker.checkState(null == profilingSampler, "profiling sampler irrelevant for batch mode");
            Checker.checkState(null == jmxSampler, "jmx sampler irrelevant for batch mode");
        }

        // register shutdown hook, so stop is automatically called.
        registerShutdownHook();

        // setup thread pool
        pool = Executors.newScheduledThreadPool(2, new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                final Thread t = new Thread(r);
                t.setName("nudge");
                t.setDaemon(true);
                return t;
            }
        });

        // schedule all probes
        if (null != profilingSampler)
        {
            scheduleSampler(profilingSampler);
        }
        if (null != jmxSampler)
        {
            scheduleSampler(jmxSampler);
        }
        if (null != systemSampler)
        {
            scheduleSampler(systemSampler);
        }

        // schedule flush
        final int flushInterval = config.getFlushInterval();
        if (flushInterval > 0)
        {
            pool.scheduleWithFixedDelay(new Runnable()
            {
                public void run()
                {
                    collector.requestFlush("scheduled");
                }
            }, 90, flushInterval, TimeUnit.SECONDS);
        }

        // schedule log upload
        if (config.uploadLogEnabled())
        {
            // Fixed rate: first upload after 5 minutes, then hourly, regardless of how long each
            // upload takes.
            pool.scheduleAtFixedRate(new Runnable()
            {
                public void run()
                {
                    collector.uploadLog();
                }
            }, LOG_UPLOAD_DELAY_SECONDS, LOG_UPLOAD_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }

        // optionally dump all threads every xx seconds
        final int threadDumpDuration = config.getThreadDumpDuration();
        if (threadDumpDuration > 0)
        {
            // A plain non-daemon thread outside the pool, so it can hold JVM exit until its last
            // dump and is not stopped by stop().
            new Thread(new Runnable()
            {
                public void run()
                {
                    // Integer division: 60 s duration at 25 s frequency gives 2 dumps, and a
                    // frequency of 0 throws ArithmeticException in this thread.
                    final int occurences = threadDumpDuration / config.getThreadDumpFrequency();
                    for (int i = 0; i < occurences; i++)
                    {
                        // first time wait for the frequency
                        try
                        {
                            // Each dump is preceded by one frequency period, so the first dump is
                            // not immediate. An interrupt only cuts the wait short.
                            Thread.sleep(config.getThreadDumpFrequency() * 1000);
                        }
                        catch (InterruptedException e)
                        { /* swallow silencly */}

                        Util.dumpThreads(config.getLogDirectory());
                    }
                }
            }).start();
        }

        // JMX registration is deferred by lateInitDelay ms (0 in batch mode) so the platform MBean
        // server can be ready. Samplers registered before start get their MX beans here.
        pool.schedule(lateInitTask, lateInitDelay, TimeUnit.MILLISECONDS);

        status = Status.STARTED;

        log.info("Orchestrator STARTED");
    }

    /**
     * Interval and initial delay are in milliseconds. A task that throws is not run again by the
     * executor.
     */
    private ScheduledFuture<?> scheduleSampler(LimitSampler sampler)
    {
        // schedule and initiate based on sampler config
        return pool.scheduleAtFixedRate(sampler, sampler.getInitialDelay(), sampler.getSampleInterval(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Stop orchestration
     */
    public synchronized void stop()
    {
        // we never stop more than once
        if (status != Status.STARTED)
        {
            return;
        }

        status = Status.STOPPING;

        // Waits up to about 5 seconds for an in-progress flush before requesting the final one.
        int retry = 5;
        while (retry-- > 0 && collector.isFlushRunning())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            { /* swallow */}
        }

        // Only a request. The flush may run on the pool, which is shut down next with 5 s plus 5 s
        // grace.
        collector.requestFlush("before shutdown");

        // upload config
        if (this.config.configUploadEnabled() && firstConfigUpload.get())
        {
            collector.uploadConfig();
        }

        // upload log
        if (this.config.uploadLogEnabled() && firstLogUpload.get())
        {
            collector.uploadLog();
        }

        // shutdown pool
        pool.shutdown();
        try
        {
            // wait for tasks
            if (!pool.awaitTermination(5, TimeUnit.SECONDS))
            {
                // force it
                pool.shutdownNow();
                if (!pool.awaitTermination(5, TimeUnit.SECONDS))
                {
                    log.warning("unable to properly shut down executor");
                }
            }
        }
        catch (InterruptedException ignored)
        {
            // reset
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }

        status = Status.STOPPED;

        log.info("Orchestrator STOPPED");
    }

    /**
     * Request a flush. Flush will be performed asynchronously later.
     */
    public void requestFlush()
    {
        collector.requestFlush("explicit flush");
    }

    /**
     * Read without synchronization, so callers on other threads may see a stale status.
     */
    public Status getStatus()
    {
        return status;
    }

    public String getState()
    {
        return status.toString();
    }

    /**
     * Registration is only allowed while STOPPED, so samplers cannot change after scheduling.
     */
    private void checkNotStarted()
    {
        if (status != Status.STOPPED)
        {
            throw new IllegalStateException("orchestrator already started");
        }
    }

    /**
     * Register shutdown hook, once for all the starts. We cant safely assume that client correctly
     * call us at the end.
     */
    private void registerShutdownHook()
    {
        if (shutdownHookRegistered)
        {
            return;
        }
        shutdownHookRegistered = true;
        final Thread shutdownHook = new Thread()
        {
            @Override
            public void run()
            {
                // qualified: inside this Thread subclass a plain stop() is Thread.stop()
                Orchestrator.this.stop();
                // request logger shutdown
                Logger.shutdown();
            }
        };
        shutdownHook.setName("nudge-shutdown-hook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Execute a runnable in the orchestrator pool
     *
     * @param runnable runnable to execute
     */
    public void delegate(Runnable runnable)
    {
        // Valid only after start() has created the pool. After stop the pool rejects new tasks.
        Checker.checkState(null != pool);
        pool.execute(runnable);
    }

    private final Runnable lateInitTask;
    private boolean shutdownHookRegistered;
}
