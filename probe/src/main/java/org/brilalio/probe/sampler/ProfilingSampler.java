/*
 * Periodically captures stack traces of the threads that TxUuid reports as bound to a transaction,
 * and sends each one as a ThreadInfo record carrying the transaction's uuid and method. Sampling
 * does nothing until setThreadMXBean supplies a ThreadMXBean.
 */
package org.brilalio.probe.sampler;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.TxUuid;
import org.brilalio.probe.collector.Collector;

/**
 * A periodic sampler: it reads the stack traces of threads bound to a transaction regularly, and sends them to a data
 * collector
 */
public class ProfilingSampler extends LimitSampler {

    private final Collector collector;

    private final Configuration config;

    private final TxUuid uuid;

    private ThreadMXBean threadMXBean;

    public ProfilingSampler(Collector collector, Configuration config, TxUuid uuid, CurrentTime time) {
        super("profiling", time, config.isProfilingEnabled());
        this.collector = collector;
        this.config = config;
        this.uuid = uuid;
    }

    public void setThreadMXBean(ThreadMXBean threadMXBean) {
        this.threadMXBean = threadMXBean;
    }

    protected void sample() {
        if (null == threadMXBean) return;
        for (long id : threadMXBean.getAllThreadIds()) {
            // Threads without transaction state are skipped, so only threads inside a transaction
            // are captured.
            TxUuid.TxThread threadState = uuid.getThreadState(id);
            if (threadState != null) {
                // Stack depth is limited by the configured profiling depth; a null info, as for a
                // thread that ended after its id was listed, is skipped.
                ThreadInfo info = threadMXBean.getThreadInfo(id, config.getProfilingThreadDepth());
                if (info != null) collector.send(buildBuffer(info, threadState.getUuid(), threadState.getMethod(), time.currentTimeMillis()));
            }
        }
    }

    @Override
    public int getSampleInterval() {
        return config.getProfilingSampleInterval();
    }

    @Override
    protected int getMaxSampleTime() {
        return config.getProfilingSampleMaxTime();
    }

    private static RawDataProtocol.ThreadInfo.Builder buildBuffer(ThreadInfo info, String uuid, String url, long ts) {
        RawDataProtocol.ThreadInfo.Builder builder = RawDataProtocol.ThreadInfo.newBuilder();
        builder.setUuid(uuid);
        builder.setUrl(url);
        builder.setTimeStamp(ts);
        // The state is mapped by constant name, so the protocol enum needs a constant for each
        // Thread.State name, or valueOf throws an IllegalArgumentException.
        builder.setState(RawDataProtocol.ThreadInfo.State.valueOf(info.getThreadState().toString()));
        builder.setWaitedCount(info.getWaitedCount());
        // Waited and blocked times are always sent as -1; only the counts come from ThreadInfo.
        builder.setWaitedTime(-1L);
        builder.setBlockedCount(info.getBlockedCount());
        builder.setBlockedTime(-1L);
        for (StackTraceElement elem : info.getStackTrace()) {
            builder.addFramesBuilder().setClassName(elem.getClassName())
            .setMethodName(elem.getMethodName()).setLineNumber(elem.getLineNumber());
        }
        return builder;
    }
}
