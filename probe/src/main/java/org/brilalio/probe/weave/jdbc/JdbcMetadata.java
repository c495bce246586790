package org.brilalio.probe.weave.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Reads connection metadata while guarding against re-entry on the same thread.
 */
public class JdbcMetadata
{
    /** Whether we're currently computing a {@link DatabaseMetaData} object. */
    private static final ThreadLocal<Boolean> inMeta =
        new ThreadLocal<Boolean>()
        {
            @Override
            protected Boolean initialValue()
            {
                return false;
            };
        };

    /**
     * Reads the connection metadata without logging failures. A flag prevents
     * a metadata computation from starting within another one on the same
     * thread. Any {@link SQLException} or {@link NoClassDefFoundError} leads
     * to a null result.
     */
    public static DatabaseMetaData safeGetMetadata(final Connection cnx)
    {
        DatabaseMetaData meta = null;
        try
        {
            // A driver's getMetaData may itself call an instrumented connect, which would re-enter
            // this method. The flag makes that inner call return null instead of recursing.
            if (!inMeta.get())
            {
                try
                {
                    inMeta.set(true);
                    meta = cnx.getMetaData();
                }
                catch (SQLException e)
                {
                    // Ignored: no metadata available
                }
                finally
                {
                    // The flag is reset in finally, so an exception never leaves the thread
                    // blocked.
                    inMeta.set(false);
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
            // Ignored: no metadata available
        }
        return meta;
    }
}
