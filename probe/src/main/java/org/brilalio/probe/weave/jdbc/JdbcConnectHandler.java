/*
 * Handles the exit of connection-opening calls by reading the returned connection's metadata. When
 * the connection's class was woven to accept it, the URL is stored on the connection, and an
 * SQL-layer Connect item is recorded with the URL, product name and product version. On entry it
 * can also log the current stack, when the instrumentation point defines output and the
 * configuration asks for it. Metadata comes through JdbcMetadata.safeGetMetadata, so a failing or
 * nested lookup leaves these fields null rather than throwing.
 */
package org.brilalio.probe.weave.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;
import org.brilalio.probe.log.Logger;

public class JdbcConnectHandler extends OutputOnlyHandler
{
    private static final Logger log =
        Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    @Override
    public void onEntering(final EventContext context)
    {
        super.onEntering(context);
        if (context.getInstrumentationPoint().isDefineOutput()
            && context.getConfig().isLogStackTraceOnConnection())
        {
            // Frames are joined on one line with a separator after every frame, including the
            // last, e.g. "[a.B.c(B.java:1) __ d.E.f(E.java:2) __ ]".
            StringBuilder b = new StringBuilder("Entering connection here: [");
            for (StackTraceElement e : Thread.currentThread().getStackTrace())
            {
                b.append(e.toString());
                b.append(" __ ");
            }
            b.append("]");
            log.info(b.toString());
        }

    }

    @Override
    protected void exitAsOutput(final EventContext context)
    {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        String jdbcUrl = null;
        String productName = null;
        String productVersion = null;
        Connection connection = context.getReturnValue(Connection.class);
        if (null != connection)
        {
            DatabaseMetaData metaData = JdbcMetadata.safeGetMetadata(connection);
            try
            {
                // Reads stop at the first SQLException: if getDatabaseProductName throws, the URL
                // already read is kept and the name and version stay null.
                if (null != metaData)
                {
                    jdbcUrl = metaData.getURL();
                    productName = metaData.getDatabaseProductName();
                    productVersion = metaData.getDatabaseProductVersion();
                }
            }
            catch (SQLException e)
            {
                // Ignored: the values that could not be read stay null
            }
            // Only a non-null URL is stored, so a failed lookup keeps the connection's earlier
            // value; statements prepared later read it from the connection's nudgeDbUrl field.
            if (connection instanceof JdbcConnectionNudge && null != jdbcUrl)
            {
                ((JdbcConnectionNudge) connection).nudgeSetDbUrl(jdbcUrl);
            }
        }

        context.getProtocol().createOrUpdateLayerItem(ip.getStartTime(), "SQL",
            "Connect", ExtendedCode.extCode("jdbc.connect", "true"),
            ExtendedCode.extCode("jdbc.url", jdbcUrl),
            ExtendedCode.extCode("jdbc.product.name", productName),
            ExtendedCode.extCode("jdbc.product.version", productVersion)).addCall(context);
    }
}
