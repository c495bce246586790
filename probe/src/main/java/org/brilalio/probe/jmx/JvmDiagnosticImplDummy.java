/*
 * Fallback diagnostic that always returns a new empty list of options.
 */
package org.brilalio.probe.jmx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JvmDiagnosticImplDummy implements JvmDiagnostic {

    @Override
    public List<Map.Entry<String, String>> getJvmDiagnosticOptions() {
	return new ArrayList<Map.Entry<String, String>>();
    }

}
