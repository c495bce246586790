/*
 * Lets the statement weavers tag a woven result set with the statement's SQL id.
 */
package org.brilalio.probe.weave.jdbc;

public interface JdbcResultSetNudge
{
    public void nudgeSetSqlId( long sqlId );
}
