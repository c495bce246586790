/*
 * Builds one heap sample per call: the used heap bytes at call time, stamped with a window that
 * begins where the previous call's window ended. One instance must be reused for the windows to
 * chain.
 */
package org.brilalio.probe.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.log.Logger;

/**
 * Builder for memory statistics.
 *
 */
public class HeapMemoryBuilder {

	private static final Logger LOG = Logger.getLogger(HeapMemoryBuilder.class.getName());

    private long start = 0;
	private long end = 0;

	public RawDataProtocol.HeapMemory getBuffer() {

        if(start == 0){
			//first call
            start = System.currentTimeMillis();
        }else{
            // Continues from the previous end so consecutive windows touch.
            start = end;
        }

		RawDataProtocol.HeapMemory.Builder builder = RawDataProtocol.HeapMemory.newBuilder();
		builder.setStartTime(start);
		
		MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
		MemoryUsage mu = bean.getHeapMemoryUsage();
		// Used heap in bytes at this moment, not an average over the window.
		builder.setUsed(mu.getUsed());
		
		end = System.currentTimeMillis();
        builder.setEndTime(end);
        
		return builder.build();
	}

}
