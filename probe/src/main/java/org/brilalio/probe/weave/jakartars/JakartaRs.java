package org.brilalio.probe.weave.jakartars;

/** Constants for JAX-RS identification. */
public interface JakartaRs {

    /** Class name of the handler for Jakarta RS resource methods. */
    public static final String JAKARTARS_HANDLER =
            "org.brilalio.probe.weave.jakartars.JakartaRsResourceHandler";
}
