/*
 * Selects the classes and methods that open JDBC connections, so the weaving base routes them to
 * JdbcConnectHandler under the SQL layer. A class qualifies when it implements Driver or
 * DataSource or is DriverManager itself, unless it is a JDK proxy and the configuration skips
 * proxies. A method qualifies only if it is public and returns Connection, and it must also have
 * one of the listed parameter shapes.
 */
package org.brilalio.probe.weave.jdbc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class JdbcConnectWeaver extends AbstractAsmWeaver
{
    private final Configuration config;

    public JdbcConnectWeaver(Configuration config)
    {
        super("SQL", Jdbc.JDBC_CONNECT_HANDLER);
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean matches(final ClassDef def, final ClassLoader cl)
    {
        if (config.isJdbcIgnoreJdkProxies() && def.isJdkProxy())
        {
            return false;
        }
        Set<String> interfaces = def.getAllInterfaces();
        return interfaces.contains("java/sql/Driver")
            || interfaces.contains("javax/sql/DataSource")
            || def.getName().equals("java/sql/DriverManager");
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean matches(MethodDef m, ClassLoader cl)
    {
        if (!m.isPublic()
            || !m.getSignatureReturnType().equals("Ljava/sql/Connection;"))
        {
            return false;
        }

        String name = m.getName();
        boolean matches = false;
        List<String> parameters = m.getSignatureParameters();
        if (name.equals("connect"))
        {
            // Only the connect(String url, Properties info) shape matches for this name.
            matches =
                parameters.equals(Arrays.asList("Ljava/lang/String;",
                    "Ljava/util/Properties;"));
        }
        else if (name.equals("getConnection"))
        {
            // Instance or static, getConnection() and getConnection(String, String) both match.
            matches = parameters.isEmpty();
            matches =
                matches
                    || parameters.equals(Arrays.asList("Ljava/lang/String;",
                        "Ljava/lang/String;"));
            // The remaining shapes count only on static methods, e.g. static getConnection(url,
            // user, password) matches while an instance getConnection(String) does not.
            if (m.isStatic())
            {
                matches =
                    matches
                        || parameters.equals(Collections
                            .singletonList("Ljava/lang/String;"));
                matches =
                    matches
                        || parameters.equals(Arrays.asList("Ljava/lang/String;",
                            "Ljava/util/Properties;"));
                matches =
                    matches
                        || parameters.equals(Arrays.asList("Ljava/lang/String;",
                            "Ljava/lang/String;", "Ljava/lang/String;"));
            }
        }

        return matches;
    }
}
