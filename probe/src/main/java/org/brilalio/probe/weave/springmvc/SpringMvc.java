package org.brilalio.probe.weave.springmvc;

/**
 * The facade of the SpringMvc classes.
 */
public interface SpringMvc {
    /**
     * Handler class names are kept as strings so they are only loaded when a weaver is used.
     */
    String SPRING_MVC_HANDLER = "org.brilalio.probe.weave.springmvc.SpringMvcControllerHandler";
    String SPRING_3_MVC_HANDLER = "org.brilalio.probe.weave.springmvc.Spring3MvcControllerHandler";
}
