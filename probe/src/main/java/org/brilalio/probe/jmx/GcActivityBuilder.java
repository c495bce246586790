/*
 * Builds one garbage collection sample per call, covering the time since the previous call. Counts
 * and times are summed over all collectors and reported as the change since the last sample. The
 * counters live in the instance, so one instance must be reused across calls for the deltas to
 * mean anything.
 */
package org.brilalio.probe.jmx;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.log.Logger;

/**
 * Builder for garbage collection statistics.
 *
 */
public class GcActivityBuilder {

	private static final Logger LOG = Logger.getLogger(GcActivityBuilder.class.getName());

    /**
     * Bounds of the current sample window in epoch milliseconds; zero in start marks that no
     * sample has been taken yet.
     */
    private long start = 0;
	private long end = 0;
	/**
	 * Running totals from the previous call, subtracted to get per-window deltas.
	 */
	private long oldCount = 0;
	private long oldTime = 0;

	public RawDataProtocol.GcActivity getBuffer() {

        if(start == 0){
			//first call
            start = System.currentTimeMillis();
        }else{
            // Each window begins where the last one ended, so successive windows leave no gap.
            start = end;
        }

		RawDataProtocol.GcActivity.Builder builder = RawDataProtocol.GcActivity.newBuilder();
		builder.setStartTime(start);
		
		long newCount = 0;
		long newTime = 0;
		List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
		
		for (GarbageCollectorMXBean bean : beans) {
			newCount += bean.getCollectionCount();
			newTime += bean.getCollectionTime();
		}
		
		// On the first call oldCount is zero, so the sample carries every collection since JVM
		// start; after that it is the change, e.g. 42 then 45 reports 3.
		builder.setCollectionCount((int) (newCount - oldCount));
		oldCount = newCount;
		builder.setCollectionTime((int) (newTime - oldTime));
		oldTime = newTime;
		
		end = System.currentTimeMillis();
        builder.setEndTime(end);
        
		return builder.build();
	}

}
