/*
 * Buffers the probe's monitoring data (transactions, browser timings, thread samples, JMX samples,
 * system metrics, troubleshooting events and jar paths) in bounded FlushableCollections and packs
 * them into one RawData message that goes out through the connector. Each add path checks the
 * enabled flag first. A queued item calls requestFlush once its queue reaches the configured
 * trigger, and requestFlush either runs doFlush directly or hands it to the orchestrator. Two
 * atomic flags keep at most one flush pending or running. doFlush drains every queue, replaces
 * repeated strings with per-packet dictionary ids, adds JVM, heap, GC and thread data, and sends
 * the packet. The class also reports queue sizes for management and uploads the log and properties
 * files.
 */
package org.brilalio.probe.collector;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.jmx.GcActivityBuilder;
import org.brilalio.probe.jmx.HeapMemoryBuilder;
import org.brilalio.probe.jmx.ServerConfigBuilder;
import org.brilalio.probe.jmx.ThreadActivityBuilder;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.libscan.JarInfo;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

public class CollectorImpl implements Collector, CollectorMBean {

    private final static Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private final NudgeConnector connector;

    /**
     * Id of the next packet. It starts at 1 and is read and incremented only inside doFlush, which
     * flushRunning limits to one caller at a time.
     */
    private long packetCounter = 1;

    private String serverInfo;

    /**
     * Null until the first setPort call. Later calls are ignored. Once set, the port is appended
     * to the hostname and passed into the server config.
     */
    private Long serverPort;

    private final FlushableCollection<RawDataProtocol.Transaction.Builder> transactions;

    private final FlushableCollection<String> browserTimings;

    private final FlushableCollection<RawDataProtocol.ThreadInfo.Builder> threadInfos;

    private final FlushableCollection<RawDataProtocol.MBean.Builder> mBeans;

    private final FlushableCollection<RawDataProtocol.TroubleshootingEvents.Builder> tsEvents;

    private final FlushableCollection<RawDataProtocol.SystemMetricSample> sysMetrics;

    private final FlushableCollection<String> components;

    /**
     * Random for each instance, so each collector reports one distinct agent id for its whole
     * lifetime.
     */
    private final String serverId = UUID.randomUUID().toString();

    private final GcActivityBuilder gcActivityBuilder = new GcActivityBuilder();

    private final HeapMemoryBuilder heapMemoryBuilder = new HeapMemoryBuilder();

    private final ThreadActivityBuilder threadActivityBuilder = new ThreadActivityBuilder();

    private final JvmInfo jvmInfo;

    private final Configuration config;

    /**
     * Cleared by the first uploadLog, so the startup log-level reset runs only once.
     */
    private final AtomicBoolean firstLogUpload = new AtomicBoolean(true);

    private final AtomicBoolean firstConfigUpload = new AtomicBoolean(true);

    /**
     * Set for the whole duration of doFlush. A second doFlush that finds it already set returns at
     * once.
     */
    private final AtomicBoolean flushRunning = new AtomicBoolean(false);

    /**
     * Set by the first requestFlush and cleared when the flush ends. While it is set, further
     * requests are dropped, so at most one flush is pending or running.
     */
    private final AtomicBoolean flushRequested = new AtomicBoolean(false);

    /**
     * Built on the first flush that needs it and then reused, so it carries the port and server
     * info known at that first flush.
     */
    private RawDataProtocol.ServerConfig.Builder serverConfig;

    /**
     * When null, flushes run synchronously on the thread that triggered them.
     */
    private Orchestrator orchestrator;

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public CollectorImpl(Configuration config, JvmInfo jvmInfo, NudgeConnector connector) {
        Checker.checkArgument(null != config);
        this.config = config;
        Checker.checkArgument(null != jvmInfo);
        this.jvmInfo = jvmInfo;
        Checker.checkArgument(null != connector);
        this.connector = connector;

        // Each bounded queue holds the factor times its own flush trigger. For example, a factor
        // of 3 and a trigger of 100 transactions allow 300 queued transactions before add stops
        // accepting new ones. The events queue alone has a fixed bound of 500.
        int overflowLimit = config.getFlushOverflowLimitFactor();
        this.transactions = new FlushableCollection<RawDataProtocol.Transaction.Builder>(overflowLimit * config.getFlushTxCount());
        // Browser timings use a set, so an identical timing string queued twice within one flush
        // interval is sent only once.
        this.browserTimings = new FlushableCollection<String>(overflowLimit * config.getFlushRumCount()) {
            @Override
            protected Collection<String> newCollection() {
                // no duplicate in same collection for RUM
                return new HashSet<String>();
            }
        };
        this.threadInfos = new FlushableCollection<RawDataProtocol.ThreadInfo.Builder>(overflowLimit * config.getFlushThreadSamplesCount());
        this.mBeans = new FlushableCollection<RawDataProtocol.MBean.Builder>(overflowLimit * config.getFlushJmxSamplesCount());
        this.tsEvents = new FlushableCollection<RawDataProtocol.TroubleshootingEvents.Builder>(500);
        this.sysMetrics = new FlushableCollection<RawDataProtocol.SystemMetricSample>(overflowLimit * config.getFlushSystemMetricsSampleCount());
        this.components = new FlushableCollection<String>(overflowLimit * config.getFlushComponentsCount());

        enabled.set(this.config.isCollectorEnabled());
    }

    /**
     * Uploads the log file. On the first call only, if fine logging was used for startup and no
     * level was set explicitly, the logger obtained with a null name goes back to the default
     * level.
     */
    void uploadLog() {
        boolean isFirstUpload = firstLogUpload.getAndSet(false);
        uploadFile(new File(config.getLogPath()), String.format("log/%s", Configuration.NUDGE_LOG));
        if (isFirstUpload && config.useFineLogOnStartup() && !config.hasExplicitLogLevel()) {
            Logger.getLogger(null).setLevel(Configuration.DEFAULT_LOG_LEVEL);
        }
    }

    void uploadConfig() {
        String properties = config.getPropertiesPath();
        if (null != properties) {
            uploadFile(new File(properties), Configuration.NUDGE_PROPERTIES);
        }
        firstConfigUpload.set(false);
    }

    /**
     * Skips, with a warning, any path that is not a regular file. Upload IOExceptions are logged
     * rather than thrown, so they never reach the caller.
     */
    private void uploadFile(File f, String path) {
        log.finest("uploading file %s -> %s", f, path);

        if (!f.isFile()) {
            log.warning("missing or invalid file : %s", f);
            return;
        }

        try {
            connector.uploadFile(f, path);
        } catch (IOException e) {
            log.severe("unable to upload file " + e.getMessage());
        }
    }

    @Override
    public int getTransactionsQueueSize() {
        return transactions.getSize();
    }

    @Override
    public int getJmxSamplesSize() {
        return mBeans.getSize();
    }

    @Override
    public int getRumQueueSize() {
        return browserTimings.getSize();
    }

    @Override
    public int getThreadSamplesSize() {
        return threadInfos.getSize();
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getServerInfo() {
        return serverInfo;
    }

    @Override
    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Only the first port is kept, which matters because serverConfig may already have been built
     * with it.
     */
    @Override
    public void setPort(long port) {
        if (serverPort != null) {
            return;
        }
        this.serverPort = port;
    }

    void setOrchestrator(Orchestrator orchestrator) {
        this.orchestrator = orchestrator;
    }

    /**
     * A disabled collector drops the transaction before validation. An enabled one validates it
     * and then queues it against the transaction flush trigger.
     */
    @Override
    public void send(RawDataProtocol.Transaction.Builder transaction) {
        if (!enabled.get()) {
            return;
        }

        checkTransaction(transaction);
        addToFlushableCollection(transactions, transaction, config.getFlushTxCount(),
                "tx");
    }

    /**
     * Queues the item and requests a flush once the count returned by add reaches flushTrigger; a
     * trigger of zero or less never requests one. Because add stops counting at the size limit,
     * every add from the trigger onward asks for a flush, and requestFlush drops the repeats while
     * one is pending. For example, a trigger of 100 asks on the 100th item and on every add after
     * it.
     */
    private <T> void addToFlushableCollection(FlushableCollection<T> collection, T item, int flushTrigger,
                                              String collectionDesc) {

        Checker.checkArgument(null != item);
        int count = collection.add(item);
        if (collection.isLimitReached()) {
            log.fine("%s capacity limit reached (%d), ", collectionDesc, collection.getSizeLimit());
        }
        if (flushTrigger > 0 && count >= flushTrigger) {
            requestFlush("%s count (%d) >= trigger (%d)", collectionDesc, count, flushTrigger);
        }
    }


    /**
     * Requires both timestamps, a start not after the end, and a non-empty code. A transaction
     * with start 10 and end 5 fails the third check.
     */
    private void checkTransaction(RawDataProtocol.Transaction.Builder t) {
        Checker.checkArgument(t.hasStartTime(), "missing start time");
        Checker.checkArgument(t.hasEndTime(), "missing end time");
        Checker.checkArgument(t.getStartTime() <= t.getEndTime(), "invalid start/end time");
        Checker.checkArgument(t.hasCode() && t.getCode().length() > 0,
                "missing or empty code");
    }

    @Override
    public void send(RawDataProtocol.ThreadInfo.Builder threadInfo) {
        if (!enabled.get()) {
            return;
        }
        addToFlushableCollection(threadInfos, threadInfo,
                config.getFlushThreadSamplesCount(), "thread samples");
    }

    @Override
    public void send(RawDataProtocol.MBean.Builder mBean) {
        if (!enabled.get()) {
            return;
        }
        addToFlushableCollection(mBeans, mBean,
                config.getFlushJmxSamplesCount(), "jmx samples");
    }

    /**
     * Events pass a trigger of -1, so they never start a flush and leave with a flush caused by
     * another queue.
     */
    @Override
    public void send(RawDataProtocol.TroubleshootingEvents.Builder event) {
        if (!enabled.get()) {
            return;
        }
        addToFlushableCollection(tsEvents, event, -1, "events");
    }

    @Override
    public void send(RawDataProtocol.SystemMetricSample sysMetric) {
        if (!enabled.get()) {
            return;
        }
        addToFlushableCollection(sysMetrics, sysMetric,
                config.getFlushSystemMetricsSampleCount(), "system metrics");
    }

    /**
     * Synchronized so that concurrent errors are handled one at a time. While the out-of-memory
     * monitor reports alive, further errors are ignored. Otherwise the error is logged, an
     * OutOfMemoryError also queues an OutOfMemory event carrying its stack, and the monitor is
     * started with this collector.
     */
    @Override
    public synchronized void notifyError(VirtualMachineError error) {
        if (!enabled.get()) {
            return;
        }

        if (NudgeOutOfMemoryMonitor.isAlive()) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("VirtualMachineError interception : ");
        buf.append(error.getClass().getName());
        buf.append(" (");
        buf.append(error.getMessage());
        buf.append(")");
        log.severe(buf.toString());

        if (error instanceof OutOfMemoryError) {
            RawDataProtocol.TroubleshootingEvents.Builder oom = RawDataProtocol.TroubleshootingEvents.newBuilder();
            oom.setTimestamp(System.currentTimeMillis());
            oom.setType(RawDataProtocol.TroubleshootingEvents.EventType.OutOfMemory);

            // The stack is stored as one synthetic RUNNABLE thread sample with blank url and uuid,
            // holding one frame per stack element.
            RawDataProtocol.ThreadInfo.Builder threadInfo = RawDataProtocol.ThreadInfo.newBuilder();
            threadInfo.setUrl("");
            threadInfo.setUuid("");
            threadInfo.setState(RawDataProtocol.ThreadInfo.State.RUNNABLE);
            threadInfo.setTimeStamp(System.currentTimeMillis());

            for (StackTraceElement ste : error.getStackTrace()) {
                threadInfo.addFramesBuilder()
                        .setClassName(ste.getClassName())
                        .setMethodName(ste.getMethodName())
                        .setLineNumber(ste.getLineNumber());
            }

            oom.addThreadInfos(threadInfo);

            // Added straight to the events queue, which requests no flush, so the event leaves
            // with the next flush.
            tsEvents.add(oom);
        }

        // start the out of memory monitor
        NudgeOutOfMemoryMonitor.start(this);
    }

    @Override
    public void sendEndUserTiming(String perf) {
        if (!enabled.get()) {
            return;
        }

        addToFlushableCollection(browserTimings, perf, config.getFlushRumCount(), "browser timing");
    }

    /**
     * Items queued while a request is dropped stay in their queues and go out with a later flush.
     * Without an orchestrator, doFlush runs on the calling thread; otherwise it is delegated.
     */
    void requestFlush(String reason, Object... reasonArgs) {
        log.fine("flush : " + reason, reasonArgs);

        // getAndSet marks the request pending in the same step that tests it, so two racing
        // callers cannot both proceed.
        boolean skip = flushRequested.getAndSet(true) || flushRunning.get();
        if (skip) {
            log.fine("flush already requested or running, request will be ignored");
            return;
        }

        if (null == orchestrator) {
            log.finest("direct flush execution");
            doFlush();
        } else {
            log.finest("schedule flush execution");
            orchestrator.delegate(new Runnable() {
                @Override
                public void run() {
                    doFlush();
                }
            });
        }
    }

    boolean isFlushRunning() {
        return flushRunning.get();
    }

    /**
     * Builds one RawData packet from the drained queues and sends it. Any Throwable is logged, and
     * the finally block clears both flags so that later requests can flush again.
     */
    private void doFlush() {

        boolean running = flushRunning.getAndSet(true);
        if (running) {
            log.fine("collector already flushing, skipping execution");
            return;
        }

        try {
            long start = System.currentTimeMillis();
            // Each flush swaps in a new collection, so items sent while the packet is being built
            // go into the next packet.
            Collection<RawDataProtocol.Transaction.Builder> txToFlush = transactions.flush();
            Collection<String> rumToFlush = this.browserTimings.flush();
            Collection<RawDataProtocol.ThreadInfo.Builder> threadsToFlush = threadInfos.flush();
            Collection<RawDataProtocol.MBean.Builder> mbeansToFlush = mBeans.flush();
            Collection<RawDataProtocol.SystemMetricSample> sysMetricsToFlush = sysMetrics.flush();
            Collection<RawDataProtocol.TroubleshootingEvents.Builder> eventsToFlush = tsEvents.flush();
            Collection<String> componentsFiles = components.flush();

            log.info("collector flush - tx: %d, rum: %d, threads %d, mbeans %d, events: %d, system: %d",
                    txToFlush.size(),
                    rumToFlush.size(),
                    threadsToFlush.size(),
                    mbeansToFlush.size(),
                    eventsToFlush.size(),
                    sysMetricsToFlush.size());

            Thread.currentThread().setName("nudge-collector");

            RawDataProtocol.RawData.Builder rawdata = RawDataProtocol.RawData.newBuilder();

            rawdata.setId(packetCounter++);
            rawdata.setAgentId(serverId);

            // packetCounter has already been incremented, so packets with ids 1 through 18 carry
            // the server config. Id 18 leaves the counter at 19; id 19 leaves it at 20 and ends
            // the inclusion.
            if (packetCounter < 20) {
                if (serverConfig == null) {
                    ServerConfigBuilder configBuilder = new ServerConfigBuilder();
                    String version = config.getVersion();
                    if(null == version){
                        version = "";
                    }
                    serverConfig = configBuilder.getBuffer(jvmInfo, serverPort, serverInfo, version,
                            config.isAllowedInstanceConfig());
                }
                rawdata.setServerConfig(serverConfig);
            }

            // Each queued jar path is read through JarInfo and written as one component.
            for (String file : componentsFiles) {
                writeComponent(rawdata, JarInfo.fromJar(file));
            }

            // For example, host web01 with port 8080 gives web01:8080. Without a port, only the
            // host name is sent.
            String hostNamePort = jvmInfo.getHostName();
            if (null != serverPort) {
                hostNamePort += (":" + serverPort);
            }

            rawdata.setHostname(hostNamePort);
            rawdata.setHostkey(config.getHostKey());

            // Failures while reading heap, GC or thread data are ignored so the packet still goes
            // out; fields set before the failure stay set.
            try {
                rawdata.setHeapMemory(heapMemoryBuilder.getBuffer());
                rawdata.setGcActivity(gcActivityBuilder.getBuffer());
                rawdata.setThreadActivity(threadActivityBuilder.getBuffer());
            } catch (Throwable t) {
                // ignore
            }

            // Class and method names in thread frames are replaced by ids into two per-packet
            // dictionaries, and the names are cleared to shrink the packet.
            Map<String, Integer> classDictionary = new HashMap<String, Integer>();
            Map<String, Integer> methodDictionary = new HashMap<String, Integer>();
            for (RawDataProtocol.ThreadInfo.Builder threadInfo : threadsToFlush) {
                for (RawDataProtocol.ThreadInfo.StackTraceElement.Builder elt : threadInfo.getFramesBuilderList()) {
                    elt.setClassNameId(getIdFromDictionaryMap(classDictionary, elt.getClassName()));
                    elt.clearClassName();
                    elt.setMethodNameId(getIdFromDictionaryMap(methodDictionary, elt.getMethodName()));
                    elt.clearMethodName();
                }
                rawdata.addThreadInfos(threadInfo.build());
            }

            // One dictionary serves attribute names, types and descriptions, so identical text in
            // any of the three shares one id.
            Map<String, Integer> mbeanDictionary = new HashMap<String, Integer>();

            for (RawDataProtocol.MBean.Builder mBean : mbeansToFlush) {
                for (RawDataProtocol.MBeanAttributeInfo.Builder attr : mBean.getAttributeInfoBuilderList()) {
                    attr.setNameId(getIdFromDictionaryMap(mbeanDictionary, attr.getName()));
                    attr.clearName();
                    attr.setTypeId(getIdFromDictionaryMap(mbeanDictionary, attr.getType()));
                    attr.clearType();
                    attr.setDescriptionId(getIdFromDictionaryMap(mbeanDictionary, attr.getDescription()));
                    attr.clearDescription();
                }
                rawdata.addMBean(mBean);
            }

            for (RawDataProtocol.SystemMetricSample sms : sysMetricsToFlush) {
                rawdata.addSystemMetrics(sms);
            }

            for (RawDataProtocol.TroubleshootingEvents.Builder event : eventsToFlush) {
                rawdata.addTroubleshootingEvents(event);
            }

            for (String rum : rumToFlush) {
                rawdata.addEndUserTiming(rum);
            }

            //JMS dictionary
            Map<String, Integer> jmsDictionary = new HashMap<String, Integer>();

            //Url dictionary
            Map<String, Integer> urlDictionary = new HashMap<String, Integer>();

            //UserAgent dictionary
            Map<String, Integer> agentDictionary = new HashMap<String, Integer>();

            //SQL dictionary
            Map<String, Integer> sqlDictionary = new HashMap<String, Integer>();

            // For each transaction, the URL and user agent become ids, then its SQL and JMS
            // strings do, and only then is the built transaction added.
            for (RawDataProtocol.Transaction.Builder t : txToFlush) {

                // With this option on, a transaction of type GET with URL /home is recorded as
                // "GET /home". The same URL under different types therefore gets separate ids.
                if (config.prependTxTypeToUrl() && t.hasTxType()) {
                    t.setUrl(String.format("%s %s", t.getTxType(), t.getUrl()));
                }

                t.setUrlID(getIdFromDictionaryMap(urlDictionary, t.getUrl()));
                t.clearUrl();
                t.setUseragentID(getIdFromDictionaryMap(agentDictionary, t.getUserAgent()));
                t.clearUserAgent();

                // SQL texts and server URLs share one dictionary.
                for (RawDataProtocol.SqlRequest.Builder sqlRequest : t.getSqlRequestsBuilderList()) {
                    sqlRequest.setSqlId(getIdFromDictionaryMap(sqlDictionary, sqlRequest.getSql()));
                    sqlRequest.clearSql();
                    sqlRequest.setUrlId(getIdFromDictionaryMap(sqlDictionary, sqlRequest.getServerUrl()));
                    sqlRequest.clearServerUrl();
                }

                // Produced and consumed messages share the JMS dictionary, and each message's URL
                // and queue names share it too.
                if (t.getProducedJMSList() != null) {
                    for (RawDataProtocol.JMSMessage.Builder jmsMessage : t.getProducedJMSBuilderList()) {
                        jmsMessage.setUrlId(getIdFromDictionaryMap(jmsDictionary, jmsMessage.getUrlName()));
                        jmsMessage.clearUrlName();
                        jmsMessage.setQueueId(getIdFromDictionaryMap(jmsDictionary, jmsMessage.getQueueName()));
                        jmsMessage.clearQueueName();
                    }
                }

                if (t.getConsumedJMSList() != null) {
                    for (RawDataProtocol.JMSMessage.Builder jmsMessage : t.getConsumedJMSBuilderList()) {
                        jmsMessage.setUrlId(getIdFromDictionaryMap(jmsDictionary, jmsMessage.getUrlName()));
                        jmsMessage.clearUrlName();
                        jmsMessage.setQueueId(getIdFromDictionaryMap(jmsDictionary, jmsMessage.getQueueName()));
                        jmsMessage.clearQueueName();

                    }
                }

                rawdata.addTransactions(t.build());
            }

            //generate all dictionaries
            buildDictionaryEntries(rawdata.getJmsDictionaryBuilder(), jmsDictionary);
            // Dictionaries are written only after every item has been processed, so each id used
            // in the packet has its entry. Ids hold only within this packet, since the maps are
            // rebuilt on each flush.
            buildDictionaryEntries(rawdata.getSegmentDictionaryBuilder(), urlDictionary);
            buildDictionaryEntries(rawdata.getUserAgentBuilder(), agentDictionary);
            buildDictionaryEntries(rawdata.getQueryDictionaryBuilder(), sqlDictionary);
            buildDictionaryEntries(rawdata.getMbeanDictionaryBuilder(), mbeanDictionary);
            buildDictionaryEntries(rawdata.getClassDictionaryBuilder(), classDictionary);
            buildDictionaryEntries(rawdata.getMethodDictionaryBuilder(), methodDictionary);

            // On a send IOException the error is logged, and the drained items are not requeued.
            try {
                connector.sendRawdata(rawdata.build());
            } catch (IOException e) {
                log.severe(e, "flush error : %s", e.getMessage());
            }

            log.fine("collector flush end %d ms", (System.currentTimeMillis() - start));

        } catch (Throwable t) {
            log.severe(t, "flush error : %s", t.getMessage());
        } finally {
            flushRequested.set(false);
            flushRunning.set(false);
        }
    }

    /**
     * Keys the component by the jar's SHA-1 as jar:<sha1>, then adds one Maven entry per
     * coordinate found and one key/value entry per manifest attribute.
     */
    private static void writeComponent(RawDataProtocol.RawData.Builder rawdata, JarInfo jarInfo) {

        final String sha1 = jarInfo.getSha1();
        RawDataProtocol.Component.Builder builder = rawdata.addComponentsBuilder()
                .setKey(String.format("jar:%s", sha1))
                .setFileSha1(sha1)
                .setFileName(jarInfo.getFileName());
        for (JarInfo.MavenGAV gav : jarInfo.getMaven()) {
            builder.addMavenComponentsBuilder()
                    .setGroupId(gav.getGroupId())
                    .setArtifactId(gav.getArtifactId())
                    .setVersion(gav.getVersion());
        }
        for (Map.Entry<String, String> entry : jarInfo.getManifest().entrySet()) {
            builder.addJarManifestBuilder().setKey(entry.getKey()).setValue(entry.getValue());
        }
    }

    /**
     * Ids are handed out as the map's current size, so they run 0, 1, 2 and so on in first-seen
     * order: the inputs a, b, a yield 0, 1, 0. The maps grow only through this method, which keeps
     * the ids unique.
     */
    private static int getIdFromDictionaryMap(Map<String, Integer> dictionaryMap, String value) {
        //if present return it
        if (dictionaryMap.containsKey(value)) {
            return dictionaryMap.get(value);
        }
        //if not present, add it
        int newId = dictionaryMap.size();
        dictionaryMap.put(value, newId);
        return newId;
    }

    /**
     * Emits one entry per map key with its id. Entry order follows HashMap iteration, so entries
     * are matched by id rather than by position.
     */
    private static void buildDictionaryEntries(RawDataProtocol.Dictionary.Builder dictionaryBuilder, Map<String, Integer> dictionaryMap) {
        for (String value : dictionaryMap.keySet()) {
            RawDataProtocol.Dictionary.DictionaryEntry.Builder dictionaryEntry = RawDataProtocol.Dictionary.DictionaryEntry.newBuilder();
            dictionaryEntry.setId(dictionaryMap.get(value));
            dictionaryEntry.setName(value);

            dictionaryBuilder.addDictionary(dictionaryEntry);
        }
    }

    /**
     * Only paths that name an existing regular file are queued. They carry no flush trigger and
     * are read as jars at the next flush.
     */
    @Override
    public void addJarComponent(String path) {
        if (!enabled.get()) {
            return;
        }
        Checker.checkArgument(null != path);
        if (new File(path).isFile()) {
            components.add(path);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Takes effect on the next send. Items already queued are still flushed, because neither
     * requestFlush nor doFlush checks this flag.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    /**
     * These getters expose each queue's current size and limit for management.
     */
    public FlushableCollectionMBean getTransactionsQueueMBean() {
        return transactions;
    }

    public FlushableCollectionMBean getRumQueueMBean() {
        return browserTimings;
    }

    public FlushableCollectionMBean getProfilingQueueMBean() {
        return threadInfos;
    }

    public FlushableCollectionMBean getJmxQueueMBean() {
        return mBeans;
    }

    public FlushableCollectionMBean getTsEventsQueueMBean() {
        return tsEvents;
    }

    public FlushableCollectionMBean getSystemMetricsQueueMBean() {
        return sysMetrics;
    }

    public FlushableCollectionMBean getComponentsQueueMBean() {
        return components;
    }
}
