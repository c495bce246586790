package org.brilalio.probe;

import java.sql.Connection;
import java.util.Map;

import org.brilalio.probe.events.LogEventBuilder;

/**
 * Encapsulates event logging to nudge
 * 
 */

public interface NudgeLogger {

	/**
	 * Identifier of this logger instance as reported to the collector.
	 */
	String getUUID();

	String getRumId();

	/**
	 * Reports the probe's own CPU cost in nanoseconds, so it can be taken out of the measured
	 * times.
	 */
	void logNudgeCpuOverhead(long overheadNs);

	/*********************************************************************************************
	 * 
	 * Usage patterns for the events logging
	 * 
	 * Nudge delimits an event transaction as in the following example :
	 * 
	 * if (nudge.entering(tt , "") { ... nudge.exiting(tt , ""); ... }
	 * 
	 * 
	 * 3 reasons to delimit events :
	 * 
	 * 1/ avoid counting overhead
	 * 
	 * 2/ process events that are between the braces (example : logging a jms message or processing
	 * a sql request)
	 * 
	 * 3/ avoid event inflation in cases like the one below : tt is in between start and stop
	 * timers. The braces show no instrumentation is neccessary.
	 * 
	 * startTimer timer1 if (nudge.entering(tt , "")) { nudge.exiting(tt , "") }
	 * endTimer
	 *********************************************************************************************/

	/**
	 * This method is the only added line in time measured methods. Once it is called, any inner
	 * class call is sheltered. This means, until the nudge.exiting() method is called, no events
	 * can be started.
	 */
	boolean entering(EventType eventType, String eventDetail);

	/**
	 * This method is the only added line in time measured methods. Once it is called, any inner
	 * class call is sheltered. This means, until the nudge.exiting() method is called, no events
	 * can be started.
	 */
	boolean entering(EventType eventType, String className, String methodName);

	/**
	 * This method is called at the end of a time measured method. This method is only called if the
	 * preceding entering() method returns true.
	 */
	void exiting(EventType eventType, String eventDetail);

	/**
	 * @return true if an swing antipattern is detected
	 */
	boolean swingThreadingAntiPattern();

	/**
	 * Process JDBC performer's methods call events from enteringJdbc*() methods to exitingJdbc*()
	 * methods.
	 */
	void startSqlLog();

	/**
	 * Closes the SQL logging that startSqlLog() began; the two calls must be paired.
	 */
	void stopSqlLog();

	/**
	 * One overload per primitive type, so statement parameters are recorded without boxing; index
	 * is the JDBC parameter position.
	 */
	void enteringJdbcStmtSet(int index, Object value);

	void enteringJdbcStmtSet(int index, int value);

	void enteringJdbcStmtSet(int index, float value);

	void enteringJdbcStmtSet(int index, double value);

	void enteringJdbcStmtSet(int index, long value);

	void enteringJdbcStmtSet(int index, boolean value);

	void enteringJdbcStmtSet(int index, short value);

	void enteringJdbcStmtSet(int index, byte value);

	String getDbUrl(Connection cnx);

	/**
	 * Each entering call here has a matching exiting call; exitingJdbcStmtExecute returns a long
	 * id that the fetch logging can reuse.
	 */
	void enteringJdbcStmtExecute();

	long exitingJdbcStmtExecute(String id, String clazz, boolean prepared, int nbParams);

	void enteringJdbcFetch();

	/**
	 * duration is a double and the result set type and concurrency are passed as long values.
	 */
	void exitingJdbcFetch(long id, int fetchSize, double duration, long rstType, long rstConcurr);

	void enteringJdbcStmtClose();

	void exitingJdbcStmtClose();

	void enteringJdbcCnxRollback();

	void exitingJdbcCnxRollback();

	void enteringJdbcCnxCommit();

	void exitingJdbcCnxCommit();

	void enteringJdbcCnxClose();

	void exitingJdbcCnxClose();

	@Deprecated
	void enteringWSRequest();

	@Deprecated
	void exitingWSRequest(EventType type, String url, String urlMethod, String what);

	void enteringJMS();

	void exitingJMS(EventType type, String dest, String info);

	void enteringMemcached();

	void exitingMemcached(String resource, String info);

	void logEndUserTiming(String comment);

	@Deprecated
	void enteringRuntimeExec();

	@Deprecated
	void exitingRuntimeExec(String id);

	@Deprecated
	void exitingRuntimeExec(String[] cmdarray);

	@Deprecated
	void logErrorRuntimeExec();

	@Deprecated
	void enteringSocketConnect();

	@Deprecated
	void exitingSocketConnect(String hostPort);

	@Deprecated
	void logErrorSocketConnect();

	/**
	 * Lets callers know whether the current thread has not yet been seen.
	 */
	boolean isNewThread();

	int getLevel();

	String getServerId();

	String getServerInfo();

	void setServerInfo(String serverInfo);

	@Deprecated
	void setTransactionUrl(String url);

	/**
	 * isUrl tells whether transactionName is a URL or a plain transaction name; it replaces the
	 * deprecated one-argument form.
	 */
	void setTransactionUrl(String transactionName, boolean isUrl);

	@Deprecated
	void setSessionId(String id);

	void setRequest(Object req);

	@Deprecated
	void setSeg1Id(String seg1Id);

	@Deprecated
	void setSeg2Id(String seg2Id);

	@Deprecated
	void setSeg3Id(String seg3Id);

	@Deprecated
	void logReqMethod(String reqMeth);

	@Deprecated
	void logHeader(String headerName, String headerVal);

	@Deprecated
	void logUserAgent(String uagent);

	@Deprecated
	void logRemoteAddress(String host, int port);

	void log(String key, String value);

	void log(String key, int value);

	void logParams(Map<?, ?> map);

	void logParam(String pName, String pVal);

	void log(Throwable t);

	/**
	 * logs a jms processing error
	 */
	@Deprecated
	void logJMSError();

	@Deprecated
	void logHttpStatus(int httpStatus, String httpMethod);

	/**
	 * Builds a custom event; the class loader is passed because events may refer to application
	 * classes.
	 */
	LogEventBuilder newEvent(ClassLoader classLoader);
}
