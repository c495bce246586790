/*
 * Diagnostic used when the HotSpot diagnostic MBean exists; each call returns a new empty list, so
 * it currently reports no options.
 */
package org.brilalio.probe.jmx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JvmDiagnosticImplHotSpot implements JvmDiagnostic {

    private static final String name = "com.sun.management:type=HotSpotDiagnostic";

    @Override
    public List<Map.Entry<String, String>> getJvmDiagnosticOptions() {
	List<Map.Entry<String, String>> lst = new ArrayList<Map.Entry<String, String>>();
	return lst;
    }

}
