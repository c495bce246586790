/*
 * Samples the state and stack of every thread that has a request key, and at intervals the numeric
 * attributes of configured MBeans, passing each result to the collector. collect is the
 * synchronized entry point. It skips a call that comes sooner after the last completed start than
 * the running average of sampling time. It also runs the JMX pass only on calls whose count ends
 * in 1.
 */
package org.brilalio.probe;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Set;
import java.util.logging.Level;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.util.Logger;

class NudgeSampler {
	private static final Logger log = Logger.getLogger("org.brilalio");
	private Collector collector;
	private Configuration config;
	
	private long lastCompleteStart = System.currentTimeMillis();
	/**
	 * Running average of one sample's duration in ms, which is also the minimum gap between sample
	 * starts.
	 */
	private long avgExecTime = 20;
	private int sampleCount = 0;

	private int maxMBeansAttributes;
	
	public NudgeSampler(Collector collector, Configuration config) {
		this.collector = collector;
		this.config = config;
		this.maxMBeansAttributes = config.getMaxMbeanAttributesMonitored();
	}
	
	public synchronized void collect() {		
		// Counted before the skip check, so JMX runs on calls 1, 11, 21 and so on, and only if
		// that call is not skipped.
		sampleCount++;
		
		long t0 = System.currentTimeMillis();
		//on evite de sampler trop souvent si le sampling precedent a ete long

		if ( (t0 - lastCompleteStart) < avgExecTime) return;
				
		Thread.currentThread().setName("nudge-sampler");
		
		try {
			sampleThreads();
		} catch (Exception e) {
			log.severe("[NUDGE] thread sampler  - "+e.getClass()+" : "+e.getMessage());
		}
		
		if ((sampleCount % 10)==1) {
			try {
				sampleJMX();
			} catch (Exception e) {
				log.log(Level.SEVERE,"[NUDGE] jmx sampler exception",e);
			}
		}

		// Only completed runs move the start mark; skipped calls leave it unchanged.
		lastCompleteStart = t0; 

		// The average is updated with a 500 ms cap. For example, a 20 ms average and a 100 ms run
		// give 60, while a 900 ms run gives (20 + 500) / 2 = 260.
		long t1 = System.currentTimeMillis();
		
		//on plafonne la duree prise en compte a 500 ms
		if ( (t1-t0) < 500) avgExecTime = (avgExecTime + (t1-t0))/2; 
		else avgExecTime = (avgExecTime + 500)/2;
		
	}
	
	private void sampleThreads() throws Exception  {
		
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long ids[] = bean.getAllThreadIds();
		
		for (long id:ids) {
		
			// Only threads with a key are sampled, and the key is split at '@' into uuid and URL.
			String keys = NudgeLoggerImpl.getThreadUUID(id);
			if (keys!=null) {
				// getThreadInfo gives null when the thread has ended since the id list was taken.
				ThreadInfo info = bean.getThreadInfo(id,config.getThreadDepth());
				if (info!=null) {
					long ts = System.currentTimeMillis();
					String[] tmp = keys.split("@");
					String uuid = tmp[0];
					String url = tmp[1];
					collector.send(buildBuffer(info, uuid, url, ts));
				}
			}
		}
	}
	
	private void sampleJMX() throws Exception  {

		if (!config.isActivateJmx()) return;

		if(config.getMbeansMonitored() == null || config.getMbeansMonitored().isEmpty()) return;

		//use local connection to jvm
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// Counts attributes across all patterns and MBeans, and stops at maxMBeansAttributes.
		int nbOfAttributes = 0;		

		for(String pattern : config.getMbeansMonitored()) {

			final ObjectName objectPattern = new ObjectName(pattern);
			Set<ObjectInstance> objectInstances = mbs.queryMBeans(objectPattern, null);
			for (ObjectInstance objectInstance : objectInstances) {

				// Once the cap is hit, the loop of each remaining pattern stops before building
				// another MBean, so nothing more is sent.
				if (nbOfAttributes >= maxMBeansAttributes) {
					break;
				}

				RawDataProtocol.MBean.Builder mbBuilder = RawDataProtocol.MBean.newBuilder();

				ObjectName objectName = objectInstance.getObjectName();
				mbBuilder.setObjectName(objectName.toString());
				mbBuilder.setCollectingTime(System.currentTimeMillis());

				MBeanInfo mbeanInfo = mbs.getMBeanInfo(objectName);
				for (MBeanAttributeInfo attributeInfo : mbeanInfo.getAttributes() ) {

					// Only int, long, double, float and their wrappers are sent; other attributes
					// are skipped and not counted.
					if (isTypeSupported(attributeInfo.getType())) {

						RawDataProtocol.MBeanAttributeInfo.Builder mbAttrBuilder = RawDataProtocol.MBeanAttributeInfo.newBuilder();
						String name = attributeInfo.getName();
						// Kept when the attribute is unreadable, null, or reading it throws one of
						// the two caught exceptions.
						String value = "#NOT_READABLE#";
						if (attributeInfo.isReadable()) {
							try {
								Object attr = mbs.getAttribute(objectName, attributeInfo.getName());
								if (null != attr) {
									value = attr.toString();
								}
							}catch(IllegalArgumentException iae) {
								log.info("[NUDGE] IllegalArgumentException sur "+objectName.toString()+" attribut: "+attributeInfo.getName());
							}
							catch (RuntimeMBeanException rme) {
								log.fine("[NUDGE] RuntimeMBeanException sur "+objectName.toString()+" attribut: "+attributeInfo.getName()+" - "+rme.getMessage());
							}

						}
						mbAttrBuilder.setName(name);
						mbAttrBuilder.setValue(value);

						mbBuilder.addAttributeInfo(mbAttrBuilder);
						nbOfAttributes++;
					}

					if (nbOfAttributes >= maxMBeansAttributes) {
						if (log.isLoggable(Level.WARNING))
							log.warning("Max number ("+maxMBeansAttributes+") of MBean attributes reached");
						break;
					}

				}
				// The MBean is sent even when the cap cut its attribute list short or none of its
				// attributes were supported.
				collector.send(mbBuilder);
			}
		}

	}

	private boolean isTypeSupported(String type) {
		return type!=null && (type.equals("int") || type.equals(Integer.class.getName())
				|| type.equals("long") || type.equals(Long.class.getName()) 
				|| type.equals("double") || type.equals(Double.class.getName()) 
				|| type.equals("float") || type.equals(Float.class.getName()));
	}

	private RawDataProtocol.ThreadInfo.Builder buildBuffer(ThreadInfo info, String uuid, String url, long ts) {
	
		RawDataProtocol.ThreadInfo.Builder builder = RawDataProtocol.ThreadInfo.newBuilder();
		builder.setUuid(uuid);
		builder.setUrl(url);
		builder.setTimeStamp(ts);
		// The protocol state enum must use Thread.State's names, since Enum.valueOf throws for an
		// unknown name.
		builder.setState(RawDataProtocol.ThreadInfo.State.valueOf(info.getThreadState().toString()));
		builder.setWaitedCount(info.getWaitedCount());
		builder.setWaitedTime(-1);
		builder.setBlockedCount(info.getBlockedCount());
		builder.setBlockedTime(-1);
		for (StackTraceElement elem:info.getStackTrace()) 
			builder.addFramesBuilder()
				.setClassName(elem.getClassName())
				.setMethodName(elem.getMethodName())
			    .setLineNumber(elem.getLineNumber());
		return builder;
	}
	
}
