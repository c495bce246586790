/*
 * Periodically sends system and process metrics, each as a keyed SystemMetricSample, plus total
 * and free space for each disk the probe reports. During its first ten successful samplings it
 * finds, by reflection, which metric getters exist on the operating system MXBean or, failing
 * that, on the thread MXBean. It keeps them as SampleState entries that are invoked on every run.
 * setup() must supply both beans, and after the tuning phase a missing setup makes sample() throw.
 */
package org.brilalio.probe.sampler;

import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.collector.Collector;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.util.Checker;

public class SystemSampler extends LimitSampler {

    private static final Logger LOG = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    private static final int INIT_METHOD_SAMPLING = 10;

    /**
     * Each constant's name is the getter to call, key is the metric key sent, and isDecimal
     * chooses between a double and a long value.
     */
    private static enum SampleMethod {
        getSystemLoadAverage("load", true),
        getSystemCpuLoad("cpu.load", true),
        getFreePhysicalMemorySize("mem.free", false),
        getTotalPhysicalMemorySize("mem.total", false),
        getFreeSwapSpaceSize("swap.free", false),
        getTotalSwapSpaceSize("swap.total", false),
        getOpenFileDescriptorCount("proc.fd.open", false),
        getMaxFileDescriptorCount("proc.fd.max", false),
        getProcessCpuLoad("proc.cpu.load", true),
        getThreadCount("proc.thread.count", false);
        final String key;
        final boolean isDecimal;

        SampleMethod(String key, boolean isDecimal) {
            this.key = key;
            this.isDecimal = isDecimal;
        }
    }

    private final Collector collector;

    private final NudgeProbe probe;

    private final Configuration config;

    private OperatingSystemMXBean osmxb;

    private ThreadMXBean tmxb;

    /**
     * Starts empty, so runs before setup send only disk usage; it is rebuilt on each tuning run
     * once setup is done.
     */
    private List<SampleState> methodsToSample;

    /**
     * Incremented at the end of sample(), so a run that throws does not count toward the tuning
     * phase.
     */
    private int sampleExecutionCount;

    public SystemSampler(Collector collector, NudgeProbe probe, Configuration config, CurrentTime time) {
        super("system", time, config.isSystemMetricsEnabled());
        this.collector = collector;
        this.methodsToSample = new ArrayList<SampleState>();
        this.probe = probe;
        this.config = config;
    }

    public void setup(OperatingSystemMXBean osmxb, ThreadMXBean tmxb) {
        Checker.checkArgument(null != osmxb);
        this.osmxb = osmxb;
        Checker.checkArgument(null != tmxb);
        this.tmxb = tmxb;
    }

    private boolean isSetupDone() {
        return null != osmxb && null != tmxb;
    }

    @Override
    protected void sample() {
        // self-tuning process: setting up which accessible method to sample
        if (sampleExecutionCount < INIT_METHOD_SAMPLING) {
            // Counts 0 to 9 rebuild the list when setup is done; from count 10 on, the list is
            // reused as it is.
            if (isSetupDone()) {
                List<SampleState> list = new ArrayList<SystemSampler.SampleState>();
                for (SampleMethod sampleMethod : SampleMethod.values()) {
                    Object target = osmxb;
                    // The operating system bean is tried first, and the thread bean only when the
                    // first lacks the getter.
                    Method method = getMethodSilently(target, sampleMethod);
                    if (null == method) {
                        target = tmxb;
                        method = getMethodSilently(target, sampleMethod);
                    }
                    if (null != method) {
                        list.add(new SampleState(sampleMethod, target, method));
                    }
                }
                this.methodsToSample = list;
            }
        } else if (!isSetupDone()) {
            // Thrown into LimitSampler.run, which counts and logs it; the disk usage below is then
            // not sent either.
            throw new IllegalStateException("sampler not properly set up");
        }

        long timestamp = time.currentTimeMillis();
        for (SampleState sampleState : methodsToSample) {
            RawDataProtocol.SystemMetricSample sample = sampleState.sample(timestamp);
            if (null != sample) {
                collector.send(sample);
            }
        }

        // add directly the disk usage since one probe can contain more disks
        for (NudgeProbe.DiskUsage diskUsage : probe.getDiskUsage()) {
            // One builder is reused for both samples, with setKey and setLongValue overwriting the
            // previous values before each build; for path /data the keys are disk.total#/data and
            // disk.free#/data.
            RawDataProtocol.SystemMetricSample.Builder builder = RawDataProtocol.SystemMetricSample.newBuilder().setTimestamp(timestamp);
            collector.send(builder.setKey("disk.total#" + diskUsage.getPath()).setLongValue(diskUsage.getTotalSpace()).build());
            collector.send(builder.setKey("disk.free#" + diskUsage.getPath()).setLongValue(diskUsage.getFreeSpace()).build());
        }

        sampleExecutionCount++;
    }

    /**
     * Returns the first public no-argument method with the constant's name found on an interface,
     * or its super-interfaces, implemented directly by the runtime class or one of its
     * superclasses; returns null if there is none.
     */
    private Method getMethodSilently(Object target, SampleMethod sampleMethod) {
        Method method = null;
        Class<?> type = target.getClass();
        // Looked up on the MXBean interfaces that the runtime class and its super classes
        // implement, where they are public: the platform implementation's own classes may not be
        // open to reflection.
        for (Class<?> c = type; null == method && null != c; c = c.getSuperclass()) {
            for (Class<?> intf : c.getInterfaces()) {
                try {
                    method = intf.getMethod(sampleMethod.name());
                    // Stops at the first interface that has the method, and the outer loop
                    // condition then ends the walk up the class hierarchy.
                    break;
                } catch (NoSuchMethodException e) {
                    // not on this interface
                }
            }
        }
        if (null == method) {
            LOG.finest("no such method '%s' on class '%s'", sampleMethod.name(), type.getName());
        }
        return method;
    }

    private static class SampleState {
        private SampleMethod sampleMethod;
        private Method method;
        private Object target;

        private SampleState(SampleMethod sampleMethod, Object target, Method method) {
            this.sampleMethod = sampleMethod;
            this.target = target;
            this.method = method;
        }

        /**
         * Returns null when the call fails or yields a non-Number, so that metric is simply not
         * sent for this run.
         */
        private RawDataProtocol.SystemMetricSample sample(long ts) {
            RawDataProtocol.SystemMetricSample.Builder sample = RawDataProtocol.SystemMetricSample.newBuilder().setKey(sampleMethod.key).setTimestamp(ts);

            Object returnValue = null;
            try {
                returnValue = method.invoke(target);
            } catch (IllegalAccessException e) {
                LOG.finest("illegal access for method %s", method.getName());
            } catch (InvocationTargetException e) {
                LOG.finest("invocation target for method %s", method.getName());
            }

            RawDataProtocol.SystemMetricSample result = null;
            if (returnValue instanceof Number) {
                Number number = (Number) returnValue;
                // Example: a load average of 1.5 is sent as a double value, while a free memory
                // size is sent as a long value.
                if (sampleMethod.isDecimal) {
                    sample.setDoubleValue(number.doubleValue());
                } else {
                    sample.setLongValue(number.longValue());
                }
                result = sample.build();
            }
            return result;
        }
    }

    @Override
    public int getSampleInterval() {
        return config.getSystemSampleInterval();
    }

    @Override
    protected int getMaxSampleTime() {
        return config.getSystemSampleMaxTime();
    }
}
