package org.brilalio.probe.weave.springmvc;

/**
 * Holds the fully qualified handler class name that the weaver registers.
 */
public interface SpringMvc {
    String SPRING_MVC_HANDLER = "org.brilalio.probe.weave.springmvc.SpringMvcControllerHandler";
}
