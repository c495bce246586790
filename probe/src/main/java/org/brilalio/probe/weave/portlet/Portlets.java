/*
 * Holds the portlet weaver's id and its handler's class name.
 */
package org.brilalio.probe.weave.portlet;

public class Portlets {
    public static final String PORTLET_HANDLER = "org.brilalio.probe.weave.portlet.PortletHandler";
    public static final String ID = "Portlet";
}
