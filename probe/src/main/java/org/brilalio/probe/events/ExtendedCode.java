/*
 * A key/value code whose key the factory requires to be non-null and non-empty. isValid
 * additionally requires a non-empty value.
 */
package org.brilalio.probe.events;

import org.brilalio.probe.util.Checker;

/**
 * code = KeyValue :
 * [key] -> "value"
 *
 */
public final class ExtendedCode extends KeyValue<String, String> {

    private ExtendedCode(String type, String value) {
		super(type, value);
    }

    public static ExtendedCode extCode(String key, String value) {
    	Checker.checkArgument(null != key && key.length()>0);
		return new ExtendedCode(key, value);
    }

    public boolean isValid() {
			return this.getValue() != null && this.getValue().length()>0 ;
    }
}
