package org.brilalio.probe.weave;

/**
 * Server product, host and driver information, exposed through a set of getters and setters.
 */
public interface ServerMetadata {

    /** Set the product name e.g. "Oracle GlassFish Server 3" */
    void setNudgeProductName(String productName);

    /** Get the product name e.g. "Oracle GlassFish Server 3". */
    String getNudgeProductName();

    /** Set the server product version e.g. "Version 4.9.1" */
    void setNudgeProductVersion(String productVersion);

    /** Get the server product version e.g. "Version 4.9.1" */
    String getNudgeProductVersion();

    /** Set the host name. */
    void setNudgeHostName(String hostName);

    /** Get the host name. */
    String getNudgeHostName();

    /** Set the host address. */
    void setNudgeHostAddress(String hostAddress);

    /** Get the host address. */
    String getNudgeHostAddress();

    /** Host port (on server). */
    void setNudgePort(int port);

    /** Host port (on server). */
    int getNudgePort();

    /** Set the nudge Driver name. */
    void setNudgeDriverName(String driverName);

    /** Will return the nudge Driver name. */
    String getNudgeDriverName();

    /** Set the nudge Driver version. */
    void setNudgeDriverVersion(String driverVersion);

    /** Will return the nudge Driver version. */
    String getNudgeDriverVersion();

}
