/*
 * Watches the folder holding the properties file and, when the entry named
 * Configuration.NUDGE_PROPERTIES is modified, rebuilds a Configuration from system properties. It
 * then copies selected settings onto the shared Configuration instance. The constructor stores
 * that instance in a static field, so it must run before run or watchFolder. Every WatchFile
 * instance shares the instance passed in most recently. run blocks in watchFolder, so it is meant
 * to run on its own thread.
 */
package org.brilalio.probe.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProbeJar;
import org.brilalio.probe.log.Logger;

public class WatchFile implements Runnable{
    private static final Logger log = Logger.getLogger(WatchFile.class.getName());

    /**
     * Static, so it is shared by all instances and by the static methods. setNewConfiguration
     * mutates this object in place.
     */
    private static Configuration configuration;

    public WatchFile(Configuration configuration){
        WatchFile.configuration = configuration;
    }

    public static void watchFolder(){
        // the watch service is closed when watching ends
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // The parent directory is registered because a WatchService watches directories, not
            // single files.
            Path path = Paths.get(new File(configuration.getPropertiesPath()).getParent());
            path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
            log.info("STARTING WATCH : folder path : " + path);

            WatchKey key;
            // take blocks until a key is signalled. It throws rather than return null, so the loop
            // ends only through an exception.
            while ((key = watchService.take()) != null) {
                for (WatchEvent<?> event : key.pollEvents()) {
                    // The event context is the changed entry's name relative to the folder, so
                    // changes to other files there are ignored.
                    if(event.context().toString().equals(Configuration.NUDGE_PROPERTIES)){
                        log.info("BEGINNING LOAD NEW CONFIGURATION");
                        Configuration newConfig = reloadAllConfiguration();
                        // A null result means the rebuild failed, and the current settings are
                        // left as they were.
                        if(newConfig != null){
                            setNewConfiguration(newConfig);
                        }
                        log.info("NEW CONFIGURATION LOADED");
                    }
                }
                // Resetting re-arms the key. Without it, no further events would be delivered for
                // the folder.
                key.reset();
            }
        } catch (IOException e) {
            log.severe(e, "unable to watch the configuration folder");
            // On an I/O failure the thread is marked interrupted and watching ends. On an
            // InterruptedException the exception is rethrown wrapped in a RuntimeException.
            Thread.currentThread().interrupt();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        watchFolder();
    }

    /**
     * Builds a fresh Configuration from the current System properties. Any exception is logged at
     * config level and null is returned, which callers treat as "keep the old settings".
     */
    synchronized public static Configuration reloadAllConfiguration() {
        Configuration configuration = null;
        try {
            configuration = Configuration.buildFromSystemProperties(System.getProperties(), ProbeJar.fromPackaging(), true);
        }catch(Exception e){
            log.config("ERROR WHEN CREATING THE NEW CONFIGURATION");
        }
        return configuration;
    }

    /**
     * Copies values one setter at a time instead of swapping the object, so code holding the
     * shared instance sees the new values. An exception stops the copy partway, and setters
     * already applied stay in effect.
     */
    public static void setNewConfiguration(Configuration configuration){
        try {
            WatchFile.configuration.setCompressed(configuration.isCompressed());
            WatchFile.configuration.setPrependTxType(configuration.prependTxTypeToUrl());
            WatchFile.configuration.setAllowInstanceConfig(configuration.isAllowedInstanceConfig());

            WatchFile.configuration.setDiskFallbackMaxSend(configuration.getDiskFallbackMaxSend());
            WatchFile.configuration.setDiskFallbackIgnoreThreshold(configuration.getDiskFallbackIgnoreThreshold());
            WatchFile.configuration.setDiskFallbackMaxSize(configuration.getDiskFallbackMaxSize());
            WatchFile.configuration.setDiskDumpMaxSize(configuration.getDiskDumpMaxSize());

            WatchFile.configuration.setDiskFallbackDirectory(configuration.getDiskFallbackDirectory());
            WatchFile.configuration.setDiskDumpDirectory(configuration.getDiskDumpDirectory());

            WatchFile.configuration.setQualifier(configuration.getServiceQualifier());
            WatchFile.configuration.setHostKey(configuration.getHostKey());

            WatchFile.configuration.setCaptureHttpParams(configuration.isParamsAllowed());
            WatchFile.configuration.setIgnoredHttpParams(configuration.getIgnoredHttpParams());
            WatchFile.configuration.setAllowedHttpParams(configuration.getAllowedHttpParams());
            WatchFile.configuration.setCaptureHttpHeaders(configuration.isHeadersAllowed());
            WatchFile.configuration.setIgnoredHttpHeaders(configuration.getIgnoredHttpHeaders());
            WatchFile.configuration.setAllowedHttpHeaders(configuration.getAllowedHttpHeaders());
            WatchFile.configuration.setHttpClientIp(configuration.isCaptureHttpClientIp());

            WatchFile.configuration.setMbeansMonitored(configuration.getMbeansMonitored());
            // The initial MBean list is reset to the same reloaded list as the current one.
            WatchFile.configuration.setInitialMbeansMonitored(configuration.getMbeansMonitored());
            WatchFile.configuration.setMaxMbeanAttributesMonitored(configuration.getMaxMbeanAttributesMonitored());

            WatchFile.configuration.setSystemSampleMaxTime(configuration.getSystemSampleMaxTime());
            WatchFile.configuration.setProfilingThreadDepth(configuration.getProfilingThreadDepth());
            WatchFile.configuration.setProfilingSampleMaxTime(configuration.getProfilingSampleMaxTime());
        } catch (Exception e){
            log.severe("THE NEW CONFIGURATION HAS NOT BEEN LOADED");
            log.severe("JAVA PROBE STILL RUNNING WITH THE LAST CONFIGURATION");
            e.printStackTrace();
        }
    }
}
