/*
 * Watches heap usage on a daemon thread started through start(), which keeps at most one monitor
 * by using the static reference as its running flag. Every ten seconds run() samples heap usage
 * and logs the free share of committed heap with max, committed and used sizes in megabytes. It
 * keeps looping while free heap is 15% or less, then clears the reference so isAlive() turns false
 * and start() may launch a new monitor.
 */
package org.brilalio.probe.collector;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.log.Logger;

/**
 * Nudge out of memory monitor .
 *
 */
public class NudgeOutOfMemoryMonitor implements Runnable
{

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private static NudgeOutOfMemoryMonitor nudgeMemoryMonitor;

    private CollectorImpl collector;

    static void start(CollectorImpl collector)
    {
        if (nudgeMemoryMonitor != null)
        {
            // already running
            return;
        }
        nudgeMemoryMonitor = new NudgeOutOfMemoryMonitor(collector);
        final Thread t = new Thread(nudgeMemoryMonitor);
        t.setName("nudge-memory-monitor");
        t.setDaemon(true);
        t.start();
    }

    static boolean isAlive()
    {
        return nudgeMemoryMonitor != null;
    }

    private NudgeOutOfMemoryMonitor(CollectorImpl collector)
    {
        this.collector = collector;
    }

    public void run()
    {
        try
        {
            Thread.currentThread().setName("nudge-memory-monitor");
            MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
            long freeHeap;
            do
            {
                // The first sample comes only after this sleep, so nothing is logged during the
                // first ten seconds.
                Thread.sleep(10000L); // 10 sec
                final MemoryUsage mu = bean.getHeapMemoryUsage();
                // Integer percent, truncated: committed 200 MB and used 180 MB give 20*100/200 =
                // 10, which keeps the loop going.
                freeHeap = (mu.getCommitted() - mu.getUsed()) * 100L / mu.getCommitted();
                final StringBuilder buf = new StringBuilder();
                buf.append("free heap : ").append(freeHeap).append("%");
                buf.append(" - max:").append(mu.getMax() / 1024 / 1024).append(" Mo");
                buf.append(", committed:").append(mu.getCommitted() / 1024 / 1024).append(" Mo");
                buf.append(", used:").append(mu.getUsed() / 1024 / 1024).append(" Mo");
                log.severe("%s", buf.toString());

            } while (freeHeap <= 15);
            nudgeMemoryMonitor = null;
        }
        catch (Throwable e)
        {
            nudgeMemoryMonitor = null;
            log.severe("NudgeMemoryMonitor Exception : " + e.getMessage());
        }
    }

}
