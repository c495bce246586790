/*
 * Declares the single operation of producing an XAppToken.
 */
package org.brilalio.probe.events;

public interface XApp {
    XAppToken createToken();
}
