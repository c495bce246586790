/*
 * Weaves result sets to time each next() call and, when the set is closed, report the fetch count
 * and the average, maximum and minimum fetch times. beforeInstrument adds per-instance counters,
 * the private nudgeLogFetch that updates them, and nudgeSetSqlId from JdbcResultSetNudge. The
 * statement weavers call nudgeSetSqlId on the result of executeQuery. next() stamps a start time
 * before it runs and calls nudgeLogFetch afterwards, and close() reports the totals against the
 * stored SQL id and then resets them.
 */
package org.brilalio.probe.weave.jdbc;

import java.util.Arrays;
import java.util.List;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JdbcResultSetWeaver extends AbstractWeaver
{
    /** Classes instrumented even when java/sql/ResultSet is not among their interfaces. */
    private static final List<String> shouldMatch = Arrays.asList(
        "org/postgresql/jdbc2/AbstractJdbc2ResultSet",
        "com/mysql/jdbc/JDBC4ResultSet",
        "com/mysql/jdbc/JDBC4UpdatableResultSet", "com/mysql/jdbc/ResultSetImpl",
        "com/mysql/jdbc/UpdatableResultSet");

    private final Configuration config;

    public JdbcResultSetWeaver(final Configuration config) {
        this.config = config;
    }

    @Override
    public boolean matches( final ClassDef def, final ClassLoader cl) {
        if (config.isJdbcIgnoreJdkProxies() && def.isJdkProxy())
        {
            return false;
        }

        if (shouldMatch.contains(def.getName()))
        {
            // We have a class we explicitly want to instrument
            return true;
        }

        return def.getAllInterfaces().contains("java/sql/ResultSet");
    }

    @Override
    public boolean beforeInstrument(final CtClass clazz)
            throws CannotCompileException, NotFoundException
    {
        addField("private long nudgeSqlId;", clazz);
        addField("private int nudgeFetchCount;", clazz);
        addField("private long nudgeFetchTotal;", clazz);
        addField("private long nudgeFetchMax;", clazz);
        // nudgeFetchMin starts at 0; the first fetch sets it.
        addField("private long nudgeFetchMin;", clazz);
        addField("private long nudgeFetchStartTime;", clazz);

        StringBuffer buf = new StringBuffer(500);
        buf.append("private void nudgeLogFetch() { ");
        // Worked example: fetches of 4, 2 and 6 ms leave a count of 3, a total of 12 ms, a max of
        // 6 ms and a min of 2 ms.
        buf
            .append("\tlong duration = System.nanoTime() - nudgeFetchStartTime; ");
        buf.append("\tnudgeFetchTotal += duration; ");
        buf.append("    nudgeFetchCount++; ");
        buf.append("    if (nudgeFetchMax < duration) { ");
        buf.append("\t\tnudgeFetchMax = duration; ");
        buf.append("    } ");
        buf.append("    if (nudgeFetchCount == 1 || nudgeFetchMin > duration) { ");
        buf.append("\t\tnudgeFetchMin = duration; ");
        buf.append("    } ");
        buf.append("} ");
        addMethod(buf.toString(), clazz);

        buf = new StringBuffer(500);
        buf.append("public void nudgeSetSqlId(long id) { ");
        buf.append("  this.nudgeSqlId = id; ");
        buf.append("} ");
        addMethod(buf.toString(), clazz);
        addInterface( JdbcResultSetNudge.class.getName(), clazz );
        return true;
    }

    @Override
    public boolean instrument(final CtMethod method)
        throws CannotCompileException, NotFoundException
    {
        String name = method.getName();
        if (name.equals("next"))
        {
            next(method);
            return true;
        }
        else if (name.equals("close"))
        {
            close(method);
            return true;
        }
        return false;
    }

    private void next(final CtMethod m) throws CannotCompileException,
        NotFoundException
    {
        // The stamp lives in a single field, and nudgeLogFetch runs after the call even when it
        // throws, so every next() counts as one fetch.
        m.insertBefore("{ this.nudgeFetchStartTime = System.nanoTime(); }");
        addCatch(m);
        m.insertAfter("{ this.nudgeLogFetch(); }", true);
    }

    private void close(final CtMethod m) throws CannotCompileException,
        NotFoundException
    {
        StringBuffer buf = new StringBuffer(200);
        buf.append("{ ");
        buf
            .append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
        buf.append("  logger.enteringJdbcFetch(); ");
        buf.append("} ");
        m.insertBefore(buf.toString());
        addCatch(m);

        buf = new StringBuffer(200);
        buf.append("{ ");
        buf
            .append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
        // Nanoseconds become milliseconds, and the average stays a double. It remains 0 when
        // nothing was fetched, avoiding 0/0; e.g. 3 fetches totalling 6,000,000 ns give 2.0.
        buf
            .append("  double avg = 0; if (nudgeFetchCount > 0) { avg = (double)nudgeFetchTotal / ((double)nudgeFetchCount * 1000 * 1000); }");
        // max and min are truncated by long division, so 1,900,000 ns is reported as 1 ms.
        buf.append("  long max = this.nudgeFetchMax / (1000*1000);");
        buf.append("  long min = this.nudgeFetchMin / (1000*1000);");
        buf
            .append("  logger.exitingJdbcFetch( nudgeSqlId, nudgeFetchCount, avg, max, min ); ");
        // Resetting after the report means a second close reports sqlId -1 and zero counts instead
        // of repeating the figures.
        buf.append("  this.nudgeSqlId = -1;");
        buf.append("  this.nudgeFetchCount = 0;");
        buf.append("  this.nudgeFetchTotal = 0;");
        buf.append("  this.nudgeFetchMax = 0;");
        buf.append("  this.nudgeFetchMin = 0;");
        buf.append("} ");

        m.insertAfter(buf.toString(), true);
    }
}
