/*
 * Collects the host name, system properties and detected application-server versions of this JVM
 * and packs them into a RawDataProtocol.JvmInfo message. A JvmInfoProvider supplies the raw data.
 * The constructor checks its arguments and calls refresh, which reloads components from the
 * provider and picks the host name. DEFAULT_PROVIDER runs the hostname command, exposes System
 * properties and asks the Tomcat, JBoss and Jetty detectors in that order, each trying JMX MBeans
 * before a jar file. Components enabled by hand are kept apart and override detected ones whenever
 * components are read.
 */
package org.brilalio.probe.jvm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.util.Checker;

public class JvmInfo {
    private final JvmInfoProvider provider;
    private final Configuration config;
    /**
     * Filled only by enableComponent and never cleared, so these entries survive refresh, unlike
     * detectedComponents.
     */
    private final Map<String, String> explicitComponents = new HashMap<String, String>();
    /**
     * Stays null when no service hostname is configured and the provider finds none, and
     * getHostName then reports "Unknown".
     */
    private String hostName;
    private static final String UNKNOWN = "Unknown";
    private Map<String, String> detectedComponents = Collections.emptyMap();

    /**
     * Both arguments pass through Checker.checkArgument as non-null conditions. refresh runs at
     * once so host name and components are ready after construction.
     */
    public JvmInfo(JvmInfoProvider provider, Configuration config) {
        Checker.checkArgument(null != provider);
        this.provider = provider;
        Checker.checkArgument(null != config);
        this.config = config;
        refresh();
    }

    public JvmInfo(Configuration config) {
        this(DEFAULT_PROVIDER, config);
    }


    public String getHostName() {
        return null != hostName ? hostName : UNKNOWN;
    }

    public Properties getSystemProperties() {
        return provider.getSystemProperties();
    }

    public Map<String, String> getComponents() {
        // Explicit entries are added last, so they win: detected tomcat=A with explicit tomcat=B
        // yields tomcat=B. A new map is built on every call.
        Map<String, String> result = new HashMap<String, String>(detectedComponents);
        result.putAll(explicitComponents);
        return result;
    }

    public void enableComponent(String name, String value) {
        explicitComponents.put(name, value);
    }

    /**
     * A non-empty configured service hostname takes precedence, and null or "" falls back to the
     * provider. Returns this so calls can be chained.
     */
    public JvmInfo refresh() {
        detectedComponents = provider.detectComponents();
        String serviceHostname = config.getServiceHostname();
        if ((null != serviceHostname) && (serviceHostname.length() > 0)) {
            hostName = serviceHostname;
        } else {
            hostName = provider.getHostName();
        }
        return this;
    }

    /**
     * Base provider that returns empty properties, no components and a null host name, and
     * DEFAULT_PROVIDER overrides all three.
     */
    public static class JvmInfoProvider {
        public Properties getSystemProperties() {
            return new Properties();
        }

        public Map<String, String> detectComponents() {
            return Collections.emptyMap();
        }

        public String getHostName() {
            return null;
        }

    }

    private static final JvmInfoProvider DEFAULT_PROVIDER = new JvmInfoProvider() {

        public String getHostName() {
            String result = null;
            try {
                // The output is read whole and trimmed. An IOException from starting the command
                // or reading it leaves result null and triggers the fallback below.
                Process exec = Runtime.getRuntime().exec("hostname"); // using 'hostname' command
                result = IOUtils.toString(exec.getInputStream()).trim();
                // its output read, the process and its streams are released
                exec.destroy();
            } catch (IOException e) {
                // ignore: no 'hostname' command available
            }
            if (null == result) {
                // fall back to the local host address
                try {
                    InetAddress addr = InetAddress.getLocalHost();
                    // If the local host cannot be resolved the result stays null, which
                    // getHostName turns into "Unknown".
                    result = addr.getCanonicalHostName();
                } catch (UnknownHostException e) {
                    // ignore
                }
            }
            return result;
        }

        public Properties getSystemProperties() {
            return System.getProperties();
        }

        public Map<String, String> detectComponents() {
            Map<String, String> components = new HashMap<String, String>();
            // Detectors are tried in array order and the first one to report a version wins, so at
            // most one component is returned.
            for (ApplicationServerDetector detector : appServerDetectors) {
                String version = detector.getVersion();
                if (null != version) {
                    components.put(detector.getId(), version);
                    break;
                }
            }
            return components;
        }
    };

    /**
     * The id becomes the component key, and getVersion returns null when the server is not found.
     */
    private static abstract class ApplicationServerDetector {
        private final String id;

        protected ApplicationServerDetector(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public abstract String getVersion();
    }

    private static final ApplicationServerDetector[] appServerDetectors = new ApplicationServerDetector[]{
            new ApplicationServerDetector("tomcat") {
                @Override
                public String getVersion() {
                    // direct way
                    String jmxAttribute = getJmxAttribute("Catalina:type=Server", "serverInfo");
                    if (null != jmxAttribute) {
                        return jmxAttribute;
                    }
                    String catalinaHome = System.getProperty("catalina.home");
                    if (null == catalinaHome) {
                        return null;
                    }
                    // Fallback when the JMX attribute is missing: the server info is read from the
                    // catalina jar under catalina.home, matching the key exactly.
                    File catalinaJar = new File(catalinaHome + "/server/lib/catalina.jar");
                    if (!catalinaJar.isFile()) {
                        return null;
                    }
                    return readPropertiesInJar(
                            new File(catalinaHome + "/server/lib/catalina.jar"),
                            "org/apache/catalina/util/ServerInfo.properties",
                            "server.info", false);
                }
            }, new ApplicationServerDetector("jboss") {
        @Override
        public String getVersion() {
            String name = getJmxAttribute("jboss.as:management-root=server", "productName");
            String version = getJmxAttribute("jboss.as:management-root=server", "productVersion");
            // The newer MBean needs both name and version, joined by a space, so name N and
            // version V give "N V". Otherwise the older MBean's version is prefixed with "JBoss AS
            // ".
            if ((null != name) && (null != version)) {
                return name + " " + version;
            }
            version = getJmxAttribute("jboss.system:type=Server", "Version");
            if (null != version) {
                return "JBoss AS " + version;
            }
            return null;
        }
    }, new ApplicationServerDetector("jetty") {
        @Override
        public String getVersion() {
            // Three MBean names are tried in turn before falling back to the manifest of start.jar
            // under jetty.home.
            String jmxAttribute = getJmxAttribute("org.eclipse.jetty.server:type=server,id=0", "version");
            if (null != jmxAttribute) {
                return jmxAttribute;
            }
            // jetty maven container
            jmxAttribute = getJmxAttribute("org.eclipse.jetty.maven.plugin:type=jettyserver,id=0", "version");
            if (null != jmxAttribute) {
                return jmxAttribute;
            }
            jmxAttribute = getJmxAttribute("org.mortbay.jetty:type=server,id=0", "version");
            if (null != jmxAttribute) {
                return jmxAttribute;
            }
            // fallback scanning /start.jar manifest
            String jettyHome = System.getProperty("jetty.home");
            if (null == jettyHome) {
                return null;
            }
            // Case-insensitive lookup, because the property name is given in lower case while a
            // manifest line such as "Implementation-Version: 9" uses mixed case.
            return readPropertiesInJar(
                    new File(jettyHome + "/start.jar"),
                    "META-INF/MANIFEST.MF",
                    "implementation-version", true);
        }
    }
    };

    /**
     * Asks every MBean server registered in this JVM and returns the first non-null value as text.
     * A missing MBean or attribute, or a malformed name, throws, and the exception is ignored so
     * the next server is tried. Returns null when no server answers.
     */
    private static String getJmxAttribute(String objectName, String attribute) {
        ArrayList<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
        for (MBeanServer mbeanServer : list) {
            try {
                Object value = mbeanServer.getAttribute(ObjectName.getInstance(objectName), attribute);
                if (null == value) {
                    continue;
                }
                return value.toString();
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Returns null when the jar, the entry or the key is missing, or on any IOException. The exact
     * key is tried before the case-insensitive scan.
     */
    private static String readPropertiesInJar(File jarFile, String propertiesFile, String property, boolean ignoreCase) {
        if (!jarFile.isFile()) {
            return null;
        }
        InputStream tomcatProperties = null;
        JarFile jar = null;
        try {
            // The JarFile and the entry stream are closed in the finally block.
            jar = new JarFile(jarFile);
            ZipEntry entry = jar.getEntry(propertiesFile);
            if (null == entry) {
                return null;
            }
            tomcatProperties = jar.getInputStream(entry);
            if (null == tomcatProperties) {
                return null;
            }
            Properties p = new Properties();
            p.load(tomcatProperties);

            String value = p.getProperty(property);
            if (null != value) {
                return value;
            }
            if (ignoreCase) { // slow way to get value
                // Each key is lowercased and compared with property as given, so only a lower-case
                // property can match here.
                for (Map.Entry<?, ?> e : p.entrySet()) {
                    if (e.getKey().toString().toLowerCase().equals(property)) {
                        return e.getValue().toString();
                    }
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Both resources are closed on every exit, including the early returns above.
            IOUtils.closeQuietly(tomcatProperties);
            IOUtils.closeQuietly(jar);
        }
    }

    /**
     * When extended is false, only properties passing notExtendedAllowed are sent. The host name
     * and merged components are always added, and the qualifier only when configured.
     */
    public RawDataProtocol.JvmInfo toRawDataProtocol(boolean extended) {
        RawDataProtocol.JvmInfo.Builder builder = RawDataProtocol.JvmInfo.newBuilder();
        for (Map.Entry<?, ?> e : getSystemProperties().entrySet()) {
            if (!extended && !notExtendedAllowed(e.getKey().toString())) {
                continue;
            }
            builder.addSystemPropertiesBuilder().setKey(e.getKey().toString()).setValue(e.getValue().toString()).build();
        }
        builder.setHostName(getHostName());
        for (Map.Entry<String, String> c : getComponents().entrySet()) {
            builder.addComponentsBuilder().setKey(c.getKey()).setValue(c.getValue());
        }
        String serviceQualifier = config.getServiceQualifier();
        if (null != serviceQualifier) {
            builder.setQualifier(serviceQualifier);
        }
        return builder.build();
    }

    private boolean notExtendedAllowed(String key) {
        // Prefix tests: "os.name" and "java.vm.vendor" pass, "user.home" does not, and any key
        // starting with "java.version" passes too.
        return key.startsWith("java.vm.") || key.startsWith("java.version") || key.startsWith("os.");
    }
}
