/*
 * Runs a single daemon thread that stops the collector and restarts it once the heap has enough
 * free room. start creates the thread only when no monitor exists, and run then checks heap usage
 * every 10 seconds. The static field is cleared when run ends, so start can create a new monitor.
 */
package org.brilalio.probe;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.logging.Level;

import org.brilalio.probe.util.Logger;

/**
 * thread de surveillance de la memoire pour couper nudge si risque OOM
 * le but est de ne pas crasher l'appli
 */			
public class NudgeOutOfMemoryMonitor implements Runnable{

	private static final Logger log = Logger.getLogger("org.brilalio");

	
	private static NudgeOutOfMemoryMonitor nudgeMemoryMonitor;

	private CollectorImpl collector;
		
	static void start(CollectorImpl collector) {
		if (nudgeMemoryMonitor!=null) return;
		nudgeMemoryMonitor = new NudgeOutOfMemoryMonitor(collector);
		Thread t = new Thread(nudgeMemoryMonitor);
		t.setName("nudge-memory-monitor");
		t.setDaemon(true);
		t.start();

	}
	
	static boolean isAlive() {
		return nudgeMemoryMonitor!=null;
	}
	
	private NudgeOutOfMemoryMonitor(CollectorImpl collector) {
		this.collector = collector;
	}
	
	public void run() {
		try {
			collector.stop();
			Thread.currentThread().setName("nudge-memory-monitor");
			MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
			for (;;) {
				Thread.sleep(10000);
				MemoryUsage mu = bean.getHeapMemoryUsage();
				
				// Percent of the committed heap that is free. For example, 200 MB committed and
				// 180 MB used gives 10, so the loop keeps waiting; 160 MB used gives 20 and ends
				// the loop.
				long freeHeap = ((mu.getCommitted() - mu.getUsed())*100) / mu.getCommitted();
				StringBuilder buf = new StringBuilder();
				buf.append("[NUDGE] free heap : ");
				buf.append(freeHeap);
				buf.append("% - max:");
				buf.append((mu.getMax()/(1024*1024)));
				buf.append(" Mo, committed:");
				buf.append((mu.getCommitted()/(1024*1024)));
				buf.append(" Mo, used:");
				buf.append((mu.getUsed()/(1024*1024)));
				buf.append(" Mo");
			
				log.log(Level.SEVERE,buf.toString());
				
				if (freeHeap > 15) break;
			}
			collector.start();
			nudgeMemoryMonitor = null;
			
		} catch (Throwable e) {
			// On any error the monitor is cleared and the collector stays stopped.
			nudgeMemoryMonitor = null;
			log.log(Level.SEVERE,"[NUDGE] NudgeMemoryMonitor Exception : "+e.getMessage());
		}
	}
	
}
