/*
 * Periodically reads numeric attributes of configured MBeans and sends one MBean record per
 * matched instance to the collector. Each configured entry is either an ObjectName pattern alone,
 * meaning all attributes, or a pattern, a space and a comma-separated attribute list. Patterns are
 * searched in the platform server first, then in alternative servers registered statically. The
 * resolved instances and attribute descriptors are cached in knownInstances and rebuilt on early
 * samplings and then periodically, while sample() reads current values on every run. Composite
 * attributes are flattened into dotted names, non-numeric values are dropped, and a configured cap
 * bounds how many attributes one sampling sends.
 */
package org.brilalio.probe.sampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

public class JmxBeansSampler extends LimitSampler {
    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private static final ObjectName GLASSFISH_AMX;

    private static final ObjectName GLASSFISH_BOOT_AMX;

    private static final String GLASSFISH_BOOT_AMX_METHOD = "bootAMX";

    private static final String GLASSFISH_AMX_PREFIX = "amx:";

    /**
     * Concurrent map used as a set of extra servers, with its value ignored; it is static, so
     * servers added through addAlternativeMBeanServer are searched by every instance of this
     * sampler.
     */
    private static final Map<MBeanServer, Object> altMBS = new ConcurrentHashMap<MBeanServer, Object>();

    private final Collector collector;

    private final Configuration config;

    /**
     * Stays null until setMBeanServer is called; while null, sample() returns without doing
     * anything.
     */
    private MBeanServer plateformMbs;

    public static void addAlternativeMBeanServer(MBeanServer mbs) {
        altMBS.put(mbs, "");
    }

    public JmxBeansSampler(Collector collector, Configuration config, CurrentTime time) {
        super("jmxbeans", time, config.isActivateJmx());

        Checker.checkArgument(null != collector);
        this.collector = collector;

        this.config = config;
    }

    public void setMBeanServer(MBeanServer mbs) {
        Checker.checkArgument(null != mbs);
        this.plateformMbs = mbs;
    }

    @Override
    public int getSampleInterval() {
        return config.getJmxSampleInterval();
    }

    @Override
    protected int getMaxSampleTime() {
        return config.getJmxSampleMaxTime();
    }

    /**
     * One MBean to read on each sampling: the server it lives in and the attribute descriptors
     * selected for it at the last rescan.
     */
    private static class MBeanInstance {
        ObjectKey key;
        List<MBeanAttributeInfo> mbeanAttribute;

        static MBeanInstance newInstance(ObjectKey key) {
            MBeanInstance result = new MBeanInstance();
            result.mbeanAttribute = new ArrayList<MBeanAttributeInfo>();
            result.key = key;
            return result;
        }
    }

    @Override
    protected void sample() {
        // The configuration's JMX flag is read again on each run, separately from the enabled flag
        // passed to the base constructor.
        if (null == plateformMbs || !config.isActivateJmx() || config.getMbeansMonitored().isEmpty()) {
            return;
        }
        List<MBeanInstance> toSend = getMBeanInstancesToSample();

        // Counts attributes added across all instances in this run, and once it reaches the cap no
        // further MBean records are built. Example with a cap of 100: the first instance adds 80,
        // the second reaches 100 on its twentieth attribute, the second record is still sent, and
        // the rest are skipped.
        int nbOfAttributes = 0;
        for (MBeanInstance instance : toSend) {
            if (nbOfAttributes >= config.getMaxMbeanAttributesMonitored()) {
                break;
            }
            RawDataProtocol.MBean.Builder mbBuilder = RawDataProtocol.MBean.newBuilder();
            ObjectName objectName = instance.key.object.getObjectName();
            mbBuilder.setObjectName(objectName.toString());
            mbBuilder.setCollectingTime(time.currentTimeMillis());

            for (MBeanAttributeInfo attr : instance.mbeanAttribute) {
                // readAttributes returns how many values were actually added, so unreadable or
                // non-numeric attributes do not use up the cap, while one composite attribute can
                // add several.
                nbOfAttributes += readAttributes(instance.key.mbs, objectName, attr, mbBuilder);
                if (nbOfAttributes >= config.getMaxMbeanAttributesMonitored()) {
                    log.warning("Max number (%d) of MBean attributes reached", config.getMaxMbeanAttributesMonitored());
                    break;
                }
            }
            // The record is sent even when no attribute was added, carrying only the object name
            // and collecting time.
            collector.send(mbBuilder);
        }
    }

    /**
     * Cached result of the last rescan; samplingCounter counts calls to getMBeanInstancesToSample
     * and decides when the cache is rebuilt.
     */
    private List<MBeanInstance> knownInstances = null;
    private long samplingCounter = 0;

    /**
     * Result of resolving one configured entry: the server where its pattern matched, the matched
     * instances, and the attribute names, where null means all attributes.
     */
    private class MBeanConfig {
        MBeanServer mbs;
        Set<ObjectInstance> objects;
        List<String> attributes;
    }

    /**
     * Pairs an instance with the server it was found in, because its attributes must later be read
     * from that same server.
     */
    private static class ObjectKey {
        MBeanServer mbs;
        ObjectInstance object;

        private static ObjectKey of(MBeanServer mbs, ObjectInstance object) {
            ObjectKey result = new ObjectKey();
            result.mbs = mbs;
            result.object = object;
            return result;
        }
    }

    private List<MBeanInstance> getMBeanInstancesToSample() {
        // Rescans on calls 1 to 9, then on every multiple of 60 (60, 120, ...); calls 10 to 59, 61
        // to 119 and so on reuse the cached list.
        samplingCounter++;
        if (knownInstances == null || samplingCounter < 10
        // enforce rescan every 60 samplings
                || samplingCounter % 60 == 0) {
            boolean existsAmx = false;
            Map<ObjectKey, List<String>> objectInstances = new HashMap<ObjectKey, List<String>>();
            for (String s : config.getMbeansMonitored()) {
                // Any entry beginning with amx: triggers the AMX boot check below; this test looks
                // at the entry before trimming.
                existsAmx = existsAmx || s.startsWith(GLASSFISH_AMX_PREFIX);
                // Runs of spaces are collapsed so that a pattern and its attribute list separated
                // by several spaces still split into exactly two parts.
                MBeanConfig mbeanConfig = parseMBeanConfigElement(s.trim().replaceAll(" +", " "));

                for (ObjectInstance instance : mbeanConfig.objects) {
                    objectInstances.put(ObjectKey.of(mbeanConfig.mbs, instance), mbeanConfig.attributes);
                }
            }

            // The boot runs after the queries above, so MBeans it registers are picked up by a
            // later rescan rather than this one.
            if (existsAmx) {
                initGlassfishAmxIfRequired();
            }
            List<MBeanInstance> instances = new ArrayList<MBeanInstance>();
            for (Map.Entry<ObjectKey, List<String>> objectInstance : objectInstances.entrySet()) {
                MBeanInstance mbeanInstance = MBeanInstance.newInstance(objectInstance.getKey());
                instances.add(mbeanInstance);

                ObjectName objectName = objectInstance.getKey().object.getObjectName();
                // A null attribute list comes from an entry without a space and keeps every
                // attribute of the MBean.
                boolean allAttrs = null == objectInstance.getValue();

                // getAttributes yields an empty array if the MBean info cannot be read, which
                // leaves the instance in the list with no attributes.
                for (MBeanAttributeInfo attributeInfo : getAttributes(objectInstance.getKey().mbs, objectName)) {
                    if (allAttrs || objectInstance.getValue().contains(attributeInfo.getName())) {
                        mbeanInstance.mbeanAttribute.add(attributeInfo);
                    }
                }
            }
            // The cache is replaced only after the whole rebuild, so an exception above leaves the
            // previous list in place.
            knownInstances = instances;
        }
        return knownInstances;
    }

    private MBeanConfig parseMBeanConfigElement(String element) {
        MBeanConfig result = new MBeanConfig();

        // No space means a bare pattern; attributes stays null, so all attributes are sampled.
        if (!element.contains(" ")) {
            // only search pattern -> look everywhere by default
            result.mbs = plateformMbs;
            result.objects = queryMBeans(plateformMbs, element);

            // If the platform server has no match, alternative servers are tried in map iteration
            // order and the first with a match wins; if none matches, objects is empty and the
            // entry contributes nothing.
            if (null == result || result.objects.isEmpty()) {
                // and fallback in alternatives MBS
                for (MBeanServer altMbs : altMBS.keySet()) {
                    result.mbs = altMbs;
                    result.objects = queryMBeans(altMbs, element);

                    if (null != result && !result.objects.isEmpty()) {
                        log.fine("Found mbean attributes for pattern [%s]", element);
                        break;
                    }
                }
            }

        } else {
            // Example: 'java.lang:type=Memory HeapMemoryUsage,NonHeapMemoryUsage' gives the
            // pattern java.lang:type=Memory and a two-name attribute list; any third
            // space-separated part is ignored.
            String[] splitted = element.split(" ");
            String mbeanPattern = splitted[0];
            result.mbs = plateformMbs;
            result.objects = queryMBeans(plateformMbs, mbeanPattern);

            if (null == result || result.objects.isEmpty()) {
                // and fallback in alternatives MBS
                for (MBeanServer altMbs : altMBS.keySet()) {
                    result.mbs = altMbs;
                    result.objects = queryMBeans(altMbs, mbeanPattern);

                    if (null != result && !result.objects.isEmpty()) {
                        log.fine("Found mbean attributes for pattern [%s]", element);
                        break;
                    }
                }
            }
            // These names are later matched against the MBean's attribute names with equals, so
            // the comparison is exact and case-sensitive.
            result.attributes = Arrays.asList(splitted[1].split(","));
        }

        return result;
    }

    private int readAttributes(MBeanServer mbs, ObjectName objectName, MBeanAttributeInfo attributeInfo,
            RawDataProtocol.MBean.Builder mbBuilder) {
        Checker.checkArgument(null != attributeInfo);

        String type = attributeInfo.getType();
        log.finest("reading attributes [%s] [%s] [%s] [%s]", mbs.toString(), objectName.toString(), attributeInfo.getName(), type);
        // Composite attributes are recognised only by their declared type name; anything else goes
        // to readAttribute, where a non-Number value is ignored by addValue.
        boolean isComposite = type.equals("javax.management.openmbean.CompositeData");

        String attribute = attributeInfo.getName();
        // Write-only attributes and descriptors without a name add nothing and return 0.
        if (null != attribute && attributeInfo.isReadable()) {
            if (isComposite) {
                return readCompositeAttribute(mbBuilder, mbs, objectName, attribute);
            } else {
                return readAttribute(mbBuilder, mbs, objectName, attribute);
            }
        }
        return 0;
    }

    /**
     * Makes the first query of this sampler log every MBean of all servers at fine level, once per
     * instance.
     */
    boolean firstTimeQuerying = true;

    private Set<ObjectInstance> queryMBeans(MBeanServer mbs, String query) {
        if (firstTimeQuerying) {
            firstTimeQuerying = false;
            logMBeanTree();
        }
        // A malformed pattern or a failing query is logged and yields the empty set, so one bad
        // entry does not stop the other entries from resolving.
        Set<ObjectInstance> result = Collections.emptySet();
        try {
            ObjectName objectPattern = new ObjectName(query);
            // A null query expression means no filtering beyond the name pattern.
            result = mbs.queryMBeans(objectPattern, null);
        } catch (Exception e) {
            log.fine(e, e.getMessage());
        }
        return result;
    }

    private void logMBeanTree() {
        log.fine("List of existing MBean");
        // queryMBeans with two nulls returns every registered MBean.
        for (Object mbean : plateformMbs.queryMBeans(null, null)) {
            log.fine("MBean list : %s", mbean.toString());
        }
        for (MBeanServer mb : altMBS.keySet()) {
            for (Object mbean : mb.queryMBeans(null, null)) {
                log.fine("Alt MBean (%s) list : %s", mb.toString(), mbean.toString());
            }
        }
    }

    private int readAttribute(RawDataProtocol.MBean.Builder mbBuilder, MBeanServer mbs, ObjectName objectName, String name) {
        Object value = getAttributeValue(mbs, objectName, name);
        return addValue(mbBuilder, name, value);
    }

    private int readCompositeAttribute(RawDataProtocol.MBean.Builder mbBuilder, MBeanServer mbs, ObjectName objectName,
            String attribute) {
        int nbOfAttributes = 0;
        Object attr = getAttributeValue(mbs, objectName, attribute);
        // A null value from a failed read also lands here and counts as zero attributes.
        if (!(attr instanceof CompositeData)) {
            log.finest("unknown or unreadable mbean %s -> %s", objectName.getCanonicalName(), attribute);
        } else {
            CompositeData cds = (CompositeData) attr;
            // Each item becomes 'attribute.key'; for example HeapMemoryUsage with items committed,
            // init, max and used adds four values such as HeapMemoryUsage.used, provided all are
            // numeric.
            Set<String> keys = cds.getCompositeType().keySet();
            for (String key : keys) {
                nbOfAttributes += addValue(mbBuilder, String.format("%s.%s", attribute, key), cds.get(key));
            }
        }
        return nbOfAttributes;
    }

    private MBeanAttributeInfo[] getAttributes(MBeanServer mbs, ObjectName objectName) {
        MBeanInfo mBeanInfo = null;

        try {
            mBeanInfo = mbs.getMBeanInfo(objectName);
        } catch (Exception e) {
            log.finest(e, e.getMessage());
        }
        // On failure an empty array is returned, so the caller simply selects no attributes.
        return null != mBeanInfo ? mBeanInfo.getAttributes() : new MBeanAttributeInfo[0];
    }

    /**
     * Any failure to read is logged and turned into null, which addValue ignores.
     */
    private static Object getAttributeValue(MBeanServer mbs, ObjectName objectName, String name) {
        try {
            return mbs.getAttribute(objectName, name);
        } catch (Exception e) {
            log.fine(e, e.getMessage());
        }
        return null;
    }

    private static int addValue(RawDataProtocol.MBean.Builder mbBuilder, String name, Object value) {
        int result = 0;
        // Only Number values are sent, in their toString form, so a Long 1024 becomes "1024"; the
        // return is 1 when a value is added and 0 otherwise, and it feeds the attribute cap.
        if (null != value && value instanceof Number) {
            mbBuilder.addAttributeInfoBuilder().setName(name).setValue(value.toString());
            result++;
        }
        return result;
    }

    static {
        // Both names are fixed literals; a MalformedObjectNameException is rethrown unchecked, so
        // class initialisation fails rather than leaving the names null.
        try {
            GLASSFISH_AMX = new ObjectName("amx:type=amx");
            GLASSFISH_BOOT_AMX = new ObjectName("amx-support:type=boot-amx");
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set only after a successful boot invocation, so a failed attempt is retried on the next
     * rescan that sees an amx: entry.
     */
    private boolean amxInitiated = false;

    private void initGlassfishAmxIfRequired() {
        // boot AMX only once, as long as it is not already available
        if (!amxInitiated && plateformMbs.queryMBeans(GLASSFISH_AMX, null).isEmpty()) {
            // is there anything to boot at all ?
            if (!plateformMbs.queryMBeans(GLASSFISH_BOOT_AMX, null).isEmpty()) {
                try {
                    // Null parameter and signature arrays invoke the operation with no arguments;
                    // any failure is logged at finest level and swallowed.
                    plateformMbs.invoke(GLASSFISH_BOOT_AMX, GLASSFISH_BOOT_AMX_METHOD, null, null);
                    amxInitiated = true;
                } catch (Exception e) {
                    log.finest("unable to boot Glassfish AMX", e);
                }
            }
        }
    }
}
