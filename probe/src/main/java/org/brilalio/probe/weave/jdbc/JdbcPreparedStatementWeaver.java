/*
 * Weaves prepared statements to report each parameterless execution with its SQL text and database
 * URL, and optionally each indexed parameter setter. beforeInstrument adds nudgeSql and nudgeDbUrl
 * fields, which are filled by nudgeSetSql; a woven connection's prepareStatement or prepareCall
 * calls it through JdbcStatementNudge. It also adds delegate overrides so that inherited execute
 * methods can be woven. An executeQuery passes the logger's SQL id to the returned result set,
 * which JdbcResultSetWeaver reports at close.
 */
package org.brilalio.probe.weave.jdbc;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JdbcPreparedStatementWeaver extends AbstractWeaver
{
    protected final static Logger log = Logger
        .getLogger("org.brilalio");

    private final Configuration config;

    public JdbcPreparedStatementWeaver(final Configuration config) {
        this.config = config;
    }

    @Override
    public boolean matches( final ClassDef def, final ClassLoader cl) {
        if (config.isJdbcIgnoreJdkProxies() && def.isJdkProxy())
        {
            return false;
        }
        return def.getAllInterfaces().contains("java/sql/PreparedStatement");
    }

    @Override
    public boolean beforeInstrument( final CtClass clazz )
        throws CannotCompileException, NotFoundException
    {
        addField( "protected java.lang.String nudgeSql;", clazz);
        addField( "protected java.lang.String nudgeDbUrl;", clazz);
        addMethod( "public void nudgeSetSql(String sql, String dbUrl) { this.nudgeSql = sql; this.nudgeDbUrl = dbUrl; }", clazz);
        addInterface( JdbcStatementNudge.class.getName(), clazz );

        /*
         * Delegate methods to the superclass so that these methods exist in
         * this class and can be instrumented.
         */
        addSuperDelegateMethod(
            "public boolean execute() throws java.sql.SQLException { return super.execute(); }",
            clazz);
        addSuperDelegateMethod(
            "public int executeUpdate() throws java.sql.SQLException { return super.executeUpdate(); }",
            clazz);
        addSuperDelegateMethod(
            "public java.sql.ResultSet executeQuery() throws java.sql.SQLException { return super.executeQuery(); }",
            clazz);
        addSuperDelegateMethod(
            "public void addBatch() throws java.sql.SQLException { super.addBatch(); }",
            clazz);

        return true;
    }

    @Override
    public boolean instrument( final CtMethod m )
        throws CannotCompileException, NotFoundException
    {
        String name = m.getName();
        // Only the no-argument forms match, e.g. executeUpdate() but not executeUpdate(String).
        if ( ( name.equals( "execute" )
            || name.equals( "executeQuery" ) || name.equals( "executeUpdate" ) )
            && m.getSignature().startsWith( "()" ) )
        {
            buildExecute( m );
            return true;
        }
        else if ( config.instrumentPSSetters()
            && name.startsWith( "set" )
            && m.getParameterTypes().length >= 2 // parameter index and value
            && m.getSignature().startsWith( "(I" ) )
        {
            // Setters taking an int index plus at least one value reach here, e.g. setString(int,
            // String) with signature "(ILjava/lang/String;)V", while setFetchSize(int) has one
            // parameter and is skipped. A weaving failure is logged and that setter stays unwoven
            // instead of aborting the class.
            try {
            	buildSet( m );
            	return true;
            }
            catch( Exception e )
            {
        		log.info( e, m.getLongName() + " : " + e.getMessage() );
        		return false;
            }
        }
        return false;
    }

    private static void buildSet( final CtMethod m )
        throws CannotCompileException
    {
        m.insertBefore( "{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcStmtSet($1,$2); }" );
    }

    private void buildExecute( final CtMethod m )
        throws CannotCompileException, NotFoundException
    {
        m
            .insertBefore( "{ org.brilalio.probe.LoggerFactory.getLogger().enteringJdbcStmtExecute(); }" );
        addCatch( m );

        StringBuffer buf = new StringBuffer( 1000 );
        buf.append( "{ " );
        // t0 and the closing logNudgeCpuOverhead call measure only the time spent in this injected
        // block, not the statement's own execution.
        buf.append( "  long t0 = System.nanoTime(); " );
        buf
            .append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  long sqlId = -1;" );
        buf.append( "  int rowCount = 0;" );
        // Only executeUpdate returns an int row count, so execute and executeQuery report a count
        // of 0.
        if ( "executeUpdate".equals( m.getName() ) )
        {
            buf.append( "  rowCount = $_;" );
        }
        // The URL set by the connection comes first; a statement prepared on an unwoven connection
        // falls back to a lookup through getConnection() on every execution.
        buf.append( "  String dbUrl = this.nudgeDbUrl; " );
        buf.append( "  if( null == dbUrl ){ dbUrl = logger.getDbUrl(this.getConnection()); }" );
        buf
            .append( "  sqlId = logger.exitingJdbcStmtExecute(this.nudgeSql,dbUrl,false,rowCount); " );
        // Links the result set to this execution's sqlId so that its close can report fetch
        // statistics under the same id.
        if ( "executeQuery".equals( m.getName() ) )
        {
            buf
                .append( "  if($_ instanceof org.brilalio.probe.weave.jdbc.JdbcResultSetNudge) { " );
            buf
                .append( "    ((org.brilalio.probe.weave.jdbc.JdbcResultSetNudge)$_).nudgeSetSqlId(sqlId); " );
            buf.append( "  } " );
        }
        buf.append( "  logger.logNudgeCpuOverhead(System.nanoTime()-t0); " );
        buf.append( "} " );
        m.insertAfter( buf.toString(), true );
    }

}
