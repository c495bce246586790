package org.brilalio.probe;

import java.util.Map;

/**
 * Gives the type, code and extended codes of a {@link Trace} annotated call. A subclass must be a
 * public top-level class with a public constructor taking the MethodCall; a null result keeps what
 * the annotation gives.
 */
public class CustomHandler {

    protected final MethodCall methodCall;

    public CustomHandler(MethodCall methodCall) {
        this.methodCall = methodCall;
    }

    /**
     * Every getter returns null here, so a subclass overrides only the values it replaces.
     */
    public String getType() {
        return null;
    }

    public String getCode() {
        return null;
    }

    public Map<String, String> getExtendedCodes() {
        return null;
    }
}
