package org.brilalio.probe;

/**
 * Kinds of events the javassist weavers report through NudgeLogger.entering/exiting, each with the
 * transaction type it records.
 */
public enum EventType {
    /**
     * Several constants share one transaction type, so getType alone cannot tell a queue send from
     * a topic publish.
     */
    Servlet_Filter("Servlet"),
    Servlet_HttpServlet("Servlet"),
    Rmi_Remote("RMI"),
    AOP("AOP"),
    SWING("Swing"),
    Runnable("Runnable"),
    Play_MvcController("Play"),
    JMS_QUEUE_SEND("JMS"),
    JMS_QUEUE_RECEIVE("JMS"),
    JMS_TOPIC_PUB("JMS"),
    JMS_TOPIC_SUB("JMS");

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * These events have no handler of their own: null, so the base event handler records them.
     */
    public String getHandlerClass() {
        // The same for every constant, since none overrides this method.
        return null;
    }
}
