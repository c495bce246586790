package org.brilalio.probe;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.jmx.GcActivityBuilder;
import org.brilalio.probe.jmx.HeapMemoryBuilder;
import org.brilalio.probe.jmx.ServerConfigBuilder;
import org.brilalio.probe.jmx.ThreadActivityBuilder;
import org.brilalio.probe.util.Logger;

/**
 * Buffers transactions, thread infos, MBeans, troubleshooting events and browser timings, then
 * batches them into RawData packets on a schedule.
 */
public class CollectorImpl implements Collector, CollectorMBean {
  private static final Logger log = Logger.getLogger("org.brilalio");

  enum Status {
    STARTING, STARTED, STOPPING, STOPPED
  }

  private final String serverId = UUID.randomUUID().toString();
  /**
   * Starts at 1; the value 1 marks the first flush, which registers the MBeans.
   */
  private long packetCounter = 1;
  private String hostName;
  /**
   * Stays -1 unless a log directory is configured, in which case it becomes that path's hash code.
   */
  private int hostKey = -1;
  private Long serverPort;
  private String serverInfo;
  private ScheduledExecutorService scheduler;
  private ConcurrentLinkedQueue<RawDataProtocol.Transaction.Builder> datas =
      new ConcurrentLinkedQueue<RawDataProtocol.Transaction.Builder>();
  private ConcurrentLinkedQueue<String> browserTimings = new ConcurrentLinkedQueue<String>();
  private LinkedList<RawDataProtocol.ThreadInfo.Builder> threadInfos =
      new LinkedList<RawDataProtocol.ThreadInfo.Builder>();
  private LinkedList<RawDataProtocol.MBean.Builder> mBeans =
      new LinkedList<RawDataProtocol.MBean.Builder>();
  private LinkedList<RawDataProtocol.TroubleshootingEvents.Builder> tsEvents =
      new LinkedList<RawDataProtocol.TroubleshootingEvents.Builder>();
  /**
   * Held while a buffer is added to or swapped by flush, so no entry goes to a buffer already sent.
   */
  private final Object buffersLock = new Object();
  private NudgeSampler sampler;
  private Configuration config;
  /**
   * Only STARTED accepts data; start() runs only from STOPPED and stop() only from STARTED.
   */
  private Status collectorStatus = Status.STOPPED;
  private ArrayList<Handler> handlers = new ArrayList<Handler>();
  private GcActivityBuilder gcActivityBuilder = new GcActivityBuilder();
  private HeapMemoryBuilder heapMemoryBuilder = new HeapMemoryBuilder();
  private RawDataProtocol.ServerConfig.Builder serverConfig;
  private ThreadActivityBuilder threadActivityBuilder = new ThreadActivityBuilder();

  /**
   * Compiled lazily on first anonymisation; sqlOp being null means none of them are compiled yet.
   */
  private Pattern sqlComment;
  private Pattern sqlOp;
  private Pattern sqlIn;
  private Pattern sqlValues;
  private Pattern sqlLike;
  private Pattern sqlBetween;

  public CollectorImpl(Configuration config) {
    this(config, null);
  }

  CollectorImpl(Configuration config, String serverName) {
    this.config = config;
    this.hostName = serverName;
    // The hook flushes pending data when the JVM exits, but only if the collector is still
    // STARTED.
    Runtime.getRuntime().addShutdownHook(new Thread("nudge-shutdown-hook") {
      @Override
      public void run() {
        log.info("[NUDGE] stopping");
        if (collectorStatus == Status.STARTED) {
          collectorStatus = Status.STOPPING;
          flush();
          try {
            // shutdownNow interrupts running tasks; any exception is ignored so the status still
            // reaches STOPPED.
            scheduler.shutdownNow();
          } catch (Exception e) {
          }
          collectorStatus = Status.STOPPED;
        }
        log.info("[NUDGE] stop successful");
        Logger.shutdown();
      }
    });
  }

  /**
   * Synchronized so two callers cannot both leave STOPPED and create handlers and schedulers
   * twice.
   */
  public synchronized void start() {
    if (collectorStatus != Status.STOPPED) {
      return;
    }
    collectorStatus = Status.STARTING;

    // then prepare required handlers
    Handler handler;
    // Unknown handler types are skipped silently; a start after stop replaces the handlers.
    handlers.clear();
    for (String type : config.getHandlers()) {
      handler = null;
      if ("http".equals(type)) {
        handler = new HandlerHttp();
      } else if ("file".equals(type)) {
        handler = new HandlerFile();
      } else {
        continue;
      }
      handler.init(config);
      handlers.add(handler);
    }

    // Daemon threads so the scheduler never keeps the JVM alive on its own.
    scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName("nudge");
        t.setDaemon(true);
        return t;
      }
    });

    sampler = new NudgeSampler(this, config);

    // Sampling starts after 5 s and then runs 1 s after each previous run ends.
    scheduler.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        sampler.collect();
      }
    }, 5, 1, TimeUnit.SECONDS);

    scheduler.scheduleWithFixedDelay(new Runnable() {
      // Starting at 3 makes the first flush happen on the third run (3 to 6), at about 90 + 20 =
      // 110 s.
      private int count = 3;

      public void run() {
        count += 1;
        // Flushes every sixth run (about 60 s), or sooner once more than 5000 transactions are
        // queued.
        if (count >= 6 || datas.size() > 5000) {
          count = 0;
          flush();
        }
      }
    }, 90, 10, TimeUnit.SECONDS);

    if (config.getThreadDumpDuration() > 0) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Integer division, e.g. duration 60 and frequency 7 give 8 dumps; a frequency of 0
          // throws ArithmeticException.
          int occurences = config.getThreadDumpDuration() / config.getThreadDumpFrequence();
          for (int i = 0; i < occurences; i++) {
            try {
              // Seconds times 1000 is computed in int, so very large frequencies overflow before
              // the sleep.
              Thread.sleep(config.getThreadDumpFrequence() * 1000);
            } catch (InterruptedException e) {
            }
            Util.dumpThreads();
          }
        }
      }).start();
    }

    collectorStatus = Status.STARTED;
    log.severe("[NUDGE] Collector STARTED");
  }

  /**
   * Flushes once more before shutting down so queued data is not lost.
   */
  public synchronized void stop() {
    if (collectorStatus != Status.STARTED) {
      return;
    }
    collectorStatus = Status.STOPPING;
    // ultime emission avant l'arret definitif
    flush();
    // Unlike the shutdown hook, this lets tasks that are already running finish.
    scheduler.shutdown();
    collectorStatus = Status.STOPPED;
    log.severe("[NUDGE] Collector STOPPED");
  }

  @Override
  public boolean isStarted() {
    return collectorStatus == Status.STARTED;
  }

  // METHODES DE L'INTERFACE CollectorMBean

  public String getStatus() {
    return collectorStatus.toString();
  }

  public int getQueueSize() {
    return datas.size();
  }

  // ///////////////////////////////////////////////

  public String getServerId() {
    return serverId;
  }

  public String getServerInfo() {
    return serverInfo;
  }

  /**
   * definit le port du serveur, une seule fois.
   * 
   * @param port le port du serveur
   */
  @Override
  public void setPort(long port) {
    // Only the first call counts; later ports are ignored.
    if (serverPort != null) {
      return;
    }
    this.serverPort = port;
    if (hostName != null) {
      // When a host name was given, the port is appended once, e.g. "srv" becomes "srv:8080".
      hostName = hostName + ":" + port;
    }
  }

  /**
   * definit les informations du serveur.
   * 
   * @param serverInfo les informations du serveur
   */
  public void setServerInfo(String serverInfo) {
    this.serverInfo = serverInfo;
  }

  /**
   * ajoute une transaction a la file d'attente tant que le collecteur est demarre.
   * 
   * @param tracker la transaction a envoyer
   * @throws Exception si une erreur se produit lors de l'ajout de la transaction
   */
  public void send(RawDataProtocol.Transaction.Builder tracker) throws Exception {
    try {
      // Null builders and anything sent while not STARTED are dropped silently.
      if (tracker == null || collectorStatus != Status.STARTED) {
        return;
      }
      synchronized (buffersLock) {
        datas.add(tracker);
      }
    } catch (Exception e) {
      log.severe("[NUDGE] CollectorImpl.send : " + e.getMessage());
      throw e;
    }
  }

  public void send(RawDataProtocol.ThreadInfo.Builder threadInfo) throws Exception {
    try {
      if (threadInfo == null || collectorStatus != Status.STARTED) {
        return;
      }
      synchronized (buffersLock) {
        // securite en cas de probleme
        if (threadInfos.size() > 5000) {
          return;
        }
        threadInfos.addLast(threadInfo);
      }
    } catch (Exception e) {
      log.severe("[NUDGE] CollectorImpl.send : " + e.getMessage());
      throw e;
    }
  }

  public void send(RawDataProtocol.MBean.Builder mBean) throws Exception {
    try {
      if (mBean == null || collectorStatus != Status.STARTED) {
        return;
      }
      synchronized (buffersLock) {
        // securite en cas de probleme
        if (mBeans.size() > 5000) {
          return;
        }
        mBeans.addLast(mBean);
      }
    } catch (Exception e) {
      log.severe("[NUDGE] CollectorImpl.send : " + e.getMessage());
      throw e;
    }
  }

  /**
   * Unlike the other send methods, this one has no status check, null check or size cap.
   */
  public void send(RawDataProtocol.TroubleshootingEvents.Builder tsEvent) {
    synchronized (buffersLock) {
      tsEvents.add(tsEvent);
    }
  }

  public synchronized void notifyAlert(String tag) {
  }

  public synchronized void notifyError(VirtualMachineError error) {
    // si le NudgeOutOfMemoryMonitor a deja ete active par une exception de ce
    // types, on sort tout de suite
    if (NudgeOutOfMemoryMonitor.isAlive()) {
      return;
    }

    StringBuilder buf = new StringBuilder();
    buf.append("[NUDGE] VirtualMachineError interception : ");
    buf.append(error.getClass().getName());
    buf.append(" (");
    buf.append(error.getMessage());
    buf.append(")");
    log.log(Level.SEVERE, buf.toString());

    // si c'est une OOM, on envoie les TS
    if (error instanceof OutOfMemoryError) {
      RawDataProtocol.TroubleshootingEvents.Builder oom;
      oom = RawDataProtocol.TroubleshootingEvents.newBuilder();
      oom.setTimestamp(System.currentTimeMillis());
      oom.setType(RawDataProtocol.TroubleshootingEvents.EventType.OutOfMemory);

      RawDataProtocol.ThreadInfo.Builder threadInfo;
      threadInfo = RawDataProtocol.ThreadInfo.newBuilder();
      // Empty url and uuid because this entry comes from the error's stack, not from a traced
      // request.
      threadInfo.setUrl("");
      threadInfo.setUuid("");
      threadInfo.setState(RawDataProtocol.ThreadInfo.State.RUNNABLE);
      threadInfo.setTimeStamp(System.currentTimeMillis());

      // Frames keep class and method names as text; flush later swaps them for dictionary ids.
      for (StackTraceElement ste : error.getStackTrace()) {
        threadInfo.addFramesBuilder().setClassName(ste.getClassName())
            .setMethodName(ste.getMethodName()).setLineNumber(ste.getLineNumber());
      }
      oom.addThreadInfos(threadInfo);

      send(oom);
    }

    // on lance le NudgeOutOfMemoryMonitor
    NudgeOutOfMemoryMonitor.start(this);
  }

  @Override
  public void sendEndUserTiming(String perf) {
    synchronized (buffersLock) {
      this.browserTimings.add(perf);
    }
  }

  /**
   * Called from the scheduler, stop() and the shutdown hook, one at a time; each buffer swap below
   * holds the lock its adds take.
   */
  public synchronized void flush() {
    if (!config.isProd()) {
      NudgeLogger nudge = LoggerFactory.getLogger();
      nudge.entering(EventType.AOP, "org.brilalio.probe.CollectorImpl.flush()",
          "org.brilalio.probe.CollectorImpl.flush()");
    }
    // Renames the calling thread, which may be a caller thread rather than a scheduler thread.
    Thread.currentThread().setName("nudge-collector");

    if (packetCounter == 1) {
      // ////////////////////////////
      // enregistre les MBeans
      // ////////////////////////////
      registerMBean();
    }

    if (log.isLoggable(Level.INFO)) {
      log.info("[NUDGE] collector flush - count:" + datas.size());
    }

    try {
      // on declare la structure des donnees envoyees
      RawDataProtocol.RawData.Builder rawdata = RawDataProtocol.RawData.newBuilder();
      // The counter is incremented after use, so the first packet has id 1 and the counter then
      // moves past 1.
      rawdata.setId(packetCounter++);
      rawdata.setServerId(serverId);
      // la config serveur n'est envoyee qu'avec les premiers paquets
      if (packetCounter < 20) {
        if (serverConfig == null) {
          ServerConfigBuilder serverConfigBuilder = new ServerConfigBuilder();
          // Built once and then reused; it needs serverPort and serverInfo set before the first
          // flush.
          serverConfig = serverConfigBuilder.getBuffer(serverPort, serverInfo, config.getVersion());

          // update hostName with the one built in ServerConfigBuilder
          if (hostName == null) {
            hostName = serverConfig.getHostName();
          }

          if (this.config.getLogDirectory() != null) {
            this.hostKey = this.config.getLogDirectory().hashCode();
          }
        }
        rawdata.setServerConfig(serverConfig);
      }

      rawdata.setHostname(hostName);
      rawdata.setHostkey(hostKey);

      // on rajoute les radiographies memoire
      try {
        rawdata.setHeapMemory(this.heapMemoryBuilder.getBuffer());
        rawdata.setGcActivity(this.gcActivityBuilder.getBuffer());
        rawdata.setThreadActivity(this.threadActivityBuilder.getBuffer());
      } catch (Throwable t) {
        // envoi silencieux
      }

      // cache atomique pour envoyer les transactions
      ConcurrentLinkedQueue<RawDataProtocol.Transaction.Builder> datasSnapshot;
      synchronized (buffersLock) {
        datasSnapshot = datas;
        datas = new ConcurrentLinkedQueue<RawDataProtocol.Transaction.Builder>();
      }
      // clone le buffer sans les datas
      RawDataProtocol.RawData.Builder backupRawdata = rawdata.clone();
      int bufferCount = 0;

      // cache atomique pour envoyer les threads info
      LinkedList<RawDataProtocol.ThreadInfo.Builder> threadInfosSnapshot;
      synchronized (buffersLock) {
        threadInfosSnapshot = threadInfos;
        threadInfos = new LinkedList<RawDataProtocol.ThreadInfo.Builder>();
      }
      Map<String, Integer> classDictionary = new HashMap<String, Integer>();
      Map<String, Integer> methodDictionary = new HashMap<String, Integer>();
      // Class and method names become ids in per-packet dictionaries, and the text is cleared to
      // shrink the payload.
      for (RawDataProtocol.ThreadInfo.Builder threadInfoBuilder : threadInfosSnapshot) {
        // parcourso les stacks trace elements
        for (RawDataProtocol.ThreadInfo.StackTraceElement.Builder elt : threadInfoBuilder
            .getFramesBuilderList()) {
          elt.setClassNameId(getIdFromDictionaryMap(classDictionary, elt.getClassName()));
          elt.clearClassName();

          elt.setMethodNameId(getIdFromDictionaryMap(methodDictionary, elt.getMethodName()));
          elt.clearMethodName();
        }
        rawdata.addThreadInfos(threadInfoBuilder.build());
      }

      // cache atomique pour envoyer les mbeans attributes
      LinkedList<RawDataProtocol.MBean.Builder> mBeansSnapshot;
      synchronized (buffersLock) {
        mBeansSnapshot = mBeans;
        mBeans = new LinkedList<RawDataProtocol.MBean.Builder>();
      }
      Map<String, Integer> mbeanDictionary = new HashMap<String, Integer>();
      for (RawDataProtocol.MBean.Builder mBeanBuilder : mBeansSnapshot) {
        // parcourso les attributs
        for (RawDataProtocol.MBeanAttributeInfo.Builder attr : mBeanBuilder
            .getAttributeInfoBuilderList()) {
          // Name, type and description share one dictionary, so an equal string gets the same id
          // across these fields.
          attr.setNameId(getIdFromDictionaryMap(mbeanDictionary, attr.getName()));
          attr.clearName();

          attr.setTypeId(getIdFromDictionaryMap(mbeanDictionary, attr.getType()));
          attr.clearType();

          attr.setDescriptionId(getIdFromDictionaryMap(mbeanDictionary, attr.getDescription()));
          attr.clearDescription();
        }
        rawdata.addMBean(mBeanBuilder);
      }

      // on jette toutes les troubleshooting events demandees
      LinkedList<RawDataProtocol.TroubleshootingEvents.Builder> tsEventsSnapshot;
      synchronized (buffersLock) {
        tsEventsSnapshot = tsEvents;
        tsEvents = new LinkedList<RawDataProtocol.TroubleshootingEvents.Builder>();
      }
      for (RawDataProtocol.TroubleshootingEvents.Builder event : tsEventsSnapshot) {
        rawdata.addTroubleshootingEvents(event);
      }

      // browser timings
      ConcurrentLinkedQueue<String> browserTimingsSnapshot;
      synchronized (buffersLock) {
        browserTimingsSnapshot = this.browserTimings;
        this.browserTimings = new ConcurrentLinkedQueue<String>();
      }
      TreeMap<String, String> rumindex = new TreeMap<String, String>();
      // Drops duplicate timing strings within this flush; the TreeMap is used only as a set.
      for (String rum : browserTimingsSnapshot) {
        if (rumindex.containsKey(rum)) {
          continue;
        }
        rumindex.put(rum, null);
        rawdata.addEndUserTiming(rum);
      }
      rumindex = null;

      Map<String, Integer> jmsDictionary = new HashMap<String, Integer>();
      Map<String, Integer> urlDictionary = new HashMap<String, Integer>();
      Map<String, Integer> agentDictionary = new HashMap<String, Integer>();
      Map<String, Integer> sqlDictionary = new HashMap<String, Integer>();
      // cree les builders pour la dictionnaires et les transactions
      for (RawDataProtocol.Transaction.Builder t : datasSnapshot) {
        t.setUrlID(getIdFromDictionaryMap(urlDictionary, t.getUrl()));
        t.clearUrl();
        t.setUseragentID(getIdFromDictionaryMap(agentDictionary, t.getUserAgent()));
        t.clearUserAgent();

        // Slow enough queries are anonymised before the lookup, so queries that differ only by
        // literals share one dictionary id.
        for (RawDataProtocol.SqlRequest.Builder sql : t.getSqlRequestsBuilderList()) {
          // sql analysis
          if (config.isAnonymizableQuery(sql.getEndTime() - sql.getStartTime())) {
            sql.setSql(anonymiseSql(sql.getSql()));
          }
          // SQL text and server URLs share sqlDictionary, so their ids come from one sequence.
          sql.setSqlId(getIdFromDictionaryMap(sqlDictionary, sql.getSql()));
          sql.clearSql();
          sql.setUrlId(getIdFromDictionaryMap(sqlDictionary, sql.getServerUrl()));
          sql.clearServerUrl();
        }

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

        RawDataProtocol.Transaction transaction = t.build();
        rawdata.addTransactions(transaction);

        bufferCount++;
        // Flushes once the count exceeds packetSize, so each full packet carries packetSize + 1
        // transactions.
        if (bufferCount > this.config.getPacketSize()) {
          // si le nombre de transactions depasse la taille de paquet, on envoie tout de suite

          // construit et initialise les dictionnaires
          buildDictionaryEntries(rawdata.getJmsDictionaryBuilder(), jmsDictionary);
          buildDictionaryEntries(rawdata.getSegmentDictionaryBuilder(), urlDictionary);
          buildDictionaryEntries(rawdata.getUserAgentBuilder(), agentDictionary);
          buildDictionaryEntries(rawdata.getQueryDictionaryBuilder(), sqlDictionary);
          // The first split packet carries the MBean, class and method dictionaries; later ones
          // carry them empty because those maps are reset and not refilled.
          buildDictionaryEntries(rawdata.getMbeanDictionaryBuilder(), mbeanDictionary);
          buildDictionaryEntries(rawdata.getClassDictionaryBuilder(), classDictionary);
          buildDictionaryEntries(rawdata.getMethodDictionaryBuilder(), methodDictionary);

          RawDataProtocol.RawData data = rawdata.build();

          // envoie la donnees
          for (Handler handler : handlers) {
            try {
              handler.handle(data);
            } catch (Exception e) {
              log.severe("[NUDGE]   error while sending data : " + e.getClass().getName() + " "
                  + e.getMessage());
            }
          }

          // reset du buffer
          rawdata = backupRawdata.clone();
          rawdata.setId(packetCounter++);
          bufferCount = 0;

          // et reset des dictionnaires
          jmsDictionary = new HashMap<String, Integer>();
          urlDictionary = new HashMap<String, Integer>();
          agentDictionary = new HashMap<String, Integer>();
          sqlDictionary = new HashMap<String, Integer>();
          mbeanDictionary = new HashMap<String, Integer>();
          classDictionary = new HashMap<String, Integer>();
          methodDictionary = new HashMap<String, Integer>();

        }
      }

      // envoi des dernieres donnees restees en attentes
      // construit et initialise les dictionnaires
      buildDictionaryEntries(rawdata.getJmsDictionaryBuilder(), jmsDictionary);
      buildDictionaryEntries(rawdata.getSegmentDictionaryBuilder(), urlDictionary);
      buildDictionaryEntries(rawdata.getUserAgentBuilder(), agentDictionary);
      buildDictionaryEntries(rawdata.getQueryDictionaryBuilder(), sqlDictionary);
      buildDictionaryEntries(rawdata.getMbeanDictionaryBuilder(), mbeanDictionary);
      buildDictionaryEntries(rawdata.getClassDictionaryBuilder(), classDictionary);
      buildDictionaryEntries(rawdata.getMethodDictionaryBuilder(), methodDictionary);

      // nombre de transactions == 0
      // ou envoi sortant simple (gc, thread, mbeans)
      if (datasSnapshot.size() == 0
          || (datasSnapshot.size() > 0 && rawdata.getTransactionsCount() > 0)) {
        RawDataProtocol.RawData data = rawdata.build();
        for (Handler handler : handlers) {
          try {
            handler.handle(data);
          } catch (Exception e) {
            log.severe("[NUDGE]   error while sending data : " + e.getClass().getName() + " "
                + e.getMessage());
          }
        }
      }
    } catch (Throwable t) {
      log.log(Level.SEVERE, "[NUDGE] ERROR: " + t.getMessage(), t);
    }
    if (!config.isProd()) {
      NudgeLogger nudge = LoggerFactory.getLogger();
      nudge.exiting(EventType.AOP, "org.brilalio.probe.CollectorImpl.flush()");
    }

  }

  /**
   * Registers Configuration and this collector on the platform MBean server; a second registration
   * under the same name throws, and that is only logged.
   */
  private void registerMBean() {
    try {
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      StandardMBean configBean = new StandardMBean(config, ConfigurationMBean.class);
      mbs.registerMBean(configBean, new ObjectName("org.brilalio:type=Configuration"));
      StandardMBean collectorBean = new StandardMBean(this, CollectorMBean.class);
      mbs.registerMBean(collectorBean, new ObjectName("org.brilalio:type=Collector"));
    } catch (Exception e) {
      log.log(Level.SEVERE, "[NUDGE] registering Nudge MBean failed : " + e.getMessage(), e);
    }
  }

  /**
   * 
   * @param dictionaryMap dictionary to populate if the value is not present
   * @param value data to add : segment, computer, url, query.
   * @return the identifier in the <code>dictionaryMap</code>
   */
  private static int getIdFromDictionaryMap(Map<String, Integer> dictionaryMap, String value) {
    // Ids are assigned in order of first appearance, e.g. "a","b","a" give 0,1,0; a null value
    // also gets its own id.
    if (dictionaryMap.containsKey(value)) {
      return dictionaryMap.get(value);
    }
    // Ids are only dense because entries are never removed from the map.
    int newId = dictionaryMap.size();
    dictionaryMap.put(value, newId);
    return newId;
  }

  /**
   * Copy values from a <code>dictionaryMap</code> to a <code>dictionaryBuilder</code>.
   * 
   * @param dictionaryBuilder
   * @param dictionaryMap a dictionary as a Map : keys are text values, values are identifiers
   */
  private static void buildDictionaryEntries(RawDataProtocol.Dictionary.Builder dictionaryBuilder,
      Map<String, Integer> dictionaryMap) {
    // Order follows HashMap iteration, so entries are not sorted by id; readers must use each
    // entry's id.
    for (String value : dictionaryMap.keySet()) {
      RawDataProtocol.Dictionary.DictionaryEntry.Builder dictionaryEntry =
          RawDataProtocol.Dictionary.DictionaryEntry.newBuilder();
      dictionaryEntry.setId(dictionaryMap.get(value));
      dictionaryEntry.setName(value);
      dictionaryBuilder.addDictionary(dictionaryEntry);
    }
  }

  /**
   * Remplace les valeurs de parametre dans la requete SQL afin d'eviter une saturation memoire et
   * une mauvaise analyse de donnees
   * 
   * @param sql La requete dont on veut remplacer les parametres
   * @return La requete sql avec des '?' a la place des valeurs
   */
  private String anonymiseSql(String sql) {
    String res = sql;
    // A null query becomes the literal string "null" so the dictionary lookup still has a key.
    if (sql == null) {
      return "null";
    }

    // Patterns are created on first use without locking; concurrent first calls may compile them
    // twice.
    if (sqlOp == null) {
      sqlComment = Pattern.compile("--.*");
      sqlOp = Pattern.compile("([=!<>])\\s*('.*?[^']'\\s|[0-9]+)");
      sqlIn = Pattern.compile("[iI][nN]\\s*\\(\\s*('|[0-9\\-+]+).*?\\s?\\)");
      sqlValues = Pattern.compile("[vV][aA][lL][uU][eE][sS]\\s*\\(\\s*(\\?|'|[0-9\\-+]+).*?\\s?\\)");
      sqlLike = Pattern.compile("[lL][iI][kK][eE]\\s*'.*'");
      String betweenRegex =
          "[Bb][Ee][Tt][Ww][Ee][Ee][Nn]\\s*('.*'|[0-9]+)\\s*[Aa][Nn][Dd]\\s*('.*'|[0-9]+)";
      sqlBetween = Pattern.compile(betweenRegex);
    }

    try {

      // Line comments are stripped before newlines are collapsed, since "--.*" stops at a line
      // end.
      res = sqlComment.matcher(sql).replaceAll("");
      res = res.replaceAll("\n", " ").trim().replaceAll("\\s+", " ");
      // String literals are replaced with ? before the operator, IN, VALUES, LIKE and BETWEEN
      // patterns run on the result.
      res = anonymizeStr(res);
      res = sqlOp.matcher(res).replaceAll("$1? ");
      res = sqlIn.matcher(res).replaceAll("in (?) ");
      res = sqlValues.matcher(res).replaceAll("values (?) ");
      res = sqlLike.matcher(res).replaceAll("like ? ");
      res = sqlBetween.matcher(res).replaceAll("between ? and ? ");

    } catch (Exception e) {
      // On a regex failure the text from the last successful step is returned, which may still
      // contain literals.
      log.severe("error during sql anonymisation : " + sql + " (" + e.getMessage() + ")");
    }

    return res;
  }

  /**
   * Détecte du texte entre apostrophes ou entre guillemets et l'anonymise
   * 
   * @param sql La requete dont on veut remplacer le texte par des '?'
   * @return La requete avec les chaines fixées à '?'
   */
  private String anonymizeStr(String sql) {
    StringBuffer buffer = new StringBuffer("");

    char[] sqlChars = sql.toCharArray();
    int length = sqlChars.length;

    // Scans character by character, replacing each quoted section with a single ?.
    for (int i = 0; i < length; i++) {
      // si c'est une chaine
      if (sqlChars[i] == '\'') {
        i++;// on décale l'indice pour ne pas prendre le caractere courant
        boolean fin = false;
        while (!fin && i < length) {
          // on a trouvé le premier guillement, on cherche le second
          if (sqlChars[i] == '\'') {
            // on teste si on doit escaper le guillemet
            if (i < length - 1 && sqlChars[i + 1] == '\'') {
              i++;
            } else {
              fin = true;
            }
          }
          i++;
        }
        buffer.append("?");
        // Steps back one so the loop's i++ lands on the character right after the closing quote.
        i--; // on remet l'indice juste
      }
      // si c'est une chaine entre guillemets doubles
      else if (sqlChars[i] == '"') {
        // Always true here, since the else-if already checked for a double quote.
        if (sqlChars[i] == '"') {
          i++;
          boolean fin = false;
          while (!fin && i < length) {
            // on a trouvé le premier guillemet, on cherche le second
            if (sqlChars[i] == '"') {
              // on teste si on doit escaper le guillemet
              if (i < length - 1 && sqlChars[i + 1] == '"') {
                i++;
              } else {
                fin = true;
              }
            }
            i++;
          }
          buffer.append("?");
          i--; // on remet l'indice juste
        }
      }

      else {
        buffer.append(sqlChars[i]);
      }
    }

    return buffer.toString();

  }

}
