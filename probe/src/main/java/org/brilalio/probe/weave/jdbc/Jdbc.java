/*
 * Handler class names, as strings, that JdbcConnectWeaver and JdbcStatementWeaver hand to the
 * weaving base.
 */
package org.brilalio.probe.weave.jdbc;

public interface Jdbc
{
    static final String JDBC_CONNECT_HANDLER =
        "org.brilalio.probe.weave.jdbc.JdbcConnectHandler";
    static final String JDBC_BATCH_HANDLER =
        "org.brilalio.probe.weave.jdbc.JdbcExecuteBatchHandler";

}
