package org.brilalio.probe.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.log.Logger;

/**
 * Builder for thread activity statistics.
 *
 */
public class ThreadActivityBuilder {

	private static final Logger LOG = Logger.getLogger(ThreadActivityBuilder.class.getName());

    private long start = 0;
	private long end = 0;
	private long count = 0;
	private long oldCpuTime = 0;
	private long oldUserTime = 0;
	

	/**
	 * Reports thread counts plus CPU and user time in ms accumulated since the previous call.
	 */
	public RawDataProtocol.ThreadActivity getBuffer() {

        if(start == 0){
			//first call
            start = System.currentTimeMillis();
        }else{
            start = end;
        }

		RawDataProtocol.ThreadActivity.Builder builder = RawDataProtocol.ThreadActivity.newBuilder();
		builder.setStartTime(start);
		
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		builder.setCount(threads.getThreadCount());
		builder.setDaemonThreadCount(threads.getDaemonThreadCount());

		long total = threads.getTotalStartedThreadCount();
		// New threads since the last call, narrowed to int; the first call reports all threads
		// started since JVM start.
		builder.setNewThreadCount((int) (total - count));
		count = total;

		long newCpuTime = 0;
		long newUserTime = 0;
		
		
		for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
			// thread ended since its id was read
			if (info == null) {
				continue;
			}
			long id = info.getThreadId();
			// Nanoseconds to milliseconds; a thread that ends between calls drops out of the sum,
			// which can make the total fall.
			newCpuTime += (threads.getThreadCpuTime(id) / 1000000l);
			newUserTime += (threads.getThreadUserTime(id) / 1000000l);
		}
		
		// A total that fell lost the time of threads that ended, so no delta can be told
		if (oldCpuTime <= newCpuTime) {
			builder.setCpuTime(newCpuTime - oldCpuTime);
		}
		else {
			builder.setCpuTime(0);
		}
		oldCpuTime = newCpuTime;
		
		// A total that fell lost the time of threads that ended, so no delta can be told
		if (oldUserTime <= newUserTime) {
			builder.setUserTime(newUserTime - oldUserTime);
		}
		else {
			builder.setUserTime(0);
		}
		oldUserTime = newUserTime;

		end = System.currentTimeMillis();
        builder.setEndTime(end);
        
		return builder.build();
	}

}
