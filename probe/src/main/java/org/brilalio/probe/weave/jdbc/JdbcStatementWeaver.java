/*
 * Weaves plain, non-prepared JDBC statements. Executions that take the SQL as first argument are
 * reported with that SQL and the connection's URL. executeBatch is wrapped with
 * JdbcExecuteBatchHandler under the SQL layer, and close is bracketed with entering and exiting
 * logger calls. Prepared statements are left to JdbcPreparedStatementWeaver, which carries the SQL
 * over from prepare time instead.
 */
package org.brilalio.probe.weave.jdbc;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JdbcStatementWeaver extends AbstractWeaver
{
    private final Configuration config;

    public JdbcStatementWeaver(final Configuration config)
    {
        this.config = config;
    }

    @Override
    public boolean matches(final ClassDef def, final ClassLoader cl) {
        if (config.isJdbcIgnoreJdkProxies() && def.isJdkProxy())
        {
            return false;
        }
        boolean isStatement = false;
        boolean isPreparedStatement = false;

        // A class listing both interfaces is rejected, so the loop scans the whole set rather than
        // stopping at the first hit.
        for (String name : def.getAllInterfaces())
        {
            if ("java/sql/Statement".equals(name))
            {
                isStatement = true;
            }
            else if ("java/sql/PreparedStatement".equals(name))
            {
                isPreparedStatement = true;
            }
        }
        // Only statements that are not prepared statements
        return isStatement && !isPreparedStatement;
    }

    @Override
    public boolean instrument(final CtMethod m)
        throws CannotCompileException, NotFoundException
    {
        // Non-public methods are never woven, even when their names match.
        if (!Modifier.isPublic(m.getModifiers()))
        {
            return false;
        }

        String name = m.getName();
        if (name.equals("execute") || name.equals("executeQuery")
            || name.equals("executeUpdate"))
        {
            // Any overload led by the SQL string matches, e.g. executeUpdate(String, int); other
            // execute forms on a plain statement fall through and return false.
            if (m.getSignature().startsWith("(Ljava/lang/String;"))
            {
                execute(m);
                return true;
            }
        }
        else if (name.equals("close"))
        {
            close(m);
            return true;
        }
        else if (name.equals("executeBatch"))
        {
            wrapMethod(m, Jdbc.JDBC_BATCH_HANDLER, "SQL");
            return true;
        }
        return false;
    }

    private void execute(final CtMethod m) throws CannotCompileException,
        NotFoundException
    {
        m
            .insertBefore("{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcStmtExecute(); }");
        addCatch(m);

        StringBuffer buf = new StringBuffer(1000);
        buf.append("{ ");
        buf.append("  long t0 = System.nanoTime(); ");
        buf
            .append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
        buf.append("  long sqlId = -1;");
        // Plain statements carry no stored URL, so each execution looks it up through
        // getConnection(); $1 supplies the SQL text.
        buf.append("  String url = logger.getDbUrl(this.getConnection());");
        buf.append("  int rowCount = 0;");
        if ("executeUpdate".equals(m.getName()))
        {
            buf.append("  rowCount = $_;");
        }
        buf
            .append("  sqlId = logger.exitingJdbcStmtExecute($1,url,true,rowCount); ");
        // The returned result set receives this execution's sqlId for its fetch report at close.
        if ("executeQuery".equals(m.getName()))
        {
            buf
                .append("  if($_ instanceof org.brilalio.probe.weave.jdbc.JdbcResultSetNudge) { ");
            buf
                .append("    ((org.brilalio.probe.weave.jdbc.JdbcResultSetNudge)$_).nudgeSetSqlId(sqlId); ");
            buf.append("  } ");
        }
        buf.append("  logger.logNudgeCpuOverhead(System.nanoTime()-t0); ");
        buf.append("} ");
        m.insertAfter(buf.toString(), true);
    }

    private void close(final CtMethod method) throws CannotCompileException,
        NotFoundException
    {
        method
            .insertBefore("{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcStmtClose(); }");
        addCatch(method);
        method
            .insertAfter(
                "{ org.brilalio.probe.LoggerFactory.getLogger().exitingJdbcStmtClose(); }",
                true);
    }
}
