/*
 * Lets a woven connection pass the SQL text and database URL to the statements it prepares.
 */
package org.brilalio.probe.weave.jdbc;

public interface JdbcStatementNudge
{
    public void nudgeSetSql( String psql, String dbUrl);
}
