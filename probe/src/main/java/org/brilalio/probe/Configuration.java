/*
 * Builds the probe's settings once from a Properties source and exposes them through getters, plus
 * setters reachable through the ConfigurationMBean interface. buildFromSystemProperties assembles
 * the Properties from an optional file and from "nudge."-prefixed system properties, then the
 * constructor reads every key through small factories (stringConfig, intConfig and the rest), each
 * of which registers its ConfigParam in allParameters so writeConfiguration can print them later.
 * The constructor's order matters: the log directory is resolved before the disk directories and
 * hostKey that fall back on it, and sample intervals are loaded before the checks that compare
 * them with their max times. applyControllerConfig can later overwrite the server URLs and
 * monitored MBeans from a file in the disk dump directory.
 */
package org.brilalio.probe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.probe.conf.ConfigParam;
import org.brilalio.probe.conf.ConnectorConfig;
import org.brilalio.probe.conf.ProxyConfig;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

public class Configuration implements ConfigurationMBean {
    /**
     * Every ConfigParam created through addParam is appended here in creation order, including
     * ones built after construction such as those in applyControllerConfig; writeConfiguration
     * walks this list.
     */
    private List <ConfigParam <?>> allParameters;

    //LOG PARAMETERS
    public static String DEFAULT_LOGGER_NAME = "org.brilalio";
    public static Level DEFAULT_LOG_LEVEL = Level.SEVERE;
    public static String NUDGE_LOG = "nudge.log";
    /**
     * The format and the pattern describe the same rotated file name: formatting with 3 gives
     * nudge3.log, and group 1 of the pattern recovers 3 from it.
     */
    public static String NUDGE_ROTATE_FORMAT = "nudge%d.log";
    public static Pattern NUDGE_ROTATE_PATTERN = Pattern.compile("nudge(\\d+)\\.log");
    private String logDirectory;
    private boolean fineLogOnStartup; 
    private boolean hasExplicitLogLevel;
    private Level logLevel;
    private int logRotationCount;

    // SYSTEM PROPERTY configuration
    private static String SYSTEM_PROPERTIES_PREFIX = "nudge.";
    /**
     * Joined with SYSTEM_PROPERTIES_PREFIX into the key nudge.configuration_location, which
     * buildFromSystemProperties reads to locate the external file.
     */
    private static String CONFIG_LOCATION = "configuration_location";
    public static String NUDGE_PROPERTIES = "nudge.properties";
    /**
     * Read by applyControllerConfig from the disk dump directory, not from the properties
     * location.
     */
    public static String CONTROLLER_PROPERTIES = "controller-config.properties";

    // Transaction host params
    private int hostKey;
    private String hostname;
    private String qualifier;

    //Collector settings
    private boolean allowHotReloading;
    private List <String> handlers;
    private int packetSize;
    private boolean allowInstanceConfig;
    private boolean logUpload;
    private boolean configUpload;
    private String appId;
    /**
     * Never empty after loading, because loadServerUrlFromProps substitutes the single default URL
     * for an empty list.
     */
    private List <String> serverUrl;
    private boolean collectorEnabled;
    public static String SERVER_URL_KEY = "server_url";
    public static String SERVER_URL_DEFAULT_VALUE = "https://collector.example/unsetCollectorURL";
    private boolean compressed;
    private boolean dryRun;

    //Disk fall back collector parameters
    private int diskFallbackMaxSend;
    private long diskFallbackIgnoreThreshold;
    private long diskFallbackMaxSize;
    private File diskFallbackDirectory;

    // disk dump parameters
    private long diskDumpMaxSize;
    private File diskDumpDirectory;

    /**
     * File the properties were meant to come from, or null when none was resolved;
     * getPropertiesPath exposes its absolute path.
     */
    private File propertiesLocation;

    /**
     * The initial value is overwritten by the constructor's prepend_tx_type load.
     */
    private boolean prependTxType = false;

    // collection and buffer parameters
    private int flushTxCount;
    private int flushInterval;
    private int flushThreadSamplesCount;
    private int flushJmxSamplesCount;
    private int flushOverflowLimitFactor;
    private int flushSystemMetricsSampleCount;
    private int flushComponentsCount;
    private int flushRumCount;

    private boolean activateRum;

    // Resources parameters

    private boolean servletVersionPost2_3 = true;

    private boolean logServlet;
    private boolean logServletContextListener;
    private boolean logPortlet;


    private List <String> excludedClasspath;
    private List <String> includedClasspath;
    private List <String> excludedClassLoaders;
    private boolean activateAutoExclusion;
    /**
     * Fixed prefixes from defineAutomaticExcludedClasspath, consulted only while
     * activateAutoExclusion is true.
     */
    private List <String> autoExcludedClasspath;

    private List <String> aopPointcuts;

    // jmx
    private boolean activateJmx;
    /**
     * mbeansMonitored is the live list; initialMbeansMonitored is its copy from construction,
     * appended again whenever applyControllerConfig replaces the live list.
     */
    private List <String> mbeansMonitored;
    private List <String> initialMbeansMonitored;

    private int maxMbeanAttributesMonitored;
    private int jmxSampleInterval;
    private int jmxSampleMaxTime;

    // SYSTEM
    private int systemSampleInterval; // 1 minute
    private int systemSampleMaxTime;
    private boolean systemSampleEnabled;


    //HTTP parameters

    //parameters
    private boolean captureHttpParams;
    /**
     * A parameter name passes only when it is in the allowed set and not in the ignored set; see
     * isAllowedItem.
     */
    private Set <String> ignoredHttpParams;
    private Set <String> allowedHttpParams;

    //headers
    private boolean captureHttpHeaders;
    /**
     * Header names are stored lower-cased by httpHeaderConfig and lookups lower-case the queried
     * name, so header matching ignores case, while parameter names are compared exactly.
     */
    private Set <String> ignoredHttpHeaders;
    private Set <String> allowedHttpHeaders;
    private boolean httpClientIp;


    // JDBC parameters
    private long queryCountLimit;
    private boolean isQueryAnonymizationActive;
    /**
     * The configured value multiplied by 1000 in the constructor; zero means no threshold in
     * isAnonymizableQuery.
     */
    private long longQueryThreshold;
    private boolean logStackTraceOnConnection = false;
    private boolean jdbcIgnoreJdkProxies;

    //EJB
    private boolean logRunnable;
    private boolean logEjb3;
    private boolean logRmi;
    private boolean logCorba;
    private boolean logTimerTask;
    private boolean logWebService;

    //DUMP
    private boolean dumpClasses;
    private boolean dumpAllClasses;

    // profiling

    private boolean profilingEnabled;
    private int profilingThreadDepth;
    private int profilingSampleInterval;
    private int profilingSampleMaxTime;

    // FATAL ERROR TRACES
    private int threadDumpFrequency;
    private int threadDumpDuration;

    private String version;

    private boolean traceInstrumentedCodeStackTraces;

    //NUDGE MODE
    private boolean probeEnabled;
    /**
     * Bundles the proxy settings with connect and read timeouts and the keystore flag; built once
     * in the constructor.
     */
    private ConnectorConfig connectorConfig;
    private boolean componentScanEnabled;

    private boolean logSpringMvc;

    public boolean isRmiActivated() {
        return logRmi;
    }

    public boolean isCorbaActivated() {
        return logCorba;
    }

    public boolean isTimerTaskActivated() {
        return logTimerTask;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public int getFlushTxCount() {
        return flushTxCount;
    }

    public int getFlushThreadSamplesCount() {
        return flushThreadSamplesCount;
    }

    public int getFlushJmxSamplesCount() {
        return flushJmxSamplesCount;
    }

    public int getFlushOverflowLimitFactor() {
        return flushOverflowLimitFactor;
    }

    public int getFlushSystemMetricsSampleCount() {
        return flushSystemMetricsSampleCount;
    }

    public int getFlushComponentsCount() {
        return flushComponentsCount;
    }

    public int getHostKey() {
        return hostKey;
    }

    public String getServiceHostname() {
        return hostname;
    }

    public String getServiceQualifier() {
        return qualifier;
    }

    /**
     * Each factory call registers its param before loading, so a setting shows up in
     * writeConfiguration just by being loaded here. isConfigReloading is passed unchanged to every
     * load.
     */
    protected Configuration(Properties properties, File propertiesLocation, ProbeJar jar, boolean isConfigReloading) {
        allParameters = new ArrayList <ConfigParam <?>>();
        // A null jar leaves the version as an empty string.
        this.version = null != jar ? jar.getVersion() : "";
        this.propertiesLocation = propertiesLocation;
        appId = stringConfig("app_id").mandatory().load(properties, isConfigReloading);
        // Goes through loadServerUrlFromProps so an absent or blank server_url still yields the
        // default single URL.
        serverUrl = loadServerUrlFromProps(properties, isConfigReloading);
        packetSize = intConfig("packet_size").defaultValue(500).validate(minimum(1)).load(properties, isConfigReloading);
        handlers = stringListConfig("handlers", ",").defaultValue(Collections.singletonList("http")).load(properties, isConfigReloading);
        compressed = booleanConfig("compressed").reloadable().defaultValue(true).load(properties, isConfigReloading);
        prependTxType = booleanConfig("prepend_tx_type").reloadable().defaultValue(false).load(properties, isConfigReloading);
        allowInstanceConfig = booleanConfig("allow_instance_config").reloadable().defaultValue(true).load(properties, isConfigReloading);
        allowHotReloading = booleanConfig("allow_hot_reloading").reloadable().defaultValue(true).load(properties, isConfigReloading);

        //DISK Fallback collector parameters
        diskFallbackMaxSend = intConfig("disk_fallback_max_send").reloadable().defaultValue(10).load(properties, isConfigReloading);
        // Read as an int and widened to the long field, so a value beyond int range fails in
        // intConfig's parse; the default is 24 * 3600 = 86400.
        diskFallbackIgnoreThreshold = intConfig("disk_fallback_ignore_threshold").reloadable().defaultValue(24 * 3600).load(properties, isConfigReloading);
        // The long factor makes the product 209715200 a long.
        diskFallbackMaxSize = longConfig("disk_fallback_max_size").reloadable().defaultValue(200 * 1024 * 1024L).load(properties, isConfigReloading);
        diskDumpMaxSize = longConfig("disk_dump_max_size").reloadable().defaultValue(-1L).load(properties, isConfigReloading);

        logUpload = booleanConfig("upload_log").defaultValue(true).load(properties, isConfigReloading);
        configUpload = booleanConfig("upload_config").defaultValue(false).load(properties, isConfigReloading);



        // minimum(1) rejects zero and negative counts, so for example flush_tx_count=0 fails
        // validation during construction.
        flushTxCount = intConfig("flush_tx_count").defaultValue(2000).validate(minimum(1)).load(properties, isConfigReloading);
        flushThreadSamplesCount = intConfig("flush_thread_samples_count").defaultValue(5000).validate(minimum(1)).load(properties, isConfigReloading);
        flushJmxSamplesCount = intConfig("flush_jmx_samples_count").defaultValue(1000).validate(minimum(1)).load(properties, isConfigReloading);
        flushSystemMetricsSampleCount = intConfig("flush_system_samples_count").defaultValue(1000).validate(minimum(1)).load(properties, isConfigReloading);
        flushComponentsCount = intConfig("flush_components_count").defaultValue(1000).validate(minimum(1)).load(properties, isConfigReloading);
        flushRumCount = intConfig("flush_rum_count").defaultValue(1000).validate(minimum(1)).load(properties, isConfigReloading);


        // between is inclusive: 1 and 600 pass, 0 and 601 fail.
        flushInterval = intConfig("flush_interval").defaultValue(60).validate(between(1, 600)).load(properties, isConfigReloading);
        flushOverflowLimitFactor = intConfig("flush_overflow_limit_factor").defaultValue(5).validate(minimum(1)).load(properties, isConfigReloading);


        // Must run before the two directory lookups and the hostKey line, which all read
        // logDirectory.
        logDirectory = getLogDirWithFallback(properties, jar, isConfigReloading);

        fineLogOnStartup = booleanConfig("fine_log_on_startup").defaultValue(true).load(properties, isConfigReloading);
        // minimum(0) allows 0 here, unlike the flush counts.
        logRotationCount = intConfig("log_rotation_count").defaultValue(5).validate(minimum(0)).load(properties, isConfigReloading);
        // Both default to the log directory and fall back to it when the configured path names an
        // existing regular file.
        diskFallbackDirectory = getDirectoryWithFallback("disk_fallback_directory", properties, logDirectory, isConfigReloading);
        diskDumpDirectory = getDirectoryWithFallback("disk_dump_directory", properties, logDirectory, isConfigReloading);
        // Kept in a local so isDefaultValue can be asked after loading; the other settings discard
        // their ConfigParam.
        ConfigParam <Level> logLevelParam = logLevel("log_level");
        logLevel = logLevelParam.load(properties, isConfigReloading);
        hasExplicitLogLevel = !logLevelParam.isDefaultValue();

        // proxy_type is parsed with Proxy.Type.valueOf, so only the exact enum names DIRECT, HTTP
        // or SOCKS are accepted; the port defaults to 0 and the password param is marked
        // confidential.
        final ProxyConfig proxyConfig = new ProxyConfig(
                proxyType("proxy_type").defaultValue(Proxy.Type.HTTP).load(properties, isConfigReloading),
                stringConfig("proxy_host").load(properties, isConfigReloading),
                intConfig("proxy_port").defaultValue(0).validate(minimum(0)).load(properties, isConfigReloading),
                stringConfig("proxy_user").load(properties, isConfigReloading),
                stringConfig("proxy_password").confidential().load(properties, isConfigReloading)
        );
        // Authenticator.setDefault is JVM-wide: once installed, this authenticator answers every
        // authentication request in the process with these credentials, a later Configuration with
        // credentials replaces it, and one without credentials leaves it in place.
        if (proxyConfig.useProxy() && proxyConfig.useCredentials()) {
            Authenticator.setDefault(new Authenticator() {

                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    // The anonymous class captures proxyConfig, hence its final declaration; the
                    // password is converted to a char array on each request.
                    return new PasswordAuthentication(proxyConfig.getLogin(), proxyConfig.getPassword().toCharArray());
                }
            });
        }
        // Defaults are 2 * 1000 = 2000 and 5 * 1000 = 5000.
        final int proxyConnectTimeout = intConfig("network_connect_timeout").defaultValue(2 * 1000).load(properties, isConfigReloading);
        final int proxyReadTimeout = intConfig("network_read_timeout").defaultValue(5 * 1000).load(properties, isConfigReloading);
        final boolean useInternalKeyStore = booleanConfig("network_internal_keystore").defaultValue(false).load(properties, isConfigReloading);
        connectorConfig = new ConnectorConfig(proxyConfig, proxyConnectTimeout, proxyReadTimeout, useInternalKeyStore);

        qualifier = stringConfig("service_qualifier").reloadable().defaultValue(null).load(properties, isConfigReloading);
        hostname = stringConfig("service_hostname").defaultValue(null).load(properties, isConfigReloading);


        // Example: qualifier "web-1" gives "web-1".hashCode(); with no qualifier, probes sharing
        // one log directory get the same key because the canonical path is hashed.
        hostKey = (null != qualifier) ? qualifier.hashCode() : logDirectory.hashCode();

        traceInstrumentedCodeStackTraces = booleanConfig("instrumented_code_stacktraces").defaultValue(false).load(properties, isConfigReloading);

        threadDumpFrequency = intConfig("thread_dump_frequency").defaultValue(0).validate(minimum(0)).load(properties, isConfigReloading);
        threadDumpDuration = intConfig("thread_dump_duration").defaultValue(0).validate(minimum(0)).load(properties, isConfigReloading);

        dumpClasses = booleanConfig("dump_classes").defaultValue(false).load(properties, isConfigReloading);
        dumpAllClasses = booleanConfig("dump_all_classes").defaultValue(false).load(properties, isConfigReloading);

        captureHttpParams = booleanConfig("capture_params").reloadable().defaultValue(false).load(properties, isConfigReloading);
        // Copied into HashSet instances so isAllowedItem does hash lookups and the sets can later
        // be swapped by the setters independently of the loaded lists.
        ignoredHttpParams = new HashSet <String>(stringListConfig("ignored_params", ",").reloadable().load(properties, isConfigReloading));
        allowedHttpParams = new HashSet <String>(stringListConfig("allowed_params", ",").reloadable().load(properties, isConfigReloading));

        captureHttpHeaders = booleanConfig("capture_headers").reloadable().defaultValue(false).load(properties, isConfigReloading);
        ignoredHttpHeaders = new HashSet <String>(httpHeaderConfig("ignored_headers").reloadable().load(properties, isConfigReloading));
        allowedHttpHeaders = new HashSet <String>(httpHeaderConfig("allowed_headers").reloadable().load(properties, isConfigReloading));

        httpClientIp = booleanConfig("http_client_ip").reloadable().defaultValue(false).load(properties, isConfigReloading);


        // Entries are normalised by NORMALIZE_CLASSPATH, so "com.x.Y" in the property is stored as
        // "com/x/Y", matching the normalised names in ignoredClass.
        excludedClasspath = classpathListConfig("excluded_classpath").load(properties, isConfigReloading);

        includedClasspath = classpathListConfig("included_classpath").load(properties, isConfigReloading);
        excludedClassLoaders = classpathListConfig("excluded_classloaders").load(properties, isConfigReloading);

        activateAutoExclusion = booleanConfig("activate-auto-exclusion").defaultValue(true).load(properties, isConfigReloading);
        // Built regardless of activate-auto-exclusion; the flag is checked only in
        // ignoredAutoClass.
        autoExcludedClasspath = defineAutomaticExcludedClasspath();

        isQueryAnonymizationActive = booleanConfig("query_anonymization").defaultValue(true).load(properties, isConfigReloading);
        // long_query_threshold is a decimal scaled by 1000, with any fraction left after scaling
        // dropped by the cast: 1.5 becomes 1500, and the 0.0 default keeps the no-threshold
        // meaning.
        longQueryThreshold = (long) (1000 * doubleConfig("long_query_threshold").defaultValue(0.0).load(properties, isConfigReloading));
        queryCountLimit = longConfig("query_count_limit").defaultValue(10000L).load(properties, isConfigReloading);
        logStackTraceOnConnection = booleanConfig("log_connection").defaultValue(false).load(properties, isConfigReloading);
        jdbcIgnoreJdkProxies =  booleanConfig("jdbc_ignore_jdk_proxies").defaultValue(false).load(properties, isConfigReloading);

        activateJmx = booleanConfig("activate_jmx").defaultValue(true).load(properties, isConfigReloading);

        mbeansMonitored = stringListConfig("mbeans_monitored", ";").reloadable().load(properties, isConfigReloading);
        // Snapshot taken before any controller override, so applyControllerConfig can add these
        // entries back to its replacement list.
        initialMbeansMonitored = new ArrayList <String>(mbeansMonitored);
        maxMbeanAttributesMonitored = intConfig("max_mbean_attributes_monitored").reloadable().validate(minimum(0)).defaultValue(2000).load(properties, isConfigReloading);

        // minimum(10 * 1000) makes the default of 10000 also the smallest allowed interval.
        jmxSampleInterval = intConfig("jmx_sample_interval").defaultValue(10 * 1000).validate(minimum(10 * 1000)).load(properties, isConfigReloading);
        jmxSampleMaxTime = intConfig("jmx_sample_max_time").defaultValue(100).validate(minimum(1)).load(properties, isConfigReloading);

        // Runs only after both values are loaded: the defaults 100 <= 10000 pass, while
        // jmx_sample_max_time=20000 with the default interval fails this check.
        Checker.checkState(jmxSampleMaxTime <= jmxSampleInterval, "jmx max sample time must be less or equal to sample time");



        systemSampleInterval = intConfig("system_sample_interval").defaultValue(60 * 1000).validate(minimum(10 * 1000)).load(properties, isConfigReloading);
        systemSampleMaxTime = intConfig("system_sample_max_time").reloadable().defaultValue(100).validate(minimum(1)).load(properties, isConfigReloading);

        // Same rule for system sampling, where the defaults are 100 and 60000.
        Checker.checkState(systemSampleMaxTime <= systemSampleInterval, "system max sample time must be less or equal to sample time");

        systemSampleEnabled = booleanConfig("system_sample_enable").defaultValue(true).load(properties, isConfigReloading);

        activateRum = booleanConfig("activate_rum").defaultValue(false).load(properties, isConfigReloading);

        profilingEnabled = booleanConfig("profiling_enable").defaultValue(true).load(properties, isConfigReloading);
        profilingThreadDepth = intConfig("profiling_thread_depth").reloadable().legacyName("thread_depth").defaultValue(1000).load(properties, isConfigReloading);
        profilingSampleInterval = intConfig("profiling_sample_interval").defaultValue(1000).load(properties, isConfigReloading);
        profilingSampleMaxTime = intConfig("profiling_sample_max_time").reloadable().defaultValue(10).load(properties, isConfigReloading);
        // Neither profiling value is range-validated on load, so this check is the only bound
        // relating them; the defaults 10 <= 1000 pass.
        Checker.checkState(profilingSampleMaxTime <= profilingSampleInterval, "profiling max sample time must be less or equal to sample time");

        logRunnable = booleanConfig("log_runnable").defaultValue(false).load(properties, isConfigReloading);
        logEjb3 = booleanConfig("log_ejb3").defaultValue(true).load(properties, isConfigReloading);
        logRmi = booleanConfig("log_rmi").defaultValue(true).load(properties, isConfigReloading);
        logCorba = booleanConfig("log_corba").defaultValue(true).load(properties, isConfigReloading);
        logTimerTask = booleanConfig("log_timertask").defaultValue(true).load(properties, isConfigReloading);
        logWebService = booleanConfig("log_webservice").defaultValue(true).load(properties, isConfigReloading);

        aopPointcuts = stringListConfig("trace_classpath_regex", ",").load(properties, isConfigReloading);

        servletVersionPost2_3 = booleanConfig("servlet_version_post_2_3").defaultValue(true).load(properties, isConfigReloading);
        logServlet = booleanConfig("log_servlet").defaultValue(true).load(properties, isConfigReloading);
        logServletContextListener = booleanConfig("log_servlet_contextlistener").defaultValue(false).load(properties, isConfigReloading);
        logSpringMvc = booleanConfig("log_springmvc").defaultValue(true).load(properties, isConfigReloading);
        logPortlet = booleanConfig("log_portlet").defaultValue(true).load(properties, isConfigReloading);

        probeEnabled = booleanConfig("enable").defaultValue(true).load(properties, isConfigReloading);
        dryRun = booleanConfig("dryrun").defaultValue(false).load(properties, isConfigReloading);
        componentScanEnabled = booleanConfig("component_scan").defaultValue(true).load(properties, isConfigReloading);


        collectorEnabled = booleanConfig("collector_enable").defaultValue(true).load(properties, isConfigReloading);
    }

    /**
     * Returns a fresh mutable list on each call; the entries are slash-separated prefixes, the
     * form ignoredAutoClass compares against.
     */
    private static List <String> defineAutomaticExcludedClasspath() {
        List <String> exclClasspath = new ArrayList <String>();
        exclClasspath.add("oracle/oc4j/sql/proxy");
        exclClasspath.add("com/sun/net/ssl");
        return exclClasspath;
    }

    /**
     * A configured path that does not exist is returned unchanged and is not created here; only an
     * existing non-directory triggers the fallback. The property's default is logDirectory, so
     * logDirectory must be set first.
     */
    private File getDirectoryWithFallback(String property, Properties properties, String fallback, boolean isConfigReloading) {
        File dir = new File(stringConfig(property).reloadable().defaultValue(logDirectory).load(properties, isConfigReloading));
        if (dir.exists() && !dir.isDirectory())
            dir = new File(fallback);
        return dir;
    }

    /**
     * The constructor is protected, so outside callers build instances through this method or
     * buildFromSystemProperties.
     */
    public static Configuration buildFromProperties(Properties properties, File propertiesLocation, ProbeJar jar, boolean isConfigReloading) {
        return new Configuration(properties, propertiesLocation, jar, isConfigReloading);
    }
    /**
     * Chooses the file: nudge.configuration_location=system reads no file, any other value is
     * taken as a path, and when the key is absent nudge.properties beside the probe jar is tried
     * if the jar path is known.
     */
    public static Configuration buildFromSystemProperties(Properties system, ProbeJar jar, boolean isConfigReloading) {
        String externalConfig = system.getProperty(SYSTEM_PROPERTIES_PREFIX + CONFIG_LOCATION);
        File externalConfigFile = null;
        if( ! "system".equals(externalConfig)){
            if ( null != externalConfig ){
                externalConfigFile= new File(externalConfig);
            } else {
                String jarPath = jar.getJarPath();
                if ( null != jarPath ){
                    externalConfigFile = new File(new File(jarPath).getParent(),NUDGE_PROPERTIES) ;
                }
            }
        }
        Properties properties = new Properties();
        // A missing or non-regular file leaves properties empty instead of failing; only an
        // existing file that cannot be read throws.
        if ( null != externalConfigFile && externalConfigFile.isFile() ){
            FileInputStream input = null;
            try {
                input = new FileInputStream(externalConfigFile);
                properties.load(input);
            } catch (IOException e) {
                throw new IllegalStateException("unable to open configuration file " + externalConfigFile.getAbsolutePath(), e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        // stringPropertyNames also lists the defaults of a Properties, which Main's wrapper holds
        for( String name : system.stringPropertyNames()){
            // Prefixed system properties override file entries: nudge.app_id=demo becomes
            // app_id=demo and replaces any app_id read from the file.
            if ( name.startsWith(SYSTEM_PROPERTIES_PREFIX) ){
                properties.put(name.substring(SYSTEM_PROPERTIES_PREFIX.length() ), system.getProperty(name));
            }    
        }
        // externalConfigFile is passed even when it was not a readable file, so getPropertiesPath
        // can name a file that supplied no values.
        return buildFromProperties(properties, externalConfigFile, jar,isConfigReloading);
    }

    private ConfigParam <List <String>> classpathListConfig(String name) {
        // Registered like the other factories, with an empty list as its default.
        return addParam(new ConfigParam <List <String>>(name,NORMALIZE_CLASSPATH)).defaultValue(Collections.<String>emptyList());
    }

    public boolean hasExplicitLogLevel() { return hasExplicitLogLevel; }

    public boolean useFineLogOnStartup() { return fineLogOnStartup; }

    /**
     * Turns "a.b.C " into "a/b/C": dots become slashes and surrounding spaces are trimmed.
     */
    private static String normalizeClassName(String className) {
        return className.replace('.', '/').trim();
    }

    public boolean isAllowedInstanceConfig() {
        return allowInstanceConfig;
    }

    public boolean prependTxTypeToUrl() {
        return prependTxType;
    }

    public boolean isLogRunnable() {
        return logRunnable;
    }

    public boolean isEjb3Logged() {
        return logEjb3;
    }

    public boolean isServletVersionPost_2_3() {
        return servletVersionPost2_3;
    }

    public boolean isLogServlet() {
        return logServlet;
    }

    public boolean isLogPortlet() {
        return logPortlet;
    }

    public boolean isLogServletContextListener() {
        return logServletContextListener;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public int getProfilingThreadDepth() {
        return profilingThreadDepth;
    }

    public int getProfilingSampleInterval() {
        return profilingSampleInterval;
    }

    public int getProfilingSampleMaxTime() {
        return profilingSampleMaxTime;
    }

    public int getJmxSampleInterval() {
        return jmxSampleInterval;
    }

    public int getJmxSampleMaxTime() {
        return jmxSampleMaxTime;
    }

    public int getSystemSampleInterval() {
        return systemSampleInterval;
    }

    public int getSystemSampleMaxTime() {
        return systemSampleMaxTime;
    }

    public boolean isSystemMetricsEnabled() {
        return systemSampleEnabled;
    }

    public String getVersion() {
        return version;
    }


    // JMX setter/getter

    public void setQualifier(String qualifier) {
        // Changing the qualifier here leaves hostKey as computed at construction; setHostKey
        // updates that separately.
        this.qualifier = qualifier;
    }

    public void setHandlers(List <String> handlers) {
        this.handlers = handlers;
    }


    public void setAllowInstanceConfig(boolean allowInstanceConfig) {
        this.allowInstanceConfig = allowInstanceConfig;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setDiskFallbackMaxSend(int diskFallbackMaxSend) {
        this.diskFallbackMaxSend = diskFallbackMaxSend;
    }

    public void setDiskFallbackIgnoreThreshold(long diskFallbackIgnoreThreshold) {
        this.diskFallbackIgnoreThreshold = diskFallbackIgnoreThreshold;
    }

    public void setDiskFallbackMaxSize(long diskFallbackMaxSize) {
        this.diskFallbackMaxSize = diskFallbackMaxSize;
    }

    public void setDiskFallbackDirectory(File diskFallbackDirectory) {
        this.diskFallbackDirectory = diskFallbackDirectory;
    }

    public void setDiskDumpMaxSize(long diskDumpMaxSize) {
        this.diskDumpMaxSize = diskDumpMaxSize;
    }

    public void setDiskDumpDirectory(File diskDumpDirectory) {
        this.diskDumpDirectory = diskDumpDirectory;
    }


    public void setPrependTxType(boolean prependTxType) {
        this.prependTxType = prependTxType;
    }
    /**
     * Replaces the live list only; initialMbeansMonitored keeps its own value unless its setter is
     * called.
     */
    public void setMbeansMonitored(List<String> mbeansMonitored){
        this.mbeansMonitored = mbeansMonitored;
    }
    public void setInitialMbeansMonitored(List<String> initialMbeansMonitored){
        this.initialMbeansMonitored = initialMbeansMonitored;
    }
    public void setMaxMbeanAttributesMonitored(int maxMbeanAttributesMonitored){
        this.maxMbeanAttributesMonitored = maxMbeanAttributesMonitored;
    }

    public void setSystemSampleMaxTime(int systemSampleMaxTime) {
        this.systemSampleMaxTime = systemSampleMaxTime;
    }

    public void setCaptureHttpParams(boolean captureHttpParams) {
        this.captureHttpParams = captureHttpParams;
    }

    public void setIgnoredHttpParams(Set <String> ignoredHttpParams) {
        this.ignoredHttpParams = ignoredHttpParams;
    }

    public void setAllowedHttpParams(Set <String> allowedHttpParams) {
        this.allowedHttpParams = allowedHttpParams;
    }

    public void setCaptureHttpHeaders(boolean captureHttpHeaders) {
        this.captureHttpHeaders = captureHttpHeaders;
    }

    public void setIgnoredHttpHeaders(Set <String> ignoredHttpHeaders) {
        this.ignoredHttpHeaders = ignoredHttpHeaders;
    }

    public void setAllowedHttpHeaders(Set <String> allowedHttpHeaders) {
        this.allowedHttpHeaders = allowedHttpHeaders;
    }

    public void setHttpClientIp(boolean httpClientIp) {
        this.httpClientIp = httpClientIp;
    }

    public void setProfilingThreadDepth(int profilingThreadDepth) {
        this.profilingThreadDepth = profilingThreadDepth;
    }

    public void setProfilingSampleMaxTime(int profilingSampleMaxTime) {
        this.profilingSampleMaxTime = profilingSampleMaxTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    // JMX getter

    public String getAppId() {
        return appId;
    }

    public List <String> getServerUrls() {
        return serverUrl;
    }



    public Level getLogLevel() {
        return logLevel;
    }


    public String getLogDirectory() {
        return logDirectory;
    }

    public long getDiskFallbackMaxSize() {
        return diskFallbackMaxSize;
    }

    public File getDiskFallbackDirectory() {
        return diskFallbackDirectory;
    }

    public File getDiskDumpDirectory() {
        return diskDumpDirectory;
    }

    public long getDiskDumpMaxSize() {
        return diskDumpMaxSize;
    }

    // getters

    public int getDiskFallbackMaxSend() {
        return diskFallbackMaxSend;
    }

    public long getDiskFallbackIgnoreThreshold() {
        return diskFallbackIgnoreThreshold;
    }

    public int getPacketSize() {
        return packetSize;
    }


    public boolean isParamsAllowed() {
        return captureHttpParams;
    }

    public Set <String> getIgnoredHttpParams() {
        return ignoredHttpParams;
    }

    public void setHostKey(int hostKey) {
        this.hostKey = hostKey;
    }

    public Set <String> getAllowedHttpParams() {
        return allowedHttpParams;
    }

    /**
     * Parameter names are compared exactly as given, unlike headers, and the result is false
     * whenever capture_params is off, whatever the sets hold.
     */
    public boolean isParamAllowed(String param) {
        return captureHttpParams && isAllowedItem(allowedHttpParams, ignoredHttpParams, param);
    }

    /**
     * An empty allowed set therefore blocks every name, and ignored entries win: a name present in
     * both sets is refused.
     */
    private static boolean isAllowedItem(Set <String> allowedSet, Set <String> ignoredSet, String name) {
        return allowedSet.contains(name) && !ignoredSet.contains(name);
    }

    public boolean isHeadersAllowed() {
        return captureHttpHeaders;
    }

    public Set <String> getIgnoredHttpHeaders() {
        return ignoredHttpHeaders;
    }

    public Set <String> getAllowedHttpHeaders() {
        return allowedHttpHeaders;
    }

    public boolean isHeaderAllowed(String header) {
        // The header is lower-cased to match the lower-case sets from httpHeaderConfig, so
        // "Content-Type" matches a configured "content-type".
        return captureHttpHeaders && isAllowedItem(allowedHttpHeaders, ignoredHttpHeaders, header.toLowerCase());
    }

    /**
     * Includes are checked first and override excludes: with included x/y/keep and excluded x/y,
     * "x.y.keep.A" is kept while "x.y.B" is ignored. Names matching neither list are kept.
     */
    public boolean ignoredClass(String className) {
        className = normalizeClassName(className);
        for (String cp : includedClasspath) {
            if (className.startsWith(cp)) return false;
        }
        for (String cp : excludedClasspath) {
            if (className.startsWith(cp)) return true;
        }
        return false;
    }

    /**
     * Unlike ignoredClass, className is not normalised here, so it must already use slashes to
     * match the prefixes.
     */
    public boolean ignoredAutoClass(String className) {
        if (activateAutoExclusion) {
            for (String cp : autoExcludedClasspath) {
                if (className.startsWith(cp)) return true;
            }
        }
        return false;
    }

    /**
     * The prefixes went through class-name normalisation, so any dots in them became slashes:
     * the class loader name is compared in that form.
     */
    public boolean ignoredClassLoader(String classLoader) {
        for (String cp : excludedClassLoaders) {
            if (classLoader.replace('.', '/').startsWith(cp)) return true;
        }
        return false;
    }

    public List <String> getAopPointcuts() {
        return aopPointcuts;
    }

    /**
     * Example with threshold 1500: ellapsed 200 is anonymisable, 1500 or 2000 is not; with
     * threshold 0 every query is anonymisable while anonymisation is active.
     */
    public boolean isAnonymizableQuery(long ellapsed) {
        return isQueryAnonymizationActive && (longQueryThreshold == 0 || ellapsed < longQueryThreshold);
    }

    /**
     * Mirrors isAnonymizableQuery: true when anonymisation is off, or when a positive threshold
     * lets slow queries skip anonymisation.
     */
    public boolean instrumentPSSetters() {
        return !isQueryAnonymizationActive || longQueryThreshold > 0;
    }

    public long getLongQueryThreshold() {
        return longQueryThreshold;
    }

    public long getQueryCountLimit() {
        return queryCountLimit;
    }

    public boolean isJdbcIgnoreJdkProxies() {
        return jdbcIgnoreJdkProxies;
    }

    public List <String> getHandlers() {
        return handlers;
    }

    public boolean isRumActivated() {
        return activateRum;
    }

    public boolean isActivateJmx() {
        return activateJmx;
    }

    public List <String> getMbeansMonitored() {
        return mbeansMonitored;
    }

    public int getMaxMbeanAttributesMonitored(){
        return maxMbeanAttributesMonitored;
    }

    public int getThreadDumpFrequency() {
        return threadDumpFrequency;
    }

    public int getThreadDumpDuration() {
        return threadDumpDuration;
    }

    public boolean isLogStackTraceOnConnection() {
        return logStackTraceOnConnection;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean dumpClasses() {
        return dumpClasses;
    }

    public boolean dumpAllClasses() {
        return dumpAllClasses;
    }

    /**
     * Returns a new File under the log directory on each call; nothing here creates the directory.
     */
    public File dumpClassesDirectory() {
        return new File(getLogDirectory(), "classesDump");
    }

    /**
     * null when construction got no properties location, as with buildFromSystemProperties when no
     * file path was resolved.
     */
    public String getPropertiesPath() {
        return null != propertiesLocation ? propertiesLocation.getAbsolutePath(): null;
    }

    /**
     * Built by string concatenation, e.g. a log directory /var/probe/log gives
     * /var/probe/log/nudge.log.
     */
    public String getLogPath() {
        return getLogDirectory() + File.separator + NUDGE_LOG;
    }

    public void setLogRunnable(boolean logRunnable){
        this.logRunnable=logRunnable;
    }

    public boolean uploadLogEnabled() {
        return logUpload;
    }

    public boolean configUploadEnabled() {
        return configUpload;
    }

    public boolean traceInstrumentedCodeStackTraces() {
        return traceInstrumentedCodeStackTraces;
    }

    public int getlogRotationCount() {
        return logRotationCount;
    }


    /**
     * Strips every trailing slash before handing the text to Util.createUrl, so a value ending in
     * "//" loses both slashes.
     */
    private final static ConfigParam.ConvertFunction<String> NORMALIZE_SERVER_URL = new ConfigParam.ConvertFunction<String>() {

        public String convert(String s) {
            while(s.endsWith("/")){
                s = s.substring(0, s.length() -1);
            }
            return Util.createUrl(s).toString();
        }

    };

    /**
     * Blank input gives an empty list; otherwise each comma-separated piece is normalised to slash
     * form, e.g. " a.b, c.d" gives [a/b, c/d].
     */
    private final static ConfigParam.ConvertFunction<List<String>> NORMALIZE_CLASSPATH = new ConfigParam.ConvertFunction<List<String>>() {
        public List<String> convert(String s) {
            List <String> result = new ArrayList <String>();
            String trimmed = s.trim();
            if (trimmed.length() > 0) {
                final String[] parts = trimmed.split(",");
                for (String part : parts) {
                    result.add(normalizeClassName(part));
                }
            }
            return result;
        }
    };

    /**
     * Every factory below goes through here, which is what makes a setting visible to
     * writeConfiguration and getAllParameters.
     */
    private <T> ConfigParam<T> addParam(ConfigParam<T> param) {
        allParameters.add(param);
        return param;
    }

    private ConfigParam <String> stringConfig(final String name) {
        return addParam(new ConfigParam <String>(name, new ConfigParam.ConvertFunction <String>() {
            public String convert(String s) {
                return s;
            }
        }));
    }

    private ConfigParam <Boolean> booleanConfig(final String name) {
        return addParam(new ConfigParam <Boolean>(name, new ConfigParam.ConvertFunction <Boolean>() {
            public Boolean convert(String s) {
                return Boolean.parseBoolean(s);
            }
        }));
    }


    /**
     * Parse failures, including values beyond int range, are rethrown as IllegalArgumentException
     * naming the key and the raw value.
     */
    private ConfigParam <Integer> intConfig(final String name) {
        return addParam(new ConfigParam <Integer>(name, new ConfigParam.ConvertFunction <Integer>() {
            public Integer convert(String s) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("%s must be an int value, current value: %s", name, s));
                }
            }
        }));
    }

    private ConfigParam <Long> longConfig(final String name) {
        return addParam(new ConfigParam <Long>(name, new ConfigParam.ConvertFunction <Long>() {
            public Long convert(String s) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("%s must be an int value, current value: %s", name, s));
                }
            }
        }));
    }

    private ConfigParam <Double> doubleConfig(final String name) {
        return addParam(new ConfigParam <Double>(name, new ConfigParam.ConvertFunction <Double>() {
            public Double convert(String s) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("%s must be a double value, current value: %s", name, s));
                }
            }
        }));
    }

    /**
     * The variant without per-item normalisation.
     */
    private ConfigParam <List <String>> stringListConfig(final String name, final String separator) {
        return stringListConfig(name, separator, null);
    }


    /**
     * Splits with String.split, so separator is a regular expression, then trims each piece and
     * drops empty ones: "a; ;b" with ";" gives [a, b]. normalizeFunction, when present, runs on
     * each trimmed piece. The default is an empty list.
     */
    private ConfigParam <List <String>> stringListConfig(final String name, final String separator, final ConfigParam.ConvertFunction<String> normalizeFunction) {
        return addParam(new ConfigParam <List <String>>(name, new ConfigParam.ConvertFunction <List <String>>() {
            public List <String> convert(String s) {
                String[] parts = s.split(separator);
                ArrayList <String> result = new ArrayList <String>();
                for (String part : parts) {
                    String value = part.trim();
                    if (value.length() > 0) {
                        if (null == normalizeFunction) {
                            result.add(value);
                        } else {
                            result.add(normalizeFunction.convert(value));
                        }
                    }
                }
                return result;
            }
        })).defaultValue(Collections.<String>emptyList());
    }

    /**
     * Like the string list but comma-only, lower-cased and deduplicated into a set: "Accept,
     * accept" gives {accept}.
     */
    private ConfigParam <Set <String>> httpHeaderConfig(final String name) {
        return addParam(new ConfigParam <Set <String>>(name, new ConfigParam.ConvertFunction <Set <String>>() {
            public Set <String> convert(String s) {
                String[] parts = s.split(",");
                Set <String> result = new HashSet <String>();
                for (String part : parts) {
                    String value = part.trim();
                    if (value.length() > 0) {
                        result.add(value.toLowerCase());
                    }
                }
                return result;
            }
        })).defaultValue(Collections.<String>emptySet());
    }

    private ConfigParam <Proxy.Type> proxyType(final String name) {
        return addParam(new ConfigParam <Proxy.Type>(name, new ConfigParam.ConvertFunction <Proxy.Type>() {
            public Proxy.Type convert(String s) {
                return Proxy.Type.valueOf(s);
            }
        }));
    }
    private ConfigParam <Level> logLevel(final String name) {
        return addParam(new ConfigParam <Level>(name, new ConfigParam.ConvertFunction <Level>() {
            public Level convert(String s) {
                return Level.valueOf(s);
            }
        })).defaultValue(Level.INFO);
    }

    /**
     * Candidates in order: the explicit log_directory, then a log folder beside the probe jar. The
     * first one that exists or can be created with a single mkdir wins and its canonical path is
     * returned; mkdir creates no missing parents. When none qualifies, the Checker call fails with
     * the candidate list.
     */
    private String getLogDirWithFallback(Properties properties, ProbeJar jar, boolean isConfigReloading) {
        String logDirectory = null;
        final List < File > folders = new ArrayList < File >();
        String path = stringConfig("log_directory").load(properties, isConfigReloading);
        if (null != path)
            folders.add(new File(path));
        path = jar.getJarPath();
        if (null != path) {
            File jarFile = new File(path);
            folders.add(new File(jarFile.getParentFile(), "log"));
        }
        for (File folder : folders) {
            try {
                logDirectory = folder.getCanonicalPath();
            } catch (IOException e) {
                //nop
            }
            // Existence alone is enough; a failed mkdir clears the value so the loop moves on to
            // the next candidate.
            if (folder.exists() || folder.mkdir()) {
                break;
            } else {
                logDirectory = null;
            }
        }
        Checker.checkState(null != logDirectory,
                String.format("unable to find any writable folder for log (%s), please use explicit log_directory to fix that",
                        folders.toString()));
        return logDirectory;
    }

    /**
     * A param is printed when it is mandatory or not at its default, or always once FINEST is
     * loggable; each line goes out at severe level.
     */
    void writeConfiguration(Logger log) {
        for (ConfigParam <?> param : allParameters) {
            if (param.isMandatory() || !param.isDefaultValue() || log.isLoggable(Level.FINEST))
                log.severe("config " + param.getPrintValue());
        }
    }

    List <ConfigParam <?>> getAllParameters() {
        return allParameters;
    }

    /**
     * Inclusive lower bound: minimum(1) accepts 1 and rejects 0.
     */
    private ConfigParam.ValidateFunction <Integer> minimum(final int min) {
        return new ConfigParam.ValidateFunction <Integer>() {
            public void validate(Integer value) {
                Checker.checkArgument(value >= min);
            }
        };
    }
    private ConfigParam.ValidateFunction <Integer> between(final int min, final int max) {
        return new ConfigParam.ValidateFunction <Integer>() {
            public void validate(Integer value) {
                Checker.checkArgument(value >= min && value<=max);
            }
        };
    }
    public boolean isProbeEnabled() {
        return probeEnabled;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public ConnectorConfig getConnectorConfig() {
        return connectorConfig;
    }



    public boolean isComponentScanEnabled() {
        return componentScanEnabled;
    }

    public boolean isCollectorEnabled() {
        return collectorEnabled;
    }

    public int getFlushRumCount() {
        return flushRumCount;
    }

    public boolean isLogSpringMvc() {
        return logSpringMvc;
    }

    public boolean isCaptureHttpClientIp() {
        return httpClientIp;
    }

    public boolean isWebServiceLogged() {
        return logWebService;
    }
    
    /**
     * Overrides only the keys present in the controller file: server_url replaces the URL list,
     * and mbeans_monitored replaces the live list and then appends initialMbeansMonitored, so file
     * "a;b" with initial [c] gives [a, b, c]. A missing file raises FileNotFoundException, an
     * IOException, so it surfaces as IllegalArgumentException.
     */
    public void applyControllerConfig(){
        Properties ctrlProps = new Properties();
        try {
            InputStream is = new FileInputStream(new File(diskDumpDirectory, CONTROLLER_PROPERTIES));
            try {
                ctrlProps.load(is);
                if (ctrlProps.containsKey(SERVER_URL_KEY)) {
                    serverUrl = loadServerUrlFromProps(ctrlProps, false);
                }
                if (ctrlProps.containsKey("mbeans_monitored")) {
                    mbeansMonitored = stringListConfig("mbeans_monitored", ";")
                            .load(ctrlProps, false);
                    mbeansMonitored.addAll(initialMbeansMonitored);
                }
            } finally {
                // Closing in finally releases the stream even when load fails, before the catch
                // below rethrows.
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read controller config file", e);
        }
    }

    /**
     * The initial ArrayList is replaced at once; an empty result becomes a one-element fixed-size
     * list holding SERVER_URL_DEFAULT_VALUE.
     */
    private List <String> loadServerUrlFromProps(Properties props, boolean isConfigReloading) {
        List <String> serverUrl = new ArrayList <String>();
        serverUrl = stringListConfig(SERVER_URL_KEY, ",", NORMALIZE_SERVER_URL).load(props, isConfigReloading);
        if (serverUrl.isEmpty()) {
            serverUrl = Arrays.asList(SERVER_URL_DEFAULT_VALUE);
        }
        return serverUrl;
    }

    public boolean allowHotReloading(){
        return allowHotReloading;
    }
}
