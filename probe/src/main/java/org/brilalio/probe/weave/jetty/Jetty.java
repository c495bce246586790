/*
 * Holds the class names of the javax and jakarta Jetty handlers.
 */
package org.brilalio.probe.weave.jetty;

public interface Jetty {

  String HANDLER = "org.brilalio.probe.weave.jetty.JettyJavaxHandler";
  String JAKARTA_HANDLER = "org.brilalio.probe.weave.jetty.JettyJakartaHandler";

}
