/*
 * Extends the Java 5 probe with features that rely on Java 6 APIs: per-root disk usage from File
 * space queries, an Apache-based HTTP connector, and extra class-chain weavers for HttpClient 4,
 * JAX-RS, Jakarta RS and Spring MVC. Every other chain is inherited unchanged.
 */
package org.brilalio.probe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brilalio.probe.collector.ApacheHttpConnector;
import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.http.HttpClient4Weaver;
import org.brilalio.probe.weave.jaxrs.JaxRsResourceWeaver;
import org.brilalio.probe.weave.jakartars.JakartaRsResourceWeaver;
import org.brilalio.probe.weave.springmvc.Spring3MvcControllerWeaverImpl;
import org.brilalio.probe.weave.springmvc.SpringMvcControllerWeaver;
import org.brilalio.probe.weave.springmvc.SpringMvcControllerWeaverImpl;

public class NudgeProbeJava6 extends NudgeProbeJava5 implements NudgeProbe {

    public NudgeProbeJava6(Configuration config, JvmInfo jvmInfo) {
        super(config, jvmInfo);
    }

    @Override
    public List<DiskUsage> getDiskUsage() {
        List<DiskUsage> diskUsage = new ArrayList<NudgeProbe.DiskUsage>();
        // One entry per file-system root; an empty root array gives an empty list.
        for (File root : File.listRoots()) {
            diskUsage.add(new Java6DiskUsage(root));
        }
        return diskUsage;
    }

    private class Java6DiskUsage implements DiskUsage {

        private final File root;

        private Java6DiskUsage(File root) {
            this.root = root;
        }

        @Override
        public String getPath() {
            return root.getAbsolutePath();
        }

        @Override
        public long getTotalSpace() {
            return root.getTotalSpace();
        }

        /**
         * Reports usable space, the bytes this JVM may actually write, which can be lower than the
         * raw free space.
         */
        @Override
        public long getFreeSpace() {
            return root.getUsableSpace();
        }
    }

    @Override
    public HttpConnector newHttpConnector() {
        return new ApacheHttpConnector(config.getConnectorConfig());
    }

    @Override
    public List<AbstractWeaver> buildClassChain(ClassLoader classLoader) {
        // The extra weavers are appended after the parent's, so they are tried later in the class
        // chain.
        List<AbstractWeaver> list = super.buildClassChain(classLoader);
        list.add(new HttpClient4Weaver());
        list.add(new JaxRsResourceWeaver());
        list.add(new JakartaRsResourceWeaver());
        if (config.isLogSpringMvc()) {
            // the servlet namespace that the class loader sees and its Spring is built on gets its weaver
            SpringMvcControllerWeaver javax = new SpringMvcControllerWeaverImpl(classLoader);
            // Both the javax and the jakarta weaver are kept when both request types load, and
            // neither is kept when neither loads.
            if (javax.servletRequestIsLoadable) {
                list.add(javax);
            }
            SpringMvcControllerWeaver jakarta = new Spring3MvcControllerWeaverImpl(classLoader);
            if (jakarta.servletRequestIsLoadable) {
                list.add(jakarta);
            }
        }
        return list;
    }
}
