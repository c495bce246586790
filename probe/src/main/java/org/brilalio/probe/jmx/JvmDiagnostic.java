/*
 * Supplies JVM diagnostic options as name and value pairs.
 */
package org.brilalio.probe.jmx;

import java.util.List;
import java.util.Map;

public interface JvmDiagnostic {
    List<Map.Entry<String, String>> getJvmDiagnosticOptions() ;
}
