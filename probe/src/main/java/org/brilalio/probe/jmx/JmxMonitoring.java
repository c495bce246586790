/*
 * Base class for MBean collectors: a subclass supplies an ObjectName query pattern, a display
 * label for each match, and optionally a filter. checks tells whether any MBean matches, then
 * getConfig or getData walk the matches and turn their numeric attributes into protocol builders.
 * The two differ only in whether attribute values are actually read.
 */
package org.brilalio.probe.jmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.log.Logger;

public abstract class JmxMonitoring {

    private static final Logger log = Logger.getLogger(JmxMonitoring.class
	    .getName());

    private Map<ObjectName, List<MBeanAttributeInfo>> beans = new HashMap<ObjectName, List<MBeanAttributeInfo>>();

    /**
     * ObjectName pattern passed to queryNames; may contain "*" wildcards.
     */
    protected abstract String getQuery();

    /**
     * Receives the full object name text and returns the label stored in the protocol message.
     */
    protected abstract String getMBeanName(String objectName);

    public boolean checks(MBeanServer mbs) {
	String queryString = getQuery();
	// A pattern query is refused outright when the running Java version string starts with "1.5".
	if (queryString.contains("*")
		&& System.getProperty("java.version").startsWith("1.5")) {
	    return false;
	}
	try {
	    ObjectName query = new ObjectName(queryString);
	    // True when at least one registered MBean matches the query.
	    return !mbs.queryNames(query, null).isEmpty();
	} catch (MalformedObjectNameException e) {
	    log.severe(e, e.getMessage());
	    return false;
	}
    }

    /**
     * Lists matching MBeans and their numeric attributes with every value left as
     * "#NOT_READABLE#".
     */
    public List<RawDataProtocol.MBean.Builder> getConfig(MBeanServer mbs) throws Exception {
	return get(mbs, false);
    }

    /**
     * Same walk as getConfig, but reads each readable attribute's current value.
     */
    public List<RawDataProtocol.MBean.Builder> getData(MBeanServer mbs) throws Exception {
	return get(mbs, true);
    }

    /**
     * Override in the specific implementation
     */
    protected boolean filter(String objectName) {
	// Default keeps every MBean; an override returns true to exclude the named one.
	return false;
    }

    /**
     * Builds one MBean entry per matching, unfiltered name, each holding only attributes of a
     * supported numeric type.
     */
    private List<RawDataProtocol.MBean.Builder> get(MBeanServer mbs, boolean withValue)
	    throws Exception {

	List<RawDataProtocol.MBean.Builder> tmp = new ArrayList<RawDataProtocol.MBean.Builder>();

	ObjectName query = new ObjectName(getQuery());
	for (Object object : mbs.queryNames(query, null)) {
	    ObjectName objectName = null;
	    try {
		objectName = (ObjectName) object;
	    } catch (ClassCastException e) {
		log.fine(e, "failed to cast objectname");
		continue;
	    }
	    if (filter(objectName.toString())) {
		continue;
	    }

	    RawDataProtocol.MBean.Builder mbean = RawDataProtocol.MBean.newBuilder();
	    mbean.setObjectName(getMBeanName(objectName.toString()));
	    // Collection time is stamped per MBean, before its attributes are read.
	    mbean.setCollectingTime(System.currentTimeMillis());

	    for (MBeanAttributeInfo attribute : mbs.getMBeanInfo(objectName)
		    .getAttributes()) {
		// Only int, long, double and float, primitive or boxed, are kept; other attributes are
		// ignored.
		if (isTypeSupported(attribute.getType())) {
		    RawDataProtocol.MBeanAttributeInfo.Builder builder2 = RawDataProtocol.MBeanAttributeInfo
			    .newBuilder();
		    builder2.setName(attribute.getName());
		    builder2.setDescription("");
		    builder2.setType(attribute.getType());
		    // The placeholder stays when values are not requested, the attribute is not readable,
		    // or the read fails.
		    String value = "#NOT_READABLE#";
		    if (withValue && attribute.isReadable()) {
			try {
			    // Any failure here, including a null value, is logged as a warning and leaves the
			    // placeholder instead of aborting the walk.
			    value = mbs.getAttribute(objectName, attribute.getName()).toString();
			}
			catch (Exception e) {
			    StringBuilder buf = new StringBuilder();
			    buf.append("error :");
			    buf.append(e.getMessage());
			    buf.append(" - objectName:");
			    buf.append(objectName.toString());
			    buf.append(" - attribute: ");
			    buf.append(attribute.getName());
			    log.warning(buf.toString());
			}
		    }
		    builder2.setValue(value);
		    mbean.addAttributeInfo(builder2);
		}
	    }
	    // An MBean with no supported attribute is left out of the result.
	    if ((mbean.getAttributeInfoBuilderList() != null)
		    && (mbean.getAttributeInfoBuilderList().size() > 0)) {
		tmp.add(mbean);
	    }
	}
	return tmp;
    }

    private boolean isTypeSupported(String type) {
	// Compares against both primitive names and boxed class names, e.g. "long" and
	// "java.lang.Long".
	return (type != null)
		&& (type.equals("int")
			|| type.equals(Integer.class.getName())
			|| type.equals("long") 
			|| type.equals(Long.class.getName())
			|| type.equals("double") 
			|| type.equals(Double.class.getName())
			|| type.equals("float") 
			|| type.equals(Float.class.getName()));
    }
}
