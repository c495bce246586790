/*
 * Weaves JDBC connections so that the URL they were opened with flows to the statements they
 * prepare. beforeInstrument gives each matched class a nudgeDbUrl field with accessors and the
 * JdbcConnectionNudge interface, which JdbcConnectHandler uses to store the URL. prepareStatement
 * and prepareCall then hand the SQL text and that URL to the returned statement when it implements
 * JdbcStatementNudge. close, commit and rollback are bracketed with entering and exiting logger
 * calls.
 */
package org.brilalio.probe.weave.jdbc;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JdbcConnectionWeaver extends AbstractWeaver
{
    private final Configuration config;

    public JdbcConnectionWeaver(Configuration config)
    {
        this.config = config;
    }

    @Override
    public boolean matches(final ClassDef def, final ClassLoader cl) {
        if (config.isJdbcIgnoreJdkProxies() && def.isJdkProxy())
        {
            return false;
        }
        // Besides any class implementing Connection, one wrapper class is matched by its exact
        // name.
        return def.getAllInterfaces().contains("java/sql/Connection")
            || def.getName()
                .equals("weblogic/jdbc/wrapper/Connection");
    }

    @Override
    public boolean beforeInstrument(final CtClass clazz)
            throws CannotCompileException, NotFoundException {

        addField("protected java.lang.String nudgeDbUrl;", clazz);
        addMethod("public void nudgeSetDbUrl(String url) { this.nudgeDbUrl = url; } ", clazz);
        addMethod("public java.lang.String nudgeGetDbUrl() { return this.nudgeDbUrl; } ", clazz);
        addInterface( JdbcConnectionNudge.class.getName(), clazz );
        return true;
    }

    @Override
    public boolean instrument(final CtMethod method)
        throws CannotCompileException, NotFoundException
    {
        String name = method.getName();
        // Only overloads whose first parameter is the SQL string are woven, because the injected
        // code passes $1 as the SQL text.
        if (name.equals("prepareStatement")
            && method.getSignature().startsWith("(Ljava/lang/String;"))
        {
            buildInjectSQL(method);
            return true;
        }
        if (name.equals("prepareCall")
            && method.getSignature().startsWith("(Ljava/lang/String;"))
        {
            buildInjectSQL( method );
            return true;
        }
        else if (name.equals("close"))
        {
            buildClose(method);
            return true;
        }
        else if (name.equals("commit"))
        {
            buildCommit(method);
            return true;
        }
        else if (name.equals("rollback"))
        {
            buildRollback(method);
            return true;
        }
        return false;
    }

    private void buildInjectSQL( final CtMethod method  ) throws CannotCompileException
    {
    	// Runs after the call, and because of insertAfter's true flag also when it throws; $_ is
    	// the returned statement and $1 the SQL. The instanceof check leaves statements from
    	// classes not woven by JdbcPreparedStatementWeaver untouched.
    	StringBuilder sb = new StringBuilder();
		sb.append( "{ " );
		sb.append( "  if($_ instanceof org.brilalio.probe.weave.jdbc.JdbcStatementNudge) { " );
		sb.append( "    org.brilalio.probe.weave.jdbc.JdbcStatementNudge nudgeStatement = (org.brilalio.probe.weave.jdbc.JdbcStatementNudge)$_ ;");
		sb.append( "    nudgeStatement.nudgeSetSql($1, this.nudgeDbUrl); " );
		sb.append( "  } " );
		sb.append( "} " );

		method.insertAfter(sb.toString(), true);
    }

    /**
     * close, rollback and commit share one shape: the entering call first, then addCatch, then an
     * exiting call inserted as a finally block so it runs whether the call returns or throws.
     */
    private void buildClose(final CtMethod method) throws NotFoundException,
        CannotCompileException
    {
        method
            .insertBefore("{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcCnxClose(); }");
        addCatch(method);
        method
            .insertAfter(
                "{ org.brilalio.probe.LoggerFactory.getLogger().exitingJdbcCnxClose(); }",
                true);
    }

    private void buildRollback(final CtMethod method)
        throws NotFoundException, CannotCompileException
    {
        method
            .insertBefore("{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcCnxRollback(); }");
        addCatch(method);
        method
            .insertAfter(
                "{ org.brilalio.probe.LoggerFactory.getLogger().exitingJdbcCnxRollback(); } ",
                true);

    }

    private void buildCommit(final CtMethod method) throws NotFoundException,
        CannotCompileException
    {
        method
            .insertBefore("{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcCnxCommit(); }");
        addCatch(method);
        method
            .insertAfter(
                "{ org.brilalio.probe.LoggerFactory.getLogger().exitingJdbcCnxCommit(); }",
                true);
    }
}
