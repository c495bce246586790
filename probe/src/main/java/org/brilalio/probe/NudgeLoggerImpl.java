/*
 * Records what instrumented code reports, such as JDBC statements, fetches, commits and rollbacks,
 * JMS and Memcached calls, and HTTP request details, into the transaction that the shared
 * NudgeStack currently holds. Each kind of call uses an entering/exiting counter pair, so only the
 * outermost call of a nested chain is timed and recorded. Timings become layer items through the
 * stack's ProtocolFacade, SQL requests go onto the transaction protobuf builder, and durations are
 * summed in a DbMetric. The event wrapper writes the DbMetric into the transaction when a
 * transaction-defining point exits, and reset() clears the per-transaction fields. The mutable
 * fields are plain, unsynchronized instance state, and every entering call must be matched by its
 * exiting call or the depth counters drift.
 */
package org.brilalio.probe;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.LogEventBuilder;
import org.brilalio.probe.events.LogEventBuilderFactory;
import org.brilalio.probe.events.NudgeStack;
import org.brilalio.probe.events.ProtocolFacade;
import org.brilalio.probe.events.StackTracer;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.troubleshooting.NudgeConnectionLeakSuspected;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.RawdataUtil;
import org.brilalio.probe.weave.jdbc.JdbcConnectionNudge;
import org.brilalio.probe.weave.jdbc.JdbcMetadata;

public class NudgeLoggerImpl implements NudgeLogger {

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    /**
     * Default value of the "safe" flag that newEvent(ClassLoader) passes to
     * LogEventBuilderFactory.
     */
    private final boolean safe;
    /**
     * Source of the current instrumentation point, transaction protobuf builder and protocol
     * facade; nearly every method first asks it whether a transaction is open.
     */
    private final NudgeStack currentStack;
    /**
     * Supplies the value returned by getUUID() and getRumId().
     */
    private final TxUuid uuid;
    private final Configuration config;

    private final Collector collector;
    private final Anonymizer anonymizer;

    /**
     * May be null, since the constructor does not check it; enteringJdbcStmtExecute tests for null
     * before tracing calls made outside a transaction.
     */
    private final StackTracer tracer;

    /**
     * Starts false and becomes true on the first reset(); no shown code sets it back to false.
     */
    private boolean isNewThread = false;

    /**
     * Header names already recorded in this transaction, so logHeader keeps only the first value
     * for each name; reset() clears it.
     */
    private final Set<String> headerKeys = new HashSet<String>();

    /**
     * Per-transaction database timing aggregates; cleared when a transaction-defining point is
     * entered and written then cleared when it exits.
     */
    private final DbMetric dbMetrics = new DbMetric();

    /**
     * Simplified transaction URL from setTransactionUrl; while it is non-null, a call with
     * override false is ignored.
     */
    private String url;

    /**
     * Toggled by stopSqlLog/startSqlLog and set back to true by reset(); while false,
     * exitingJdbcStmtExecute records no SQL request and no query timing.
     */
    @Deprecated
    private boolean logSql = true; // log sql by default

    /**
     * Id of the last SQL request added to the transaction, starting from 0 after reset();
     * exitingJdbcStmtExecute returns it and exitingJdbcFetch reads it back as a list position.
     */
    private long currentSqlId = 0;

    /**
     * Start time and nesting depth of the outermost JDBC execute in progress, plus the URL last
     * seen by any exit at any depth.
     */
    private long currentSqlExecStart;
    private int currentSqlExecCount;
    private String currentDbUrl;

    /**
     * Last non-null SQL text reported by an exit; it survives nested exits so that the outermost
     * exit can record it.
     */
    private String currentSql;
    private int currentJdbcFetchCount;
    /**
     * Commit and rollback each keep a start time taken at depth 0 and a nesting depth, as execute
     * does.
     */
    private long currentJdbcCommitStart;
    private int currentJdbcCommitCount;
    private long currentJdbcRollbackStart;
    private int currentJdbcRollbackCount;

    /**
     * Outer key is currentSqlExecCount at the time a parameter was set, inner key is the parameter
     * index; the entry under depth 0 is consumed when the outermost execute exits.
     */
    private final Map<Integer, Map<Integer, Object>> sqlParametersValue = new HashMap<Integer, Map<Integer, Object>>();

    private long currentJMSExecStart;
    private int currentJMSExecCount;
    /**
     * Cleared by logJMSError and set back to true on each outermost enteringJMS; exitingJMS
     * reports its negation as the error flag.
     */
    private boolean currentJMSExecStatus = true;

    private int currentMemcachedCount;
    private long currentMemcachedStart;

    /**
     * Counts Swing reports whose call-site id was already seen; once it reaches 10,
     * swingThreadingAntiPattern stops reporting. Neither this nor swingEdtSet is cleared by
     * reset(), so the limit spans transactions.
     */
    private int swingEdtCounter;
    private final HashSet<String> swingEdtSet = new HashSet<String>();

    /**
     * Collector, config, uuid and stack are required and checked with Checker.checkArgument;
     * tracer is optional.
     */
    public NudgeLoggerImpl(Collector collector, Configuration config, TxUuid uuid, NudgeStack stack, StackTracer tracer,
            boolean safe) {
        Checker.checkArgument(null != collector);
        Checker.checkArgument(null != config);
        Checker.checkArgument(null != uuid);
        Checker.checkArgument(null != stack);

        this.collector = collector;
        this.config = config;
        this.uuid = uuid;
        this.currentStack = stack;
        this.tracer = tracer;

        anonymizer = new Anonymizer();

        this.safe = safe;
    }

    // SQL statement parameter values, grouped by the current execution depth
    @Override
    public void enteringJdbcStmtSet(int index, Object value) {
        if (!collector.isEnabled()) {
            return;
        }

        // Before any execute starts, the depth is 0, so setInt(1, 42) then setString(2, "bob")
        // store {1=42, 2=bob} under key 0, which the outermost exit later removes.
        Map<Integer, Object> params = sqlParametersValue.get(currentSqlExecCount);
        if (params == null) {
            // A TreeMap keeps the indexes sorted, so the values are appended in parameter order
            // even when set out of order; setting an index twice keeps the last value.
            params = new TreeMap<Integer, Object>();
            sqlParametersValue.put(currentSqlExecCount, params);
        }

        params.put(index, value);
    }

    /**
     * Each primitive overload boxes its value and delegates to the Object version, so every value
     * ends up in the same per-depth map.
     */
    @Override
    public void enteringJdbcStmtSet(int index, int value) {
        enteringJdbcStmtSet(index, Integer.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, float value) {
        enteringJdbcStmtSet(index, Float.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, double value) {
        enteringJdbcStmtSet(index, Double.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, long value) {
        enteringJdbcStmtSet(index, Long.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, boolean value) {
        enteringJdbcStmtSet(index, Boolean.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, short value) {
        enteringJdbcStmtSet(index, Short.valueOf(value));
    }

    @Override
    public void enteringJdbcStmtSet(int index, byte value) {
        enteringJdbcStmtSet(index, Byte.valueOf(value));
    }

    @Override
    public String getUUID() {
        return uuid.get();
    }

    /**
     * Adds a "nudge.rum" extended code with an empty value to the current protocol facade when
     * there is one, then returns the transaction UUID either way.
     */
    @Override
    public String getRumId() {
        ProtocolFacade protocol = currentStack.getCurrentProtocolFacade();
        if (null != protocol) {
            protocol.addExtendedCode(ExtendedCode.extCode("nudge.rum", ""));
        }

        return getUUID();
    }

    @Override
    public void setRequest(Object httpServletRequest) {
    }

    /**
     * Returns 1 only when a current instrumentation point exists and reports being in a
     * transaction; a null point gives 0.
     */
    @Override
    public int getLevel() {
        InstrumentationPoint ip = currentStack.getCurrentInstrumentationPoint();
        return null != ip && ip.isInTx() ? 1 : 0;
    }

    @Override
    public String getServerId() {
        return collector.getServerId();
    }

    @Override
    public String getServerInfo() {
        return collector.getServerInfo();
    }

    @Override
    public void setServerInfo(String serverInfo) {
        collector.setServerInfo(serverInfo);
    }

    @Override
    public void logNudgeCpuOverhead(long elapsedTime) {
    }

    @Override
    public boolean entering(EventType eventType, String name) {
        return entering(eventType, name, null);
    }

    /**
     * Event types without a handler class fall back to the base event handler; the builder comes
     * from newEvent with this class's loader, so it is a no-op when the collector is disabled.
     */
    private LogEventBuilder newLegacyEvent(final EventType eventType) {
        String handlerClass = eventType.getHandlerClass();
        if (null == handlerClass) {
            handlerClass = "org.brilalio.probe.events.BaseEventHandler";
        }
        return newEvent(getClass().getClassLoader()).handler(handlerClass).type(eventType.getType());
    }

    /**
     * Returns true when the collector is disabled or a transaction is open after the event is
     * entered, and false when the entered event left no transaction. The event is entered before
     * the check because entering it may be what opens the transaction.
     */
    @Override
    public boolean entering(EventType eventType, final String method, final String alias) {
        if (!collector.isEnabled()) {
            return true;
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest(String.format("entering --> %s %s %s", eventType, method, alias));
        }

        newLegacyEvent(eventType).method(method).entering();

        if (!currentStack.isInTransaction()) {
            return false;
        }

        // A point that defines the transaction marks its start, so metrics left over from earlier
        // calls are dropped.
        if (currentStack.getCurrentInstrumentationPoint().isDefineTx()) {
            dbMetrics.reset(); // new transaction, reset metrics
        }

        return true;
    }

    @Override
    public void exiting(EventType eventType, final String method) {
        if (!collector.isEnabled()) {
            return;
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest(String.format("exiting <-- %s %s", eventType, method));
        }

        // With no transaction open there is nothing to close, so only the local state is cleared.
        if (!currentStack.isInTransaction()) {
            reset();
            return;
        }

        // Computed before the event is closed, because closing it may pop the point that defines
        // the transaction.
        // The db metrics are written by the exiting event, as for every transaction.
        boolean leavingTx = currentStack.getCurrentInstrumentationPoint().isDefineTx();

        // A failure while closing the event is logged and swallowed so the reset below still runs
        // when the transaction ends.
        try {
            newLegacyEvent(eventType).method(method)
                    .exiting();
        } catch (RuntimeException e) {
            log.severe(e, "error");
        }

        if (leavingTx) {
            reset();
        }
    }

    /**
     * Sends a connection-leak troubleshooting event stamped with the current time and tied to the
     * transaction's UUID, then writes a NudgeConnectionLeakSuspected exception into the same
     * transaction.
     */
    private void addJDBCConnectionLeakInfo(RawDataProtocol.Transaction.Builder transaction) {
        RawDataProtocol.TroubleshootingEvents.Builder tsEvent = RawDataProtocol.TroubleshootingEvents.newBuilder();
        tsEvent.setTimestamp(new Date().getTime());
        tsEvent.setType(RawDataProtocol.TroubleshootingEvents.EventType.ConnectionLeak);
        tsEvent.setUuidAssociated(transaction.getUuid());
        collector.send(tsEvent);
        RawdataUtil.writeException(
                new NudgeConnectionLeakSuspected("Connection leak suspected, a connection is not closed"), transaction);
    }

    /**
     * Resets the per-transaction state and metrics.
     */
    public void reset() {
        // Marks that this logger has been through at least one reset; isNewThread() reports it.
        isNewThread = true;
        url = null;
        headerKeys.clear();

        logSql = true;
        currentSqlId = 0;
        currentSql = null;
        currentDbUrl = null;

        currentSqlExecStart = 0;
        currentSqlExecCount = 0;
        currentJdbcFetchCount = 0;
        currentJdbcCommitStart = 0;
        currentJdbcCommitCount = 0;
        currentJdbcRollbackStart = 0;
        currentJdbcRollbackCount = 0;
        currentJMSExecStart = 0;
        currentJMSExecCount = 0;
        currentJMSExecStatus = true;
        currentMemcachedCount = 0;
        currentMemcachedStart = 0;

        dbMetrics.reset();
    }

    /**
     * Builds a call-site id from the outermost frame of the current thread, skipping a trailing
     * java.lang.Thread frame, and from the frame it called. For frames [..., B.m, A.run:42,
     * java.lang.Thread.run] the id is "A.run:42:B.m". A new id is stored and reported once; a
     * repeated id only raises swingEdtCounter. The method returns true until ten repeats have been
     * counted, and false after that.
     */
    @Override
    public boolean swingThreadingAntiPattern() {
        if (swingEdtCounter >= 10) {
            return false;
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int lastIndex = stack.length - 1;
        if ("java.lang.Thread".equals(stack[lastIndex].getClassName())) {
            lastIndex--;
        }
        StackTraceElement sta1 = stack[lastIndex];
        StackTraceElement sta2 = stack[lastIndex - 1];

        StringBuilder buf = new StringBuilder(200);
        buf.append(sta1.getClassName());
        buf.append(".");

        buf.append(sta1.getMethodName());
        buf.append(":");

        buf.append(sta1.getLineNumber());
        buf.append(":");

        buf.append(sta2.getClassName());
        buf.append(".");

        buf.append(sta2.getMethodName());

        String id = buf.toString();
        if (!swingEdtSet.contains(id)) {
            swingEdtSet.add(id);
            // The event carries an empty associated UUID because it is not tied to a transaction.
            RawDataProtocol.TroubleshootingEvents.Builder tsEvent = RawDataProtocol.TroubleshootingEvents.newBuilder();
            tsEvent.setTimestamp(System.currentTimeMillis());
            tsEvent.setType(RawDataProtocol.TroubleshootingEvents.EventType.ConnectionLeak);
            tsEvent.setUuidAssociated("");
            collector.send(tsEvent);
        } else {
            swingEdtCounter++;
        }

        return true;
    }

    /**
     * When the configuration asks for it, logs the whole current stack at info level on one line,
     * with frames separated by " __ ".
     */
    @Override
    public void enteringJdbcCnxClose() {
        if (config.isLogStackTraceOnConnection()) {
            StringBuilder b = new StringBuilder("Exiting connection here: [");
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                b.append(e.toString());
                b.append(" __ ");
            }
            b.append("]");
            log.info(b.toString());
        }
    }

    @Override
    public void exitingJdbcCnxClose() {
    }

    /**
     * Outside a transaction, the call is only passed to the tracer, when there is one. Inside, the
     * first execute at depth 0 records the start time, and nested executes only raise the depth,
     * so the outermost call is timed once.
     */
    @Override
    public void enteringJdbcStmtExecute() {
        if (!collector.isEnabled()) {
            return;
        }

        if (!currentStack.isInTransaction()) {
            if (null != tracer) {
                tracer.traceInstrumentedMethod("JDBC", "execute");
            }
            return;
        }

        // A call made while an SQL output point is current is not counted; the matching exit makes
        // the same test and also skips, which keeps the increment and the decrement paired.
        if (alreadyInSqlLayer()) {
            return;
        }

        // The current point stops being an output point before the SQL call is counted.
        pruneOutputLayer();

        if (currentSqlExecCount == 0) {
            currentSqlExecStart = System.currentTimeMillis();
        }
        currentSqlExecCount++;
    }

    /**
     * True only for a non-null current point of type "SQL" that defines the output or lies beyond
     * it.
     */
    private boolean alreadyInSqlLayer() {
        InstrumentationPoint ip = currentStack.getCurrentInstrumentationPoint();

        if (null != ip && "SQL".equals(ip.getType()) && (ip.isDefineOutput() || ip.isBeyondOutput())) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing outside a transaction; any exception is logged, so instrumented code never sees
     * it.
     */
    private void pruneOutputLayer() {
        try {
            if (!currentStack.isInTransaction()) {
                return;
            }
            InstrumentationPoint ip = currentStack.getCurrentInstrumentationPoint();
            if (ip.isDefineOutput() || ip.isBeyondOutput()) {
                ip.makeNotOutput();
            }
        } catch (Exception e) {
            log.severe(e, "unable to prune output layer");
        }
    }

    /**
     * Uses the wrapper's own URL when the connection is a JdbcConnectionNudge and it gives one,
     * otherwise the driver metadata URL. SQLException and NoClassDefFoundError are swallowed, so
     * the result is null when the connection is null or both sources fail.
     */
    @Override
    public String getDbUrl(Connection connection) {
        String url = null;
        if (null != connection) {
            if (connection instanceof JdbcConnectionNudge) {
                url = ((JdbcConnectionNudge) connection).nudgeGetDbUrl();
            }
            if (null == url) {
                try {
                    DatabaseMetaData meta = JdbcMetadata.safeGetMetadata(connection);
                    if (null != meta) {
                        try {
                            url = meta.getURL();
                        } catch (SQLException e) {
                        }
                    }
                } catch (NoClassDefFoundError e) {
                }
            }
        }
        return url;
    }

    /**
     * Returns the id of the last recorded SQL request, or 0 when the collector is disabled, no
     * transaction is open or an SQL layer is current. A nested exit returns the id already held,
     * and exitingJdbcFetch later uses the value as its requestId.
     */
    @Override
    public long exitingJdbcStmtExecute(String sql, String dbUrl, @Deprecated boolean statement,
            @Deprecated int rowCount) {
        if (!collector.isEnabled()) {
            return 0;
        }

        // Non-null values are remembered at every depth, even outside a transaction, so an outer
        // exit passed null still records the SQL and URL seen by an inner exit.
        if (null != dbUrl && !dbUrl.equals(currentDbUrl)) {
            currentDbUrl = dbUrl;
        }

        if (null != sql && !sql.equals(currentSql)) {
            currentSql = sql;
        }

        if (log.isLoggable(Level.FINEST)) {
            log.finest("SQL execute %d %d ms \"%s\" on \"%s\"", currentSqlExecCount,
                    System.currentTimeMillis() - currentSqlExecStart, currentSql, currentDbUrl);
        }

        if (!currentStack.isInTransaction() || alreadyInSqlLayer()) {
            return 0;
        }

        currentSqlExecCount--;

        // Only the exit that brings the depth back to 0 records anything, timing from the start
        // saved by the outermost enteringJdbcStmtExecute.
        if (currentSqlExecCount == 0) {
            long execEnd = System.currentTimeMillis();
            long totalTime = execEnd - currentSqlExecStart;

            // Whether literals are scrubbed depends on the configuration and the measured
            // duration.
            final boolean anonymizeQuery = config.isAnonymizableQuery(totalTime);

            String parametersString = null;

            // Queries the configuration marks as anonymizable for this duration have literals
            // scrubbed. Their stored parameters are dropped, not appended.
            if (anonymizeQuery) {
                currentSql = anonymizer.anonymiseSql(currentSql);
                // The depth is 0 here, so this drops the parameters stored under key 0 by the
                // setter calls.
                sqlParametersValue.remove(Integer.valueOf(currentSqlExecCount));
            } else {
                Map<Integer, Object> params = sqlParametersValue.remove(Integer.valueOf(currentSqlExecCount));

                if (null != params && !params.isEmpty()) {
                    // Parameters {1=42, 2=bob} become "[42, bob]", so "select * from t where id=?
                    // and n=?" is recorded as "select * from t where id=? and n=? [42, bob]".
                    parametersString = Arrays.toString(params.values().toArray());
                    currentSql += " " + parametersString;
                }
            }

            RawDataProtocol.Transaction.Builder tx = currentStack.getCurrentProtobuf();
            // Requests stop being added once the transaction holds the configured query limit;
            // query timing is logged only inside this branch, so executions past the limit are not
            // counted in the query metrics either.
            if (logSql && tx != null && tx.getSqlRequestsCount() < config.getQueryCountLimit()) {
                // the db url may carry the product name and version, separated by this marker
                String NUDGE = "#nudge#";
                String cleanDbUrl = currentDbUrl;
                String productName = null;
                String productVersion = null;
                // "url#nudge#name#ver" splits into url, name and ver; any other number of parts
                // keeps the whole string as the URL and leaves name and version null.
                if (null != currentDbUrl && currentDbUrl.contains(NUDGE)) {
                    final String[] parts = currentDbUrl.split(NUDGE);
                    if (parts.length == 3) {
                        cleanDbUrl = parts[0];
                        productName = parts[1];
                        productVersion = parts[2];
                    }
                }

                if (null != currentSql && currentSql.length() > 0) {

                    // Adds a call with this duration and no error flag to the "SQL" layer item for
                    // this start time and SQL text.
                    currentStack
                            .getCurrentProtocolFacade()
                            .createOrUpdateLayerItem(currentSqlExecStart, "SQL", currentSql,
                                    ExtendedCode.extCode("jdbc.url", cleanDbUrl),
                                    ExtendedCode.extCode("jdbc.parameters", parametersString),
                                    ExtendedCode.extCode("jdbc.product.name", productName),
                                    ExtendedCode.extCode("jdbc.product.version", productVersion)).addCall(totalTime,
                                    false);

                    RawDataProtocol.SqlRequest.Builder requestBuilder = RawDataProtocol.SqlRequest.newBuilder();
                    // Pre-increment, so the first request after reset() gets id 1;
                    // exitingJdbcFetch maps id n back to list index n-1.
                    requestBuilder.setId(++currentSqlId);
                    requestBuilder.setSql(currentSql);
                    requestBuilder.setServerUrl(cleanDbUrl != null ? cleanDbUrl : "");
                    // URL and SQL are cleared only once recorded; otherwise they stay for the next
                    // exit.
                    currentDbUrl = null;
                    currentSql = null;

                    requestBuilder.setCount(1);
                    requestBuilder.setStartTime(currentSqlExecStart);
                    requestBuilder.setEndTime(execEnd);
                    tx.addSqlRequests(requestBuilder);
                }

                dbMetrics.logQueryExec(execEnd - currentSqlExecStart);
            }
        }
        return currentSqlId;
    }

    @Override
    public void enteringJdbcStmtClose() {
    }

    @Override
    public void exitingJdbcStmtClose() {
    }

    /**
     * Raises the fetch depth so that exitingJdbcFetch acts only on the outermost fetch.
     */
    @Override
    public void enteringJdbcFetch() {
        if (!collector.isEnabled()) {
            return;
        }

        currentJdbcFetchCount++;
    }

    /**
     * Acts only at the outermost fetch inside a transaction, and only for a positive requestId.
     * The figures go into the fetch metrics, and also onto the SQL request at index requestId-1
     * when it exists. For requestId 3 and five recorded requests, index 2 gets count, truncated
     * average, max and min; for requestId 7 only the metrics change.
     */
    @Override
    public void exitingJdbcFetch(long requestId, int count, double avg, long max, long min) {
        if (!collector.isEnabled()) {
            return;
        }

        currentJdbcFetchCount--;
        if (!currentStack.isInTransaction() || (currentJdbcFetchCount != 0) || (requestId <= 0)) {
            return;
        }

        dbMetrics.logFetch(count, avg, max, min);

        RawDataProtocol.Transaction.Builder tx = currentStack.getCurrentProtobuf();
        if (tx.getSqlRequestsCount() >= requestId) {
            RawDataProtocol.SqlRequest.Builder builder = tx.getSqlRequestsBuilder((int) (requestId - 1));
            builder.setFetchCount(count);
            builder.setFetchAvg((long) avg);
            builder.setFetchMax(max);
            builder.setFetchMin(min);
        }
    }

    /**
     * Rollback timing starts at depth 0, and nested rollbacks only raise the depth.
     */
    @Override
    public void enteringJdbcCnxRollback() {
        if (!collector.isEnabled()) {
            return;
        }

        if (currentJdbcRollbackCount == 0) {
            currentJdbcRollbackStart = System.currentTimeMillis();
        }
        currentJdbcRollbackCount++;
    }

    /**
     * Only the exit that brings the depth back to 0 inside a transaction logs one rollback
     * duration.
     */
    @Override
    public void exitingJdbcCnxRollback() {
        if (!collector.isEnabled()) {
            return;
        }

        currentJdbcRollbackCount--;
        if (currentJdbcRollbackCount == 0 && currentStack.isInTransaction()) {
            dbMetrics.logRollback(System.currentTimeMillis() - currentJdbcRollbackStart);
        }
    }

    /**
     * Commit timing works like rollback timing: the start time is taken at depth 0 and nested
     * commits only raise the depth.
     */
    @Override
    public void enteringJdbcCnxCommit() {
        if (!collector.isEnabled()) {
            return;
        }

        if (currentJdbcCommitCount == 0) {
            currentJdbcCommitStart = System.currentTimeMillis();
        }
        currentJdbcCommitCount++;
    }

    /**
     * Logs one commit duration when the depth returns to 0 inside a transaction.
     */
    @Override
    public void exitingJdbcCnxCommit() {
        if (!collector.isEnabled()) {
            return;
        }

        currentJdbcCommitCount--;
        if (currentJdbcCommitCount == 0 && currentStack.isInTransaction()) {
            dbMetrics.logCommit(System.currentTimeMillis() - currentJdbcCommitStart);
        }
    }

    /**
     * Keeps a count, running mean, max and min for each category of database call. The mins start
     * at Long.MAX_VALUE so the first sample always replaces them, and a category that gets no
     * samples is written with that value as its min.
     */
    private static class DbMetric {

        private int queryCount;
        private double queryAvg;
        private long queryMax;
        private long queryMin;

        private int cnxCount;
        private double cnxAvg;
        private long cnxMax;
        private long cnxMin;

        private int fetchCount;
        private double fetchAvg;
        private long fetchMax;
        private long fetchMin;

        private int commitCount;
        private double commitAvg;
        private long commitMax;
        private long commitMin;

        private int rollbackCount;
        private double rollbackAvg;
        private long rollbackMax;
        private long rollbackMin;

        public DbMetric() {
            reset();
        }

        public void reset() {
            queryCount = 0;
            queryAvg = 0;
            queryMax = 0;
            queryMin = Long.MAX_VALUE;

            cnxCount = 0;
            cnxAvg = 0;
            cnxMax = 0;
            cnxMin = Long.MAX_VALUE;

            fetchCount = 0;
            fetchAvg = 0;
            fetchMax = 0;
            fetchMin = Long.MAX_VALUE;

            commitCount = 0;
            commitAvg = 0;
            commitMax = 0;
            commitMin = Long.MAX_VALUE;

            rollbackCount = 0;
            rollbackAvg = 0;
            rollbackMax = 0;
            rollbackMin = Long.MAX_VALUE;
        }

        /**
         * Merges another instance by weighting each mean by its count: 2 queries averaging 10
         * merged with 3 averaging 20 give (20 + 60) / 5 = 16 and a count of 5; max and min take
         * the larger and smaller values.
         */
        public void agregate(DbMetric m) {
            queryAvg = (queryAvg * queryCount + m.queryAvg * m.queryCount) / (queryCount + m.queryCount);
            queryCount += m.queryCount;
            if (queryMax < m.queryMax) {
                queryMax = m.queryMax;
            }
            if (queryMin > m.queryMin) {
                queryMin = m.queryMin;
            }

            cnxAvg = (cnxAvg * cnxCount + m.cnxAvg * m.cnxCount) / (cnxCount + m.cnxCount);
            cnxCount += m.cnxCount;
            if (cnxMax < m.cnxMax) {
                cnxMax = m.cnxMax;
            }
            if (cnxMin > m.cnxMin) {
                cnxMin = m.cnxMin;
            }

            fetchAvg = (fetchAvg * fetchCount + m.fetchAvg * m.fetchCount) / (fetchCount + m.fetchCount);
            fetchCount += m.fetchCount;
            if (fetchMax < m.fetchMax) {
                fetchMax = m.fetchMax;
            }
            if (fetchMin > m.fetchMin) {
                fetchMin = m.fetchMin;
            }

            commitAvg = (commitAvg * commitCount + m.commitAvg * m.commitCount) / (commitCount + m.commitCount);
            commitCount += m.commitCount;
            if (commitMax < m.commitMax) {
                commitMax = m.commitMax;
            }
            if (commitMin > m.commitMin) {
                commitMin = m.commitMin;
            }

            rollbackAvg = (rollbackAvg * rollbackCount + m.rollbackAvg * m.rollbackCount)
                    / (rollbackCount + m.rollbackCount);
            rollbackCount += m.rollbackCount;
            if (rollbackMax < m.rollbackMax) {
                rollbackMax = m.rollbackMax;
            }
            if (rollbackMin > m.rollbackMin) {
                rollbackMin = m.rollbackMin;
            }
        }

        /**
         * Averages are truncated to long when written, and the query total is derived from the
         * mean times the count: a mean of 12.5 over 4 queries writes an average of 12 and a total
         * of 50.
         */
        public void write(RawDataProtocol.Transaction.Builder builder) {
            builder.setDbCnxCount(cnxCount);
            builder.setDbCnxAvg((long) cnxAvg);
            builder.setDbCnxMax(cnxMax);
            builder.setDbCnxMin(cnxMin);

            builder.setDbQueryCount(queryCount);
            builder.setDbQueryAvg((long) queryAvg);
            builder.setDbQueryTotal((long) (queryAvg * queryCount));
            builder.setDbQueryMax(queryMax);
            builder.setDbQueryMin(queryMin);

            builder.setDbFetchCount(fetchCount);
            builder.setDbFetchAvg((long) fetchAvg);
            builder.setDbFetchMax(fetchMax);
            builder.setDbFetchMin(fetchMin);

            builder.setDbCommitCount(commitCount);
            builder.setDbCommitAvg((long) commitAvg);
            builder.setDbCommitMax(commitMax);
            builder.setDbCommitMin(commitMin);

            builder.setDbRollbackCount(rollbackCount);
            builder.setDbRollbackAvg((long) rollbackAvg);
            builder.setDbRollbackMax(rollbackMax);
            builder.setDbRollbackMin(rollbackMin);
        }

        /**
         * Running mean: with 2 queries averaging 10, a 40 ms query gives (20 + 40) / 3 = 20 and a
         * count of 3.
         */
        public void logQueryExec(long duration) {
            queryAvg = (queryAvg * queryCount + duration) / (queryCount + 1);
            queryCount++;
            if (queryMax < duration) {
                queryMax = duration;
            }
            if (queryMin > duration) {
                queryMin = duration;
            }
        }

        public void logCnxGet(long duration) {
            cnxAvg = (cnxAvg * cnxCount + duration) / (cnxCount + 1);
            cnxCount++;
            if (cnxMax < duration) {
                cnxMax = duration;
            }
            if (cnxMin > duration) {
                cnxMin = duration;
            }
        }

        /**
         * With 0 rows so far, 5 rows averaging 2 set the mean to 2; then 15 rows averaging 6 give
         * (10 + 90) / 20 = 5.
         */
        public void logFetch(int count, double avg, long max, long min) {
            // The driver's fetch average is weighted by its row count, so fetchCount totals rows,
            // not calls; while there are none, the average stays as it is.
            if (fetchCount + count > 0) {
                fetchAvg = (fetchAvg * fetchCount + avg * count) / (fetchCount + count);
            }
            fetchCount += count;
            if (fetchMax < max) {
                fetchMax = max;
            }
            if (fetchMin > min) {
                fetchMin = min;
            }
        }

        public void logCommit(long duration) {
            commitAvg = (commitAvg * commitCount + duration) / (commitCount + 1);
            commitCount++;
            if (commitMax < duration) {
                commitMax = duration;
            }
            if (commitMin > duration) {
                commitMin = duration;
            }
        }

        public void logRollback(long duration) {
            rollbackAvg = (rollbackAvg * rollbackCount + duration) / (rollbackCount + 1);
            rollbackCount++;
            if (rollbackMax < duration) {
                rollbackMax = duration;
            }
            if (rollbackMin > duration) {
                rollbackMin = duration;
            }
        }
    }

    @Override
    public void enteringWSRequest() {

    }

    @Override
    public void exitingWSRequest(EventType eventType, String wsurl, String method, String javaCodeInvoker) {

    }

    /**
     * Updates the web-service fields directly on the transaction builder: the new mean is (old
     * mean × count + duration) / (count + 1), then the count is raised and max and min are
     * widened.
     */
    protected static void aggregateWSReq(RawDataProtocol.Transaction.Builder t, long duration) {
        t.setWsAvg((t.getWsAvg() * t.getWsCount() + duration) / (t.getWsCount() + 1));
        t.setWsCount(t.getWsCount() + 1);
        if (t.getWsMax() < duration) {
            t.setWsMax(duration);
        }
        if (t.getWsMin() > duration) {
            t.setWsMin(duration);
        }
    }

    /**
     * The outermost entry records the start time and sets the status back to success; nested
     * entries only raise the depth.
     */
    @Override
    public void enteringJMS() {
        if (!collector.isEnabled()) {
            return;
        }
        if (currentJMSExecCount == 0) {
            currentJMSExecStart = System.currentTimeMillis();
            currentJMSExecStatus = true;
        }
        currentJMSExecCount++;
    }

    /**
     * Records one "JMS" layer call when the depth returns to 0 inside a transaction. Queue send
     * gives queue/send, queue receive queue/receive, topic publish topic/send and topic subscribe
     * topic/receive; any other type falls to the default and is reported as topic/receive.
     */
    @Override
    public void exitingJMS(EventType eventType, final String serverUrl, final String destinationName) {
        if (!collector.isEnabled()) {
            return;
        }
        currentJMSExecCount--;
        if (currentJMSExecCount != 0 || !currentStack.isInTransaction()) {
            return;
        }

        long time = System.currentTimeMillis() - currentJMSExecStart;

        boolean isMessageProduced = false;
        boolean isQueue = false;
        switch (eventType) {

        case JMS_QUEUE_SEND:
            isMessageProduced = true;
            isQueue = true;
            break;
        case JMS_QUEUE_RECEIVE:
            isMessageProduced = false;
            isQueue = true;
            break;
        case JMS_TOPIC_PUB:
            isMessageProduced = true;
            isQueue = false;
            break;
        case JMS_TOPIC_SUB:
            isMessageProduced = false;
            isQueue = false;
            break;
        default:
            break;
        }

        // A null or empty destination name is replaced by a fixed placeholder so the layer item
        // always has a name; the error flag is set when logJMSError was called during the call.
        currentStack
                .getCurrentProtocolFacade()
                .createOrUpdateLayerItem(
                        currentJMSExecStart,
                        "JMS",
                        destinationName != null && destinationName.length() > 0 ? destinationName
                                : "Messaging destination undefined",
                        ExtendedCode.extCode("jms.type", isQueue ? "queue" : "topic"),
                        ExtendedCode.extCode("jms.action", isMessageProduced ? "send" : "receive"),
                        ExtendedCode.extCode("jms.serverUrl", serverUrl)).addCall(time, !currentJMSExecStatus);
    }

    /**
     * Running mean, count, max and min of produced-message durations, kept on the transaction
     * builder.
     */
    protected static void aggregateProducedJMS(RawDataProtocol.Transaction.Builder t, long duration) {
        t.setProdJMSAvg((t.getProdJMSAvg() * t.getProdJMSCount() + duration) / (t.getProdJMSCount() + 1));
        t.setProdJMSCount(t.getProdJMSCount() + 1);
        if (t.getProdJMSMax() < duration) {
            t.setProdJMSMax(duration);
        }
        if (t.getProdJMSMin() > duration) {
            t.setProdJMSMin(duration);
        }
    }

    /**
     * Same update as aggregateProducedJMS, applied to the consumed-message fields.
     */
    protected static void aggregateConsumedJMS(RawDataProtocol.Transaction.Builder t, long duration) {
        t.setConsJMSAvg((t.getConsJMSAvg() * t.getConsJMSCount() + duration) / (t.getConsJMSCount() + 1));
        t.setConsJMSCount(t.getConsJMSCount() + 1);
        if (t.getConsJMSMax() < duration) {
            t.setConsJMSMax(duration);
        }
        if (t.getConsJMSMin() > duration) {
            t.setConsJMSMin(duration);
        }
    }

    /**
     * Start time taken at depth 0; nested cache calls only raise the depth.
     */
    @Override
    public void enteringMemcached() {
        if (!collector.isEnabled()) {
            return;
        }
        if (currentMemcachedCount == 0) {
            currentMemcachedStart = System.currentTimeMillis();
        }
        currentMemcachedCount++;
    }

    /**
     * The outermost exit inside a transaction adds one error-free call to the "Memcached" layer
     * item named after the cache method; cacheUrl is not recorded.
     */
    @Override
    public void exitingMemcached(String cacheUrl, final String cacheMethodName) {
        if (!collector.isEnabled()) {
            return;
        }
        currentMemcachedCount--;
        if (currentMemcachedCount != 0 || !currentStack.isInTransaction()) {
            return;
        }

        long time = System.currentTimeMillis() - currentMemcachedStart;

        currentStack.getCurrentProtocolFacade()
                .createOrUpdateLayerItem(currentMemcachedStart, "Memcached", cacheMethodName).addCall(time, false);
    }

    /**
     * Turns SQL recording off until startSqlLog or the next reset().
     */
    @Override
    @Deprecated
    public void stopSqlLog() {
        logSql = false;
    }

    @Override
    @Deprecated
    public void startSqlLog() {
        logSql = true;
    }

    @Override
    public void setTransactionUrl(String value) {
        setTransactionUrl(value, true);
    }

    /**
     * With override false, a URL already stored is kept. The simplified URL is stored even with no
     * transaction open, but it is copied into the transaction only when one is open.
     */
    @Override
    public void setTransactionUrl(String value, boolean override) {
        if ((!override) && (url != null)) {
            return;
        }

        url = Util.simplifyUrl(value);
        if (currentStack.isInTransaction()) {
            // the URL is the code too, as the protocol's first code is its URL
            currentStack.getCurrentProtobuf().setUrl(url).setCode(url);
        }
    }

    @Override
    public void setSessionId(String value) {
        // A null id, or no open transaction, leaves the session id untouched.
        if ((!currentStack.isInTransaction()) || (null == value)) {
            return;
        }
        currentStack.getCurrentProtobuf().setSessionId(value);
    }

    /**
     * Only the name "LOCAL_PORT" has an effect, passing the value to the collector as its port;
     * every other name is ignored.
     */
    @Override
    public void log(String name, int value) {
        if ("LOCAL_PORT".equals(name)) {
            collector.setPort(value);
        }
    }

    /**
     * Matching is exact and case-sensitive; an unknown method name leaves the request method
     * unset.
     */
    @Override
    public void logReqMethod(String name) {
        if (!currentStack.isInTransaction()) {
            return;
        }
        RawDataProtocol.Transaction.Builder transaction = currentStack.getCurrentProtobuf();
        if ("GET".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.GET);
        } else if ("POST".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.POST);
        } else if ("PUT".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.PUT);
        } else if ("DELETE".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.DELETE);
        } else if ("HEAD".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.HEAD);
        } else if ("CONNECT".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.CONNECT);
        } else if ("OPTIONS".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.OPTIONS);
        } else if ("TRACE".equals(name)) {
            transaction.setReqMethod(RawDataProtocol.Transaction.ReqMethod.TRACE);
        }
    }

    @Override
    public void logHeader(String key, String value) {
        if (!currentStack.isInTransaction()) {
            return;
        }
        // A header name already recorded is skipped, so the first value wins; a null value neither
        // records nor reserves the name, so a later non-null value can still be recorded.
        if (headerKeys.contains(key)) {
            return;
        }
        if (null == value) {
            return;
        }

        RawDataProtocol.Transaction.Builder transaction = currentStack.getCurrentProtobuf();

        headerKeys.add(key);
        transaction.addHeadersBuilder().setKey(key).setValue(value);
    }

    /**
     * Writes the address both as the origin server id and as the user IP, using an empty string
     * for null; log("NUDGE_SERVER", ...) writes the same origin field, so the later call wins.
     */
    @Override
    public void logRemoteAddress(String adr, int port) {
        if (!currentStack.isInTransaction()) {
            return;
        }

        RawDataProtocol.Transaction.Builder transaction = currentStack.getCurrentProtobuf();
        transaction.setFromServerId(adr != null ? adr : "");
        transaction.setUserIp(adr != null ? adr : "");
    }

    @Override
    public void logUserAgent(String ua) {
        if ((!currentStack.isInTransaction()) || (null == ua) || (ua.length() == 0)) {
            return;
        }
        currentStack.getCurrentProtobuf().setUserAgent(ua);
    }

    /**
     * Expects String keys and String[] values, and the casts throw ClassCastException for any
     * other map. Entries with null or empty value arrays are skipped entirely, and keys the
     * configuration does not allow are added without a value.
     */
    @Override
    public void logParams(Map<?, ?> params) {
        if ((null == params) || (!config.isParamsAllowed())) {
            return;
        }

        if (!currentStack.isInTransaction()) {
            return;
        }
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            RawDataProtocol.Param.Builder param = RawDataProtocol.Param.newBuilder();
            String key = (String) entry.getKey();
            String[] values = (String[]) entry.getValue();

            param.setKey(key);

            if ((null == values) || (values.length == 0)) {
                continue;
            }

            if (config.isParamAllowed(key)) {
                // One value is stored as it is; several are joined in Arrays.toString form, for
                // example "[a, b]".
                if (values.length == 1) {
                    param.setValue(values[0]);
                } else {
                    param.setValue(Arrays.toString(values));
                }
            }

            currentStack.getCurrentProtobuf().addParams(param);
        }
    }

    /**
     * Adds the key even when its value is not allowed, in which case the parameter carries no
     * value.
     */
    @Override
    public void logParam(String key, String value) {
        if ((!currentStack.isInTransaction()) || (key == null) || (value == null)) {
            return;
        }
        RawDataProtocol.Param.Builder param = RawDataProtocol.Param.newBuilder();
        param.setKey(key);
        if (config.isParamAllowed(key)) {
            param.setValue(value);
        }
        currentStack.getCurrentProtobuf().addParams(param);
    }

    @Override
    public void log(Throwable throwable) {
        if (!collector.isEnabled()) {
            return;
        }

        if (!currentStack.isInTransaction()) {
            return;
        }

        // VM errors such as OutOfMemoryError are also reported to the collector before being
        // written into the transaction.
        if (throwable instanceof VirtualMachineError) {
            collector.notifyError((VirtualMachineError) throwable);
        }

        RawdataUtil.writeException(throwable, currentStack.getCurrentProtobuf());
    }

    @Override
    public void logHttpStatus(int code, String referer) {
        if (!currentStack.isInTransaction()) {
            return;
        }

        RawDataProtocol.Transaction.Builder transaction = currentStack.getCurrentProtobuf();
        // Only the first status of 400 or more marks the transaction KO, because once its status
        // is KO later codes add nothing. A 404 adds an error coded "Http status: 404" whose trace
        // holds the referer and user agent; a null referer is appended as "null".
        if (code >= 400 && transaction.getStatus() != RawDataProtocol.Transaction.Status.KO) {
            RawDataProtocol.Error.Builder error = RawDataProtocol.Error.newBuilder();
            error.setCode("Http status: " + code);
            StringBuilder sb = new StringBuilder();
            sb.append("Referer: ").append(referer).append("\nUser-agent: ").append(transaction.getUserAgent());
            error.setJvmStacktrace(sb.toString());
            error.setStartTime(System.currentTimeMillis());
            transaction.addErrors(error);
            transaction.setStatus(RawDataProtocol.Transaction.Status.KO);
        }
    }

    /**
     * Marks the current JMS call as failed; exitingJMS reads this at the outermost exit.
     */
    @Override
    public void logJMSError() {
        currentJMSExecStatus = false;
    }

    @Override
    public void logEndUserTiming(String perf) {
        collector.sendEndUserTiming(perf);
    }

    @Override
    public void enteringRuntimeExec() {
    }

    @Override
    public void exitingRuntimeExec(String cmdarray) {

    }

    @Override
    public void exitingRuntimeExec(String[] cmdarray) {

    }

    @Override
    public void logErrorRuntimeExec() {

    }

    @Override
    public void enteringSocketConnect() {

    }

    @Override
    public void exitingSocketConnect(String adr) {

    }

    @Override
    public void logErrorSocketConnect() {

    }

    @Override
    public boolean isNewThread() {
        return isNewThread;
    }

    /**
     * Each segment setter writes to the transaction only when one is open, and otherwise drops the
     * value.
     */
    @Override
    public void setSeg1Id(String seg1Id) {
        if (!currentStack.isInTransaction()) {
            return;
        }
        currentStack.getCurrentProtobuf().setSeg1Id(seg1Id);
    }

    @Override
    public void setSeg2Id(String seg2Id) {
        if (!currentStack.isInTransaction()) {
            return;
        }
        currentStack.getCurrentProtobuf().setSeg2Id(seg2Id);
    }

    @Override
    public void setSeg3Id(String seg3Id) {
        if (!currentStack.isInTransaction()) {
            return;
        }
        currentStack.getCurrentProtobuf().setSeg3Id(seg3Id);
    }

    /**
     * "NUDGE_SERVER" sets the origin server id and "NUDGE_TRANSACTION" the origin transaction URL,
     * with null stored as an empty string; other names are ignored.
     */
    @Override
    public void log(String name, String value) {
        if (!currentStack.isInTransaction()) {
            return;
        }

        if ("NUDGE_SERVER".equals(name)) {
            currentStack.getCurrentProtobuf().setFromServerId(value != null ? value : "");
        } else if ("NUDGE_TRANSACTION".equals(name)) {
            currentStack.getCurrentProtobuf().setFromTransactionUrl(value != null ? value : "");
        }
    }

    @Override
    public LogEventBuilder newEvent(ClassLoader cl) {
        return newEvent(cl, safe);
    }

    /**
     * When the collector is disabled, callers get a no-op builder and can chain calls without
     * checking. Otherwise the real builder is wrapped so that exiting() also handles the database
     * metrics and the reset.
     */
    public LogEventBuilder newEvent(ClassLoader cl, boolean safe) {
        if (!collector.isEnabled()) {
            return LogEventBuilderFactory.noOpEventBuilder();
        }

        LogEventBuilder eventBuilder = LogEventBuilderFactory.newEventBuilder(cl, currentStack, config, safe);
        return new LogEventBuilderWrapper(eventBuilder);
    }

    /**
     * Every setter delegates and then returns the wrapper itself, not the delegate's result, so a
     * chained exiting() always runs the wrapper's hook.
     */
    private class LogEventBuilderWrapper implements LogEventBuilder {
        private final LogEventBuilder eventBuilder;

        private LogEventBuilderWrapper(LogEventBuilder eventBuilder) {
            Checker.checkArgument(null != eventBuilder);
            this.eventBuilder = eventBuilder;
        }

        @Override
        public LogEventBuilder type(String type) {
            eventBuilder.type(type);
            return this;
        }

        @Override
        public LogEventBuilder handler(String handlerClass) {
            eventBuilder.handler(handlerClass);
            return this;
        }

        @Override
        public LogEventBuilder methodTarget(Object target) {
            eventBuilder.methodTarget(target);
            return this;
        }

        @Override
        public LogEventBuilder methodTargetType(Class<?> type) {
            eventBuilder.methodTargetType(type);
            return this;
        }

        @Override
        public LogEventBuilder method(String method) {
            eventBuilder.method(method);
            return this;
        }

        @Override
        public LogEventBuilder methodParam(Object o) {
            eventBuilder.methodParam(o);
            return this;
        }

        @Override
        public LogEventBuilder methodContext(Object o) {
            eventBuilder.methodContext(o);
            return this;
        }

        @Override
        public LogEventBuilder thrownException(Throwable exception) {
            eventBuilder.thrownException(exception);
            return this;
        }

        @Override
        public LogEventBuilder returnValue(Object returnValue) {
            eventBuilder.returnValue(returnValue);
            return this;
        }

        @Override
        public void entering() {
            eventBuilder.entering();
        }

        /**
         * Metrics are written while the transaction-defining point is still current, because the
         * delegate's exiting may pop it; after that, an empty stack triggers reset().
         */
        @Override
        public void exiting() {
            InstrumentationPoint ip = currentStack.getCurrentInstrumentationPoint();
            if (null != ip && ip.isDefineTx()) {
                dbMetrics.write(currentStack.getCurrentProtobuf());
                dbMetrics.reset();
            }
            eventBuilder.exiting();
            resetIfNeeded();
        }

        /**
         * A null current point means the stack is empty, so all per-transaction state is cleared.
         */
        private void resetIfNeeded() {
            if (null == currentStack.getCurrentInstrumentationPoint()) {
                reset();
            }
        }
    }
}
