/*
 * Collects MBeanServer instances as they are built. Entering clears transaction definition for the
 * point, and exiting passes the returned server to JmxBeansSampler as an alternative server and
 * logs it.
 */
package org.brilalio.probe.weave.jmx;

import javax.management.MBeanServer;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.EventHandler;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.sampler.JmxBeansSampler;

public class MBeanServerHandler implements EventHandler {

	private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

	@Override
	public void onEntering(EventContext context) {

		context.getInstrumentationPoint().makeNotDefineTx();
		
	}
	@Override
	public void onExiting(EventContext context) {
		MBeanServer mbs = context.getReturnValue(MBeanServer.class);
		JmxBeansSampler.addAlternativeMBeanServer(mbs);
		log.fine("MBeanServerHandler : alternative MBeanServer : %s", mbs.toString());
	}



}
