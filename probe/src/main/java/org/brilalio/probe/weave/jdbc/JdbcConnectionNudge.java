/*
 * Stores and returns a database URL on connections rewritten by JdbcConnectionWeaver.
 */
package org.brilalio.probe.weave.jdbc;

public interface JdbcConnectionNudge
{
	void nudgeSetDbUrl( String dbUrl );
	String nudgeGetDbUrl();
}
